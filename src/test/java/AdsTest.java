/*
 * Drives the game through GameHost with page parameters and checks the results by sampling drawn
 * pixels and the host's captured output. Each test starts its own host, and Close shuts it and
 * deletes scores.txt, the file the score tests read and write. An intermission follows only a game
 * in which a move was made, so the helpers make one before asking for a new game. Fields the game
 * thread also uses are written while holding mHost's lock.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The hosting site's parts: the ad between games in each mode, and the score services.
 */
public class AdsTest
{
	static final int BACKGROUND = 0x336699;
	static final int AD_IMAGE = 0xe6e6fa;
	static final File SCORES = new File("scores.txt");

	GameHost mHost;

	@After
	public void Close()
	{
		mHost.Close();
		SCORES.delete();
	}

	/**
	 * Starts with these parameters, plays a move, and asks for a new game.
	 */
	void MoveThenNewGame(String... theParams)
	{
		// Starts a host only on the first call, so a test can repeat the cycle on one host; later
		// parameters are then ignored.
		if (mHost == null)
			mHost = GameHost.Start(theParams);
		if (mHost.mState == Alchemy.STATE_WELCOME)
			mHost.Click(mHost.FindButton(30));
		// A right click on a square discards the held piece, which counts as a move.
		mHost.Click(GameHost.SquareX(2), GameHost.SquareY(2), InputEvent.BUTTON3_MASK);
		NewGame();
	}

	void NewGame()
	{
		mHost.Click(50, 97);
		mHost.Click(mHost.mYesButton);
	}

	boolean Drawn(int x, int y, int theColor)
	{
		return mHost.DrawnPixel(x, y) == theColor;
	}

	boolean InRow(int y, int theColor)
	{
		boolean aFound = false;
		for (int x = 20; x < 430; x++)
			aFound |= Drawn(x, y, theColor);
		return aFound;
	}

	/**
	 * Past the intermission's first three seconds.
	 */
	void SkipIntermission()
	{
		synchronized (mHost)
		{
			// Written under mHost's lock, since the game thread also uses it.
			mHost.mAdTicksLeft = 100;
		}
	}

	@Test
	public void anAdImageShowsBetweenGamesAndAClickOpensItsSponsor()
	{
		mHost = GameHost.Start("showAds=1", "adUrl=../../stubs/ad.gif", "redirUrl=http://sponsor.example/", "bgColor=336699");
		// none after a game without a move
		mHost.Click(mHost.FindButton(30));
		NewGame();
		assertEquals(Alchemy.STATE_PLAYING, mHost.mState);

		MoveThenNewGame();
		assertEquals(Alchemy.STATE_PLAYING_AD, mHost.mState);
		// Before the image: background at the corner and at the centre, and some black in row 145.
		mHost.WaitFor(() -> Drawn(5, 5, BACKGROUND) && InRow(145, 0));
		assertTrue(Drawn(217, 100, BACKGROUND));
		SkipIntermission();
		mHost.WaitFor(() -> Drawn(217, 100, AD_IMAGE));

		// Only output written after this offset is searched, so earlier lines can't satisfy the
		// assertion.
		int aStart = GameHost.Output().length();
		mHost.Click(217, 100);
		assertTrue(GameHost.Output().substring(aStart).contains("showDocument http://sponsor.example/ _blank"));
		mHost.WaitFor(() -> mHost.mState == Alchemy.STATE_PLAYING);

		// the next within 20 minutes shows none
		MoveThenNewGame();
		assertEquals(Alchemy.STATE_PLAYING, mHost.mState);
	}

	@Test
	public void theSupportLinesShowWithTheAdAndAPrecachedAdIsQueuedWhenOneEnds()
	{
		MoveThenNewGame("showAds=2", "adUrl=../../stubs/ad.gif", "adPrecache=1", "bgColor=336699", "redirUrl=http://sponsor.example/");
		SkipIntermission();
		mHost.WaitFor(() -> Drawn(217, 150, AD_IMAGE) && InRow(66, 0));
		// Changed mid-ad; once play resumes mClickURL holds it, so QueueNewAd ran as this ad
		// ended.
		mHost.mAdFrog.mAdClickUrlBase = "http://next.example/";
		mHost.WaitFor(() -> mHost.mState == Alchemy.STATE_PLAYING);
		assertEquals("http://next.example/", mHost.mAdFrog.mClickURL);
	}

