/*
 * Runs a tile-board puzzle game as an applet. init reads page parameters, checks the host and
 * builds fonts, then starts a thread whose run loop calls UpdateFrame at a fixed rate. Between
 * updates, DrawScreen renders changes into the off-screen mImage, and repaint/paint copies that
 * image to the screen. mState and four dirty flags carry state between the input handlers,
 * dialogs, timers and DrawScreen, which clears the flags after drawing. Mouse handlers hit-test
 * mButtons and pass other points to the Board shifted left by 104. During STATE_PLAYING_AD they
 * instead forward input, by reflection, to an optional ad object.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * The run method is the game loop thread that init starts, and many entry points are synchronized
 * on the applet so that thread and the AWT event thread do not interleave.
 */
public class Alchemy extends Applet implements Runnable
{
	static final int BUILD_NUM = 10;
	/**
	 * Button layouts for DoDialog: BUTTONS_YES_NO adds Yes and No buttons (ids 20 and 21), and
	 * BUTTONS_FOOTER turns the footer text into one wide button (id 20).
	 */
	static final int BUTTONS_NONE		= 0;	
	static final int BUTTONS_YES_NO		= 1;
	static final int BUTTONS_FOOTER		= 2;
	
	/**
	 * Stored in mDialogType, these decide what ids 20 and 21 do in mouseUp.
	 */
	static final int DIALOG_HELP		= 1;
	static final int DIALOG_NEW_GAME	= 2;
	static final int DIALOG_GAME_OVER	= 3;
	static final int DIALOG_SKILL_CHANGE = 4;
	static final int DIALOG_PLAYED_BEFORE = 5;
	static final int DIALOG_TUTORIAL		= 6;
	static final int DIALOG_QUIT			= 7;	
	
	/**
	 * Values of mState; in STATE_PLAYING_AD the intermission screen replaces the board until the
	 * ad finishes.
	 */
	static final int STATE_WELCOME = 0;
	static final int STATE_PLAYING = 1;
	static final int STATE_GAME_OVER = 2;
	static final int STATE_BOARD_COMPLETED = 3;
	static final int STATE_TUTORIAL_OVER = 4;
	static final int STATE_PLAYING_AD = 5;
	
	/**
	 * Minimum gap in seconds between ads; ShowAd multiplies it by 1000 to compare milliseconds, so
	 * 1200 gives 20 minutes.
	 */
	static final int SEC_BETWEEN_INTERMISSION = 1200;	
	
	int mState;
	boolean mShutdown = false;
	Image mImage;

	/**
	 * The physical size is used to fill and center the ad screen, and mWidth/mHeight size the
	 * off-screen buffer mImage.
	 */
	public int mPhysWidth = 434, mPhysHeight = 298;
	public int mWidth = 434, mHeight = 298;
	Res mRes;
	/**
	 * True from run's call to mRes.Start until loading is finished and the loading animation
	 * reports it is done; while true only the loading animation updates and draws.
	 */
	boolean mLoading;
	SoundThread mSoundThread = new SoundThread();
	Font mProgressFont;
	
	/**
	 * Each flag is set by events and timers and cleared at the end of DrawScreen's non-ad branch,
	 * so it marks an area whose pixels in mImage are stale.
	 */
	boolean mSideBarDirty = true;
	boolean mBoardDirty = true;
	boolean mButtonsDirty = true;
	boolean mDialogDirty = true;
	boolean mSoundOn = true;
	Board mBoard;
		
	/**
	 * Origin offset added to every drawing coordinate; mouseUp subtracts it to get layout
	 * coordinates.
	 */
	int mX = 0, mY = 0;

	/**
	 * Counts UpdateFrame ticks after loading; lava animates every 4th tick, the shake moves every
	 * 2nd tick and the lava flashes on a 24-tick cycle.
	 */
	int mAppletUpdateCnt;
	/**
	 * Lava height in pixels inside the 59-pixel forge; UpdateFrame moves it one pixel per tick
	 * toward mSkipCount*54/3.
	 */
	int mLavaHeight;
	int mLavaScroll;
	boolean mLightLava;
	int mLavaAnimNum;
	boolean mShaking;
	int mShakeOffsetX, mShakeOffsetY;
	/**
	 * Maximum shake offset in pixels either way; mShakeLife counts the remaining ticks.
	 */
	int mShakeIntensity;
	int mShakeLife;
	Button mSkillButton1, mSkillButton2, mSkillButton3;
	Button mSoundButton;
	/**
	 * Levels 1 to 3 match skill buttons 10 to 12; level 0 is the one the tutorial paths select,
	 * and NewGame shows no ad at level 0.
	 */
	int mSkillLevel = 1;
	int mTotalMoveCount;
	int mHelpCount;
	Font mPointsFont;
	
	/**
	 * Button that got the last mouseDown; mouseUp acts on it only if the release is still inside
	 * its bounds.
	 */
	Button mPressedButton;
	Button mButtonOver;
	/**
	 * Every clickable button, hit-tested in insertion order by GetButtonAt.
	 */
	Vector mButtons = new Vector();
	boolean mDialogShowing;
	int mDialogType;

	Font mDialogLinesFont;
	Font mDialogLinesFontSmall;
	Font mDialogHeaderFont;
	Font mDialogHeaderFontSmall;
	Font mWelcomeFont;
	Image mDialogBkgImage;
	/**
	 * Dialog bounds in layout coordinates; drawing adds mX and mY.
	 */
	Rectangle mDialogRect;
	String mDialogHeader;
	String mDialogLines[];
	String mDialogFooter;
	int mDialogButtonMode;
	Button mYesButton, mNoButton;
	Button mOtherButton;
	Button mOtherButton2;

	/**
	 * These counters only feed the statistics printed when run ends.
	 */
	int mDirtyCount;
	int mPaintCount;
	int mCreateImageCount;
	int mImageUpdateCount;
	/**
	 * Time of the last accepted mouseDown; presses within 200 ms of it are ignored.
	 */
	long mLastMouseClick;

	boolean mWantPaint;
	/**
	 * Whether the dragged piece is drawn; MousePosition clears it while the pointer is over a
	 * button that is not mCanDragOver.
	 */
	boolean mDrawDragging = true;
	/**
	 * Level applied if the skill-change dialog is confirmed.
	 */
	int mNextSkillLevel;
	/**
	 * Tops of the five side bar strips drawn from images IMAGE_SIDE_1 to IMAGE_SIDE_5.
	 */
	int mSideBarOffsets[] = new int[]{0, 34, 86, 186, 259};
	Random mStartRandom = new Random();
	/**
	 * Caches one MemoryImageContext per Point(width, height) key, so each size allocates its image
	 * and pixel array once.
	 */
	Hashtable mMemoryImageContextHash = new Hashtable();
	Color mBgColor = Color.black;
	AdFrog mAdFrog;
	boolean mShowAds;
	boolean mFirstAdSeen;
	long mLastAdTick;
	/**
	 * At 50 updates per second, 1500 ticks make a 30-second intermission.
	 */
	int mTotalAdTicks = 1500;
	int mAdTicksLeft;
	String mRedirUrl;
	String mAdUrl;
	String mAdClickUrlBase;
	/**
	 * Parsed from the showAds parameter: 1, 2 and 4 create an AdFrog, 10 loads a WinAlchAd by
	 * reflection, 5 calls the page's hideSponsor when the ad ends, and 2 and 3 add text lines to
	 * the ad screen.
	 */
	int mAdMethod;
	boolean mPrecacheAd;
	Font mAdInfoFont;
	
	/**
	 * From the recordscore parameter: 1 offers two buttons (ids 50 and 51) at game over, and 2
	 * constructs a score class by name in init and again when a high score is beaten.
	 */
	int doScore;
	Strings mStrings = new Strings(); // implementation of end-user application strings
	/**
	 * Stays -1 until set elsewhere; GameOver needs it to be at least 0 before sending a score.
	 */
	public int mHighScore = -1;
	PopcapAnim mPopcapAnim;
	
	/**
	 * The run loop shuts down once the applet has been stopped for 10 seconds, unless start clears
	 * mStopped first.
	 */
	long mStoppedTick;
	boolean mStopped;
	
	/**
	 * Ad object created by reflection in run; while it is non-null it draws the ad screen and
	 * receives all mouse input in the ad state.
	 */
	Object mWinAlchAd;
	boolean mIsMac;
	
	int mFontSizeConvTable[];
	/**
	 * Target pixel widths of CreateFont's test string, indexed by nominal font size.
	 */
	int CORRECT_FONT_WIDTHS[] = new int[]
	{
		0, 60, 60, 101, 123, 163, 194, 222, 254, 300, 327, 353, 372, 418, 456, 475, 518, 526, 586, 620, 632, 669, 698, 743, 770, 798, 844, 883, 901, 934, 964, 987, 1018, 1056, 1095, 1107, 1153, 1200, 1216, 1253, 1273, 1319, 1351, 1381, 1415, 1436, 1469, 1512, 1546, 1574, 1607, 1631, 1675, 1694, 1732, 1772, 1797, 1833, 1856, 1893, 1930, 1953, 1988, 2019, 2060, 2089, 2114, 2149, 2186, 2216, 2253, 2271, 2314, 
	};
	
