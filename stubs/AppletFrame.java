import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stand-in for the browser's applet host, which does not run here: the start of the game.
 * Arguments are the page's parameters as name=value. The code base and the document base are the
 * folder that holds the compiled classes, with images/ and sounds/ beside them.
 */
public class AppletFrame extends Frame implements AppletStub, AppletContext
{
	Applet mApplet;
	Hashtable mParams = new Hashtable();
	Hashtable mStreams = new Hashtable();
	URL mBase;

	public static void main(String[] args)
	{
		new AppletFrame(new Alchemy(), args);
	}

	public AppletFrame(Applet theApplet, String[] theParams)
	{
		super("Alchemy");
		mApplet = theApplet;
		for (int i = 0; i < theParams.length; i++)
		{
			int anEquals = theParams[i].indexOf('=');
			mParams.put(theParams[i].substring(0, anEquals), theParams[i].substring(anEquals+1));
		}
		mBase = AppletFrame.class.getProtectionDomain().getCodeSource().getLocation();

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				mApplet.stop();
				mApplet.destroy();
				dispose();
			}
		});

		theApplet.setStub(this);
		theApplet.setPreferredSize(new Dimension(434, 298));
		add(theApplet);
		pack();
		setVisible(true);

		theApplet.init();
		theApplet.start();
	}

	public boolean isActive()
	{
		// Follows the window, not start and stop as in a browser: true before start and after stop
		// until the frame is disposed.
		return isDisplayable();
	}

	public URL getDocumentBase()
	{
		return mBase;
	}

	public URL getCodeBase()
	{
		return mBase;
	}

	public String getParameter(String theName)
	{
		return (String) mParams.get(theName);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int theWidth, int theHeight)
	{
		mApplet.setSize(theWidth, theHeight);
	}

	public AudioClip getAudioClip(URL theURL)
	{
		return Applet.newAudioClip(theURL);
	}

	public Image getImage(URL theURL)
	{
		return Toolkit.getDefaultToolkit().getImage(theURL);
	}

	public Applet getApplet(String theName)
	{
		return theName.equals(getParameter("name")) ? mApplet : null;
	}

	public Enumeration getApplets()
	{
		Vector anApplets = new Vector();
		anApplets.addElement(mApplet);
		return anApplets.elements();
	}

	public void showDocument(URL theURL)
	{
		showDocument(theURL, "_self");
	}

	public void showDocument(URL theURL, String theTarget)
	{
		// A browser would open the URL in the target; this stub only prints both to System.out.
		System.out.println("showDocument " + theURL + " " + theTarget);
	}

	public void showStatus(String theStatus)
	{
		// Printed, not shown in a browser's status bar.
		System.out.println("showStatus " + theStatus);
	}

	public void setStream(String theKey, InputStream theStream)
	{
		if (theStream == null)
			mStreams.remove(theKey);
		else
			mStreams.put(theKey, theStream);
	}

	public InputStream getStream(String theKey)
	{
		return (InputStream) mStreams.get(theKey);
	}

	public Iterator getStreamKeys()
	{
		return mStreams.keySet().iterator();
	}
}
