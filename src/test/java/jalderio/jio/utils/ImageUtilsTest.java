/*
 * Tests how ImageUtils decodes JPEG data given as chars or as a stream, using images that ImageIO
 * encodes at known sizes, and checks that it throws ImageFormatException for bytes that are not an
 * image.
 */
package jalderio.jio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.image.codec.jpeg.ImageFormatException;

public class ImageUtilsTest {

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of the given size, encoded as JPEG in memory.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Masking with 0xFF maps each byte to a char from 0 to 255, so byte -1 becomes char 255 and
	 * not 65535.
	 */
	private static char[] chars(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = (char) (bytes[i] & 0xFF);
		return chars;
	}

	@Test
	public void toImageDecodesAJpegGivenAsChars() throws Exception {
		BufferedImage image = ImageUtils.toImage(chars(jpeg(30, 20)));
		assertEquals(30, image.getWidth());
		assertEquals(20, image.getHeight());
	}

	@Test
	public void fileToImageDecodesAJpegStream() throws Exception {
		BufferedImage image = ImageUtils.FiletoImage(new ByteArrayInputStream(jpeg(12, 40)));
		assertEquals(12, image.getWidth());
		assertEquals(40, image.getHeight());
	}

	@Test
	public void bytesThatAreNoImageAreRefused() {
		byte[] text = "not an image".getBytes();
		// Both entry points must refuse the same text with ImageFormatException.
		assertThrows(ImageFormatException.class, () -> ImageUtils.toImage(chars(text)));
		assertThrows(ImageFormatException.class, () -> ImageUtils.FiletoImage(new ByteArrayInputStream(text)));
	}
}
