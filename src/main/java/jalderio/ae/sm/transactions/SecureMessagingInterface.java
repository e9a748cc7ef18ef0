/*
 * Declares the server transactions a client runs within a session: completing authentication, card
 * status, PIN ciphering, matching a fingerprint on the server, and the MOC and PKI steps for
 * session keys, mutual authentication, command wrapping and MAC checking. Binary values go in and
 * out as char arrays that hold one byte per char. Every failure is a MiddlewareException that
 * carries an ErrorCodes value.
 */
package jalderio.ae.sm.transactions;

import jalderio.ae.biometrics.FTP_Image;
import jalderio.ae.exceptions.MiddlewareException;

/**
 * The secure-messaging and authentication transactions of the card issuer's server.
 */
public interface SecureMessagingInterface
{
	String completeAuthentication(byte[] signature, byte[] certificate) throws MiddlewareException;

	String completeAuthenticationWithSPChallenge(byte[] signature, byte[] certificate, byte[] spChallenge)
			throws MiddlewareException;

	String checkCardStatus(char[] CSN, char[] CardCryptogram) throws MiddlewareException;

	/**
	 * The tested client returns 0 here, and afterwards its calls fail with
	 * E_WEB_COMPONENT_NOT_INITIALIZED.
	 */
	long closeSMContexts() throws MiddlewareException;

	/**
	 * In the tested client this call opens the session that the other calls need, and it returns 8
	 * chars.
	 */
	char[] generateChallenge() throws MiddlewareException;

	char[] generateCipheredPIN(char[] CSN, char[] CardCryptogram) throws MiddlewareException;

	char[] generateFamilyBookCipheredPIN(char[] CSN, char[] CardCryptogram) throws MiddlewareException;

	String matchOnServer(char[] fingerprintsBinaryData, FTP_Image capturedImage) throws MiddlewareException;

	char[] mocBuildSMCommand(char[] APDU_Command, char[] APDU_Data, int SM_Command_Case) throws MiddlewareException;

	char[] mocGenerateSessionKeys(char[] CardCryptogram) throws MiddlewareException;

	char[] mocMutualAuthentication(char[] CSN, char[] RNDICC, char[] SNICC) throws MiddlewareException;

	char[] pkiBuildSMCommand(char[] APDU_Command) throws MiddlewareException;

	char[] pkiBuildSMResetCommand(char[] APDU_Command, char[] NewPIN) throws MiddlewareException;

	char[] pkiGenerateSessionKeys(char[] CardCryptogram) throws MiddlewareException;

	char[] pkiMutualAuthentication(char[] CSN, char[] RNDICC, char[] SNICC) throws MiddlewareException;

	char[] verifyMac(char[] CardResponse) throws MiddlewareException;
}
