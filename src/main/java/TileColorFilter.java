/*
 * Multiplies each channel by its tint out of 256: a tint of 128 halves a channel, so 200 becomes
 * 100, and 256 keeps it. BoardTest computes its expected light colours with the same formula.
 */
import java.awt.image.RGBImageFilter;

/**
 * Tints each pixel the way Res tints the icons: each channel times the tint, shifted right 8.
 * Alpha is kept.
 */
public class TileColorFilter extends RGBImageFilter
{
	int mRed, mGreen, mBlue;

	public TileColorFilter(int theRed, int theGreen, int theBlue)
	{
		mRed = theRed;
		mGreen = theGreen;
		mBlue = theBlue;
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int r = (((rgb>>16)&0xff)*mRed)>>8;
		int g = (((rgb>>8)&0xff)*mGreen)>>8;
		int b = ((rgb&0xff)*mBlue)>>8;
		return (rgb&0xff000000) | (r<<16) | (g<<8) | b;
	}
}
