package jalderio.ae.utils;

import java.io.IOException;
import java.util.Base64;

/**
 * Conversions between byte arrays, char arrays (a char a byte), hex and Base64.
 */
public class Utils
{
	/**
	 * @return the bytes as upper-case hex with no separator.
	 */
	public static String ByteArrayToHex(byte[] bytes)
	{
		return ByteArrayToHex(bytes, "");
	}

	/**
	 * @return the bytes as upper-case hex, the separator between two bytes.
	 */
	public static String ByteArrayToHex(byte[] bytes, String separator)
	{
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				hex.append(separator);
			hex.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * @return the hex text decoded, a char a byte.
	 */
	public static char[] HexToCharArray(String hex)
	{
		char[] chars = new char[hex.length() / 2];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return chars;
	}

	/**
	 * @return the chars as bytes, a char a byte.
	 */
	public static byte[] ToByteArray(char[] chars)
	{
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			bytes[i] = (byte) chars[i];
		return bytes;
	}

	public static String CharArrayToBase64(char[] chars)
	{
		return ByteArrayToBase64(ToByteArray(chars));
	}

	public static String ByteArrayToBase64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @throws IOException on text that is not Base64.
	 */
	public static byte[] Base64ToByteArray(String base64) throws IOException
	{
		try {
			return Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
