package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;

import javax.smartcardio.Card;

/**
 * The card manager application (04): the CPLC data and the card version, by GET DATA. Each getter
 * gives null when the card refuses.
 */
public class CMApplication extends SmartCardApplication
{
	public CMApplication(Card card)
	{
		this.card = card;
	}

	public boolean selectApplication() throws MiddlewareException
	{
		return selectApplication((byte)0x04);
	}

	/**
	 * GET DATA 80 CA 9F 7F 00; the answer keeps its 9F 7F header.
	 */
	public byte[] getCPLC() throws MiddlewareException
	{
		return sendCommand(new byte[] {(byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00});
	}

	/**
	 * GET DATA 80 CA 01 01 00.
	 */
	public byte[] getCPLCTag0101() throws MiddlewareException
	{
		return sendCommand(new byte[] {(byte)0x80, (byte)0xCA, 0x01, 0x01, 0x00});
	}

	/**
	 * @return the first byte of the tag 0101 object (1 or 2); 0 when it can't be read.
	 */
	public int getCardVersion() throws MiddlewareException
	{
		byte[] tag0101 = getCPLCTag0101();
		if (tag0101 == null || tag0101.length == 0) {
			return 0;
		}
		return tag0101[0];
	}
}
