/*
 * Loads one ad image at a time and reports when it can be shown. QueueNewAd picks the click target
 * and starts loading the image in the background. TimeElapse is polled each update and returns
 * true only on the update where loading completes. QueueNewAd clears mWasReady, so the next ad is
 * reported again.
 */
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * The intermission ad of showAds 1, 2 and 4: an image loaded from adUrl, with a click target.
 */
public class AdFrog
{
	Alchemy mApplet;
	String mRedirUrl;
	String mAdUrl;
	int mAdMethod;
	String mAdClickUrlBase;
	/**
	 * Null while no ad has a click target.
	 */
	String mClickURL;
	Image mImage;
	boolean mWasReady;

	public AdFrog(Alchemy theApplet, String theRedirUrl, String theAdUrl)
	{
		mApplet = theApplet;
		mRedirUrl = theRedirUrl;
		mAdUrl = theAdUrl;
	}

	void QueueNewAd()
	{
		mWasReady = false;
		// A click base, when set, wins over the redirect. It is read only here, so a base set
		// later applies from the next queued ad.
		mClickURL = (mAdClickUrlBase != null) ? mAdClickUrlBase : mRedirUrl;
		try
		{
			mImage = mApplet.getImage(new URL(mApplet.getDocumentBase(), mAdUrl));
			mApplet.prepareImage(mImage, null);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	boolean AdReady()
	{
		return (mImage != null) && ((mApplet.checkImage(mImage, null) & ImageObserver.ALLBITS) != 0);
	}

	/**
	 * Returns true when the screen needs redrawing: the image just became ready.
	 */
	boolean TimeElapse(int theMillis)
	{
		boolean aReady = AdReady();
		boolean aBecameReady = aReady && !mWasReady;
		mWasReady = aReady;
		return aBecameReady;
	}

	Image GetImage()
	{
		return mImage;
	}

	int GetWidth()
	{
		return mImage.getWidth(null);
	}

	int GetHeight()
	{
		return mImage.getHeight(null);
	}

	String GetSponsorURL()
	{
		return mClickURL;
	}
}
