/*
 * Each test starts its own GameHost and closes it at the end. The tests click at fixed applet
 * points and check both the game's fields and the drawn pixels. Dialog texts are compared with the
 * entries of mStrings, so the same checks hold for any Strings class the page names.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The loading screen, the dialogs, the side bar's buttons, sound, and the page's own texts.
 */
public class ScreensTest
{
	/**
	 * Strip colours read from the screen while the pointer is over a side-bar button and while it
	 * is pressed.
	 */
	static final int STRIP_OVER = 0x705732;
	static final int STRIP_DOWN = 0x87693c;

	public static class PageStrings extends Strings
	{
		public PageStrings()
		{
			// The array is cloned so the entries set below change only this object's copy.
			mStrings = (String[]) mStrings.clone();
			// Index 5 is the new-game dialog's header and 11 the loading text, as the tests below
			// read them.
			mStrings[5] = "Nouvelle partie";
			mStrings[11] = "Chargement...";
		}
	}

	@Test
	public void theLoadingBarFollowsResourcesThenTheWelcomeScreenReplacesIt()
	{
		GameHost aHost = GameHost.Open();
		// Waits until loading shows at least 30 %. The host's lock, which DrawnPixel also takes,
		// keeps the percent and the drawn image in step while they are read.
		aHost.WaitFor(() -> aHost.mLoading && aHost.mPopcapAnim.mShownPercent >= 30);
		synchronized (aHost)
		{
			int aShown = aHost.mPopcapAnim.mShownPercent;
			assertTrue(aShown <= aHost.mRes.mProgressPercent);
			aHost.DrawScreen();
			// The bar grows 3 pixels per percent from x 68; at 40 % it ends at 188, so 186 is
			// yellow and 189 is black.
			assertEquals(0xe8bb08, aHost.DrawnPixel(68 + 3*aShown - 2, 208));
			assertEquals(0, aHost.DrawnPixel(68 + 3*aShown + 1, 208));
			boolean aText = false;
			// Any white pixel on row 150 shows that the loading text was drawn.
			for (int x = 100; x < 334; x++)
				aText |= aHost.DrawnPixel(x, 150) == 0xffffff;
			assertTrue(aText);
		}
		aHost.WaitFor(() -> !aHost.mLoading);
		assertEquals(100, aHost.mPopcapAnim.mShownPercent);
		assertEquals(Alchemy.STATE_WELCOME, aHost.mState);
		assertNotNull(aHost.FindButton(30));
		aHost.Close();
	}

	@Test
	public void confirmDialogsAskOverADimmedScreenAndYesCarriesOutTheChoice()
	{
		GameHost aHost = GameHost.Start();
		aHost.Click(aHost.FindButton(30));
		Board aBoard = aHost.mBoard;
		// Read before any dialog opens so the dimmed colour can be worked out from it.
		int aBackground = aHost.Pixel(115, 280);

		aHost.Click(50, 97);
		assertTrue(aHost.mDialogShowing);
		assertEquals(aHost.mStrings.mStrings[5], aHost.mDialogHeader);
		assertEquals("End this game and", aHost.mDialogLines[0]);
		// The test takes (115, 26) to have the same undimmed colour as (115, 280).
		assertEquals(new HiliteFilter(0.15).filterRGB(0, 0, aBackground), aHost.Pixel(115, 26));
		// only the dialog's buttons answer
		aHost.Click(54, 275);
		// (54, 275) opens the quit dialog later, yet here the new-game dialog stays up.
		assertEquals(Alchemy.DIALOG_NEW_GAME, aHost.mDialogType);
		aHost.Click(aHost.mNoButton);
		assertFalse(aHost.mDialogShowing);
		// No keeps the same Board object, and Yes below replaces it.
		assertSame(aBoard, aHost.mBoard);

		aHost.Click(50, 97);
		aHost.Click(aHost.mYesButton);
		assertNotSame(aBoard, aHost.mBoard);
		assertEquals(Alchemy.STATE_PLAYING, aHost.mState);

		aHost.Click(79, 134);
		assertEquals(aHost.mStrings.mStrings[7], aHost.mDialogHeader);
		aHost.Click(aHost.mYesButton);
		assertEquals(3, aHost.mSkillLevel);
		assertTrue(aHost.mSkillButton3.mIsInverted);
		assertFalse(aHost.mSkillButton1.mIsInverted);
		// (73, 130) lies inside skill button 3, which now shows the pressed colour.
		assertEquals(STRIP_DOWN, aHost.Pixel(67 + 6, 124 + 6));

		aHost.Click(84, 244);
		assertEquals(aHost.mStrings.mStrings[3], aHost.mDialogHeader);
		aHost.Click(aHost.mYesButton);
		assertEquals(0, aHost.mSkillLevel);
		assertEquals(0, aHost.mBoard.mSkillLevel);
		// The help dialog comes up after the choice, hence the wait; Yes closes it before the quit
		// step.
		aHost.WaitFor(() -> aHost.mDialogType == Alchemy.DIALOG_HELP);
		aHost.Click(aHost.mYesButton);

		aHost.Click(54, 275);
		assertEquals(aHost.mStrings.mStrings[9], aHost.mDialogHeader);
		aHost.Click(aHost.mYesButton);
		assertEquals(Alchemy.STATE_WELCOME, aHost.mState);
		assertNotNull(aHost.FindButton(30));
		aHost.Close();
	}

