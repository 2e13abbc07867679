/*
 * Here call always returns null, whereas the real JSObject returns the JavaScript function's
 * result.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JavaScript bridge, which JDK 17 lacks (its jdk.jsobject module has no
 * getWindow). No page is here, so a call is reported instead of run.
 */
public class JSObject
{
	Applet mApplet;

	JSObject(Applet theApplet)
	{
		mApplet = theApplet;
	}

	public static JSObject getWindow(Applet theApplet)
	{
		return new JSObject(theApplet);
	}

	public Object call(String theMethodName, Object[] theArgs)
	{
		System.out.println("JSObject call: " + theMethodName + " on the page of " + mApplet.getDocumentBase());
		return null;
	}
}
