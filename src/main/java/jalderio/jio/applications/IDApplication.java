/*
 * Reads the ID application's files through the inherited readEF and sendCommand, once
 * selectApplication has picked application 01. The read* methods fetch files 0201 to 0208 and keep
 * each one in a field that its getter returns, so a getter gives null until its read method has
 * run. The serial-number getters read files 0301 to 0304 again on every call and keep nothing.
 * selectFileKey sends INTERNAL AUTHENTICATE with a host challenge and returns the card's answer.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.utils.Utils;

import javax.smartcardio.Card;

/**
 * The ID application (01): the card holder's public data files and the card's serial numbers.
 * Each read* method keeps its file for the matching getter, which gives null until then.
 */
public class IDApplication extends SmartCardApplication
{
	/**
	 * Each field holds a file exactly as readEF returned it, and every new read overwrites it.
	 */
	private byte[] EF_IDN_CN;
	private byte[] EF_NonModifiableData;
	private byte[] EF_ModifiableData;
	private byte[] EF_Photography;
	private byte[] EF_HolderSignatureImage;
	private byte[] EF_RootCertificate;
	private byte[] EF_HomeAddress;
	private byte[] EF_WorkAddress;

	public IDApplication(Card card)
	{
		this.card = card;
	}

	public boolean selectApplication() throws MiddlewareException
	{
		return selectApplication((byte)0x01);
	}

	public void readIDN_CN() throws MiddlewareException
	{
		EF_IDN_CN = readEF((byte)0x02, (byte)0x01);
	}

	public void readCardHolderPersonalData() throws MiddlewareException
	{
		EF_NonModifiableData = readEF((byte)0x02, (byte)0x02);
	}

	public void readCardHolderData() throws MiddlewareException
	{
		EF_ModifiableData = readEF((byte)0x02, (byte)0x03);
	}

	public void readPhotography() throws MiddlewareException
	{
		EF_Photography = readEF((byte)0x02, (byte)0x04);
	}

	public void readHolderSignatureImage() throws MiddlewareException
	{
		EF_HolderSignatureImage = readEF((byte)0x02, (byte)0x05);
	}

	public void readRootCertificate() throws MiddlewareException
	{
		EF_RootCertificate = readEF((byte)0x02, (byte)0x06);
	}

	/**
	 * Reads the home address and the work address.
	 */
	public void readAddress() throws MiddlewareException
	{
		// Home is read before work, so if the second read throws, the home address has already
		// been replaced while the work address keeps its old value.
		EF_HomeAddress = readEF((byte)0x02, (byte)0x07);
		EF_WorkAddress = readEF((byte)0x02, (byte)0x08);
	}

	public byte[] getCardSerialNumber() throws MiddlewareException
	{
		return readEF((byte)0x03, (byte)0x01);
	}

	public byte[] getChipSerialNumber() throws MiddlewareException
	{
		return readEF((byte)0x03, (byte)0x02);
	}

	public byte[] getIssuerSerialNumber() throws MiddlewareException
	{
		return readEF((byte)0x03, (byte)0x03);
	}

	public byte[] getIssuerReferenceNumber() throws MiddlewareException
	{
		return readEF((byte)0x03, (byte)0x04);
	}

	/**
	 * INTERNAL AUTHENTICATE: 00 88 00 00 Lc challenge 00.
	 * @return the card cryptogram, the challenge signed with the card's authentication key.
	 */
	public byte[] selectFileKey(byte[] challenge) throws MiddlewareException
	{
		// The challenge length goes into Lc as one byte, so the challenge must be 1 to 255 bytes
		// long; an 8-byte challenge gives 00 88 00 00 08, then the 8 bytes, then 00, 14 bytes in
		// all.
		byte[] apdu = Utils.mergeByteArrays(new byte[] {0x00, (byte)0x88, 0x00, 0x00, (byte)challenge.length}, challenge);
		return sendCommand(Utils.mergeByteArrays(apdu, new byte[] {0x00}));
	}

	/**
	 * The getters return the kept array itself, so a caller who changes it changes what later
	 * calls see.
	 */
	public byte[] getEF_IDN_CN()
	{
		return EF_IDN_CN;
	}

	public byte[] getEF_NonModifiableData()
	{
		return EF_NonModifiableData;
	}

	public byte[] getEF_ModifiableData()
	{
		return EF_ModifiableData;
	}

	public byte[] getEF_Photography()
	{
		return EF_Photography;
	}

	public byte[] getEF_HolderSignatureImage()
	{
		return EF_HolderSignatureImage;
	}

	public byte[] getEF_RootCertificate()
	{
		return EF_RootCertificate;
	}

	public byte[] getEF_HomeAddress()
	{
		return EF_HomeAddress;
	}

	public byte[] getEF_WorkAddress()
	{
		return EF_WorkAddress;
	}
}
