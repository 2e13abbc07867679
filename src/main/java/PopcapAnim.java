/*
 * Draws the loading screen and animates its bar. Update moves mShownPercent toward mLoadedPercent,
 * which is set from outside, and marks mDirty. IsDone waits for the bar itself to reach 100, so
 * the screen stays up until the animation catches up with loading.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * The loading screen shown while Res loads: logo, text and a progress bar that follows
 * mLoadedPercent.
 */
public class PopcapAnim
{
	Alchemy mApplet;
	Res mRes;
	String mText;
	Image mLogoImage;
	int mLoadedPercent;
	int mShownPercent;
	boolean mDirty = true;

	public PopcapAnim(Alchemy theApplet, String theText)
	{
		mApplet = theApplet;
		mText = theText;
	}

	void GetImages()
	{
		// mRes is not set by the constructor and must be assigned before this call, which blocks
		// until the logo loads.
		mLogoImage = mRes.MonitoredGetImage("images/logo.gif");
		mRes.WaitForImage(mLogoImage);
	}

	/**
	 * The bar moves 2% per update toward the loaded percentage.
	 */
	void Update()
	{
		if (mShownPercent < mLoadedPercent)
		{
			mShownPercent = Math.min(mLoadedPercent, mShownPercent + 2);
			mDirty = true;
		}
	}

	boolean IsDone()
	{
		return mShownPercent >= 100;
	}

	void Draw(Graphics g)
	{
		g.setColor(Color.black);
		g.fillRect(0, 0, 434, 298);
		if (mLogoImage != null)
			g.drawImage(mLogoImage, 117, 50, mApplet);

		g.setFont(mApplet.mProgressFont);
		g.setColor(Color.white);
		mApplet.WriteCenteredLine(g, new Rectangle(0, 0, 434, 298), 140, mText);

		g.setColor(new Color(232, 187, 8));
		g.drawRect(66, 200, 301, 17);
		// Three pixels per percent, less one: 100 fills 299 pixels inside the 301-wide frame, and
		// 0 gives width -1, which draws nothing.
		g.fillRect(68, 202, mShownPercent*3 - 1, 14);
	}
}
