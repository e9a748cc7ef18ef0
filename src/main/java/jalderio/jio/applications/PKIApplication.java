package jalderio.jio.applications;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.smartcardio.Card;

/**
 * The PKI application (02): the certificates file, the challenge, the mutual authentication and
 * signing. A card of version 1 answers PSO COMPUTE DIGITAL SIGNATURE with the signature; a card
 * of version 2 keeps it for {@link #ReadSignature()}.
 */
public class PKIApplication extends SmartCardApplication
{
	private int cardVersion;

	/**
	 * A card of version 1.
	 */
	public PKIApplication(Card card)
	{
		this(card, 1);
	}

	public PKIApplication(Card card, int cardVersion)
	{
		this.card = card;
		this.cardVersion = cardVersion;
	}

	public boolean selectApplication() throws MiddlewareException
	{
		return selectApplication((byte)0x02);
	}

	/**
	 * @return the certificates file 0501, or null when the card refuses.
	 */
	public byte[] readEIDACertificates() throws MiddlewareException
	{
		return readEF((byte)0x05, (byte)0x01);
	}

	/**
	 * GET CHALLENGE 00 84 00 00 08.
	 */
	public byte[] getChallenge() throws MiddlewareException
	{
		return sendCommand(new byte[] {0x00, (byte)0x84, 0x00, 0x00, 0x08});
	}

	/**
	 * MUTUAL AUTHENTICATE 00 82 00 00 48 cryptogram 48.
	 * @return the card's cryptogram, or null when the card refuses.
	 */
	public byte[] mutualAuthentication(byte[] cryptogram) throws MiddlewareException
	{
		byte[] apdu = Utils.mergeByteArrays(new byte[] {0x00, (byte)0x82, 0x00, 0x00, 0x48}, cryptogram);
		return sendCommand(Utils.mergeByteArrays(apdu, new byte[] {0x48}));
	}

	/**
	 * Sends the APDU as given.
	 * @return the answer's data, status word left off.
	 */
	public byte[] ExecuteCommand(byte[] command) throws MiddlewareException
	{
		return processResponse(executeAPDU(command));
	}

	/**
	 * MSE SET 00 22 41 B6 03 84 01 keyIndex: 03 the authentication key, 04 the signing key.
	 * @throws MiddlewareException when the card refuses.
	 */
	public void SetSigningKeySetIndex(long keyIndex) throws MiddlewareException
	{
		byte[] apdu = new byte[] {0x00, 0x22, 0x41, (byte)0xB6, 0x03, (byte)0x84, 0x01, (byte)keyIndex};
		if (sendCommand(apdu) == null) {
			throw new MiddlewareException("Signing key not set: " + keyIndex, ErrorCodes.E_PKI_SIGN_GENERAL);
		}
	}

	/**
	 * PSO COMPUTE DIGITAL SIGNATURE 00 2A 9E 9A Lc data, with Le 00 on a card of version 1.
	 * @return the signature on a card of version 1, an empty answer on version 2, or null when the
	 *         card refuses.
	 */
	public byte[] Sign(byte[] data) throws MiddlewareException
	{
		byte[] apdu = Utils.mergeByteArrays(new byte[] {0x00, 0x2A, (byte)0x9E, (byte)0x9A, (byte)data.length}, data);
		if (cardVersion == 1) {
			apdu = Utils.mergeByteArrays(apdu, new byte[] {0x00});
		}
		return sendCommand(apdu);
	}

	/**
	 * GET RESPONSE 00 C0 00 00 00: the signature that the card keeps.
	 */
	public byte[] ReadSignature() throws MiddlewareException
	{
		return sendCommand(new byte[] {0x00, (byte)0xC0, 0x00, 0x00, 0x00});
	}

	/**
	 * Signs the SHA-1 digest of data.
	 */
	public byte[] DigestAndSign(byte[] data) throws MiddlewareException
	{
		try {
			return Sign(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new MiddlewareException(e);
		}
	}
}
