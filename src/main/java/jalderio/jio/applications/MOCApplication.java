package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;

import javax.smartcardio.Card;

/**
 * The match-on-card application (03): its serial number, state, failed match limit and algorithm
 * version files. Each getter gives null when the card refuses.
 */
public class MOCApplication extends SmartCardApplication
{
	public MOCApplication(Card card)
	{
		this.card = card;
	}

	public boolean selectApplication() throws MiddlewareException
	{
		return selectApplication((byte)0x03);
	}

	public byte[] getMOCSerialNumber() throws MiddlewareException
	{
		return readEF((byte)0x04, (byte)0x01);
	}

	public byte[] getMOCAppletState() throws MiddlewareException
	{
		return readEF((byte)0x04, (byte)0x02);
	}

	public byte[] getMaxFailedMatch() throws MiddlewareException
	{
		return readEF((byte)0x04, (byte)0x03);
	}

	public byte[] getMOCAlgorithmVersion() throws MiddlewareException
	{
		return readEF((byte)0x04, (byte)0x04);
	}
}
