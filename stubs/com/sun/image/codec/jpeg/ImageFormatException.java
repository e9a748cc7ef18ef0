/*
 * Stand-in for the exception of the JPEG codec that the old JDK shipped and JDK 17 lacks: bytes
 * that are no image.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
