package jalderio.ae.biometrics;

/**
 * A captured fingerprint image: the finger's index, and its pixels, a char a pixel, width by height.
 */
public class FTP_Image
{
	private int fingerIndex;
	private char[] pixels;
	private int width;
	private int height;

	public FTP_Image(int fingerIndex, char[] pixels, int width, int height)
	{
		this.fingerIndex = fingerIndex;
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public int getFingerIndex()
	{
		return fingerIndex;
	}

	public char[] getPixels()
	{
		return pixels;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
