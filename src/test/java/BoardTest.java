/*
 * Plays the game with simulated mouse input on one host shared by every test, then calls Board's
 * rule methods directly. Each test begins with Play, which returns to the welcome screen and
 * starts a game, so the board is new though the host isn't. Play may then replace the held piece.
 * Board state is written through Fill or inside synchronized (sHost) blocks. Results are read from
 * Board fields, the sounds the host records, and drawn pixels.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The game, played with the mouse, then the rules it rests on.
 */
public class BoardTest
{
	static GameHost sHost;

	@BeforeClass
	public static void StartGame()
	{
		// No parameters, so the default skill level 1 applies, as the first test checks.
		sHost = GameHost.Start();
	}

	@AfterClass
	public static void CloseGame()
	{
		sHost.Close();
	}

	static Piece Rune(int theColor, int theIcon)
	{
		return new Piece(theColor, theIcon, false);
	}

	static Piece Stone()
	{
		return new Piece(Piece.STONE_COLOR, Piece.STONE_ICON, false);
	}

	/**
	 * Play from the welcome screen, then this piece held (none: the one dealt).
	 */
	static Board Play(Piece theHeld)
	{
		sHost.Welcome();
		sHost.Click(sHost.FindButton(30));
		assertEquals(Alchemy.STATE_PLAYING, sHost.mState);
		if (theHeld != null)
			sHost.mBoard.mHeldPiece = theHeld;
		return sHost.mBoard;
	}

	static void Fill(Board theBoard, int theCol, int theRow, Piece thePiece)
	{
		synchronized (sHost)
		{
			// Bypasses CanPlace, so pieces that wouldn't match can be set side by side.
			theBoard.mPieces[theCol][theRow] = thePiece;
		}
	}

	static int CountPieces(Board theBoard)
	{
		int aCount = 0;
		for (int aCol = 0; aCol < Board.COLS; aCol++)
			for (int aRow = 0; aRow < Board.ROWS; aRow++)
				aCount += (theBoard.mPieces[aCol][aRow] != null) ? 1 : 0;
		return aCount;
	}

	@Test
	public void playStartsAGameWithAStoneInTheCentreAndAPieceHeld()
	{
		Board aBoard = Play(null);
		assertEquals(1, sHost.mSkillLevel);
		assertEquals(1, CountPieces(aBoard));
		assertEquals(Piece.STONE_ICON, aBoard.mPieces[4][3].mIcon);
		assertFalse(aBoard.mGold[4][3]);
		assertNotNull(aBoard.mHeldPiece);

		aBoard.mHeldPiece = Rune(0, 0);
		sHost.MoveTo(GameHost.SquareX(1), GameHost.SquareY(6));
		assertEquals(sHost.IconColor(0), sHost.Pixel(GameHost.SquareX(1), GameHost.SquareY(6)));
	}

	@Test
	public void aRuneLandsBesideMatchingPiecesAndIsRefusedElsewhere()
	{
		Board aBoard = Play(Rune(0, 0));
		Piece aRune = aBoard.mHeldPiece;
		// Beside the starting stone, which matches anything: 10 for landing plus 10 for new gold
		// at level 1 makes 20.
		sHost.ClickSquare(5, 3);
		assertSame(aRune, aBoard.mPieces[5][3]);
		assertTrue(aBoard.mGold[5][3]);
		assertTrue(sHost.Heard("play " + Res.SOUND_PIECE_DOWN));
		assertTrue(sHost.Heard("play " + Res.SOUND_GOLDIFY));
		assertEquals(20, aBoard.mPoints);
		sHost.WaitFor(() -> aBoard.mDispPoints == 20);

		aBoard.mHeldPiece = aRune = Rune(1, 1);
		// Rune(1, 1) shares neither colour nor symbol with Rune(0, 0), and (0, 0) has no neighbour
		// on a non-empty board. Both are refused, scoring nothing and keeping the same piece held.
		sHost.ClickSquare(6, 3);
		sHost.ClickSquare(0, 0);
		assertNull(aBoard.mPieces[6][3]);
		assertNull(aBoard.mPieces[0][0]);
		assertSame(aRune, aBoard.mHeldPiece);
		assertTrue(sHost.Heard("play " + Res.SOUND_BAD));
		assertEquals(20, aBoard.mPoints);
	}

