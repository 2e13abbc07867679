/*
 * A Rectangle with an id, so bounds and hit testing come from java.awt.Rectangle. The flags and
 * images are plain fields, set and read by the code that tracks the pointer and draws buttons. The
 * second constructor adds only the pressed image.
 */
import java.awt.Image;
import java.awt.Rectangle;

/**
 * A clickable area of the applet. mDownImage shows while pressed (or while inverted), mOverImage
 * while the pointer is over it.
 */
public class Button extends Rectangle
{
	int mId;
	boolean mIsDown;
	boolean mIsOver;
	boolean mIsInverted;
	boolean mIsSilent;
	boolean mCanDragOver;
	Image mDownImage;
	Image mOverImage;

	public Button(int theId, int theX, int theY, int theWidth, int theHeight)
	{
		super(theX, theY, theWidth, theHeight);
		mId = theId;
	}

	public Button(int theId, int theX, int theY, int theWidth, int theHeight, Image theDownImage)
	{
		this(theId, theX, theY, theWidth, theHeight);
		mDownImage = theDownImage;
	}
}
