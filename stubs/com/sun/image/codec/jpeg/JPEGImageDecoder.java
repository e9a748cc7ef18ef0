/*
 * Stand-in for the JPEG decoder that the old JDK shipped and JDK 17 lacks: it decodes with
 * javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class JPEGImageDecoder {

	private InputStream source;

	JPEGImageDecoder(InputStream source) {
		this.source = source;
	}

	/**
	 * @throws ImageFormatException when the bytes are no image.
	 */
	public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
		BufferedImage image = ImageIO.read(source);
		if (image == null)
			throw new ImageFormatException("Not an image");
		return image;
	}
}
