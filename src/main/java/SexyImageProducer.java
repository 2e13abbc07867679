/*
 * Wraps one pixel array with a scanline stride equal to the width. setAnimated lets update() push
 * later changes to images already made.
 */
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Produces images from the very pixel array it is given; update() sends the array's current
 * contents to every image made from it.
 */
public class SexyImageProducer extends MemoryImageSource
{
	public SexyImageProducer(int theWidth, int theHeight, ColorModel theColorModel, int[] thePixels)
	{
		super(theWidth, theHeight, theColorModel, thePixels, 0, theWidth);
		setAnimated(true);
	}

	public void update()
	{
		newPixels();
	}
}
