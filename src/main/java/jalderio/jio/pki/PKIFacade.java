package jalderio.jio.pki;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.applications.CMApplication;
import jalderio.jio.applications.PKIApplication;
import jalderio.jio.readersmgt.CardReader;
import jalderio.jio.sm.LocalSecureMessaging;
import jalderio.jio.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * 
 * This class is used to perform all PKI operations.
 *
 */
public class PKIFacade {
	/**
	 * card Reader object which indicates that operations will be on which card.
	 */
	private CardReader reader;

	/* Keysets */
	private long UAE_SIGN = 0x04;
	private long UAE_AUTHENTICATE = 0x03;

	/* DER encoded DigestInfo header for a SHA-1 digest */
	private static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
			0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };

	/* Certificates */
	private byte[] auth_cert = null;
	private byte[] sign_cert = null;

	protected Certificate authCertificate = null;
	protected Certificate signCertificate = null;

	/**
	 * default Constructor of PKI Facade class.
	 */
	public PKIFacade() {
	}

	/**
	 * Constructs PKIFacade object for specified card reader object.
	 * 
	 * @param reader
	 *            Card reader object of specific card.
	 */
	public PKIFacade(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * This method is used to export card certificates.
	 * 
	 * @throws MiddlewareException
	 *             if error occurs during exporting.
	 */
	public void exportCertificates() throws MiddlewareException {
		int cardVersion = reader.getCardInfo().getCardVersion();

		/* Select Application */
		PKIApplication pkiApplication = new PKIApplication(reader.getSmartCard(), cardVersion);
		try {
			if (pkiApplication.selectApplication()) {
				byte[] certificates = pkiApplication.readEIDACertificates();

				if (certificates == null)
					throw new MiddlewareException(ErrorCodes.E_PKI_EXPORT_CERTIFICATE);

				parseCertificate(certificates);

				if (auth_cert == null || sign_cert == null)
					throw new MiddlewareException(ErrorCodes.E_PKI_EXPORT_CERTIFICATE);

				this.authCertificate = CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(auth_cert));
				this.signCertificate = CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(sign_cert));
			}
		} catch (MiddlewareException mex) {
			throw mex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MiddlewareException(ex);
		}

	}

	/**
	 * this private method is used to parse certificate data come from card.
	 * 
	 * @param binary data of certificate.
	 * @return integer value represent the error.
	 */
	private int parseCertificate(byte[] binary) {
		byte tag = 0;
		int index = 0;
		int lengthByte1 = 0, lengthByte2;
		int element_length = 0;
		int cert_object_id_1 = 0;
		int cert_object_id_2 = 0;

		/* Skip to Certificate Part */
		index = 2;
		for (;;) {
			tag = binary[index];
			if (tag == 0)
				break;
			if (tag == 5) {
				if (cert_object_id_1 == 0)
					cert_object_id_1 = binary[index + 3];
				else
					cert_object_id_2 = binary[index + 3];
			}

			if (tag == 5 || tag == 3 || tag == 1) {
				index += 4 + 1;
				continue;
			}

			index += 3 + 1;
		}

		/* Make sure Both Certificates were found */
		if (cert_object_id_1 == 0 || cert_object_id_2 == 0) {
			System.out.println("Cannot localize certificates, cert object ids are not found");
			/* not fatal, continue reading the certificate data */
		}

		/* Save Certificates Data */
		index += 3;
		while (index < binary.length) {
			/* Read Current Element Length */
			lengthByte1 = binary[index] & 0xff;
			lengthByte2 = binary[index + 1] & 0xff;
			if (lengthByte1 > 0x80) {
				element_length = ((lengthByte1 & 0x0F) * 16 * 16) + lengthByte2;
				index++;
			} else
				element_length = lengthByte1;
			index++;

			/* Save Current Certificate Data */
			if (binary[index] == cert_object_id_1 && element_length > 0x80) {
				auth_cert = Arrays.copyOfRange(binary, index + 1, index + 1 + element_length);
			}

			if (binary[index] == cert_object_id_2 && element_length > 0x80) {
				sign_cert = Arrays.copyOfRange(binary, index + 1, index + 1 + element_length);
				return 0;
			}

			index += element_length + 1;
		}

		return -47;
	}

	/**
	 * This method return the Card Serial Number
	 * 
	 * @return byte array indication card serial number.
	 * @throws MiddlewareException
	 */
	public byte[] GetSerialNumber() throws MiddlewareException {
		CMApplication cmApp = new CMApplication(reader.getSmartCard());

		if (cmApp.selectApplication()) {
			// Get CPLC data
			byte[] cplc = cmApp.getCPLC();

			// extract 8 bytes serial number from CPLC data
			return Utils.copyFromArray(cplc, 13, 8);
		}
		return null;
	}

	/**
	 * This method return the challenge number for card.
	 * 
	 * @return array byte of RND number.
	 * @throws MiddlewareException
	 */
	public byte[] GetChallenge() throws MiddlewareException {
		PKIApplication pkiApp = new PKIApplication(reader.getSmartCard(), reader.getCardInfo().getCardVersion());

		if (pkiApp.selectApplication()) {
			return pkiApp.getChallenge();
		}
		return null;
	}

	/**
	 * This method is used to MutualAuthentication packet
	 * 
	 * @param SMCryptogram
	 *            secure message cryptogram.
	 * @return encrypted card cryptogram.
	 * @throws MiddlewareException
	 */
	public byte[] MutualAuthentication(byte[] SMCryptogram) throws MiddlewareException {
		PKIApplication pkiApp = new PKIApplication(reader.getSmartCard());

		return pkiApp.mutualAuthentication(SMCryptogram);
	}

	/**
	 * This method is used to encode pin number.
	 * 
	 * @param pin
	 *            pin number to encode.
	 * @return 8 byte pin number encoded.
	 * @throws MiddlewareException
	 *             if error occurs while encoding.
	 */
	public byte[] EncodePIN(byte[] pin) throws MiddlewareException {
		byte[] encoded = new byte[8];
		int i;

		try {

			for (i = 0; i < pin.length; i += 2) {
				encoded[i / 2] = (byte) ((pin[i] & 0x0F) << 4);
				if (i + 1 < pin.length)
					encoded[i / 2] |= (byte) (pin[i + 1] & 0x0F);
				else
					encoded[i / 2] |= (byte) (0x0F);
			}

			i /= 2;

			for (; i < 8; i++)
				encoded[i] = (byte) 0xFF;

			return encoded;

		} catch (Exception e) {
			throw new MiddlewareException(e);
		}

	}

	/**
	 * This method is used to make mutual authentication with card.
	 * 
	 * @param sm
	 *            Secure messaging object.
	 * @return true if mutual authentication succeeded otherwise it returns
	 *         false.
	 * @throws MiddlewareException
	 *             if error occurs while mutual authentication.
	 */
	private boolean PKIMutualAuthentication(LocalSecureMessaging sm) throws MiddlewareException {
		/* Initialize PKI Application */
		PKIApplication pkiApp = new PKIApplication(reader.getSmartCard(), reader.getCardInfo().getCardVersion());

		byte[] CSN = reader.getCardInfo().getCardSerialNumber();
		if (CSN == null)
			throw new MiddlewareException("Card Serial Number  is null.", ErrorCodes.E_GET_CARD_SERIAL_NUMBER);

		if (CSN.length != 8)
			throw new MiddlewareException(
					"Card Serial Number size is not valid: " + CSN.length,
					ErrorCodes.E_GET_CARD_SERIAL_NUMBER);

		byte[] SNICC;
		if (reader.getCardInfo().getCardVersion() == 1) {
			SNICC = reader.getPKIFacade().GetSerialNumber();
			CSN = reader.getCardInfo().getCardSerialNumber();
		} else {
			SNICC = reader.getPKIFacade().GetSerialNumber();
			CSN = Utils.copyFromArray(SNICC, 0, 8);
		}

		/* Select PKI Application then Get Challenge Number from card */
		if (pkiApp.selectApplication()) {
			byte[] challenge = pkiApp.getChallenge();
			if (challenge == null)
				throw new MiddlewareException(ErrorCodes.E_PKI_GET_CHALLENGE);

			byte[] ServerCryptogram = sm.pkiMutualAuthentication(CSN, challenge, SNICC);
			if (ServerCryptogram == null)
				return false;

			byte[] CardCryptogram = pkiApp.mutualAuthentication(ServerCryptogram);
			if (CardCryptogram == null)
				return false;

			byte[] result = sm.pkiGenerateSessionKeys(CardCryptogram);
			if (result == null || !"Success".equalsIgnoreCase(new String(result))) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * This method is used to build secure message for PIN.
	 * 
	 * @param PIN
	 *            user PIN.
	 * @param sm
	 *            secure messaging object.
	 * @return array of byte representing secure messaging for PIN.
	 * @throws MiddlewareException
	 * 
	 */
	protected byte[] doBuildPkiSMCommand(String PIN, LocalSecureMessaging sm) throws MiddlewareException {
		if (PIN == null || PIN.length() == 0)
			throw new MiddlewareException("PIN is null.", ErrorCodes.E_NULL_ARGUMENT);

		byte[] encodedPIN = EncodePIN(PIN.getBytes());
		if (encodedPIN == null)
			throw new MiddlewareException("Encoded PIN is null.", ErrorCodes.E_ENCODE_PIN);

		if (encodedPIN.length != 8)
			throw new MiddlewareException(
					"Encoded PIN size is not valid: " + encodedPIN.length,
					ErrorCodes.E_ENCODE_PIN);

		/* encoded PIN followed by three zero bytes */
		encodedPIN = new byte[] { encodedPIN[0], encodedPIN[1], encodedPIN[2], encodedPIN[3], encodedPIN[4],
				encodedPIN[5], encodedPIN[6], encodedPIN[7], 0x00, 0x00, 0x00 };

		byte[] apdu = new byte[] { 0x0C, 0x20, 0x00, 0x01, 0x08 };
		if (reader.getCardInfo().getCardVersion() == 2) {
			apdu[3] = (byte)0x81;
		}
		
		byte[] apduCommand = Utils.mergeByteArrays(apdu, encodedPIN);
		byte[] command = sm.pkiBuildSMCommand(apduCommand);
		if (command == null) {
			throw new MiddlewareException("SMCommand built is null.", ErrorCodes.E_PKI_SIGN_GENERAL);
		}

		return command;
	}

	/**
	 * This method is used to verify the PIN of the card.
	 * 
	 * @param command
	 *            secure command of the card.
	 * @param pkiApp
	 *            object which indicates the type of the applet of the card.
	 * @throws MiddlewareException
	 *             it throws exception if PIN verification for the card failed.
	 */
	protected void doVerifyPin(byte[] command, PKIApplication pkiApp) throws MiddlewareException {
		byte[] commandResult = pkiApp.ExecuteCommand(command);

		if (commandResult.length < 2 || commandResult[0] != (byte) 0x99 || commandResult[1] != (byte) 0x02) {
			throw new MiddlewareException(ErrorCodes.E_UNKNOWN_ERROR);
		}

		if (commandResult.length >= 4 && commandResult[2] == (byte) 0x69
				&& (commandResult[3] == (byte) 0x83 || commandResult[3] == (byte) 0x84
						|| commandResult[3] == (byte) 0x82)) {
			throw new MiddlewareException(ErrorCodes.E_PKI_PIN_BLOCKED);
		}

		if (commandResult.length >= 4 && commandResult[2] == (byte) 0x63) {
			int remainingTrials = (commandResult[3] & 0x0F);
			switch (remainingTrials) {
			case 0x00:
				throw new MiddlewareException("Wrong PIN zero trials remaining.", ErrorCodes.E_WRONG_PIN_0);

			case 0x01:
				throw new MiddlewareException("Wrong PIN one trial remaining.", ErrorCodes.E_WRONG_PIN_1);

			case 0x02:
				throw new MiddlewareException("Wrong PIN two trials remaining.", ErrorCodes.E_WRONG_PIN_2);

			case 0x03:
				throw new MiddlewareException("Wrong PIN three trials remaining.", ErrorCodes.E_WRONG_PIN_3);

			case 0x04:
				throw new MiddlewareException("Wrong PIN four trials remaining.", ErrorCodes.E_WRONG_PIN_4);

			default:
				break;
			}
		}
	}

	/**
	 * This method is used to sign data.
	 * 
	 * @param pkiApp
	 *            object which indicates the type of the applet of the card.
	 * @param keyIndex
	 *            index number for signing keys.
	 * @param data
	 *            data to be sign.
	 * @param digest
	 *            if the value is false the data is signed as given, otherwise
	 *            the data is digested and then signed.
	 * @return array of byte representing signed data.
	 * @throws MiddlewareException
	 */
	protected byte[] doSign(PKIApplication pkiApp, long keyIndex, byte[] data, boolean digest)
			throws MiddlewareException {
		pkiApp.SetSigningKeySetIndex(keyIndex);
		byte[] signature = null;

		if (digest != true) {
			signature = pkiApp.Sign(data);
		} else {
			signature = pkiApp.DigestAndSign(data);
		}

		if (reader.getCardInfo().getCardVersion() == 2) {
			signature = pkiApp.ReadSignature();
		}

		return signature;
	}

	/**
	 * This method is used to sign data.
	 * 
	 * @param PIN
	 *            User PIN.
	 * @param data
	 *            data to be sign.
	 * @param sm
	 *            secure messaging object.
	 * @return array of byte representing signed data.
	 * @throws MiddlewareException
	 */
	public byte[] signData(String PIN, byte[] data, LocalSecureMessaging sm) throws MiddlewareException {
		if (PKIMutualAuthentication(sm) == true) {
			// Build Secure Message
			byte[] smCommand = doBuildPkiSMCommand(PIN, sm);

			PKIApplication pkiApp = new PKIApplication(reader.getSmartCard(), reader.getCardInfo().getCardVersion());

			doVerifyPin(smCommand, pkiApp);

			return doSign(pkiApp, UAE_SIGN, data, true);
		}
		// Mutual Authentication Failed
		throw new MiddlewareException(ErrorCodes.E_PKI_SIGN_GENERAL);
	}

	/**
	 * This method is used to sign the challenge to validate the authenticate
	 * card data. Pin also verified here.
	 * 
	 * @param PIN
	 *            pin number of the card.
	 * @param data
	 *            data to be sign.
	 * @param sm
	 *            secure messaging object.
	 * @return array of byte representing signed data.
	 * @throws MiddlewareException
	 *             if error occurs.
	 */
	public byte[] signChallenge(String PIN, byte[] data, LocalSecureMessaging sm) throws MiddlewareException {
		if (PKIMutualAuthentication(sm) == true) {
			// Build Secure Message
			byte[] smCommand = doBuildPkiSMCommand(PIN, sm);

			PKIApplication pkiApp = new PKIApplication(reader.getSmartCard(), reader.getCardInfo().getCardVersion());

			doVerifyPin(smCommand, pkiApp);

			return doSign(pkiApp, UAE_AUTHENTICATE, data, true);
		}
		/* Mutual Authentication Failed */
		throw new MiddlewareException(ErrorCodes.E_PKI_SIGN_GENERAL);
	}

	/**
	 * This method is used to validate the signature using card certificate.
	 * 
	 * @param cert
	 *            card certificate.
	 * @param data_signed
	 *            array of byte representing signed data.
	 * @param signature
	 *            array of byte representing signature.
	 * @return True if signature is valid else return false.
	 * @throws MiddlewareException
	 *             if error occurs.
	 */
	public static boolean validateSignature(Certificate cert, byte[] data_signed, byte[] signature)
			throws MiddlewareException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
			final byte[] dsig = cipher.doFinal(signature);

			byte[] digest = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(data_signed);
				digest = md.digest();
			}
			catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				return false;
			}

			if (!MessageDigest.isEqual(dsig, digest)
					&& !MessageDigest.isEqual(dsig, Utils.mergeByteArrays(SHA1_DIGEST_INFO_PREFIX, digest))) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			throw new MiddlewareException(ex);
		}
	}

	/**
	 * This method is used to get the authentication Certificate from card.
	 * 
	 * @return authentication Certificate object.
	 */
	public Certificate getAuthCertificate() {
		return this.authCertificate;
	}

	/**
	 * This method is used to get the Signing Certificate from card.
	 * 
	 * @return signing Certificate object.
	 */
	public Certificate getSignCertificate() {
		return this.signCertificate;
	}

}
