/*
 * GameHost opens the game in an AppletFrame, swaps every sound clip for a RecordingClip once
 * loading is done, and sends mouse events straight to the applet component. A static block copies
 * everything printed to System.out into sOutput, so tests can read back what the frame and the
 * game print. The game works on other threads too, so tests poll with WaitFor instead of assuming
 * a step is finished. Pixel waits until nothing is left to redraw before it reads the back image.
 */
import java.applet.AudioClip;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The game in AppletFrame's host, behind the site lock (CheckHost is true here alone), played
 * with the mouse as a player plays it. Sounds are recorded as "play 2", "loop 10", "stop 10",
 * with the thread that carried them out.
 */
public class GameHost extends Alchemy
{
	/**
	 * Collects all output from the moment the class is first loaded and only ever grows, so a test
	 * records its length before an action and reads the substring after it.
	 */
	static ByteArrayOutputStream sOutput = new ByteArrayOutputStream();
	static
	{
		// The original stream is kept so output still reaches the console as well as sOutput.
		final PrintStream aConsole = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			// Each byte goes to both streams, and the PrintStream built with autoflush true
			// flushes on every println.
			public synchronized void write(int b)
			{
				aConsole.write(b);
				sOutput.write(b);
			}
		}, true));
	}

	AppletFrame mFrame;
	/**
	 * A Vector, whose methods are synchronized, because clips record into it on the sound thread
	 * while the test thread reads its toString.
	 */
	Vector mSounds = new Vector();

	public boolean CheckHost()
	{
		return true;
	}

	/**
	 * Starts the game with these page parameters and waits for the welcome screen.
	 */
	static GameHost Start(String... theParams)
	{
		GameHost aHost = Open(theParams);
		// The wait needs all sounds loaded, the welcome state and the sound button to exist.
		aHost.WaitFor(() -> aHost.mRes.mNumSoundsLoaded == aHost.mRes.mSoundNames.length && aHost.mState == STATE_WELCOME && aHost.mSoundButton != null);
		// Each slot gets a clip that carries its own index, so a played sound shows in mSounds by
		// that index.
		for (int i = 0; i < aHost.mRes.mSounds.length; i++)
			aHost.mRes.mSounds[i] = aHost.new RecordingClip(i);
		return aHost;
	}

	static GameHost Open(String... theParams)
	{
		GameHost aHost = new GameHost();
		aHost.mFrame = new AppletFrame(aHost, theParams);
		return aHost;
	}

	static String Output()
	{
		synchronized (sOutput)
		{
			return sOutput.toString();
		}
	}

	class RecordingClip implements AudioClip
	{
		int mId;

		RecordingClip(int theId)
		{
			mId = theId;
		}

		void Record(String theCommand)
		{
			// Gives entries such as "loop 10 on " followed by the thread's name, so a test can
			// check which thread carried the command out.
			mSounds.addElement(theCommand + " " + mId + " on " + Thread.currentThread().getName());
		}

		public void play() { Record("play"); }
		public void loop() { Record("loop"); }
		public void stop() { Record("stop"); }
	}

	/**
	 * Waits for the sound thread to carry out the command ("play 2"); true once it has.
	 */
	boolean Heard(String theCommand)
	{
		// The "\b" before the command and the " on " after it keep "stop 1" from matching "stop 10
		// on ...". The command is put into the regex unquoted. The method returns true only so it
		// can sit inside assertTrue, because a timeout already fails inside WaitFor.
		WaitFor(() -> mSounds.toString().matches(".*\\b" + theCommand + " on .*"));
		return true;
	}

	void WaitFor(BooleanSupplier theCondition)
	{
		// Polls every 10 ms for up to 15 s and then fails with "timed out"; an interrupt only cuts
		// one sleep short.
		long anEnd = System.currentTimeMillis() + 15000;
		while (!theCondition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < anEnd);
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
	}

	void Mouse(int theId, int x, int y, int theModifiers, int theButton)
	{
		// Click count 1 and no popup trigger; Component.dispatchEvent runs the game's handlers on
		// the calling thread rather than queueing the event.
		dispatchEvent(new MouseEvent(this, theId, System.currentTimeMillis(), theModifiers, x, y, 1, false, theButton));
	}

	void MoveTo(int x, int y)
	{
		Mouse(MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
	}

	/**
	 * A player's click; the game ignores presses within 200 ms of the last, and a player waits.
	 */
	void Click(int x, int y, int theModifiers)
	{
		// Zeroing the last click time means back-to-back Clicks in a test are never dropped.
		mLastMouseClick = 0;
		// Only modifiers exactly equal to BUTTON3_MASK press button 3; any other mask presses
		// button 1.
		int aButton = (theModifiers == InputEvent.BUTTON3_MASK) ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		// The move comes first so the hover state is set before the press, as with a real pointer.
		MoveTo(x, y);
		Mouse(MouseEvent.MOUSE_PRESSED, x, y, theModifiers, aButton);
		Mouse(MouseEvent.MOUSE_RELEASED, x, y, theModifiers, aButton);
	}

	void Click(int x, int y)
	{
		Click(x, y, InputEvent.BUTTON1_MASK);
	}

	void Click(Button theButton)
	{
		// Clicks the centre; a button at x 10 and width 20 is clicked at x 20.
		Click(theButton.x + theButton.width/2, theButton.y + theButton.height/2);
	}

	/**
	 * The applet point at the centre of a square of the board.
	 */
	static int SquareX(int theCol)
	{
		// Squares are 36 pixels wide and 18 is half of that; column 5 gives 104 + 3 + 180 + 18 =
		// 305.
		return 104 + 3 + theCol*36 + 18;
	}

	static int SquareY(int theRow)
	{
		// Row 3 gives 5 + 108 + 18 = 131.
		return 5 + theRow*36 + 18;
	}

	void ClickSquare(int theCol, int theRow)
	{
		Click(SquareX(theCol), SquareY(theRow));
	}

	Button FindButton(int theId)
	{
		// Returns the first button with that mId, or null when there is none, which callers check
		// with assertNotNull.
		for (int i = 0; i < mButtons.size(); i++)
			if (((Button) mButtons.elementAt(i)).mId == theId)
				return (Button) mButtons.elementAt(i);
		return null;
	}

	/**
	 * The screen's pixel once everything dirty has been drawn, as 0xRRGGBB.
	 */
	int Pixel(int x, int y)
	{
		// A screen that keeps shaking or keeps marking itself dirty makes this time out.
		WaitFor(() -> !(mShaking || mBoardDirty || mSideBarDirty || mButtonsDirty || mDialogDirty));
		return DrawnPixel(x, y);
	}

	synchronized int DrawnPixel(int x, int y)
	{
		// Holds the host's lock, the same lock ScreensTest takes around DrawScreen. The mask drops
		// the alpha byte.
		return ((BufferedImage) mImage).getRGB(x, y) & 0xffffff;
	}

	/**
	 * Back to the welcome screen, as Quit leaves it.
	 */
	synchronized void Welcome()
	{
		// Runs under the host's lock. Recordings are cleared last so sounds from the teardown and
		// from earlier tests don't reach the next one.
		KillDialog();
		RemoveOtherButton();
		DoWelcome();
		mSounds.clear();
	}

	/**
	 * The colour a rune of this colour shows: the icon art tinted as Res tints it.
	 */
	int IconColor(int theColor)
	{
		int[] aTint = mRes.mColors[theColor];
		// Each channel is 224 × tint >> 8; a tint of 255 gives 57120 >> 8 = 223.
		return (((224*aTint[0])>>8)<<16) | (((224*aTint[1])>>8)<<8) | ((224*aTint[2])>>8);
	}

	/**
	 * The highest colour and symbol of the runes the board deals.
	 */
	synchronized int[] MaxDealt()
	{
		int[] aMax = new int[2];
		// Dealing uses up the board's deals and leaves mHeldPiece as the last piece dealt; skulls
		// and stones are not counted.
		for (int i = 0; i < 2000; i++)
		{
			mBoard.DealPiece();
			if ((!mBoard.mHeldPiece.mIsSkull) && (mBoard.mHeldPiece.mIcon != Piece.STONE_ICON))
			{
				aMax[0] = Math.max(aMax[0], mBoard.mHeldPiece.mColor);
				aMax[1] = Math.max(aMax[1], mBoard.mHeldPiece.mIcon);
			}
		}
		return aMax;
	}

	void Close()
	{
		// The frame's closing listener stops, destroys and disposes the applet, and the wait holds
		// until mRes becomes null.
		mFrame.dispatchEvent(new WindowEvent(mFrame, WindowEvent.WINDOW_CLOSING));
		WaitFor(() -> mRes == null);
	}
}
