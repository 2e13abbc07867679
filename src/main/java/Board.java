/*
 * Holds one game's state and rules: placement checks, scoring, line clearing, the forge count with
 * the piece sinking into it, and the drawing of the board and held piece. Mouse positions are in
 * board coordinates, measured from 104 pixels right of the applet's origin. A click runs CanPlace,
 * then a skull's removal or PlacePiece, then MoveDone. MoveDone deals the next piece and ends the
 * board once every square is gold. Update runs once per game tick and drives the score counter,
 * the sinking animation, the lava delay, the skull blink and the tutorial tips.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.util.Random;

/**
 * The game: 9 columns by 8 rows of 36 px squares, the grid's top left at board (3, 5). Each
 * piece placed turns its square gold; a board with every square gold is complete. Pieces that
 * won't fit go into the forge, and the fourth ends the game.
 */
public class Board
{
	static final int COLS = 9;
	static final int ROWS = 8;
	static final int SQUARE_SIZE = 36;
	static final int GRID_X = 3;
	static final int GRID_Y = 5;
	/**
	 * The number of updates a discarded piece takes to shrink away; the same count is the lava's
	 * wait after a discard.
	 */
	static final int SINK_UPDATES = 16;
	/**
	 * The string index of the first tip header; tip h uses entries 18 + 2h and 19 + 2h.
	 */
	static final int FIRST_TIP = 18;
	static final int[] NEIGHBOUR_COLS = {-1, 1, 0, 0};
	static final int[] NEIGHBOUR_ROWS = {0, 0, -1, 1};

	Alchemy mApplet;
	Res mRes;
	/**
	 * Skill 0 is the tutorial: it turns the tips on and ends with TutorialOver instead of
	 * BoardCompleted.
	 */
	int mSkillLevel;
	int mLevel = 1;
	Piece[][] mPieces;
	boolean[][] mGold;
	Piece mHeldPiece;
	int mPoints;
	int mDispPoints;
	boolean mFirstMove = true;
	/**
	 * Pieces in the forge, 0 to 3.
	 */
	int mSkipCount;
	int mLavaMoveDelay;
	Piece mDiscardingPiece;
	Image mDiscardingImage;
	boolean mMouseIn;
	int mMouseX, mMouseY;
	/**
	 * Left edge, in board coordinates, of the held piece's light where it was last drawn.
	 */
	int mDrawnLeft = Integer.MAX_VALUE;
	int mUpdateCnt;
	boolean mBlink;
	boolean mHelpDue;

	public Board(Alchemy theApplet)
	{
		mApplet = theApplet;
		mRes = theApplet.mRes;
		mSkillLevel = theApplet.mSkillLevel;
		if (mSkillLevel == 0)
		{
			mApplet.mHelpCount = 0;
			mHelpDue = true;
		}
		NewBoard();
	}

	/**
	 * No piece and no gold but a stone in column 4, row 3, an empty forge, and a piece dealt.
	 */
	void NewBoard()
	{
		// Fresh arrays, so gold is reset only here; emptying lines never removes gold.
		mPieces = new Piece[COLS][ROWS];
		mGold = new boolean[COLS][ROWS];
		mPieces[4][3] = new Piece(Piece.STONE_COLOR, Piece.STONE_ICON, false);
		mSkipCount = 0;
		// A new board starts with an empty forge, so the full-forge warning loop is stopped.
		mApplet.StopSound(Res.SOUND_WARNING);
		DealPiece();
	}

	/**
	 * A skull one time in 20, else a stone one time in 25, else a rune of the first
	 * 2 + skill + level colours and symbols.
	 */
	void DealPiece()
	{
		Random aRandom = mApplet.mStartRandom;
		int aNumColors = Math.min(8, 2 + mSkillLevel + mLevel);
		int aNumIcons = Math.min(21, 2 + mSkillLevel + mLevel);

		// A skull has icon -1 and the stone colour. The stone roll happens only after the skull
		// roll fails, giving 1/20 skulls and 19/20 × 1/25 = 3.8% stones. Rune ranges are 2 + skill
		// + level, capped at 8 colours and 21 symbols: skill 1, level 1 gives indices 0 to 3.
		if (aRandom.nextInt(20) == 0)
			mHeldPiece = new Piece(Piece.STONE_COLOR, -1, true);
		else if (aRandom.nextInt(25) == 0)
			mHeldPiece = new Piece(Piece.STONE_COLOR, Piece.STONE_ICON, false);
		else
			mHeldPiece = new Piece(aRandom.nextInt(aNumColors), aRandom.nextInt(aNumIcons), false);
	}

