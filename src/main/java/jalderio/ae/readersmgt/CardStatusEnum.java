package jalderio.ae.readersmgt;

/**
 * Connection status of a card reader.
 */
public class CardStatusEnum
{
	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONNECTION_FAILED = 2;
}
