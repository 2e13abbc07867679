/*
 * Maps brightness onto a gold ramp from (96, 64, 0) at black to (255, 216, 96) at white. Pure red,
 * with brightness 85, becomes (149, 114, 32).
 */
import java.awt.image.RGBImageFilter;

/**
 * Turns each pixel into a gold tone of its own brightness: black gives a dark gold, white a pale
 * gold. Alpha is kept.
 */
public class GoldFilter extends RGBImageFilter
{
	public GoldFilter()
	{
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int aBrightness = (((rgb>>16)&0xff) + ((rgb>>8)&0xff) + (rgb&0xff))/3;
		int r = 96 + aBrightness*159/255;
		int g = 64 + aBrightness*152/255;
		int b = aBrightness*96/255;
		return (rgb&0xff000000) | (r<<16) | (g<<8) | b;
	}
}