	/**
	 * The column under board x, or -1 off the grid.
	 */
	int GetCol(int x)
	{
		// The grid spans x 3 to 326. For example, x 40 gives (40 - 3)/36 = column 1, and x 327 is
		// off the grid.
		if ((x < GRID_X) || (x >= GRID_X + COLS*SQUARE_SIZE))
			return -1;
		return (x - GRID_X)/SQUARE_SIZE;
	}

	int GetRow(int y)
	{
		if ((y < GRID_Y) || (y >= GRID_Y + ROWS*SQUARE_SIZE))
			return -1;
		return (y - GRID_Y)/SQUARE_SIZE;
	}

	/**
	 * A skull goes on a piece. A rune or stone goes on an empty square beside at least one piece
	 * when it matches every piece beside it, or anywhere on a board without pieces.
	 */
	boolean CanPlace(int theCol, int theRow)
	{
		// Callers pass GetCol and GetRow results, so only -1 needs rejecting; an index at or past
		// COLS or ROWS would throw.
		if ((theCol < 0) || (theRow < 0))
			return false;
		if (mHeldPiece.mIsSkull)
			return mPieces[theCol][theRow] != null;
		if (mPieces[theCol][theRow] != null)
			return false;

		boolean aHasNeighbour = false;
		for (int i = 0; i < 4; i++)
		{
			int aCol = theCol + NEIGHBOUR_COLS[i];
			int aRow = theRow + NEIGHBOUR_ROWS[i];
			if ((aCol >= 0) && (aCol < COLS) && (aRow >= 0) && (aRow < ROWS) && (mPieces[aCol][aRow] != null))
			{
				// One mismatching neighbour refuses the square, even if the others match.
				if (!mHeldPiece.Matches(mPieces[aCol][aRow]))
					return false;
				aHasNeighbour = true;
			}
		}

		if (aHasNeighbour)
			return true;

		// With no neighbour, a square is allowed only if the whole board is empty, for example
		// after a skull removed the last piece.
		for (int aCol = 0; aCol < COLS; aCol++)
			for (int aRow = 0; aRow < ROWS; aRow++)
				if (mPieces[aCol][aRow] != null)
					return false;
		return true;
	}

	void MouseMove(int x, int y)
	{
		mMouseX = x;
		mMouseY = y;
		mMouseIn = true;
		mApplet.mBoardDirty = true;
	}

	void MouseLeave()
	{
		mMouseIn = false;
		mApplet.mBoardDirty = true;
	}

	void MouseClickLeft(int x, int y)
	{
		MouseMove(x, y);
		int aCol = GetCol(x);
		int aRow = GetRow(y);
		if ((mApplet.mState != Alchemy.STATE_PLAYING) || (aCol < 0) || (aRow < 0))
			return;

		if (!CanPlace(aCol, aRow))
		{
			mApplet.PlaySound(Res.SOUND_BAD);
			return;
		}

		// A skull removes the piece without gilding or scoring, and the square keeps whatever gold
		// it had.
		if (mHeldPiece.mIsSkull)
		{
			mPieces[aCol][aRow] = null;
			mApplet.PlaySound(Res.SOUND_EXPLODE);
			mApplet.ShakeBoard(3, 20);
		}
		else
			PlacePiece(aCol, aRow);

		MoveDone();
	}

