/**
 * A rune (colour 0-7 of Res's colours, symbol 0-20), a stone (icon 21 in grey), or a skull.
 * mFX, mFY and mShrinkage place it while it sinks into the forge.
 */
public class Piece
{
	/**
	 * The stone's symbol index, which Matches treats as a wildcard.
	 */
	static final int STONE_ICON = 21;
	static final int STONE_COLOR = 8;

	int mColor;
	int mIcon;
	boolean mIsSkull;
	double mFX, mFY;
	int mShrinkage;

	public Piece(int theColor, int theIcon, boolean theIsSkull)
	{
		mColor = theColor;
		mIcon = theIcon;
		mIsSkull = theIsSkull;
	}

	/**
	 * Same colour or same symbol, or a stone on either side.
	 */
	boolean Matches(Piece thePiece)
	{
		// A stone on either side always matches. Otherwise colour or symbol decides: Rune(0, 1)
		// matches Rune(0, 5) by colour but not Rune(1, 5).
		return (mIcon == STONE_ICON) || (thePiece.mIcon == STONE_ICON) ||
			(mColor == thePiece.mColor) || (mIcon == thePiece.mIcon);
	}
}
