/**
 * The texts the player reads. The page parameter stringsclass may name a subclass, made through
 * the implicit public no-argument constructor, that supplies others. Lines within a text are
 * split by \n. From 18 on come the tutorial's tips, a header and its lines each, and last the
 * footer that labels the tip dialog's button.
 */
public class Strings
{
	/**
	 * The order ties texts to their uses. GiveTip reads entries 18 + 2h and 19 + 2h as tip h and
	 * the final entry as its button label. So a new tip goes in as a header and text pair just
	 * before the final entry, and inserting anything earlier shifts every tip. With 33 entries
	 * there are seven tips, in entries 18 to 31.
	 */
	public String[] mStrings =
	{
		"",
		"Yes",
		"No",
		"Tutorial",
		"Leave this game and\nstart the tutorial?",
		"New Game",
		"End this game and\nstart a new one?",
		"Change Skill",
		"A new skill level starts a new game.\nEnd this game?",
		"Quit Game",
		"End this game and\nreturn to the title screen?",
		"Loading...",
		"Turn the board to gold!",
		"Play",
		"Tutorial",
		"New Game",
		"Next Board",
		"Play a Game",
		"Placing Runes",
		"Put each rune beside a piece on\nthe board. It must match every\nneighbour in colour or in symbol.",
		"Gold",
		"A square turns gold when a piece\nlands on it. Turn every square\ngold to complete the board.",
		"Clearing",
		"A full row or column is emptied,\nand that empties the forge too.",
		"The Forge",
		"A piece that won't fit goes into\nthe forge: the discard button, a\nright click or a click on the lava.\nThe fourth one ends the game.",
		"Skulls",
		"A skull destroys the piece you\nput it on. It can't go on an\nempty square.",
		"Stones",
		"A stone goes beside anything, and\nanything goes beside a stone.",
		"Your Turn",
		"Complete this board to\nfinish the tutorial.",
		"Continue"
	};
}
