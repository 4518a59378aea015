/*
 * Simulates soft key presses and guesses audio MIME types from leading bytes. When the inner
 * canvas's commandAction gets one of the two commands, it calls pressSoftKey. Unless a one-time
 * platform check has turned soft keys off, pressSoftKey starts a thread that presses a soft key on
 * the getCanvas KeyCanvas and releases it 200 ms later. detectAudioMime stands apart from this and
 * returns audio/midi for anything it does not recognise.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Helper methods related to supporting audio.
 *
 */
public final class AudioSupport {

    /**
     * Cleared by pressSoftKey's platform check on two named platforms; while false, every soft key
     * press is dropped.
     */
    public static boolean softKeysEnabled = true;
    
    /**
     * A value of 2 dispatches RIGHT_SOFT and 1 dispatches LEFT_SOFT; any other value starts a
     * thread that sends nothing.
     */
    public static int firstSoftKey = 2;
    
    public static int secondSoftKey = 1;
    
    /**
     * Stays true until the first pressSoftKey call, and is cleared even if reading the property
     * throws.
     */
    public static boolean platformCheckPending = true;
    
	private static KeyCanvas canvas;
	
	private static Command firstCommand;
	
	private static Command secondCommand;
	
	private static final class CommandHandlerCanvas extends Canvas implements
	CommandListener {

	
		/** The soft key press last asked for. */
		public static int softKeyType = 0;
		
		private CommandHandlerCanvas() {
		}
		
/**
 * Being synchronized only serialises thread creation, so presses from successive commands can
 * still overlap; exceptions are printed, not thrown.
 */
public final synchronized void commandAction(final Command which,
final Displayable where) {
	try {
		if (which == AudioSupport.getFirstCommand()) {
			pressSoftKey(firstSoftKey);
		} else if (which == AudioSupport.getSecondCommand()) {
			pressSoftKey(secondSoftKey);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

}


		
public final void paint(Graphics g)
{
	return;
}
			public final void pressSoftKey(final int softKey) {
			
	if ( AudioSupport.platformCheckPending ) {
				try {
					final String platform = System
						.getProperty(
							"microedition.platform");
			if ( platform != null
		&& ( platform.equals("GX25") || platform
		.equals("GX15") ) ) {
		AudioSupport.softKeysEnabled = false;
		}
				} catch ( Throwable e ) {
					/** Ignore any errors here to avoid a crash! */
				}
		
				/** We only check this platform once. */
		AudioSupport.platformCheckPending = false;
	}
			
			if (AudioSupport.softKeysEnabled)
			{
		// set the soft key type
		softKeyType = softKey;
		// make a thread to send the keypress
		final Runnable softKeyHandler = new Runnable() {
			public final void run() {
				KeyCanvas kCanvas = AudioSupport.getCanvas();
				if ( softKey == 1 ) {
					kCanvas.dispatchKeyPressed(KeyCanvas.LEFT_SOFT);
					try {
						// The key is held for 200 ms; an interrupt shortens the hold, but the
						// release is still sent.
						Thread.sleep(200);
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					kCanvas.dispatchKeyReleased(KeyCanvas.LEFT_SOFT);
				} else if ( softKey == 2 ) {
					kCanvas.dispatchKeyPressed(KeyCanvas.RIGHT_SOFT);
					try {
						Thread.sleep(200);
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					kCanvas.dispatchKeyReleased(KeyCanvas.RIGHT_SOFT);
				}
			}
		};
		
		Thread softKeyThread = new Thread(softKeyHandler);
		softKeyThread.start();
}
			}
		}
	
	/**
	 * Index 0 is always read, so an empty array throws, and the 'R' branch reads index 8, so that
	 * branch needs at least 9 bytes.
	 */
	public static final String detectAudioMime (final byte[] signature) {
		final String mime;
		if ( signature[0] == 'R' ) { // Possible RIFF format
			// byte 8 tells WAVE and QCELP data apart
			if ( signature[8] == 'W' ) {
				mime = "audio/x-wav";
			} else if ( signature[8] == 'Q' ) {
				mime = "audio/vnd.qcelp";
			} else {
				mime = "audio/midi";// error state
			}
		} else if ( signature[0] == 'M' && signature[1] == 'T' ) { // Possible
																	// MIDI
																	// format
			mime = "audio/midi";
		} else if ( signature[0] == '#' ) { // Possible AMR format
			mime = "audio/amr";
		} else if ( signature[0] == 'M' && signature[1] == 'M' ) {
			// For arrays of 16 or more bytes, byte 15 taken unsigned plus 16 locates a 3-byte tag;
			// for example, 4 gives spot 20, which needs 23 bytes. Shorter arrays set spot to their
			// length and fall back to audio/midi.
			int spot = signature.length > 15 ? ( signature[15] & 0xFF ) + 16 : signature.length;
			if ( spot + 2 >= signature.length ) {
				mime = "audio/midi";// error state
			} else if ( signature[spot] == 'A' && signature[spot + 1] == 'T'
				&& signature[spot + 2] == 'R' ) {
				mime = "audio/adpmc";
			} else if ( signature[spot] == 'M' && signature[spot + 1] == 'T'
				&& signature[spot + 2] == 'R' ) {
				mime = "audio/adpmc";
			} else if ( signature[spot] == 'M' && signature[spot + 1] == 'M'
				&& signature[spot + 2] == 'M' ) {
				mime = "audio/smaf-phrase";
			} else {
				mime = "audio/midi";// error state
			}
		} else if ( signature[0] == -1 ) { // Possible MP3 format
			mime = "audio/mp3";
		} else {
			mime = "audio/midi";// error state
		}

		return mime;
		}
	
	
	public static final Command getFirstCommand() {
			return firstCommand;
		}

	
public static final Command getSecondCommand() {
			return secondCommand;
		}

		/** @return The canvas that receives the simulated soft key presses. */
	public static final KeyCanvas getCanvas() {
			
			return canvas;
		}
	

	
	static {
		// Loading the class builds one CommandHandlerCanvas and two Hashtables and keeps no
		// reference to any of them.
		new CommandHandlerCanvas();
		new Hashtable();
		new Hashtable();
		}
	
	
}
