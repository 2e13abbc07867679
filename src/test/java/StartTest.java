/*
 * StartTest starts Alchemy both as a plain applet and as a GameHost, and judges the start from
 * what it prints into GameHost's captured output. The plain applet's CheckHost is not overridden,
 * so only the page parameters decide whether the lock lets it through.
 */
import java.security.MessageDigest;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The start: the site lock, loading behind it, and closing the window.
 */
public class StartTest
{
	static String Md5(String theString) throws Exception
	{
		// Lowercase hex with two digits per byte; getBytes uses the platform's default charset.
		StringBuffer aHex = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(theString.getBytes()))
			aHex.append(String.format("%02x", b));
		return aHex.toString();
	}

	/**
	 * Started as a user starts it, the lock refuses: the fallback page, or the page's own error
	 * page when its hash matches. No game starts.
	 */
	@Test
	public void siteLockRefusesAPageWithoutHostKeys() throws Exception
	{
		// Calling GameHost first runs its static block, so the output copy is in place before this
		// applet prints; everything after aStart belongs to this start.
		int aStart = GameHost.Output().length();
		Alchemy anApplet = new Alchemy();
		AppletFrame aFrame = new AppletFrame(anApplet, new String[0]);
		assertTrue(aFrame.isShowing());
		String anOutput = GameHost.Output().substring(aStart);
		assertTrue(anOutput.contains("showDocument http://www.gamestudio.example _top"));
		assertTrue(anOutput.contains("INVALID HOST VALIDATOR ERROR URL"));
		assertNull(anApplet.mRes);
		aFrame.dispose();

		String anErrUrl = "http://errors.example/badhost.html";
		// The error URL and a host name are each hashed with the same suffix; the test expects the
		// host hash not to match, with the error page's hash matching.
		String[] aParams = { "hosterr=" + anErrUrl, "hosterrhash=" + Md5(anErrUrl + "SACHH"), "host1=" + Md5("elsewhere.example" + "SACHH") };
		aStart = GameHost.Output().length();
		anApplet = new Alchemy();
		aFrame = new AppletFrame(anApplet, aParams);
		anOutput = GameHost.Output().substring(aStart);
		assertTrue(anOutput.contains("HOST NOT VALID"));
		assertTrue(anOutput.contains("showDocument " + anErrUrl + " _top"));
		assertFalse(anOutput.contains("INVALID HOST VALIDATOR ERROR URL"));
		assertNull(anApplet.mRes);
		aFrame.dispose();
	}

	@Test
	public void behindTheLockResourcesLoadAndTheWelcomeScreenComesUp()
	{
		GameHost aHost = GameHost.Start();
		assertTrue(aHost.mRes.mLoaded);
		for (int i = 0; i < aHost.mRes.mImageNames.length; i++)
			assertNotNull(aHost.mRes.mImageNames[i], aHost.mRes.mImages[i]);
		// colours come back from Res's HSL form one pixel each
		int[] aPixels = { 0xffff0000, 0xff336699, 0xff808080 };
		// ARGB values, alpha included, must come back unchanged after going to HSL and back.
		assertArrayEquals(aPixels, aHost.mRes.HSLToPixel(aHost.mRes.PixelToHSL(aPixels)));
		assertNotNull(aHost.FindButton(30));
		assertNotNull(aHost.FindButton(32));
		// the welcome line over the board, in yellow
		boolean aYellow = false;
		for (int x = 104; x < 434; x++)
			aYellow |= aHost.Pixel(x, 160) == 0xffff00;
		assertTrue(aYellow);
		aHost.Close();
	}

	@Test
	public void closingTheWindowEndsTheGameLoop()
	{
		GameHost aHost = GameHost.Start();
		int aStart = GameHost.Output().length();
		aHost.Close();
		assertTrue(aHost.mShutdown);
		// The line can arrive after Close returns, so the test waits for it.
		aHost.WaitFor(() -> GameHost.Output().substring(aStart).contains("Images created"));
		assertFalse(aHost.mFrame.isDisplayable());
	}
}
