/*
 * Decodes JPEG data into a BufferedImage with the com.sun JPEG codec, from either a char array or
 * an input stream.
 */
package jalderio.jio.utils;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	
	public static BufferedImage toImage(char[] buf) throws ImageFormatException, IOException{
		// The chars become bytes through Utils.ToByteArray and are wrapped in an in-memory stream
		// for the decoder.
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream (jalderio.ae.utils.Utils.ToByteArray(buf)));
	    return decoder.decodeAsBufferedImage();	    
	}
	
	/**
	 * The stream is read but not closed here, so the caller must close it.
	 */
	public static BufferedImage FiletoImage(InputStream buf) throws ImageFormatException, IOException{
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(buf);
	    return decoder.decodeAsBufferedImage();	    
	}
}