	/**
	 * The held rune or stone lands: its square turns gold, then each full row and column is
	 * emptied, and emptying any empties the forge.
	 */
	void PlacePiece(int theCol, int theRow)
	{
		mPieces[theCol][theRow] = mHeldPiece;
		mApplet.PlaySound(Res.SOUND_PIECE_DOWN);
		// Every placement scores 10 per level, and the first landing on a square adds another 10:
		// at level 2 a new square gives 40.
		mPoints += 10*mLevel;
		if (!mGold[theCol][theRow])
		{
			mGold[theCol][theRow] = true;
			mApplet.PlaySound(Res.SOUND_GOLDIFY);
			mPoints += 10*mLevel;
		}

		// Count first, so a row and a column filled by the same piece are both emptied.
		int[] aColCounts = new int[COLS];
		int[] aRowCounts = new int[ROWS];
		for (int aCol = 0; aCol < COLS; aCol++)
			for (int aRow = 0; aRow < ROWS; aRow++)
				if (mPieces[aCol][aRow] != null)
				{
					aColCounts[aCol]++;
					aRowCounts[aRow]++;
				}

		// Each full column and each full row counts once, so a cross through the placed piece
		// counts 2.
		int aCleared = 0;
		for (int aCol = 0; aCol < COLS; aCol++)
			if (aColCounts[aCol] == ROWS)
				aCleared++;
		for (int aRow = 0; aRow < ROWS; aRow++)
			if (aRowCounts[aRow] == COLS)
				aCleared++;
		if (aCleared == 0)
			return;

		for (int aCol = 0; aCol < COLS; aCol++)
			for (int aRow = 0; aRow < ROWS; aRow++)
				if ((aColCounts[aCol] == ROWS) || (aRowCounts[aRow] == COLS))
					mPieces[aCol][aRow] = null;

		// 100 per line per level: a row and a column together at level 2 give 400.
		mPoints += 100*mLevel*aCleared;
		mApplet.PlaySound(Res.SOUND_CLEAR_BOARD);
		if (mSkipCount > 0)
		{
			mSkipCount = 0;
			mApplet.PlaySound(Res.SOUND_LAVA_DOWN);
			mApplet.StopSound(Res.SOUND_WARNING);
		}
	}

	/**
	 * After any accepted move, including a discard: a new piece, the next tip, and the end of a
	 * board with every square gold.
	 */
	void MoveDone()
	{
		mFirstMove = false;
		mApplet.mTotalMoveCount++;
		mHelpDue = true;
		DealPiece();
		mApplet.mBoardDirty = true;

		// Returns at the first square that isn't gold; only a fully gold board reaches the win.
		for (int aCol = 0; aCol < COLS; aCol++)
			for (int aRow = 0; aRow < ROWS; aRow++)
				if (!mGold[aCol][aRow])
					return;

		mApplet.PlaySound(Res.SOUND_WIN);
		mPoints += 1000*mLevel;
		if (mSkillLevel == 0)
			mApplet.TutorialOver();
		else
			mApplet.BoardCompleted();
	}

	/**
	 * The held piece sinks into the forge; with the forge full the game is over instead.
	 */
	void Discard()
	{
		// Refused outside play and while a piece is still sinking, so at most one piece sinks at a
		// time.
		if ((mApplet.mState != Alchemy.STATE_PLAYING) || (mDiscardingPiece != null))
			return;

		// Checked before counting, so three pieces fill the forge and the fourth ends the game
		// with the count left at 3.
		if (mSkipCount == 3)
		{
			mApplet.PlaySound(Res.SOUND_LOSE);
			mApplet.StopSound(Res.SOUND_WARNING);
			mApplet.ShakeBoard(6, 50);
			mApplet.GameOver();
			return;
		}

		mSkipCount++;
		mApplet.PlaySound(Res.SOUND_LAVA_UP);
		if (mSkipCount == 3)
			mApplet.LoopSound(Res.SOUND_WARNING);

		// The held piece is kept for the animation, while MoveDone below deals a new piece into
		// mHeldPiece.
		mDiscardingPiece = mHeldPiece;
		mDiscardingPiece.mFX = 34;
		mDiscardingPiece.mFY = 195;
		mDiscardingPiece.mShrinkage = 1;
		// the lava rises once the piece has sunk
		mLavaMoveDelay = SINK_UPDATES;
		MakeDiscardingImage();
		mApplet.mSideBarDirty = true;
		MoveDone();
	}

	/**
	 * The sinking piece, shrunk by mShrinkage a side, in a 32x32 transparent image.
	 */
	void MakeDiscardingImage()
	{
		MemoryImageContext aContext = mApplet.GetMemoryImageContext(32, 32, false);
		int[] aSource;
		if (mDiscardingPiece.mIsSkull)
			aSource = mRes.CreateTransPixels(mRes.mSpecialPixels[Res.SPECIAL_BOMB], mRes.mSpecialAlphaPixels[Res.SPECIAL_BOMB], 32, 32);
		else
			aSource = mRes.mIconPixelsWithTrans[mDiscardingPiece.mIcon][mDiscardingPiece.mColor];

		int aShrink = mDiscardingPiece.mShrinkage;
		// Nearest-neighbour scaling of the 32-pixel source into the inner square. With shrink 6,
		// aSize is 20 and destination x 25 samples source x (25 - 6)*32/20 = 30. The margin stays
		// 0, which has alpha 0.
		int aSize = 32 - 2*aShrink;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
			{
				if ((x < aShrink) || (x >= 32 - aShrink) || (y < aShrink) || (y >= 32 - aShrink))
					aContext.mPixels[y*32 + x] = 0;
				else
					aContext.mPixels[y*32 + x] = aSource[((y - aShrink)*32/aSize)*32 + (x - aShrink)*32/aSize];
			}

		mApplet.UpdateMemoryImageContext(aContext);
		mDiscardingImage = aContext.mOutImage;
	}