	/**
	 * Only logs that the applet was collected.
	 */
	protected void finalize() throws Throwable
	{
		System.out.println("Applet finalized");
		
	}

	/**
	 * In the ad state, moves are passed to the ad object if there is one; otherwise the cursor
	 * becomes a hand only when the AdFrog has a click URL.
	 */
	public synchronized boolean mouseMove(Event evt, int x, int y)
	{
		if (mState==STATE_PLAYING_AD)
		{
			if (mWinAlchAd!=null)
				try 
				{
					Class params[] = { Integer.TYPE, Integer.TYPE };
					Method method = mWinAlchAd.getClass().getMethod("MouseMove", params);
					
					Object args[] = { new Integer(x), new Integer(y) };
					method.invoke(mWinAlchAd, args);					
				} 
				catch (Exception e) { e.printStackTrace(); }
			else
			if (mAdFrog!=null && mAdFrog.mClickURL!=null)
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			else
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
			return true;
		}
		
		MousePosition(x, y);
		return true;
	}
	
	/**
	 * Game over with doScore 1 gives two buttons, 50 and 51, at y 242. Each is 125 wide with a
	 * 16-pixel gap, so the second starts at 136+125+16 = 277. Any other doScore gives one wide
	 * button 30, which starts a new game.
	 */
	void GameOver()
	{
		mState = STATE_GAME_OVER;
		if (doScore==1)
		{
			mOtherButton = new Button(50, 136, 242, 125, 24);
			mButtons.addElement(mOtherButton);	
			mOtherButton2 = new Button(51, mOtherButton.x+mOtherButton.width+16, mOtherButton.y, mOtherButton.width, mOtherButton.height);
			mButtons.addElement(mOtherButton2);	
			return;
		}
		
		// With doScore 2, a score is sent only when a known high score (not -1) is beaten, and the
		// new value is kept so equal scores later are not sent again.
		if (doScore==2 && 
			(mHighScore>=0 && mBoard.mPoints>mHighScore))
		{	
			mHighScore = mBoard.mPoints;
							
			try 
			{
				Class scoreClass = Class.forName("zonejeux.ZJScoreThread");
				Constructor constructor = scoreClass.getConstructor(new Class[] { Class.forName("Alchemy"), Integer.TYPE });
				constructor.newInstance(new Object[] { this, new Integer(mBoard.mPoints) } );				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		mOtherButton = new Button(30, 136, 242, 266, 24);
		mButtons.addElement(mOtherButton);	
	}

	/**
	 * Only records the time; run checks mStopped and mStoppedTick to decide when to shut down.
	 */
	public synchronized void stop()
	{
		mStoppedTick = System.currentTimeMillis();
		mStopped = true;
	}

	/**
	 * Flushing pending drawing first makes mImage hold the current screen before the dialog
	 * background is captured from it.
	 */
	void DoDialog(String theHeader, String theLines, String theFooterText, int buttonMode)
	{
		KillDialog();
		DrawDirtyStuff();
		
		mDialogDirty = true;
		mDialogShowing = true;
		mDialogHeader = theHeader;
		mDialogFooter = theFooterText;
		mDialogButtonMode = buttonMode;		
		
		// set up lines
		int aNumLines = 1;
		for (int i = 0; i < theLines.length(); i++)
			if (theLines.charAt(i) == '\n')
				aNumLines++;

		mDialogLines = new String[aNumLines];
		mDialogLines[0] = "";
		aNumLines = 0;
		for (int i = 0; i < theLines.length(); i++)
		{
			if (theLines.charAt(i) == '\n')
			{
				aNumLines++;
				mDialogLines[aNumLines] = "";
			}
			else
				mDialogLines[aNumLines] = mDialogLines[aNumLines] + theLines.charAt(i);
		}

		// Example: 2 lines, a footer and Yes/No buttons give 72+40+20+28 = 160 pixels.
		int aHeight = 72+mDialogLines.length*20;
		if (mDialogFooter!=null)
			aHeight += 20;
		if (mDialogButtonMode==BUTTONS_YES_NO)
			aHeight += 28;
		
		mDialogRect = new Rectangle(110, 21, 304, aHeight);

		if (mDialogButtonMode==BUTTONS_YES_NO)
		{
			// With width 304, Yes starts at 110+33 = 143, No at 110+168 = 278, and both are 101
			// wide, 40 pixels above the dialog bottom.
			mYesButton = new Button(20, 
				mDialogRect.x+mDialogRect.width/9, 
				mDialogRect.y+aHeight-40,
				mDialogRect.width/3, 
				20,
				null);
			mButtons.addElement(mYesButton);	
			
			mNoButton = new Button(21, 
				mDialogRect.x+(mDialogRect.width*5)/9, 
				mDialogRect.y+aHeight-40,
				mDialogRect.width/3, 
				20,
				null);
			mButtons.addElement(mNoButton);		
		}
		else if (mDialogButtonMode==BUTTONS_FOOTER)
		{
			// The single footer button runs from width/9 to 8/9 of the dialog, 236 pixels wide.
			mYesButton = new Button(20, 
				mDialogRect.x+mDialogRect.width/9, 
				mDialogRect.y+aHeight-40,
				(mDialogRect.width*7)/9, 
				20,
				null);
			mButtons.addElement(mYesButton);	
		}

		// When Res flags filtering as slow or broken, no background is made and DrawDialog falls
		// back to a black fill.
		if ((!mRes.mSlowFilter) && (!mRes.mBrokenFilter))
		{
			Image srcImage = createImage(mDialogRect.width, mDialogRect.height);
			Graphics g = srcImage.getGraphics();
			// Drawing mImage at the negative dialog origin copies just the dialog's area into
			// srcImage.
			g.drawImage(mImage, -mDialogRect.x-mX, -mDialogRect.y-mY, this);
			g.dispose();
			
			mDialogBkgImage = createImage(new FilteredImageSource(srcImage.getSource(), new HiliteFilter(0.15)));
		}
	}
	
	public Image createImage(int width, int height)
	{
		mCreateImageCount++;		
		return super.createImage(width, height);
	}
	
	public Image createImage(ImageProducer producer)
	{
		mCreateImageCount++;		
		return super.createImage(producer);
	}
	
	/**
	 * Marks the board dirty so the area under the dialog is repainted. It removes only mYesButton
	 * and mNoButton; the game-over style buttons are removed by RemoveOtherButton.
	 */
	void KillDialog()
	{
		mDialogDirty = true;
		mDialogShowing = false;
		mBoardDirty = true;
		
		if (mYesButton != null)
		{
			mButtons.removeElement(mYesButton);
			mYesButton = null;
		}

		if (mNoButton != null)
		{
			mButtons.removeElement(mNoButton);
			mNoButton = null;
		}
	}

	/**
	 * The header switches to the smaller font when it is wider than the dialog minus 8. In footer
	 * mode the footer is drawn as the button label rather than as text.
	 */
	void DrawDialog(Graphics g)
	{
		if (!mDialogShowing)
			return;

		if (mDialogBkgImage!=null)
			g.drawImage(mDialogBkgImage, mX+mDialogRect.x, mY+mDialogRect.y, this);
		else
		{
			g.setColor(Color.black);		
			g.fillRect(mX+mDialogRect.x, mY+mDialogRect.y, mDialogRect.width, mDialogRect.height);
		}
		g.setColor(new Color(232, 187, 8));
		g.drawRect(mX+mDialogRect.x, mY+mDialogRect.y, mDialogRect.width, mDialogRect.height);
		g.drawRect(mX+mDialogRect.x+1, mY+mDialogRect.y+1, mDialogRect.width-2, mDialogRect.height-2);

		g.setFont(mDialogHeaderFont);
		if (g.getFontMetrics().stringWidth(mDialogHeader)>mDialogRect.width-8)
			g.setFont(mDialogHeaderFontSmall);				
			
		g.setColor(new Color(255, 255, 255));		
		WriteCenteredLine(g, mDialogRect, 10, mDialogHeader);
		
		g.setFont(mDialogLinesFont);
		g.setColor(new Color(255, 220, 150));
		for (int i = 0; i < mDialogLines.length; i++)
			WriteCenteredLine(g, mDialogRect, 40 + i*20, mDialogLines[i]);

		if ((mDialogButtonMode!=BUTTONS_FOOTER) && (mDialogFooter!=null))
		{
			g.setFont(mDialogHeaderFont);
			g.setColor(new Color(255, 255, 255));		
			WriteCenteredLine(g, mDialogRect, 50 + mDialogLines.length*20, mDialogFooter);
		}

		if (mDialogButtonMode==BUTTONS_YES_NO)
		{
			DrawDialogButton(g, mYesButton, mStrings.mStrings[1]);
			DrawDialogButton(g, mNoButton, mStrings.mStrings[2]);
		}
		else if (mDialogButtonMode==BUTTONS_FOOTER)
		{
			DrawDialogButton(g, mYesButton, mDialogFooter);
		}
	}

	/**
	 * repaint is requested only when DrawScreen reports that it drew something.
	 */
	synchronized void DrawDirtyStuff()	
	{
		if (DrawScreen())
		{
			mWantPaint = true;
			mDirtyCount++;
			repaint();		
		}	
	}
	
	/**
	 * Clears hover from the current button. Outside dialogs it also turns dragged-piece drawing
	 * back on, which a non-drag-over button may have turned off.
	 */
	void RemoveMouseOver()
	{
		if (mButtonOver!=null)
		{
			mButtonOver.mIsOver = false;	
			mButtonsDirty = true;
			mButtonOver = null;

			if (!mDialogShowing)
				mDrawDragging = true;
		}
	}

	/**
	 * Button 31 makes mouseUp advance to the next board.
	 */
	void BoardCompleted()
	{
		mState = STATE_BOARD_COMPLETED;
		mOtherButton = new Button(31, 136, 234, 266, 24);
		mButtons.addElement(mOtherButton);		
	}

	/**
	 * Changing level starts a new game, which may show an ad first. The three skill buttons must
	 * already exist, since they are used without null checks.
	 */
	void SetSkillLevel(int theSkillLevel)
	{
		if (mSkillLevel==theSkillLevel)
			return;

		mSkillLevel = theSkillLevel;
		mSkillButton1.mIsInverted = mSkillLevel==1;
		mSkillButton2.mIsInverted = mSkillLevel==2;
		mSkillButton3.mIsInverted = mSkillLevel==3;
		NewGame();
		MarkAllDirty();
	}
	
	/**
	 * Each button is grown by 2 pixels on every side for hit testing. The first match in insertion
	 * order wins, so an earlier button takes a shared point.
	 */
	Button GetButtonAt(int x, int y)
	{
		for (Enumeration e = mButtons.elements() ; e.hasMoreElements() ;) 
		{
			Button aButton = (Button) e.nextElement();
			Rectangle aRect = new Rectangle(aButton);
			aRect.grow(2, 2);

			if (aRect.contains(x, y))
				return aButton;			
		}	
		
		return null;
	}
	
	/**
	 * theTime is counted in UpdateFrame ticks, at 50 per second.
	 */
	void ShakeBoard(int theIntensity, int theTime)
	{
		mShaking = true;
		mShakeOffsetX = mShakeOffsetY = 0;
		mShakeLife = theTime;
		mShakeIntensity = theIntensity;
	}

	void GiveHelp(String theHeader, String theLines, String theFooterText)
	{
		DoDialog(theHeader, theLines, theFooterText, BUTTONS_FOOTER);		
		mDialogType = DIALOG_HELP;
	}
	
	/**
	 * Called from ResourcesLoaded before the skill buttons are made, which is why they are
	 * null-checked.
	 */
	void DoWelcome()
	{
		mState = STATE_WELCOME; 
		mBoard = new Board(this);
		mSkillLevel = 1;
		
		if (mSkillButton1!=null)
		{
			mSkillButton1.mIsInverted = true;
			mSkillButton2.mIsInverted = false;
			mSkillButton3.mIsInverted = false;
		}
		
		MarkAllDirty();
		ConfirmPlayedBefore();		
	}
	
	/**
	 * The region at (theX, theY) is drawn into the cached image of that size, grabbed into a
	 * temporary array and copied into the existing mPixels. The context therefore keeps the same
	 * array object, which UpdateMemoryImageContext hands to its producer.
	 */
	MemoryImageContext GetMemoryImageContext(Image theImage, int theX, int theY, int theWidth, int theHeight)
	{
		Point aHashKey = new Point(theWidth, theHeight);
		MemoryImageContext aContext = (MemoryImageContext) mMemoryImageContextHash.get(aHashKey);
		if (aContext==null)
		{
			aContext = new MemoryImageContext();
			aContext.mDestImage = createImage(theWidth, theHeight);
			aContext.mPixels = new int[theWidth*theHeight];
			aContext.mWidth = theWidth;
			aContext.mHeight = theHeight;				
			mMemoryImageContextHash.put(aHashKey, aContext);
		}
		
		int[] aPixels = new int[theWidth*theHeight];

		Graphics g = aContext.mDestImage.getGraphics();
		g.drawImage(theImage, -theX, -theY, null);
		g.dispose();
		
		PixelGrabber pixelGrabber = new PixelGrabber(aContext.mDestImage, 0, 0, theWidth, theHeight, aPixels, 0, theWidth);
		
		try
		{
			boolean b = pixelGrabber.grabPixels();
			if (!b)
				System.out.println("GRAB FAIL!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
				
		// Grab failures are only logged, and the pixels are copied regardless.
		if ((pixelGrabber.getStatus() & ImageObserver.ABORT) != 0)
		{
		  System.err.println("image fetch aborted or errored");
		}
				
		System.arraycopy(aPixels, 0, aContext.mPixels, 0, theWidth*theHeight);
		
		return aContext;
	}
	
	/**
	 * With replaceOldOne the caller gets a fresh context that is not cached, and the cached one of
	 * that size stays as it is.
	 */
	MemoryImageContext GetMemoryImageContext(int theWidth, int theHeight, boolean replaceOldOne)
	{
		Point aHashKey = new Point(theWidth, theHeight);
		MemoryImageContext aContext = (MemoryImageContext) mMemoryImageContextHash.get(aHashKey);
		if ((aContext==null) || replaceOldOne)
		{
			aContext = new MemoryImageContext();
			aContext.mDestImage = createImage(theWidth, theHeight);
			aContext.mPixels = new int[theWidth*theHeight];
			aContext.mWidth = theWidth;
			aContext.mHeight = theHeight;				
			if (!replaceOldOne)
				mMemoryImageContextHash.put(aHashKey, aContext);
		}
		
		return aContext;
	}
	
	/**
	 * Errors and completed loads or frames are reported to Res; after loading, updates are only
	 * counted.
	 */
	public boolean imageUpdate(Image img,
                               int infoflags,
                               int x,
                               int y,
                               int width,
                               int height) 
	{
		if ((infoflags & ImageObserver.ERROR)!=0)
			mRes.ImageError(img);
		else if ((infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS))!=0)
			mRes.ImageReady(img);

		if (!mLoading)
			mImageUpdateCount++;
		
		return super.imageUpdate(img, infoflags, x, y, width, height);		
	}
	
	/**
	 * Ids of sounds not loaded yet are ignored.
	 */
	public void PlaySound(int id)
	{		
		if (!mSoundOn)
			return;
			
		if (id>=mRes.mNumSoundsLoaded)
			return;
			
		mSoundThread.PushCommand(mRes.mSounds[id], SoundThread.COMMAND_PLAY);
	}
	
	/**
	 * Overriding update skips the default background clear, since every frame is copied whole from
	 * mImage.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * y is the text's top within rect; the ascent is added because drawString places the baseline.
	 */
	void WriteCenteredLine(Graphics g, Rectangle rect, int y, String theString)
	{
		FontMetrics aMetrics = g.getFontMetrics();
		int aWidth = aMetrics.stringWidth(theString);

		g.drawString(theString, 
			mX + rect.x + (rect.width - aWidth)/2, 
			mY + rect.y + y + aMetrics.getAscent());
	}

	public synchronized void start()
	{
		mStopped = false;
	}

	void ActuallyDoNewGame()
	{
		mState = STATE_PLAYING;
		mBoard = new Board(this);		
	}
	
	/**
	 * An ad is considered only when a board exists, its first move has been made and the level is
	 * not 0. ShowAd may decline, so the state check decides whether the game starts now.
	 */
	void NewGame()
	{		
		if ((mBoard!=null) && (!mBoard.mFirstMove) && (mSkillLevel!=0))
		{
			ShowAd();
		}			
		
		// If we showed the ad, then it will set the state accordingly
		if (mState!=STATE_PLAYING_AD)
			ActuallyDoNewGame();
	}
	
	void MarkAllDirty()
	{
		mBoardDirty = true;
		mSideBarDirty = true;
		mButtonsDirty = true;
		mDialogDirty = true;
	}

	/**
	 * Welcome buttons 30 (new game) and 32 (level 0) are stored as Yes/No, so KillDialog removes
	 * them and mouseDown accepts them while a dialog shows.
	 */
	void ConfirmPlayedBefore()
	{
		mYesButton = new Button(30, 136, 192, 266, 24);
		mButtons.addElement(mYesButton);		

		mNoButton = new Button(32, 136, 224, 266, 24);
		mButtons.addElement(mNoButton);		

		mState = STATE_WELCOME;
	}
	
	void RemoveOtherButton()
	{
		if (mOtherButton != null)
		{
			mButtons.removeElement(mOtherButton);
			mOtherButton = null;
		}
		if (mOtherButton2 != null)
		{
			mButtons.removeElement(mOtherButton2);
			mOtherButton2 = null;
		}
	}

	/**
	 * The offsets are positions in the side bar art, and the pressed and hover images are cut from
	 * it with HiliteFilter factors 1.5 and 1.25.
	 */
	Button MakeControlButton(int theId, int theOffX, int theOffY, int theWidth, int theHeight)
	{
		Button aButton = new Button(theId, theOffX, theOffY, theWidth, theHeight);
		aButton.mDownImage = CopyAndFilter(theOffX, theOffY, theWidth, theHeight, new HiliteFilter(1.5));
		aButton.mOverImage = CopyAndFilter(theOffX, theOffY, theWidth, theHeight, new HiliteFilter(1.25));		
		mButtons.addElement(aButton);
		return aButton;
	}

	/**
	 * A null button draws nothing. The label shrinks when its width reaches the button width minus
	 * 8, and the fill color shows pressed, hover or idle.
	 */
	void DrawDialogButton(Graphics g, Button theButton, String theString)
	{
		if (theButton==null)
			return;

		g.setFont(mDialogLinesFont);
		if (g.getFontMetrics().stringWidth(theString)>=theButton.width-8)
			g.setFont(mDialogLinesFontSmall);				
		
		if (theButton.mIsDown)
			g.setColor(new Color(232, 187, 8));
		else if (theButton.mIsOver)
			g.setColor(new Color(180, 143,3));
		else
			g.setColor(new Color(154, 105, 0));
		
		g.fillRect(mX+theButton.x, mY+theButton.y, theButton.width, theButton.height);

		FontMetrics aMetrics = g.getFontMetrics();
		int aWidth = aMetrics.stringWidth(theString);
		int aHeight = aMetrics.getHeight();

		g.setColor(new Color(255, 255, 255));
		// Example: a 24-pixel button with a 16-pixel font height puts the text top 4 pixels down,
		// and adding the ascent gives the baseline.
		g.drawString(		
			theString, 
			mX + theButton.x + (theButton.width - aWidth)/2, 
			mY + theButton.y + (theButton.height-aHeight)/2 + aMetrics.getAscent());
		
		g.setColor(new Color(255, 245, 91));
		g.drawRect(mX+theButton.x, mY+theButton.y, theButton.width, theButton.height);
		g.drawRect(mX+theButton.x+1, mY+theButton.y+1, theButton.width-2, theButton.height-2);
	}
	
	public synchronized boolean mouseExit(Event evt, int x, int y)
	{
		if ((mBoard!=null) && (!mDialogShowing))	       	
			mBoard.MouseLeave();
			
		return true;
	}
	
	public void StopSound(int id)
	{
		if (!mSoundOn)
			return;
			
		if (id>=mRes.mNumSoundsLoaded)
			return;
			
		mSoundThread.PushCommand(mRes.mSounds[id], SoundThread.COMMAND_STOP);
	}		
	
	/**
	 * Until mImage exists nothing is drawn.
	 */
	public synchronized void paint(Graphics g)
	{
		mPaintCount++;

		if (mImage!=null)
		{
			g.drawImage(mImage, 0, 0, this);
			mWantPaint = false;
		}
	}		
	
	public void LoopSound(int id)
	{		
		if (!mSoundOn)
			return;
			
		if (id>=mRes.mNumSoundsLoaded)
			return;
			
		mSoundThread.PushCommand(mRes.mSounds[id], SoundThread.COMMAND_LOOP);
	}	
	
	public Alchemy()
	{			
	}
	
	/**
	 * Coordinates are shifted into layout space first. A button action runs only if the release is
	 * inside the button that was pressed.
	 */
	public synchronized boolean mouseUp(Event evt, int x, int y)
	{
		if ((mState==STATE_PLAYING_AD) && (mWinAlchAd!=null))
		{
			try 
			{
				Class params[] = { Integer.TYPE, Integer.TYPE };
				Method method = mWinAlchAd.getClass().getMethod("MouseUp", params);
				
				Object args[] = { new Integer(x), new Integer(y) };
				method.invoke(mWinAlchAd, args);					
			} 
			catch (Exception e) { e.printStackTrace(); }
			
			return true;
		}
		
		x -= mX;
		y -= mY;
		
		MousePosition(x, y);
		
		if (mPressedButton!=null)
		{
			mButtonsDirty = true;
			mPressedButton.mIsDown = false;

			if (mPressedButton.contains(x, y))
			{				
				switch (mPressedButton.mId)
				{
					case 0:
						ConfirmNewGame();
						break;
					case 1:
						mBoard.Discard();
						break;
					case 2:						
						mSoundOn = !mSoundOn;
						if (mSoundOn)
							PlaySound(Res.SOUND_CLICK);
						mSoundButton.mIsInverted = !mSoundOn;
						break;
					case 3:
						// On the welcome screen the tutorial button selects level 0 at once;
						// elsewhere it asks first, unless level 0 is already active.
						if (mState==STATE_WELCOME)
						{
							KillDialog();
							SetSkillLevel(0);
						}
						else
						{						
							if (mSkillLevel != 0)
							{
								KillDialog();
								ConfirmTutorial();
							}
						}
						break;					
					case 4:
						if (mState != STATE_WELCOME)
						{
							KillDialog();
							ConfirmQuitGame();
						}
						break;					
					case 10:
						ConfirmSkillChange(1);
						break;
					case 11:
						ConfirmSkillChange(2);
						break;
					case 12:
						ConfirmSkillChange(3);
						break;
						
					// Yes button: the action depends on which dialog is open.
					case 20:
						switch (mDialogType)
						{
						case DIALOG_NEW_GAME:
							if (mSkillLevel == 0)
								SetSkillLevel(1);
							NewGame();
							KillDialog();
							RemoveOtherButton();
							break;
						case DIALOG_QUIT:
							KillDialog();
							DoWelcome();
							RemoveOtherButton();
							break;
						case DIALOG_SKILL_CHANGE:
							SetSkillLevel(mNextSkillLevel);
							KillDialog();
							RemoveOtherButton();
							break;
                        case DIALOG_TUTORIAL:
                                SetSkillLevel(0);
                                KillDialog();
								RemoveOtherButton();
                                break;
						default:
							KillDialog();
							break;
						}			
						break;
					// No button: only DIALOG_PLAYED_BEFORE does more than close the dialog.
					case 21:
						switch (mDialogType)
						{
						case DIALOG_PLAYED_BEFORE:
                                SetSkillLevel(0);
                                KillDialog();
                                break;
						default:
							KillDialog();							
							break;
						}			
						break;
						
					// Starts a new game and moves level 0 up to 1 first.
					case 30:
					case 51:
						if (mSkillLevel==0)
							SetSkillLevel(1);
						NewGame();						
						KillDialog();
						RemoveOtherButton();
						break;
					case 31:
						mBoard.NextBoard();
						KillDialog();
						RemoveOtherButton();
						break;		
					case 32:
						SetSkillLevel(0);
						KillDialog();
						RemoveOtherButton();
						break;								
					// With doScore 1 a score class is constructed by name with the points, then
					// the two game-over buttons are replaced by the single new-game button.
					case 50:
						
						if (doScore == 1)
						{	
							try 
							{
								Class scoreClass = Class.forName("ScoreThread");
								Constructor constructor = scoreClass.getConstructor(new Class[] { Class.forName("Alchemy"), Integer.TYPE });
								constructor.newInstance(new Object[] { this, new Integer(mBoard.mPoints) } );				
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
	
						KillDialog();
						RemoveOtherButton();
						mOtherButton = new Button(30, 136, 242, 266, 24);
						mButtons.addElement(mOtherButton);	
						break;
					}
			}

			mPressedButton = null;
		}

		// Hover is refreshed again because the action may have added or removed buttons.
		MousePosition(x, y);
		return true;
	}

	/**
	 * The run loop exits at its next check of mShutdown.
	 */
	public synchronized void destroy()
	{
		mShutdown = true;
	}

	void TutorialOver()
	{
		mState = STATE_TUTORIAL_OVER;
		mOtherButton = new Button(30, 136, 242, 266, 24);
		mButtons.addElement(mOtherButton);	
	}
	
	/**
	 * Lava is clipped to the bottom mLavaHeight pixels of the 59-pixel forge at y 195, so height
	 * 18 gives a top of 236. It is drawn twice 54 pixels apart, so any scroll from 0 to 53 leaves
	 * no gap.
	 */
	void DrawSideBar(Graphics g)
	{		
		g.drawImage(mRes.mImages[Res.IMAGE_FORGE_BG], 31, 195, this);

		Graphics lavaGraphics = g.create();
		int lavaTop = 195 + (59 - mLavaHeight);

		lavaGraphics.clipRect(31, lavaTop, 38, mLavaHeight);
		
		Image lavaImg = mRes.mImages[Res.IMAGE_LAVA];
		if (mLightLava)
			lavaImg = mRes.mImages[Res.IMAGE_LAVA_LIGHT];		
		
		lavaGraphics.drawImage(lavaImg, 31, lavaTop - mLavaScroll, this);
		lavaGraphics.drawImage(lavaImg, 31, lavaTop - mLavaScroll + 54, this);
		lavaGraphics.dispose();
		
		Graphics noodlesGraphics = g.create();

		// The 4-pixel wave strip above the lava shows one 40-pixel frame; frame 3 shifts the strip
		// image left by 120.
		noodlesGraphics.clipRect(31, lavaTop - 4, 40, 4);
		
		noodlesGraphics.drawImage(mRes.mImages[Res.IMAGE_LAVA_WAVE], 
			31 - mLavaAnimNum*40, lavaTop-4, this);
			
		noodlesGraphics.dispose();
		
		// The discarding piece is drawn before the side bar strips, so they cover it where they
		// overlap.
		if ((mBoard != null) && (mBoard.mDiscardingPiece!=null) && (mBoard.mDiscardingPiece.mShrinkage!=0))
			g.drawImage(mBoard.mDiscardingImage, (int) mBoard.mDiscardingPiece.mFX, (int) mBoard.mDiscardingPiece.mFY, this);

		for (int i=0; i<mSideBarOffsets.length; i++)
			g.drawImage(mRes.mImages[Res.IMAGE_SIDE_1+i], mX, mY + mSideBarOffsets[i], this);
			
		if (mBoard!=null)
		{
			String aPointStr = ""+mBoard.mDispPoints;

			g.setFont(mPointsFont);
			FontMetrics aMetrics = g.getFontMetrics();
			int aWidth = aMetrics.stringWidth(aPointStr);

			int aStrX = mX+50-aWidth/2;
			int aStrY = mY+63+aMetrics.getAscent()/2;
			g.setColor(new Color(0x40, 0xc8, 0x60));
			g.drawString(aPointStr, aStrX, aStrY);
		}
	}

	void ConfirmQuitGame()
	{
		if (mState == STATE_WELCOME)
			return;

		DoDialog(mStrings.mStrings[9], 
			mStrings.mStrings[10], 
			null, 
			BUTTONS_YES_NO);		

		mDialogType = DIALOG_QUIT;
	}

	
	
	/**
	 * While loading, this only advances the progress animation, and it hands over to
	 * ResourcesLoaded once loading is finished and the animation is done.
	 */
	synchronized void UpdateFrame()
	{		
		if (mLoading)
		{
			mPopcapAnim.Update();
			mPopcapAnim.mLoadedPercent = (int) mRes.mProgressPercent;
			if (mRes.mLoaded)
			{
				if (mPopcapAnim.IsDone())
				{				
					ResourcesLoaded();
					mLoading = false;
				}
			}
		}
		else
		{
			mAppletUpdateCnt++;

			if (mState==STATE_PLAYING_AD)
			{
				boolean done = false;
				
				if (mWinAlchAd!=null)
				{
					try 
					{
						mWinAlchAd.getClass().getMethod("Update", null).invoke(mWinAlchAd, null);					
						done = (Boolean) mWinAlchAd.getClass().getMethod("IsReadyToReturn", null).invoke(mWinAlchAd, null);					
					} 
					catch (Exception e) { e.printStackTrace(); }
				}
				else
				{
				 	// Without an ad object the intermission lasts mTotalAdTicks ticks. The screen
				 	// redraws every other tick, or whenever an existing AdFrog reports a change
				 	// for the 20 ms step.
				 	done = (--mAdTicksLeft<=0);
				 	
					if ((mAdFrog!=null) && mAdFrog.TimeElapse(20) || 
						((mAppletUpdateCnt%2)==0))
						mBoardDirty = true;
				}
					
				// Ending the ad resets the cursor, builds the new board and draws at once.
				if (done)
				{
					if (mPrecacheAd && (mAdFrog!=null))
						mAdFrog.QueueNewAd();
						
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					MarkAllDirty();
					ActuallyDoNewGame();
					
					DrawDirtyStuff();
				
					if (mAdMethod==5)
						try 
						{
							JSObject.getWindow(this).call("hideSponsor", null);
						} 
						catch (Exception e) { e.printStackTrace(); }
				}
			}
			else
			{
				// Every 4th tick the wave frame cycles through 8 and the lava scroll through 54,
				// its tile spacing.
				if ((mAppletUpdateCnt%4)==0)
				{
					mLavaAnimNum = (mLavaAnimNum + 1) % 8;
					mLavaScroll = (mLavaScroll + 1) % 54;	
					mSideBarDirty = true;
				}

				// Offsets in [-intensity, intensity) change every 2nd tick; when the shake ends,
				// everything is marked dirty so it redraws without the offset.
				if (mShaking)
				{
					if (--mShakeLife<=0)
					{
						mShaking = false;
						MarkAllDirty();
					}
					else if ((mAppletUpdateCnt % 2)==0)
					{						
						mShakeOffsetX = (int) ((Math.random()-0.5)*2*mShakeIntensity);
						mShakeOffsetY = (int) ((Math.random()-0.5)*2*mShakeIntensity);		
						
						MarkAllDirty();
					}
				}
						
				// Target heights are 0, 18, 36 and 54 pixels for 0 to 3 skips, and the lava moves
				// only while the board's mLavaMoveDelay is 0.
				int aTargetLavaH = (mBoard.mSkipCount*54)/3;
				if ((mLavaHeight != aTargetLavaH) && (mBoard.mLavaMoveDelay==0))
				{	
					if (mLavaHeight< aTargetLavaH)
						mLavaHeight++;
					else
						mLavaHeight--;
						
					mSideBarDirty = true;
				}
				
				// At 3 skips the lava alternates light and dark every 12 ticks.
				if (mBoard.mSkipCount==3)
				{
					boolean lightLava = (mAppletUpdateCnt % 24) < 12;
					if (mLightLava != lightLava)
						mSideBarDirty = true;
					mLightLava = lightLava;
				}
				else
					mLightLava = false;
				
				// The board does not update while a dialog is showing.
				if (!mDialogShowing)
					mBoard.Update();
			}
		}
	}	
	
	void ConfirmSkillChange(int theNewLevel)
	{
		if (mSkillLevel == theNewLevel)
			return;

		// On the welcome and game-over screens the level changes without asking.
		if ((mState==STATE_WELCOME) || (mState==STATE_GAME_OVER))
		{
			KillDialog();
			RemoveOtherButton();
			SetSkillLevel(theNewLevel);
			return;
		}

		DoDialog(mStrings.mStrings[7], 
			mStrings.mStrings[8], 
			null, 
			BUTTONS_YES_NO);		

		mNextSkillLevel = theNewLevel;
		mDialogType = DIALOG_SKILL_CHANGE;
	}
	
	/**
	 * theSize is a nominal size. The first call builds a table mapping each index to the
	 * largest bold SansSerif size whose test-alphabet width stays within CORRECT_FONT_WIDTHS at
	 * that index, so text lines up whatever fonts the platform has. Values outside the table's
	 * range are used as raw point sizes. mRes.mTestImage must exist first.
	 */
	public Font CreateFont(String name, int style, int theSize)
	{
		if (mFontSizeConvTable == null)
		{
			Graphics g = mRes.mTestImage.getGraphics();
			
			int aFontSize = 0;
			int aFontWidth = 0;

			mFontSizeConvTable = new int[CORRECT_FONT_WIDTHS.length];
				
			for (int i = 0; i<CORRECT_FONT_WIDTHS.length; i++)
			{	
				int aTargetWidth = CORRECT_FONT_WIDTHS[i];
				// aFontSize and aFontWidth carry over between entries because the targets rise.
				// Suppose size 12 measures 440 and size 13 measures 470. The loop stops at 13 for
				// target 456 (index 14) and stores 12. An entry whose target is already exceeded
				// repeats the previous size.
				while (aFontWidth <= aTargetWidth)
				{
					aFontSize++;
		
					// The table is measured with bold SansSerif regardless of the name and style
					// later passed in.
					Font aFont = new Font("SansSerif", Font.BOLD, aFontSize);				
					g.setFont(aFont);
					
					aFontWidth = g.getFontMetrics().stringWidth("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz ");
				}
			
				mFontSizeConvTable[i] = aFontSize - 1;
			}

			System.out.println();
			
			g.dispose();		
		}
		if ((theSize>=0) && (theSize<CORRECT_FONT_WIDTHS.length))
			theSize = mFontSizeConvTable[theSize];
		
		return new Font(name, style, theSize);
	}

	synchronized void ResourcesLoaded()
	{
		// An AdFrog is created only for ad methods 1, 2 and 4.
		boolean showAds = mShowAds && ((mAdMethod==1) || (mAdMethod==2) || (mAdMethod==4));
		 
		if (showAds)
		{
			mAdFrog = new AdFrog(this, mRedirUrl, mAdUrl);
			mAdFrog.mAdMethod = mAdMethod;
			mAdFrog.mAdClickUrlBase = mAdClickUrlBase;
			if (mPrecacheAd)
				mAdFrog.QueueNewAd();
		}

		DoWelcome();
		
		MakeControlButton(0, 9, 86, 83, 22);
		MakeControlButton(4, 12, 264, 84, 22);

		mSkillButton1 = MakeControlButton(10, 11, 124, 25, 21);
		mSkillButton1.mIsInverted = true;

		mSkillButton2 = MakeControlButton(11, 39, 124, 25, 21);
		mSkillButton3 = MakeControlButton(12, 67, 124, 25, 21);
		// The discard button, id 1, keeps drawing the dragged piece while hovered.
		MakeControlButton(1, 10, 162, 83, 22).mCanDragOver = true;
		// The sound button is silent on press. mouseUp sets mIsInverted while sound is off, so
		// DrawButtons shows its off image then.
		mSoundButton = new Button(2, 4, 235, 18, 19);
		mSoundButton.mIsSilent = true;
		mSoundButton.mDownImage = mRes.mImages[Res.IMAGE_SOUND_OFF];
		mButtons.addElement(mSoundButton);

		Button aButton = new Button(3, 75, 235, 18, 19);
		aButton.mOverImage = mRes.mImages[Res.IMAGE_TUTORIAL_LIT];
		mButtons.addElement(aButton);
	}

	/**
	 * Uses the last strip whose top is at or above theOffY. For example, offset 124 falls in the
	 * strip at 86, giving crop y 38. The region must fit inside that one strip, and a negative
	 * offset returns null.
	 */
	Image CopyAndFilter(int theOffX, int theOffY, int theWidth, int theHeight, RGBImageFilter theFilter)
	{
		for (int i=mSideBarOffsets.length-1; i>=0; i--)
			if (theOffY>=mSideBarOffsets[i])
			{
				Image imageToCopy = mRes.mImages[Res.IMAGE_SIDE_1+i];
				
				imageToCopy = createImage(new FilteredImageSource(imageToCopy.getSource(), new CropImageFilter(theOffX, theOffY-mSideBarOffsets[i], theWidth, theHeight)));
				imageToCopy = createImage(new FilteredImageSource(imageToCopy.getSource(), theFilter));
				return mRes.CopyImage(imageToCopy);
			}
			
		return null;		
	}

	void DrawButtons(Graphics g)
	{
		for (Enumeration e = mButtons.elements() ; e.hasMoreElements() ;) 
		{
			Button aButton = (Button) e.nextElement();
		
			// The XOR makes an inverted button show its down image when not pressed and its plain
			// art while pressed.
			if ((aButton.mIsDown ^ aButton.mIsInverted) && (aButton.mDownImage != null))
			{
				g.drawImage(aButton.mDownImage, 
					mX + aButton.x + 1, 
					mY + aButton.y + 1, 
					this);				
			}
			else if (aButton.mIsOver && (aButton.mOverImage != null))
			{
				g.drawImage(aButton.mOverImage, 
					mX + aButton.x, 
					mY + aButton.y, 
					this);				
			}
		}		
	}
	
	/**
	 * Needs the hosterr and hosterrhash parameters, with the MD5 digest of hosterr plus a fixed
	 * suffix equal to hosterrhash. Otherwise it opens a fixed page and returns false, which makes
	 * init stop.
	 */
	public boolean CheckHost()
	{
		boolean aHostValid = false;
		boolean anErrFound = true;
		String anErrURL = getParameter("hosterr");
		String anErrHash = getParameter("hosterrhash");
	
		if ((anErrURL!=null) && (anErrHash!=null))
		{
			MD5 anErrMD5 = new MD5(anErrURL + "SACHH");
		
			if (anErrHash.equals(anErrMD5.GetDigestString()))
			{
				anErrFound = false;
				
				String aHostName = getDocumentBase().getHost().toLowerCase();
				int aLevel = -1;
				// For host a.b.c the patterns are a.b.c, *.b.c, a.*.c and a.b.*. Each is hashed
				// with the suffix and compared with parameters host1, host2 and so on until one is
				// missing.
				while (true)
				{
					String aSearchName = "";

					int aLastDot = -1;
					boolean aOutOfDomainParts = false;
					for (int i=0; i<=aLevel; i++)
					{
						int aDotPos = aHostName.indexOf(".", aLastDot+1);
						if (aDotPos!=-1)
						{
							if (i!=aLevel)
								aSearchName += aHostName.substring(aLastDot+1, aDotPos) + ".";
							
							aLastDot = aDotPos;
						}
						else
						{
							if (aLastDot==aHostName.length())
								aOutOfDomainParts = true;
							
							aLastDot = aHostName.length();
						}
					}

					if (aOutOfDomainParts)
						break;
				
					if (aLevel!=-1)
						aSearchName += "*";
					if (aLastDot!=aHostName.length())
					{
						if (aLevel!=-1)
							aSearchName += ".";
						aSearchName += aHostName.substring(aLastDot+1);
					}

					MD5 aSearchMD5 = new MD5(aSearchName + "SACHH");
					String aSearchHash = aSearchMD5.GetDigestString();

					int aCount = 1;
					while (true)
					{
						String aHost = getParameter("host" + (aCount++));

						if ((aHost!=null) && (aHost.equals(aSearchHash)))
						{
							aHostValid = true;
							break;
						}

						if (aHost==null)
							break;
					}

					aLevel++;
				}
				
				// If no pattern matches, the error URL opens in the top frame and init stops.
				if (!aHostValid)
				{
					System.out.println("HOST NOT VALID: "+aHostName);
					try 
					{
						AppletContext anAppletContext = getAppletContext();
						URL aURL = new URL(anErrURL);
						anAppletContext.showDocument(aURL, "_top");
					} 
					catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
		
		if (anErrFound)
		{
			try 
			{
				AppletContext anAppletContext = getAppletContext();
				URL aURL = new URL("http://www.gamestudio.example");
				anAppletContext.showDocument(aURL, "_top");
			} 
			catch (Exception e) { e.printStackTrace(); }
			System.out.println("INVALID HOST VALIDATOR ERROR URL");
		}
		
		return aHostValid;
	}
	
	/**
	 * While a dialog shows, only mYesButton and mNoButton take hover, and the board gets no moves.
	 * The board area starts at x 104, so the board gets x-104.
	 */
	void MousePosition(int x, int y)
	{
		RemoveMouseOver();

		Button aButtonOver = GetButtonAt(x, y);
		if (aButtonOver != null)
		{
			if (mDialogShowing && (aButtonOver!=mYesButton) && (aButtonOver!=mNoButton))
				return;

			mButtonOver = aButtonOver;
			mButtonsDirty = true;
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			aButtonOver.mIsOver = true;

			if (!mDialogShowing)
				mDrawDragging = mButtonOver.mCanDragOver;
		}
		else
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		if ((!mDialogShowing) && (mBoard!=null))
	       	mBoard.MouseMove(x-104, y);
	}
	
	public synchronized boolean mouseDown(Event evt, int x, int y)
	{
		// A negative click count tells the ad object that the meta modifier was held.
		int aClickCount = evt.clickCount;
		if ((evt.modifiers & Event.META_MASK) != 0)
			aClickCount = -aClickCount;

		if (mState==STATE_PLAYING_AD)
		{
			if (mWinAlchAd!=null)
				try 
				{
					Class params[] = { Integer.TYPE, Integer.TYPE, Integer.TYPE };
					Method method = mWinAlchAd.getClass().getMethod("MouseDown", params);
					
					Object args[] = { new Integer(x), new Integer(y), new Integer(aClickCount) };
					method.invoke(mWinAlchAd, args);					
				} 
				catch (Exception e) { e.printStackTrace(); }
			else
			if (mAdFrog!=null)
			{
				String aSponsorURL = mAdFrog.GetSponsorURL();
				if ((aSponsorURL!=null) && (!aSponsorURL.equals("")))			
				{
					try 
					{
						AppletContext anAppletContext = getAppletContext();
						URL aURL = new URL(aSponsorURL);
						anAppletContext.showDocument(aURL, "_blank");
					} 
					catch (Exception e) { e.printStackTrace(); }
				}
			}
			
			return true;
		}
		
		long aCurTicks = System.currentTimeMillis();
		if (aCurTicks-mLastMouseClick<200)
			return true;
		
		mLastMouseClick = aCurTicks;

		Button aButtonDown = GetButtonAt(x, y);
		if (aButtonDown != null)
		{
			if (mDialogShowing && (aButtonDown!=mYesButton) && (aButtonDown!=mNoButton))
				return true;

			mButtonsDirty = true;
			if (!aButtonDown.mIsSilent)
				PlaySound(Res.SOUND_CLICK);

			mPressedButton = aButtonDown;
			mPressedButton.mIsDown = true;			
		}
		else
		if ((!mDialogShowing) && (mBoard!=null))
		{			
	       	// A meta-click discards the held piece. Left of the board, a click discards only
	       	// inside the forge, x 31 to 68 and y 195 to 247.
	       	if ((evt.modifiers & Event.META_MASK) != 0)
	       	{
	       		mBoard.Discard();
		       	mBoard.MouseMove(x-104, y);
	       	}
	       	else
	       	{
		       	if (x-104>=0)
					mBoard.MouseClickLeft(x-104, y);
		       	else
		       	{
		       		if ((x>=31) && (x<69) && (y>=195) && (y<248))		       		
			       		mBoard.Discard();
		       	}
	       	}
		}

		return true;
	}
	
	/**
	 * Loads the animation images, optionally creates the reflective ad object, starts Res, then
	 * loops at 50 updates per second until mShutdown is set.
	 */
	public void run()
	{
		mPopcapAnim.GetImages();

		if (mAdMethod==10)
			try 
			{
				Class winAlchAdClass = Class.forName("WinAlchAd");
				Constructor constructor = winAlchAdClass.getConstructor(new Class[] { Alchemy.class, Res.class });
				mWinAlchAd = constructor.newInstance(new Object[] { this, mRes } );				
				winAlchAdClass.getMethod("GetImages", null).invoke(mWinAlchAd, null);					
			} 
			catch (Exception e) { e.printStackTrace(); }
		
		mLoading = true;
		mRes.Start();			
		
		long progressStart = System.currentTimeMillis();
		int iterations = 0, sleeps = 0;				
		if (!mShutdown)
		{
			long aMaxWaitTicks = System.currentTimeMillis();
			int aUpdatesInRow = 0;
			int aMillisPerUpdate = (1000/50);
			while (!mShutdown)
			{
				iterations++;	
				
				long aCurTicks = System.currentTimeMillis();
				// update while frames are due, but draw after at most 10 updates in a row
				if ((aCurTicks - aMaxWaitTicks>=aMillisPerUpdate-5) && (++aUpdatesInRow<10))
				{								
					if (!mStopped)
						UpdateFrame();

					aMaxWaitTicks += aMillisPerUpdate;
					// After a long stall the schedule is clamped to one second behind, so at most
					// about 50 catch-up updates run.
					if (aCurTicks - aMaxWaitTicks > 1000)
						aMaxWaitTicks = aCurTicks - 1000;
				}
				else
				{
					aUpdatesInRow = 0;
					DrawDirtyStuff();			
					
					long aElapsed = System.currentTimeMillis()-aMaxWaitTicks;
					if (aElapsed<aMillisPerUpdate)
						try 
						{
							sleeps++;

							Thread.sleep(aMillisPerUpdate - aElapsed);
						} 
						catch (InterruptedException e) {}
				}
					
				// Ten seconds after stop with no start, the loop ends and releases the sound and
				// resource threads.
				if (mStopped)
					if (System.currentTimeMillis()-mStoppedTick>=10000)
						mShutdown = true;
			}
			mRes.Shutdown();
			mSoundThread.Shutdown();
			mRes = null;
			mSoundThread = null;
			
			// Rates divide each count by the elapsed milliseconds since loading began.
			System.out.println("Iterations per second : "+((iterations)*1000/(System.currentTimeMillis()-progressStart)));			
			System.out.println("Dirty per second      : "+((mDirtyCount)*1000/(System.currentTimeMillis()-progressStart)));			
			System.out.println("Paint per second      : "+((mPaintCount)*1000/(System.currentTimeMillis()-progressStart)));			
			System.out.println("ImageUpdates per sec  : "+((mImageUpdateCount)*1000/(System.currentTimeMillis()-progressStart)));			
			System.out.println("Sleeps per second     : "+((sleeps)*1000/(System.currentTimeMillis()-progressStart)));			
			System.out.println("Images created        : "+mCreateImageCount);
		}
	}	
	
	void ShowAd()
	{
		if (!mShowAds)
			return;

		long aCurMillis = System.currentTimeMillis();
		// An ad is due when an ad object exists, no ad has been seen yet, or the interval has
		// passed. If the ad object is not loaded it returns without changing state, so NewGame
		// starts the game directly.
		if ((mWinAlchAd!=null) || (!mFirstAdSeen) || (aCurMillis-mLastAdTick>=SEC_BETWEEN_INTERMISSION*1000))		
		{
			if (mWinAlchAd!=null)
				try 
				{
					if (!((Boolean) mWinAlchAd.getClass().getMethod("IsLoaded", null).invoke(mWinAlchAd, null)).booleanValue()) return;

					mWinAlchAd.getClass().getMethod("Reset", null).invoke(mWinAlchAd, null);					
				} 
				catch (Exception e) { e.printStackTrace(); }
			
			mFirstAdSeen = true;
			mLastAdTick = aCurMillis;
			if ((mAdMethod!=3) && (mWinAlchAd==null))
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			
			if (mShowAds && !mPrecacheAd && (mAdFrog!=null))
				mAdFrog.QueueNewAd();
				 	
			mState = STATE_PLAYING_AD;

			mAdTicksLeft = mTotalAdTicks;
		}
	}

	public void init()
	{
		// The host check runs first, and a failure leaves the applet with no buffer, resources or
		// thread.
		mIsMac = System.getProperty("os.name").startsWith("Mac");

		System.out.println("Build #78 (Mon Jan 07 02:33:15 2002)");
		
		if (!CheckHost())
			return;
		
		String stringsClass = getParameter("stringsclass");
		if (stringsClass != null)
			try 
			{
				mStrings = (Strings) Class.forName(stringsClass).getConstructor(null).newInstance(null);				
			} 
			catch (Exception e) { e.printStackTrace(); }
		
		try
		{
            // A missing or non-numeric recordscore throws, and doScore stays 0.
            doScore = new Integer(getParameter("recordscore")).intValue();
		}
		catch (Exception e)
		{
		}
		if (doScore == 2)
		{
			try 
			{
				Class scoreClass = Class.forName("zonejeux.ZJScoreThread");
				Constructor constructor = scoreClass.getConstructor(new Class[] { Class.forName("Alchemy") });
				constructor.newInstance(new Object[] { this });				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		mRedirUrl = getParameter("redirUrl");
		try
		{
			mAdMethod = new Integer(getParameter("showAds")).intValue();
			// A missing or non-numeric showAds leaves ads off.
			mShowAds = mAdMethod != 0;
		}
		catch (Exception e)
		{
		}
		
		mAdUrl = getParameter("adUrl");
		mAdClickUrlBase = getParameter("adClickUrlBase");

		if (getParameter("adPrecache") != null)
			mPrecacheAd = true;
		
		String bgColorString = getParameter("bgColor");
		if (bgColorString != null)
			mBgColor = new Color(Integer.valueOf(bgColorString, 16).intValue());
		
		mImage = createImage(mWidth, mHeight);
		// Fonts are built after Res because CreateFont measures on mRes.mTestImage.
		mRes = new Res(this);
  		
  		mDialogHeaderFont = CreateFont("SansSerif", Font.BOLD, 18);
		mDialogHeaderFontSmall = CreateFont("SansSerif", Font.BOLD, 14);
  		mDialogLinesFont = CreateFont("SansSerif", Font.BOLD, 14);
		mDialogLinesFontSmall = CreateFont("SansSerif", Font.BOLD, 12);

  		mProgressFont = CreateFont("SansSerif", Font.BOLD, 22);
  		mPointsFont = CreateFont("SansSerif", Font.BOLD, 20);
  		mWelcomeFont = CreateFont("SansSerif", Font.BOLD, 24);
  		mAdInfoFont = CreateFont("SansSerif", Font.BOLD, 12);

		mPopcapAnim = new PopcapAnim(this, mStrings.mStrings[11]);
		mPopcapAnim.mRes = mRes;

		(new Thread(this)).start();
		System.out.println("Started!");		
	}

	/**
	 * Returns true when anything was drawn into mImage, which makes DrawDirtyStuff request a
	 * repaint.
	 */
	synchronized boolean DrawScreen()
	{		
		boolean aRetVal = false;
		Graphics g = mImage.getGraphics();

		if (mShaking)
		{
			// While shaking, the buffer is cleared to black only on a full redraw, and all drawing
			// is shifted by the shake offset.
			if (mSideBarDirty && mBoardDirty && mButtonsDirty)
			{
				g.setColor(Color.black);
				g.fillRect(0, 0, mWidth, mHeight);		
			}
			
			g.translate(mShakeOffsetX, mShakeOffsetY);
		}
		
		if (mWinAlchAd!=null)
			try
			{
				// The ad object reports by PopDirty whether it needs redrawing.
				if (((Boolean) mWinAlchAd.getClass().getMethod("PopDirty", null).invoke(mWinAlchAd, null)).booleanValue()) 
					mBoardDirty = true;
			} catch (Exception e) { e.printStackTrace(); }
		
		if (mLoading)
		{
			if (mPopcapAnim.mDirty)
			{
				mPopcapAnim.mDirty = false;
				aRetVal = true;				
				mPopcapAnim.Draw(g);
			}
		}
		else
		{
			if (mState == STATE_PLAYING_AD)
			{
				if (mBoardDirty)
				{
					aRetVal = true;

					if (mWinAlchAd!=null)
						try
						{
							Class params[] = { Graphics.class };
							Method method = mWinAlchAd.getClass().getMethod("Draw", params);
							
							Object args[] = { g };
							method.invoke(mWinAlchAd, args);					
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					else
					{
						g.setColor(mBgColor);
						g.fillRect(0, 0, mPhysWidth, mPhysHeight);
						g.setColor(Color.black);
						g.drawRect(0, 0, mPhysWidth-1, mPhysHeight-1);
	
						// The placeholder shows until the AdFrog has an ad ready and for the first
						// 150 ticks, 3 seconds, of the intermission.
						if ((mAdFrog!=null) && ((!mAdFrog.AdReady()) || (mTotalAdTicks-mAdTicksLeft<=150)))
						{
							g.setFont(mProgressFont);
							FontMetrics aMetrics = g.getFontMetrics();
		
							g.setColor(Color.black);
							String aString = "Intermission...";
							int aWidth = aMetrics.stringWidth(aString);
			
							g.drawString(aString,
								(mPhysWidth - aWidth)/2, 
								mPhysHeight/2);						
						}
						else
						{
							if ((mAdMethod==1) || (mAdMethod==2))
								g.drawImage(mAdFrog.GetImage(),
									(mPhysWidth-mAdFrog.GetWidth())/2,
									(mPhysHeight-mAdFrog.GetHeight())/2,
									this);
															
							if (mAdMethod==2)
							{
								g.setFont(mAdInfoFont);
								g.setColor(Color.black);
		
								FontMetrics aMetrics = g.getFontMetrics();
								String aString = "Support gamesite.example by clicking on our advertisers,";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2-80);	
								
								aString = "it's with your help that we keep this site free.";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2-60);								
								
								aString = "Clicking on ad will not interrupt your game.";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2+70);								
							}								
							else if (mAdMethod==3)
							{
								g.setFont(mAdInfoFont);
								g.setColor(Color.black);
		
								FontMetrics aMetrics = g.getFontMetrics();
								String aString = "And now, a word from our sponsors...";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2-40);	
								
								aString = "Clicking on the banner ad above will open a new window,";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2+40);								
								
								aString = "and will not interfere with your next game.";
								g.drawString(aString,
									(mPhysWidth - aMetrics.stringWidth(aString))/2, 
									mPhysHeight/2+60);
									
								for (int i=0; i<3; i++)
								{								
									int aBoxX = mPhysWidth/2 + (i-1)*64;
									// Three arrows bounce between y 4 and 16 on a 24-tick cycle,
									// each 4 ticks out of phase. Each is a 6-row triangle with a 3
									// by 8 stem.
									int aBoxY = 4 + Math.abs(24/2 - ((mAppletUpdateCnt + i*4) % 24));

									for (int j=0; j<6; j++)
										g.fillRect(aBoxX - j, aBoxY + j, j*2 + 1, 1);
									g.fillRect(aBoxX - 1, aBoxY + 6, 3, 8);
								}
							}
						}
					
						g.setFont(mPointsFont);
						FontMetrics aMetrics = g.getFontMetrics();
						// Ticks are shown as seconds rounded up: 1500 shows 30 and 1 shows 1.
						String aCountdownStr = "" + ((mAdTicksLeft + 49)/50);

						int aWidth = aMetrics.stringWidth(aCountdownStr);
						int aStrX = mPhysWidth - 32 + (24-aWidth)/2;
						int aStrY = mPhysHeight - 12;

						g.setColor(Color.black);
						// The text is drawn black at every offset within 2 pixels, then white on
						// top, to give an outline.
						for (int dy = -2; dy <= 2; dy++)
							for (int dx = -2; dx <= 2; dx++)
								g.drawString(aCountdownStr, aStrX + dx, aStrY + dy);
						g.setColor(Color.white);
						g.drawString(aCountdownStr, aStrX, aStrY);
	
						mBoardDirty = false;
					}
				}
			}
			else
			{			
				aRetVal = mSideBarDirty || mBoardDirty || mButtonsDirty || mDialogDirty;			
				
				// A piece dragged over the side bar spans both areas, so redrawing either one
				// forces both.
				boolean aDraggingOverSideBar = mBoard.DraggingOverSideBar();
				boolean aDrawBoard = mBoardDirty || mButtonsDirty || mDialogDirty;
				boolean aDrawSideBar = mSideBarDirty || mButtonsDirty;
				// a piece dragged over the side bar spans both areas, so both get redrawn
				if ((aDrawBoard || aDrawSideBar) && aDraggingOverSideBar)
				{
					aDrawBoard = true;
					aDrawSideBar = true;
				}

				if (aDrawSideBar)
					DrawSideBar(g);

				if (aDrawBoard)
				{
					mBoard.Draw(g);
					if (mState == STATE_WELCOME)
					{
						g.setColor(new Color(255, 255, 0));
						g.setFont(mWelcomeFont);
						WriteCenteredLine(g, new Rectangle(104, 0, 330, 298), 150, mStrings.mStrings[12]);
						
						DrawDialogButton(g, mYesButton, mStrings.mStrings[13]);
						DrawDialogButton(g, mNoButton, mStrings.mStrings[14]);
					}
					if (mState == STATE_GAME_OVER)
					{
						if (mOtherButton.mId == 30)
							DrawDialogButton(g, mOtherButton, mStrings.mStrings[15]);
						else
						{
							DrawDialogButton(g, mOtherButton, mStrings.mStrings[1]);
							DrawDialogButton(g, mOtherButton2, mStrings.mStrings[2]);
						}
					}
					else if (mState == STATE_BOARD_COMPLETED)
						DrawDialogButton(g, mOtherButton, mStrings.mStrings[16]);
					else if (mState == STATE_TUTORIAL_OVER)
						DrawDialogButton(g, mOtherButton, mStrings.mStrings[17]);
				}

				// With a dialog showing, the dragged piece is drawn under the dialog; otherwise it
				// is drawn above the buttons.
				if (mDrawDragging && aDrawBoard && mDialogShowing)
			       	mBoard.DrawDragging(g);
	
		       	if (mDialogDirty || mButtonsDirty || aDrawBoard)
	       			DrawDialog(g);
	
	       		// don't remove this!!
	       		if (mSideBarDirty || mBoardDirty || mButtonsDirty || mDialogDirty)
		       		DrawButtons(g);
	
		       	if (mDrawDragging && aDrawBoard && (!mDialogShowing))
		       		mBoard.DrawDragging(g);	       
		
		       	mSideBarDirty = false;
		       	mBoardDirty = false;
		       	mButtonsDirty = false;
		       	mDialogDirty = false;
	       	}
		}

		g.dispose();
		
		return aRetVal;
	}
	
	public synchronized boolean mouseDrag(Event evt, int x, int y)
	{
		if ((mState == STATE_PLAYING_AD) && (mWinAlchAd!=null))
		{
			try 
			{
				Class params[] = { Integer.TYPE, Integer.TYPE };
				Method method = mWinAlchAd.getClass().getMethod("MouseDrag", params);
				
				Object args[] = { new Integer(x), new Integer(y) };
				method.invoke(mWinAlchAd, args);					
			} 
			catch (Exception e) { e.printStackTrace(); }
			
			return true;
		}	

		if (mPressedButton != null)
		{
			mButtonsDirty = true;
			// The pressed button looks down only while the pointer stays inside it.
			mPressedButton.mIsDown = mPressedButton.contains(x, y);			
		}

		if ((!mDialogShowing) && (mBoard!=null))
	       	mBoard.MouseMove(x-104, y);

		return true;
	}
	
	void ConfirmTutorial()
	{
		DoDialog(mStrings.mStrings[3], 
			mStrings.mStrings[4], 
			null, 
			BUTTONS_YES_NO);		
		mDialogType = DIALOG_TUTORIAL;
	}
	
	/**
	 * The first call wraps mPixels in a producer with ARGB masks and makes mOutImage from it.
	 * Later calls only push the current mPixels through update, so callers fill the pixels first.
	 */
	void UpdateMemoryImageContext(MemoryImageContext theContext)
	{
		if (theContext.mImageProducer==null)
		{
			DirectColorModel colorModel = new DirectColorModel(32,
	                                 0x00ff0000,	// Red
	                                 0x0000ff00,	// Green
	                                 0x000000ff,	// Blue
	                                 0xff000000	// Alpha
	                                );

			theContext.mImageProducer = new SexyImageProducer(theContext.mWidth, 
																theContext.mHeight, colorModel, theContext.mPixels);
			theContext.mOutImage = createImage(theContext.mImageProducer);
		}
		else
			theContext.mImageProducer.update();				
	}

	void ConfirmNewGame()
	{
		// Outside active play a new game starts without asking, moving level 0 up to 1.
		if ((mState==STATE_WELCOME) || 
			(mState==STATE_GAME_OVER) || 
			(mState==STATE_TUTORIAL_OVER))
		{	
			if (mSkillLevel==0)
				SetSkillLevel(1);
			KillDialog();
			RemoveOtherButton();
			NewGame();			
			return;
		}

		DoDialog(mStrings.mStrings[5], 
			mStrings.mStrings[6],
			null,
			BUTTONS_YES_NO);		
		mDialogType = DIALOG_NEW_GAME;
	}	
}
