import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Stand-in for the hosting site's score service of recordscore=2, zonejeux.ZJScoreThread: made
 * with the applet alone, it fetches the player's best score from scores.txt (0 when there is
 * none) into mHighScore; made with points, it posts them there as ScoreThread does. Java source
 * in package zonejeux can't name Alchemy, so this is compiled without a package and the build
 * moves it into zonejeux (MoveToPackage).
 */
public class ZJScoreThread extends ScoreThread
{
	public ZJScoreThread(Alchemy theApplet)
	{
		super(theApplet, -1);
	}

	public ZJScoreThread(Alchemy theApplet, int thePoints)
	{
		super(theApplet, thePoints);
	}

	public void run()
	{
		if (mPoints >= 0)
		{
			super.run();
			return;
		}

		int aBest = 0;
		try
		{
			if (new File(SCORE_FILE).exists())
			{
				BufferedReader aReader = new BufferedReader(new FileReader(SCORE_FILE));
				for (String aLine = aReader.readLine(); aLine != null; aLine = aReader.readLine())
					aBest = Math.max(aBest, Integer.parseInt(aLine.trim()));
				aReader.close();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		mApplet.mHighScore = aBest;
	}
}
