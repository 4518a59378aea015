package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas extends Canvas {
	
	/** Left soft key. */
	public static final int LEFT_SOFT = -6;
	
	/** Right soft key. */
	public static final int RIGHT_SOFT = -7;
	
	/** Key 10. */
	public static final int KEY_10 = -10;
	
	/** Key 11. */
	public static final int KEY_11 = -11;
	
	public static final int FIRE = -5;
	
	public static final int UP = -1;
	public static final int DOWN = -2;
	
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	
	public KeyCanvas() {
		super();
		this.setFullScreenMode(true);
	} // end constructor
	
	public void paint(Graphics g)
	{
		return;
	}
	
	/**
	 * Expose the protected method.
	 */
	public void dispatchKeyPressed(int keyCode) {
	    this.keyPressed(keyCode);
	}
	
	/**
	 * Expose the protected method.
	 */
	public void dispatchKeyReleased(int keyCode) {
	    this.keyReleased(keyCode);
	}
	
	public int getHeight()
	{
		return 204;
	}


} // end class KeyCanvas
