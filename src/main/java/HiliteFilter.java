/*
 * Brightens by a fixed factor: at 1.3 a channel of 100 becomes 130 and one of 200 is capped at
 * 255. The result depends only on colour, so palettes can be filtered directly.
 */
import java.awt.image.RGBImageFilter;

/**
 * Scales red, green and blue by a factor, capped at 255; alpha is kept.
 */
public class HiliteFilter extends RGBImageFilter
{
	double mFactor;

	public HiliteFilter(double theFactor)
	{
		mFactor = theFactor;
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int r = Math.min(255, (int) (((rgb>>16)&0xff)*mFactor));
		int g = Math.min(255, (int) (((rgb>>8)&0xff)*mFactor));
		int b = Math.min(255, (int) ((rgb&0xff)*mFactor));
		return (rgb&0xff000000) | (r<<16) | (g<<8) | b;
	}
}
