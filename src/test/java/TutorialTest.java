/*
 * All the tests share one GameHost, opened once before them and closed after them. StartTutorial
 * takes it back to the welcome screen first, so no test depends on the state another leaves. Tests
 * set the held piece to a stone before placing so they decide what lands.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The tutorial: its tips, one after each move, and its end.
 */
public class TutorialTest
{
	static GameHost sHost;

	@BeforeClass
	public static void StartGame()
	{
		sHost = GameHost.Start();
	}

	@AfterClass
	public static void CloseGame()
	{
		sHost.Close();
	}

	static Board StartTutorial()
	{
		// Button 32 starts the tutorial at skill 0, and its first tip comes up as a dialog
		// afterwards.
		sHost.Welcome();
		sHost.Click(sHost.FindButton(32));
		assertEquals(0, sHost.mSkillLevel);
		sHost.WaitFor(() -> sHost.mDialogShowing);
		return sHost.mBoard;
	}

	static void AssertTip(int theTip)
	{
		sHost.WaitFor(() -> sHost.mDialogShowing);
		String[] aStrings = sHost.mStrings.mStrings;
		assertEquals(Alchemy.DIALOG_HELP, sHost.mDialogType);
		// Tip n has its header at 18 + 2n and its body at 19 + 2n; tip 2 uses entries 22 and 23.
		// The line count is the number of newline-separated parts.
		assertEquals(aStrings[18 + 2*theTip], sHost.mDialogHeader);
		assertEquals(aStrings[19 + 2*theTip].split("\n").length, sHost.mDialogLines.length);
		assertEquals(aStrings[aStrings.length - 1], sHost.mDialogFooter);
		assertEquals(theTip + 1, sHost.mHelpCount);
	}

	@Test
	public void theTutorialDealsThreeColoursAndSymbolsAndWaitsOnItsFirstTip() throws Exception
	{
		Board aBoard = StartTutorial();
		AssertTip(0);
		assertEquals(Alchemy.BUTTONS_FOOTER, sHost.mDialogButtonMode);
		int anUpdates = aBoard.mUpdateCnt;
		sHost.ClickSquare(5, 3);
		// After the pause the square is still empty and the update count unchanged: a board click
		// while the tip shows does nothing.
		Thread.sleep(100);
		assertNull(aBoard.mPieces[5][3]);
		assertEquals(anUpdates, aBoard.mUpdateCnt);

		sHost.Click(sHost.mYesButton);
		assertFalse(sHost.mDialogShowing);
		// Maxima of 2 mean the tutorial deals colours and symbols 0 to 2 only.
		int[] aMax = sHost.MaxDealt();
		assertEquals(2, aMax[0]);
		assertEquals(2, aMax[1]);
	}

	@Test
	public void eachMoveBringsTheNextTipUntilAllAreShown() throws Exception
	{
		Board aBoard = StartTutorial();
		int[] aCols = {5, 6, 7, 8, 3, 2, 1};
		for (int i = 0; i < aCols.length; i++)
		{
			AssertTip(i);
			sHost.Click(sHost.mYesButton);
			aBoard.mHeldPiece = new Piece(Piece.STONE_COLOR, Piece.STONE_ICON, false);
			sHost.ClickSquare(aCols[i], 3);
			assertNotNull(aBoard.mPieces[aCols[i]][3]);
		}
		// After the seventh move no further tip opens and the count stays at 7.
		Thread.sleep(200);
		assertFalse(sHost.mDialogShowing);
		assertEquals(7, sHost.mHelpCount);
	}

	@Test
	public void completingTheTutorialsBoardEndsItAndItsButtonStartsAGame() throws Exception
	{
		Board aBoard = StartTutorial();
		sHost.Click(sHost.mYesButton);
		// Filled under the host's lock so the game never sees a half-set board; only (5, 3) is
		// left without gold, and the stone placed there completes it.
		synchronized (sHost)
		{
			for (int aCol = 0; aCol < Board.COLS; aCol++)
				for (int aRow = 0; aRow < Board.ROWS; aRow++)
					aBoard.mGold[aCol][aRow] = (aCol != 5) || (aRow != 3);
			aBoard.mHeldPiece = new Piece(Piece.STONE_COLOR, Piece.STONE_ICON, false);
		}
		sHost.ClickSquare(5, 3);
		assertEquals(Alchemy.STATE_TUTORIAL_OVER, sHost.mState);
		Thread.sleep(100);
		assertFalse(sHost.mDialogShowing);

		sHost.Click(sHost.FindButton(30));
		assertEquals(Alchemy.STATE_PLAYING, sHost.mState);
		// Button 30 after the tutorial starts a game at skill 1 on both the host and the new
		// board.
		assertEquals(1, sHost.mSkillLevel);
		assertEquals(1, sHost.mBoard.mSkillLevel);
	}
}
