/*
 * Groups a pixel buffer with its size and with the producer and image that display it.
 */
import java.awt.Image;

/**
 * Pixels drawn by hand: mPixels is shown through mImageProducer as mOutImage.
 */
public class MemoryImageContext
{
	Image mDestImage;
	int[] mPixels;
	int mWidth;
	int mHeight;
	SexyImageProducer mImageProducer;
	Image mOutImage;
}
