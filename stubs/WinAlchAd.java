import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Stand-in for the hosting site's ad player (showAds=10), which is not rebuilt: a plain screen
 * that counts down five seconds, with a Skip box that ends it when clicked.
 */
public class WinAlchAd
{
	static final int AD_TICKS = 250;

	Alchemy mApplet;
	boolean mLoaded;
	int mTicksLeft;
	boolean mDirty;
	Rectangle mSkipRect = new Rectangle(354, 258, 70, 30);
	boolean mSkipOver;
	boolean mSkipDown;

	public WinAlchAd(Alchemy theApplet, Res theRes)
	{
		mApplet = theApplet;
	}

	/**
	 * The screen is drawn, not loaded: it is ready at once.
	 */
	public void GetImages()
	{
		mLoaded = true;
	}

	public boolean IsLoaded()
	{
		return mLoaded;
	}

	public void Reset()
	{
		mTicksLeft = AD_TICKS;
		mSkipDown = false;
		mDirty = true;
	}

	public void Update()
	{
		if (mTicksLeft > 0)
		{
			mTicksLeft--;
			if ((mTicksLeft % 50) == 0)
				mDirty = true;
		}
	}

	public boolean IsReadyToReturn()
	{
		return mTicksLeft <= 0;
	}

	public boolean PopDirty()
	{
		boolean aDirty = mDirty;
		mDirty = false;
		return aDirty;
	}

	public void Draw(Graphics g)
	{
		g.setColor(new Color(40, 40, 40));
		g.fillRect(0, 0, mApplet.mPhysWidth, mApplet.mPhysHeight);
		g.setFont(mApplet.mPointsFont);
		g.setColor(Color.white);
		g.drawString("Advertisement", 20, 40);
		g.drawString("" + ((mTicksLeft + 49)/50), 20, 80);

		g.setColor(mSkipDown ? Color.yellow : mSkipOver ? Color.lightGray : Color.gray);
		g.fillRect(mSkipRect.x, mSkipRect.y, mSkipRect.width, mSkipRect.height);
		g.setColor(Color.black);
		g.drawString("Skip", mSkipRect.x + 10, mSkipRect.y + 22);
	}

	public void MouseMove(int x, int y)
	{
		if (mSkipOver != mSkipRect.contains(x, y))
			mDirty = true;
		mSkipOver = mSkipRect.contains(x, y);
	}

	public void MouseDrag(int x, int y)
	{
		MouseMove(x, y);
	}

	public void MouseDown(int x, int y, int theClickCount)
	{
		mSkipDown = mSkipRect.contains(x, y);
		mDirty = true;
	}

	public void MouseUp(int x, int y)
	{
		if (mSkipDown && mSkipRect.contains(x, y))
			mTicksLeft = 0;
		mSkipDown = false;
		mDirty = true;
	}
}
