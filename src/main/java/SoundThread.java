/*
 * Queues commands from any thread and runs them in order on its own thread. PushCommand appends to
 * two parallel vectors, kept in step under the object's lock, and wakes run. run takes the oldest
 * pair and calls the clip outside the lock, so a slow clip never blocks callers.
 */
import java.applet.AudioClip;
import java.util.Vector;

/**
 * Plays, loops and stops clips on its own thread, so the game loop never waits on sound. It
 * starts itself, as a daemon, since a game that never got past the site lock never shuts it down.
 */
public class SoundThread extends Thread
{
	static final int COMMAND_PLAY = 0;
	static final int COMMAND_LOOP = 1;
	static final int COMMAND_STOP = 2;

	Vector mClips = new Vector();
	Vector mCommands = new Vector();
	boolean mShutdown;

	public SoundThread()
	{
		setDaemon(true);
		start();
	}

	/**
	 * theCommand is 0 play, 1 loop, 2 stop. A null clip (not loaded) is skipped.
	 */
	public synchronized void PushCommand(AudioClip theClip, int theCommand)
	{
		if (theClip == null)
			return;

		mClips.addElement(theClip);
		mCommands.addElement(new Integer(theCommand));
		notifyAll();
	}

	public synchronized void Shutdown()
	{
		mShutdown = true;
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			AudioClip aClip;
			int aCommand;
			synchronized (this)
			{
				// Waits until there is work or a shutdown; an interrupt only makes it check again.
				while ((!mShutdown) && mClips.isEmpty())
					try
					{
						wait();
					}
					catch (InterruptedException e) {}

				// Shutdown wins over queued commands, which are dropped.
				if (mShutdown)
					return;

				aClip = (AudioClip) mClips.elementAt(0);
				aCommand = ((Integer) mCommands.elementAt(0)).intValue();
				mClips.removeElementAt(0);
				mCommands.removeElementAt(0);
			}

			if (aCommand == COMMAND_PLAY)
				aClip.play();
			else if (aCommand == COMMAND_LOOP)
				aClip.loop();
			else if (aCommand == COMMAND_STOP)
				aClip.stop();
		}
	}
}