	@Test
	public void aFullRowIsEmptiedAndEmptiesTheForge()
	{
		Board aBoard = Play(Stone());
		// Eight runes that needn't match each other; the stone at (8, 7) fills the row of 9.
		for (int aCol = 0; aCol < 8; aCol++)
			Fill(aBoard, aCol, 7, Rune(aCol % 4, 0));
		aBoard.mSkipCount = 2;
		sHost.ClickSquare(8, 7);
		for (int aCol = 0; aCol < Board.COLS; aCol++)
			assertNull(aBoard.mPieces[aCol][7]);
		assertTrue(aBoard.mGold[8][7]);
		assertEquals(0, aBoard.mSkipCount);
		assertTrue(sHost.Heard("play " + Res.SOUND_CLEAR_BOARD));
		assertTrue(sHost.Heard("play " + Res.SOUND_LAVA_DOWN));
		assertTrue(sHost.Heard("stop " + Res.SOUND_WARNING));
	}

	@Test
	public void aSkullDestroysAPieceAndAStoneGoesBesideAny()
	{
		Board aBoard = Play(new Piece(Piece.STONE_COLOR, -1, true));
		// On an empty square the skull is refused; on the stone it removes it and shakes the
		// board.
		sHost.ClickSquare(0, 0);
		assertTrue(sHost.Heard("play " + Res.SOUND_BAD));
		sHost.ClickSquare(4, 3);
		assertNull(aBoard.mPieces[4][3]);
		assertTrue(sHost.Heard("play " + Res.SOUND_EXPLODE));
		assertTrue(sHost.mShaking);

		// (2, 1) is beside Rune(2, 2) and Rune(3, 3), which share nothing, yet a stone goes there.
		Fill(aBoard, 1, 1, Rune(2, 2));
		Fill(aBoard, 2, 2, Rune(3, 3));
		aBoard.mHeldPiece = Stone();
		sHost.ClickSquare(2, 1);
		assertEquals(Piece.STONE_ICON, aBoard.mPieces[2][1].mIcon);
	}

	@Test
	public void discardedPiecesFillTheForgeAndTheFourthEndsTheGame()
	{
		Board aBoard = Play(Rune(0, 0));
		sHost.WaitFor(() -> sHost.mLavaHeight == 0);

		// by the discard button; with the game's logic paused, the piece shows in the forge window
		sHost.stop();
		sHost.Click(51, 173);
		assertEquals(1, aBoard.mSkipCount);
		assertNotNull(aBoard.mDiscardingPiece);
		assertTrue(sHost.Heard("play " + Res.SOUND_LAVA_UP));
		// The sinking piece shows at (50, 220) in rune colour 0.
		assertEquals(sHost.IconColor(0), sHost.Pixel(50, 220));
		synchronized (sHost)
		{
			// Five updates take shrinkage from 1 to 6.
			for (int i = 0; i < 5; i++)
				aBoard.Update();
		}
		// shrunk by 6 a side
		assertEquals(0x1e0a0a, sHost.Pixel(37, 220));
		assertEquals(sHost.IconColor(0), sHost.Pixel(50, 220));
		sHost.start();
		// the lava waits for the piece to sink, then rises a third
		sHost.WaitFor(() ->
		{
			// The lava stays at 0 while the piece sinks, then one discard raises it 18.
			assertTrue((aBoard.mDiscardingPiece == null) || (sHost.mLavaHeight == 0));
			return sHost.mLavaHeight == 18;
		});

		// by a right click, then a click on the lava
		sHost.Click(GameHost.SquareX(2), GameHost.SquareY(2), InputEvent.BUTTON3_MASK);
		assertEquals(2, aBoard.mSkipCount);
		// The next discard waits for the sinking piece, since Discard refuses while one sinks.
		sHost.WaitFor(() -> aBoard.mDiscardingPiece == null);
		sHost.Click(50, 230);
		assertEquals(3, aBoard.mSkipCount);
		assertTrue(sHost.Heard("loop " + Res.SOUND_WARNING));
		// Three discards raise the lava 3 × 18 = 54, and then mLightLava turns on and off.
		sHost.WaitFor(() -> sHost.mLavaHeight == 54);
		sHost.WaitFor(() -> sHost.mLightLava);
		sHost.WaitFor(() -> !sHost.mLightLava);

		sHost.Click(51, 173);
		assertEquals(Alchemy.STATE_GAME_OVER, sHost.mState);
		assertTrue(sHost.Heard("play " + Res.SOUND_LOSE));
		assertTrue(sHost.Heard("stop " + Res.SOUND_WARNING));

		sHost.Click(sHost.FindButton(30));
		assertEquals(Alchemy.STATE_PLAYING, sHost.mState);
		assertNotSame(aBoard, sHost.mBoard);
		assertEquals(0, sHost.mBoard.mSkipCount);
	}

