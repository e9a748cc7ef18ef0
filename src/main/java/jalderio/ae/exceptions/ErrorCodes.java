/*
 * Negative integer codes that MiddlewareException carries, in blocks of ten: general faults from
 * -1, reader and card faults from -10, PKI faults from -20 and wrong-PIN codes from -30.
 */
package jalderio.ae.exceptions;

/**
 * Error codes of the middleware. Each is negative, as the secure-messaging server sends an error
 * as "-N".
 */
public class ErrorCodes
{
	/**
	 * The client tests expect E_NULL_ARGUMENT for an empty parameter, E_SERVER_ERROR when no
	 * server listens, and E_WEB_COMPONENT_NOT_INITIALIZED when no session is open.
	 */
	public static final int E_UNKNOWN_ERROR = -1;
	public static final int E_NULL_ARGUMENT = -2;
	public static final int E_INVALID_ARGUMENT_VALUE = -3;
	public static final int E_SERVER_ERROR = -4;
	public static final int E_WEB_COMPONENT_NOT_INITIALIZED = -5;

	public static final int E_NO_PCSC_READERS = -10;
	public static final int E_NO_CARDS_PRESENT = -11;
	public static final int E_GET_ATR = -12;
	public static final int E_CARD_EXCEPTION = -13;
	public static final int E_GET_CARD_SERIAL_NUMBER = -14;
	public static final int E_ERROR_RETRIEVING_PUBLIC_DATA = -15;

	public static final int E_PKI_EXPORT_CERTIFICATE = -20;
	public static final int E_PKI_GET_CHALLENGE = -21;
	public static final int E_PKI_SIGN_GENERAL = -22;
	public static final int E_PKI_PIN_BLOCKED = -23;
	public static final int E_ENCODE_PIN = -24;

	/**
	 * The suffix is how far the code lies below -30, so E_WRONG_PIN_3 is -33.
	 */
	public static final int E_WRONG_PIN_0 = -30;
	public static final int E_WRONG_PIN_1 = -31;
	public static final int E_WRONG_PIN_2 = -32;
	public static final int E_WRONG_PIN_3 = -33;
	public static final int E_WRONG_PIN_4 = -34;
}