	@Test
	public void theBannerScreenShowsItsTextAndArrows()
	{
		MoveThenNewGame("showAds=3", "bgColor=336699");
		assertNull(mHost.mAdFrog);
		mHost.WaitFor(() -> Drawn(217, 17, 0) && Drawn(153, 17, 0) && Drawn(281, 17, 0) && InRow(105, 0));
	}

	@Test
	public void theCountdownScreenShowsNoImage()
	{
		MoveThenNewGame("showAds=4", "adUrl=../../stubs/ad.gif", "bgColor=336699");
		SkipIntermission();
		// Mode 4 leaves row 145 without black, draws white in row 280, and keeps the background at
		// the centre.
		mHost.WaitFor(() -> !InRow(145, 0) && InRow(280, 0xffffff));
		assertTrue(Drawn(217, 100, BACKGROUND));
	}

	@Test
	public void theFifthModeHidesThePagesSponsorWhenTheAdEnds()
	{
		MoveThenNewGame("showAds=5");
		int aStart = GameHost.Output().length();
		SkipIntermission();
		mHost.WaitFor(() -> mHost.mState == Alchemy.STATE_PLAYING);
		mHost.WaitFor(() -> GameHost.Output().substring(aStart).contains("JSObject call: hideSponsor"));
	}

	@Test
	public void theSitesAdPlayerTakesTheScreenAndTheMouseUntilItIsDone()
	{
		MoveThenNewGame("showAds=10");
		assertEquals(Alchemy.STATE_PLAYING_AD, mHost.mState);
		mHost.WaitFor(() -> Drawn(5, 5, 0x282828));
		// The pointer moves first, then a press and release at (380, 270) end the intermission.
		mHost.MoveTo(380, 270);
		mHost.Mouse(MouseEvent.MOUSE_PRESSED, 380, 270, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
		mHost.Mouse(MouseEvent.MOUSE_RELEASED, 380, 270, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1);
		mHost.WaitFor(() -> mHost.mState == Alchemy.STATE_PLAYING);
	}

	/**
	 * The fourth discard, with this score.
	 */
	void EndGame(int thePoints)
	{
		if (mHost.mState != Alchemy.STATE_PLAYING)
			mHost.Click(mHost.FindButton(30));
		synchronized (mHost)
		{
			// Score and forge are set directly, so the next discard is the fourth.
			mHost.mBoard.mPoints = thePoints;
			mHost.mBoard.mSkipCount = 3;
		}
		mHost.Click(51, 173);
		assertEquals(Alchemy.STATE_GAME_OVER, mHost.mState);
	}

	String Scores() throws Exception
	{
		return SCORES.exists() ? new String(Files.readAllBytes(SCORES.toPath())) : "";
	}

	@Test
	public void aScoreIsRecordedWhenThePlayerSaysYes() throws Exception
	{
		SCORES.delete();
		mHost = GameHost.Start("recordscore=1");
		EndGame(1234);
		// With recordscore=1, button 51 declines: play resumes and nothing is written.
		mHost.Click(mHost.FindButton(51));
		assertEquals(Alchemy.STATE_PLAYING, mHost.mState);

		EndGame(1234);
		// Button 50 writes the score as one line; afterwards button 51 is gone and button 30
		// starts play.
		mHost.Click(mHost.FindButton(50));
		mHost.WaitFor(() -> SCORES.length() > 0);
		assertEquals("1234\n", Scores());
		assertNull(mHost.FindButton(51));
		mHost.Click(mHost.FindButton(30));
		assertEquals(Alchemy.STATE_PLAYING, mHost.mState);
	}

	@Test
	public void theBestScoreIsFetchedAtStartAndOnlyABetterOneIsPosted() throws Exception
	{
		FileWriter aWriter = new FileWriter(SCORES);
		aWriter.write("500\n300\n");
		aWriter.close();
		mHost = GameHost.Start("recordscore=2");
		// Waited for, since the stored best may arrive after Start returns.
		mHost.WaitFor(() -> mHost.mHighScore == 500);

		EndGame(400);
		// A worse score posts nothing; the sleep gives any post time to reach the file.
		Thread.sleep(200);
		assertEquals("500\n300\n", Scores());

		EndGame(600);
		mHost.WaitFor(() -> mHost.mHighScore == 600);
		// Three 4-byte lines make 12, so the wait ends once 600 is appended.
		mHost.WaitFor(() -> SCORES.length() == 12);
		assertEquals("500\n300\n600\n", Scores());
	}
}
