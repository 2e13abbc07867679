import java.io.FileWriter;

/**
 * Stand-in for the hosting site's score service (recordscore=1): instead of posting the score to
 * the site, its own thread adds it to the local file scores.txt, a score a line.
 */
public class ScoreThread extends Thread
{
	// protected: ZJScoreThread, moved into package zonejeux, reads them
	protected static final String SCORE_FILE = "scores.txt";

	protected Alchemy mApplet;
	protected int mPoints;

	public ScoreThread(Alchemy theApplet, int thePoints)
	{
		mApplet = theApplet;
		mPoints = thePoints;
		start();
	}

	public void run()
	{
		try
		{
			FileWriter aWriter = new FileWriter(SCORE_FILE, true);
			aWriter.write(mPoints + "\n");
			aWriter.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
