/*
 * Stand-in for the JPEG codec that the old JDK shipped and JDK 17 lacks: only what ImageUtils
 * calls, handing the decoding on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;

public class JPEGCodec {

	public static JPEGImageDecoder createJPEGDecoder(InputStream source) {
		return new JPEGImageDecoder(source);
	}
}
