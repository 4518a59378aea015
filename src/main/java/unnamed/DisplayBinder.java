package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Used to look up the <code>javax.microedition.lcdui.Display</code> owned by
 * this application.
 * 
 * 
 */
public final class DisplayBinder {
	
	static {
		new Hashtable();
	} // end static initializer
	
	/**
	 * Looks up the <code>javax.microedition.lcdui.Display</code> object of
	 * the given MIDlet.
	 * @param midlet
	 */
	public static final void bindDisplay( final MIDlet midlet ) {
		Display.getDisplay(midlet);
	} // end function bindDisplay
	
	
} // end class DisplayBinder