	@Test
	public void aBoardAllGoldIsCompleteAndTheNextHasAColourAndSymbolMore()
	{
		Board aBoard = Play(Rune(0, 0));
		synchronized (sHost)
		{
			// Every square is gold but (5, 3), which lies beside the starting stone.
			for (int aCol = 0; aCol < Board.COLS; aCol++)
				for (int aRow = 0; aRow < Board.ROWS; aRow++)
					aBoard.mGold[aCol][aRow] = (aCol != 5) || (aRow != 3);
		}
		sHost.ClickSquare(5, 3);
		assertEquals(Alchemy.STATE_BOARD_COMPLETED, sHost.mState);
		assertTrue(sHost.Heard("play " + Res.SOUND_WIN));
		// 10 for landing, 10 for the last gold square and 1000 for the board, all at level 1.
		assertEquals(10 + 10 + 1000, aBoard.mPoints);
		// At skill 1 the ranges are 2 + 1 + level, so the highest index expected is level + 2.
		int[] aMaxAtLevel1 = sHost.MaxDealt();

		// Button 31 goes to the next board on the same Board object, which keeps the score but
		// resets pieces and gold.
		sHost.Click(sHost.FindButton(31));
		assertEquals(Alchemy.STATE_PLAYING, sHost.mState);
		assertEquals(2, aBoard.mLevel);
		assertEquals(1020, aBoard.mPoints);
		assertEquals(1, CountPieces(aBoard));
		assertFalse(aBoard.mGold[5][3]);
		int[] aMaxAtLevel2 = sHost.MaxDealt();
		assertEquals(3, aMaxAtLevel1[0]);
		assertEquals(3, aMaxAtLevel1[1]);
		assertEquals(4, aMaxAtLevel2[0]);
		assertEquals(4, aMaxAtLevel2[1]);
	}

	@Test
	public void theHeldPieceFollowsThePointerWithItsLightAndLeavesNoTrail()
	{
		Board aBoard = Play(Rune(0, 0));
		int[] aRed = sHost.mRes.mColors[0];
		// Red's channels scaled by a grey of 150 and of 255, out of 256.
		int aSmallLight = (((150*aRed[0])>>8)<<16) | (((150*aRed[1])>>8)<<8) | ((150*aRed[2])>>8);
		int aBigLight = (((255*aRed[0])>>8)<<16) | (((255*aRed[1])>>8)<<8) | ((255*aRed[2])>>8);

		// where it may not go: the small light; where it may: the big light, the square lit
		sHost.MoveTo(GameHost.SquareX(1), GameHost.SquareY(6));
		assertEquals(aSmallLight, sHost.Pixel(GameHost.SquareX(1) + 18, GameHost.SquareY(6)));
		sHost.MoveTo(GameHost.SquareX(5) - 17, GameHost.SquareY(3) - 17);
		assertEquals(aBigLight, sHost.Pixel(GameHost.SquareX(5) - 17 + 26, GameHost.SquareY(3) - 17));
		// Square (7, 6) is neither lit nor gold, so it gives the plain background.
		int aBackground = sHost.Pixel(GameHost.SquareX(7), GameHost.SquareY(6));
		// The lit square is the background passed through HiliteFilter(1.3).
		assertEquals(new HiliteFilter(1.3).filterRGB(0, 0, aBackground), sHost.Pixel(GameHost.SquareX(5) + 15, GameHost.SquareY(3) + 15));
		// a gold square lights too
		aBoard.mGold[3][3] = true;
		sHost.MoveTo(GameHost.SquareX(3) - 17, GameHost.SquareY(3) - 17);
		int aGold = new GoldFilter().filterRGB(0, 0, aBackground);
		// A lit gold square is the background through GoldFilter, then HiliteFilter(1.3).
		assertEquals(new HiliteFilter(1.3).filterRGB(0, 0, aGold), sHost.Pixel(GameHost.SquareX(3) + 15, GameHost.SquareY(3) + 15));

		// hidden over a skill button, shown over discard with the button lit
		sHost.MoveTo(51, 134);
		assertEquals(0x705732, sHost.Pixel(51, 134));
		sHost.MoveTo(51, 173);
		assertEquals(sHost.IconColor(0), sHost.Pixel(51, 173));
		assertEquals(0xffa000, sHost.Pixel(12, 164));

		// gone when the pointer leaves, the button's own over image left
		sHost.Mouse(MouseEvent.MOUSE_EXITED, 51, 173, 0, MouseEvent.NOBUTTON);
		assertEquals(0x705732, sHost.Pixel(51, 173));

		// with the game's logic paused, only the pointer's moves redraw
		sHost.stop();
		try
		{
			// Over the side bar the piece is drawn there, and moving away must redraw that spot:
			// the mDrawnLeft check.
			sHost.MoveTo(60, 152);
			assertEquals(sHost.IconColor(0), sHost.Pixel(60, 152));
			sHost.MoveTo(GameHost.SquareX(6), GameHost.SquareY(6));
			assertEquals(0x5a4628, sHost.Pixel(60, 152));
		}
		finally
		{
			// Restarted in finally so later tests on the shared host don't find it paused.
			sHost.start();
		}
	}