	void Update()
	{
		if (mDispPoints != mPoints)
		{
			// Moves a tenth of the gap, at least 1, so it never overshoots. From 0 toward 1020 the
			// steps are 102, 91, 82 and so on, ending in ones.
			mDispPoints += Math.max(1, (mPoints - mDispPoints)/10);
			mApplet.mSideBarDirty = true;
		}

		if (mDiscardingPiece != null)
		{
			mDiscardingPiece.mFY++;
			if (++mDiscardingPiece.mShrinkage >= SINK_UPDATES)
				mDiscardingPiece = null;
			else
				MakeDiscardingImage();
			mApplet.mSideBarDirty = true;
		}

		if (mLavaMoveDelay > 0)
			mLavaMoveDelay--;

		// a held skull blinks
		if ((++mUpdateCnt % 10) == 0)
		{
			mBlink = !mBlink;
			if (mHeldPiece.mIsSkull)
				mApplet.mBoardDirty = true;
		}

		if (mHelpDue && (mSkillLevel == 0) && (mApplet.mState == Alchemy.STATE_PLAYING))
			GiveTip();
	}

	/**
	 * Tip number mHelpCount, while tips remain: a header and its lines from FIRST_TIP on, with the
	 * last string as the button's label.
	 */
	void GiveTip()
	{
		mHelpDue = false;
		String[] aStrings = mApplet.mStrings.mStrings;
		// With 33 strings the check allows h from 0 to 6. Tip 6 uses entries 30 and 31, and entry
		// 32 stays the button label.
		int aTip = FIRST_TIP + 2*mApplet.mHelpCount;
		if (aTip + 1 < aStrings.length - 1)
		{
			mApplet.mHelpCount++;
			mApplet.GiveHelp(aStrings[aTip], aStrings[aTip+1], aStrings[aStrings.length-1]);
		}
	}

	void NextBoard()
	{
		// The level rises before NewBoard, so the fresh deal already uses the wider ranges; the
		// score is kept.
		mLevel++;
		NewBoard();
		mApplet.mState = Alchemy.STATE_PLAYING;
		mApplet.MarkAllDirty();
	}

	boolean IsDragging()
	{
		return (mApplet.mState == Alchemy.STATE_PLAYING) && mMouseIn;
	}

	/**
	 * 1 over a square where the held piece may go, else 0: the light and its image.
	 */
	int GetLit()
	{
		return CanPlace(GetCol(mMouseX), GetRow(mMouseY)) ? 1 : 0;
	}

	/**
	 * True while the held piece, where it is drawn now or was last drawn, reaches left of the
	 * board, so both areas get redrawn and no trail is left.
	 */
	boolean DraggingOverSideBar()
	{
		// mDrawnLeft covers where the light was last drawn, and the second test where it will be
		// drawn. Either one left of 0 means the side bar needs redrawing.
		return (mDrawnLeft < 0) ||
			(IsDragging() && (mMouseX - mRes.mImages[Res.IMAGE_LIGHT + GetLit()].getWidth(null)/2 < 0));
	}

	void DrawClipped(Graphics g, Image theImage, int theImageX, int theImageY, int theX, int theY, int theSize)
	{
		Graphics aClipped = g.create();
		aClipped.clipRect(theX, theY, theSize, theSize);
		// The image is drawn at its own origin and only the clipped square shows, which picks one
		// tile out of a larger picture.
		aClipped.drawImage(theImage, theImageX, theImageY, mApplet);
		aClipped.dispose();
	}

	void DrawPiece(Graphics g, Piece thePiece, int x, int y)
	{
		// The icon strip holds 32-pixel symbols side by side, and shifting it left by icon*32
		// brings the wanted one into the clip. Icon 3 at x 100 draws the strip from x 4.
		if (thePiece.mIsSkull)
			g.drawImage(mRes.mSpecialImages[mBlink ? Res.SPECIAL_BOMB_2 : Res.SPECIAL_BOMB], x, y, mApplet);
		else
			DrawClipped(g, mRes.mIconsImage[thePiece.mColor], x - thePiece.mIcon*32, y, x, y, 32);
	}

