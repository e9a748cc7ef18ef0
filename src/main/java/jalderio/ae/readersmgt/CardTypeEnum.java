package jalderio.ae.readersmgt;

/**
 * Type of the card in a reader, as its ATR tells.
 */
public class CardTypeEnum
{
	public static final int UNKNOWN_CARD = 0;
	public static final int UAE_ID_CARD = 1;
	public static final int UAE_ID_TEST_CARD = 2;
	public static final int SAGEM_SAM_CARD = 3;

	/**
	 * @return true for the ID card and the test ID card.
	 */
	public static boolean isUAE_ID_Card(int type)
	{
		return type == UAE_ID_CARD || type == UAE_ID_TEST_CARD;
	}
}