	@Test
	public void matchingRule()
	{
		Board aBoard = Play(Rune(0, 0));
		synchronized (sHost)
		{
			aBoard.mPieces[4][3] = null;
			// an empty board takes a rune anywhere, a skull nowhere
			assertTrue(aBoard.CanPlace(0, 0));
			aBoard.mHeldPiece = new Piece(Piece.STONE_COLOR, -1, true);
			assertFalse(aBoard.CanPlace(0, 0));

			aBoard.mPieces[2][2] = Rune(0, 5);
			aBoard.mPieces[4][2] = Rune(1, 5);
			aBoard.mPieces[6][2] = Stone();
			assertTrue(aBoard.CanPlace(2, 2));

			aBoard.mHeldPiece = Rune(0, 1);
			assertTrue(aBoard.CanPlace(2, 3));	// same colour
			assertFalse(aBoard.CanPlace(2, 2));	// taken
			assertFalse(aBoard.CanPlace(0, 0));	// beside nothing
			assertFalse(aBoard.CanPlace(3, 2));	// matches one neighbour, not the other
			assertTrue(aBoard.CanPlace(6, 3));	// beside a stone
			aBoard.mHeldPiece = Rune(3, 5);
			assertTrue(aBoard.CanPlace(3, 2));	// same symbol as both
			assertFalse(aBoard.CanPlace(-1, 0));	// off the grid
			aBoard.mHeldPiece = Stone();
			assertTrue(aBoard.CanPlace(4, 1));
		}
	}

	@Test
	public void aRowAndAColumnFilledTogetherAreBothEmptiedAndPointsGoByLevel()
	{
		Board aBoard = Play(Stone());
		aBoard.mPieces[4][3] = null;
		// Row 7 and column 8 each lack only (8, 7), so one stone completes both.
		for (int i = 0; i < 8; i++)
		{
			Fill(aBoard, i, 7, Stone());
			if (i < 7)
				Fill(aBoard, 8, i, Stone());
		}
		aBoard.mLevel = 2;
		sHost.ClickSquare(8, 7);
		assertEquals(0, CountPieces(aBoard));
		// At level 2: 20 for landing, 20 for gold, and 2 lines × 100 × 2.
		assertEquals(20 + 20 + 2*100*2, aBoard.mPoints);

		// a piece on a square already gold earns no gold points
		aBoard.mHeldPiece = Stone();
		// The board is now empty, so the stone goes anywhere; the square is already gold, so it
		// scores only 20.
		sHost.ClickSquare(8, 7);
		assertEquals(440 + 20, aBoard.mPoints);
	}

	@Test
	public void theForgeTakesOnePieceAtATimeAndOnlyDuringPlay()
	{
		// a skull sinks as well as a rune
		Board aBoard = Play(new Piece(Piece.STONE_COLOR, -1, true));
		synchronized (sHost)
		{
			// The second Discard is ignored while the first piece sinks.
			aBoard.Discard();
			aBoard.Discard();
			assertEquals(1, aBoard.mSkipCount);
			assertEquals(Board.SINK_UPDATES, aBoard.mLavaMoveDelay);
			assertTrue(aBoard.mDiscardingPiece.mIsSkull);
		}
		sHost.WaitFor(() -> aBoard.mDiscardingPiece == null && aBoard.mLavaMoveDelay == 0);
		synchronized (sHost)
		{
			// Outside play, Discard does nothing.
			sHost.mState = Alchemy.STATE_BOARD_COMPLETED;
			aBoard.Discard();
			assertEquals(1, aBoard.mSkipCount);
			sHost.mState = Alchemy.STATE_PLAYING;
		}
	}

	@Test
	public void piecesAreDealtFromTheGamesRandomNumbers()
	{
		Board aBoard = Play(null);
		int aSkulls = 0, aStones = 0;
		synchronized (sHost)
		{
			// A seeded Random, set under the lock, makes the counts repeatable.
			sHost.mStartRandom = new java.util.Random(7);
			for (int i = 0; i < 10000; i++)
			{
				aBoard.DealPiece();
				aSkulls += aBoard.mHeldPiece.mIsSkull ? 1 : 0;
				// Only the stone branch gives icon 21, since rune symbols stay below the cap.
				aStones += (aBoard.mHeldPiece.mIcon == Piece.STONE_ICON) ? 1 : 0;
			}
		}
		// one in 20, then one in 25 of the rest
		assertEquals(500, aSkulls, 80);
		// 10000 × 19/20 × 1/25 = 380 stones, beside 10000/20 = 500 skulls.
		assertEquals(380, aStones, 80);
	}
}