	void Draw(Graphics g)
	{
		int aX = mApplet.mX + 104;
		int aY = mApplet.mY;
		g.drawImage(mRes.mImages[Res.IMAGE_BACKGROUND], aX, aY, mApplet);

		int aHoverCol = -1;
		int aHoverRow = -1;
		if (IsDragging() && (GetLit() == 1))
		{
			aHoverCol = GetCol(mMouseX);
			aHoverRow = GetRow(mMouseY);
		}

		for (int aCol = 0; aCol < COLS; aCol++)
			for (int aRow = 0; aRow < ROWS; aRow++)
			{
				int aSquareX = aX + GRID_X + aCol*SQUARE_SIZE;
				int aSquareY = aY + GRID_Y + aRow*SQUARE_SIZE;
				// The highlight images cover the whole board and are drawn at the board's origin,
				// clipped to the one square.
				if ((aCol == aHoverCol) && (aRow == aHoverRow))
					DrawClipped(g, mGold[aCol][aRow] ? mRes.mBoardGoldHiliteImage : mRes.mBoardHiliteImage, aX, aY, aSquareX, aSquareY, SQUARE_SIZE);
				else if (mGold[aCol][aRow])
					DrawClipped(g, mRes.mBoardGoldImage, aX, aY, aSquareX, aSquareY, SQUARE_SIZE);

				if (mPieces[aCol][aRow] != null)
					DrawPiece(g, mPieces[aCol][aRow], aSquareX + 2, aSquareY + 2);
			}

		int aSpecial = -1;
		if (mApplet.mState == Alchemy.STATE_GAME_OVER)
			aSpecial = Res.SPECIAL_GAME_OVER;
		else if (mApplet.mState == Alchemy.STATE_BOARD_COMPLETED)
			aSpecial = Res.SPECIAL_NEXT;
		else if (mApplet.mState == Alchemy.STATE_TUTORIAL_OVER)
			aSpecial = Res.SPECIAL_WIZARD;
		if (aSpecial < 0)
			return;

		// centred above Alchemy's buttons, which start at y 234
		Image anImage = mRes.mSpecialImages[aSpecial];
		int anImageY = aY + (230 - anImage.getHeight(null))/2;
		g.drawImage(anImage, aX + (330 - anImage.getWidth(null))/2, anImageY, mApplet);

		if (aSpecial == Res.SPECIAL_NEXT)
		{
			// the level just completed: a gem and its digits, below the picture
			String aLevel = "" + mLevel;
			// The gem is 24 wide plus 14 per digit, centred in 330. Level 12 is 52 wide, so the
			// gem sits at aX + 139.
			int aGemX = aX + (330 - 24 - aLevel.length()*14)/2;
			int aGemY = anImageY + anImage.getHeight(null) + 16;
			g.drawImage(mRes.mImages[Res.IMAGE_LEVEL_GEM], aGemX, aGemY, mApplet);
			for (int i = 0; i < aLevel.length(); i++)
				g.drawImage(mRes.mNumberImages[aLevel.charAt(i) - '0'], aGemX + 24 + i*14, aGemY, mApplet);
		}
	}

	/**
	 * The held piece on its light, centred under the pointer, and the discard button lit while
	 * the pointer is over it.
	 */
	void DrawDragging(Graphics g)
	{
		mDrawnLeft = Integer.MAX_VALUE;
		if (!IsDragging())
			return;

		// Button 1's lit image is drawn under the piece while the pointer is over it.
		if ((mApplet.mButtonOver != null) && (mApplet.mButtonOver.mId == 1))
			g.drawImage(mRes.mImages[Res.IMAGE_DISCARD_OVER], mApplet.mX + 10, mApplet.mY + 162, mApplet);

		int aLit = GetLit();
		// The light size depends on the lit flag. The coloured light is centred on the pointer,
		// with the 32-pixel piece centred on top.
		int aSize = mRes.mImages[Res.IMAGE_LIGHT + aLit].getWidth(null);
		int aX = mApplet.mX + 104 + mMouseX;
		int aY = mApplet.mY + mMouseY;
		g.drawImage(mRes.mLightImages[mHeldPiece.mColor][aLit], aX - aSize/2, aY - aSize/2, mApplet);
		DrawPiece(g, mHeldPiece, aX - 16, aY - 16);
		mDrawnLeft = mMouseX - aSize/2;
	}
}
