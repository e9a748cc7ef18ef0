package jalderio.jio.utils;

import java.util.Arrays;

/**
 * Byte array helpers of the card applications.
 */
public class Utils {

	/**
	 * @return a followed by b; a null a gives b.
	 */
	public static byte[] mergeByteArrays(byte[] a, byte[] b) {
		if (a == null)
			return b;
		byte[] merged = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}

	/**
	 * @return length bytes of array from offset.
	 */
	public static byte[] copyFromArray(byte[] array, int offset, int length) {
		return Arrays.copyOfRange(array, offset, offset + length);
	}
}
