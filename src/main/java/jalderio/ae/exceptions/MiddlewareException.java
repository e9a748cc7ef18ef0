package jalderio.ae.exceptions;

/**
 * The middleware's checked exception; it carries one of the {@link ErrorCodes}. A message or a
 * cause alone gives {@link ErrorCodes#E_UNKNOWN_ERROR}.
 */
public class MiddlewareException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int code;

	public MiddlewareException(int code)
	{
		super("Error code " + code);
		this.code = code;
	}

	public MiddlewareException(String message)
	{
		this(message, ErrorCodes.E_UNKNOWN_ERROR);
	}

	public MiddlewareException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public MiddlewareException(Throwable cause)
	{
		super(cause);
		this.code = ErrorCodes.E_UNKNOWN_ERROR;
	}

	/**
	 * @return the error code, one of {@link ErrorCodes}.
	 */
	public int getCode()
	{
		return code;
	}
}