	@Test
	public void sideBarButtonsLightUnderThePointerAndPressDown()
	{
		GameHost aHost = GameHost.Start();
		aHost.MoveTo(50, 97);
		// Hovering alone sets mButtonOver to the button with id 0 and lights its strip.
		assertEquals(0, aHost.mButtonOver.mId);
		assertEquals(STRIP_OVER, aHost.Pixel(50, 97));
		aHost.Mouse(MouseEvent.MOUSE_PRESSED, 50, 97, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
		assertEquals(STRIP_DOWN, aHost.Pixel(50, 97));
		// released elsewhere, the press is called off
		aHost.Mouse(MouseEvent.MOUSE_RELEASED, 200, 200, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
		assertFalse(aHost.mDialogShowing);
		// The strip now shows neither the over colour nor the down colour.
		assertEquals(0x5a4628, aHost.Pixel(50, 97));
		aHost.Close();
	}

	@Test
	public void soundsPlayOnTheSoundThreadAndTheSoundButtonTurnsThemOff()
	{
		GameHost aHost = GameHost.Start();
		// The expected string shows EXPLODE recorded as clip 3 and WARNING as clip 10.
		aHost.PlaySound(Res.SOUND_EXPLODE);
		aHost.LoopSound(Res.SOUND_WARNING);
		aHost.StopSound(Res.SOUND_WARNING);
		String aThread = " on " + aHost.mSoundThread.getName();
		// Waiting for the last command means all three entries are in mSounds before the whole
		// list is compared.
		assertTrue(aHost.Heard("stop 10"));
		assertEquals("[play 3" + aThread + ", loop 10" + aThread + ", stop 10" + aThread + "]", aHost.mSounds.toString());

		// (13, 244) toggles sound. The play below, made while sound is off, is never recorded:
		// turning sound back on adds only "play 1", giving four entries.
		aHost.Click(13, 244);
		assertFalse(aHost.mSoundOn);
		assertEquals(0xc80000, aHost.Pixel(8, 240));
		aHost.PlaySound(Res.SOUND_EXPLODE);
		aHost.Click(13, 244);
		assertTrue(aHost.mSoundOn);
		assertTrue(aHost.Heard("play 1"));
		assertEquals(4, aHost.mSounds.size());
		assertEquals(0x6e5532, aHost.Pixel(8, 240));
		aHost.Close();
	}

	@Test
	public void aStringsClassOfThePageSuppliesTheTexts()
	{
		// The value is the binary name of the nested class, with "$".
		GameHost aHost = GameHost.Start("stringsclass=ScreensTest$PageStrings");
		assertEquals("Chargement...", aHost.mPopcapAnim.mText);
		aHost.Click(aHost.FindButton(30));
		aHost.Click(50, 97);
		assertEquals("Nouvelle partie", aHost.mDialogHeader);
		aHost.Close();
	}
}
