package com.melrotia.batman;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FontRenderer;
import unnamed.KeyCanvas;

/**
 * Splash screen canvas that hands painting and key events over to the game
 * once it has been shown.
 */
public class GameScreen extends KeyCanvas implements KeyHandler {
	public static int splashDelayMs = 2500;
	public final short screenWidth;
	public final short screenHeight;
	private static int offsetY = 0;
	private static int key7 = KEY_NUM7;
	private static int keyE = 69;
	private static int offsetX = 0;
	private static int keyAlt = 15;
 

private static int leftSoftKey = LEFT_SOFT;
	private static int rightSoftKey = RIGHT_SOFT;
	private static int cancelKey = -8;
	private static int poundKey = KEY_POUND;
	private BMIDlet midlet;
	public boolean shown;
	public Image splashImage;

	public static final int NO_ACTION = 0;

	public static final int ACTION_ONE = 1;

	public static final int ACTION_TWO = 2;

	public static final int ACTION_THREE = 3;

	public static final int ACTION_FOUR = 4;

	/**
	 * Width and height are read once at construction and narrowed to short, so later size changes
	 * are not picked up.
	 */
	public GameScreen(final BMIDlet midlet) {
		this.midlet = midlet;
		this.screenWidth = (short) getWidth();
		this.screenHeight = (short) getHeight();
	} // end function GameScreen

	/**
	 * A failed load leaves splashImage null, and paintSplash then draws nothing. serviceRepaints
	 * makes the paint finish before this method returns.
	 */
	public void loadSplash() {
		try {
			splashImage = Image.createImage("/b.png");
		} // end try load image
		catch (Exception e) {
		} // catch any problems

		this.repaint();
		this.serviceRepaints();
	} // end function loadSplash

	/**
	 * Before shown is set, the game is neither paused nor activated by visibility changes.
	 */
	public void hideNotify() {
		if (shown) {
			GameTask.pause();
		} // end if task activated
	} // end function hideNotify

	public void showNotify() {
		if (shown) {
			GameTask.activate();
		} // end if task activated
	} // end function showNotify

	/**
	 * Handles rendering of the splash screen and then delegates rendering to the
	 * game once it has been shown.
	 *
	 * @param g  Passed along to the game when it is rendering.
	 */
	public final void paintSplash(final Graphics g) {
		// check if we have the splash screen
		if (shown) {
			// goodbye splash image
			splashImage = null;
			// hand off to the game
			GameTask.paint(g);
		} else if (splashImage != null) {
			// blank the screen
			FontRenderer.setTextColor(g, 0, 0, 0);
			// The fill uses the black set just above.
			g.fillRect(0, 0, screenWidth, screenHeight);
			// center the splash image
			g.drawImage(
				splashImage, offsetX
					+ (screenWidth / 2 - splashImage.getWidth() / 2),
				offsetY
					+ (screenHeight / 2 - splashImage.getHeight() / 2),
				0);
			// goodbye splash image
			splashImage = null;
		} // end if we have to still render the splash image
	} // end function paintSplash

	/**
	 * Before the game is shown, the only key that does anything is the exit key.
	 */
	public final void handleKeyPress(final int keyCode) {
		// check if we have a key event handler
		if (shown) {
			GameTask.holdKey(translateKey(keyCode));
			return;
		} // end if we can receive events -- if not, we are ignoring them!
		else if (GameScreen.isExitKey(translateKey(keyCode))) {
			// terminate the task
			midlet.exitGame();
		} // end else if we need to send a termination signal
	} // end function handleKeyPress

	public void handleKeyRelease(final int keyCode) {
		// just ignore key release events on a splash screen
		if (shown) {
			GameTask.releaseKey(translateKey(keyCode));
		} // end if we can receive events -- if not, we are ignoring them!
	} // end function handleKeyRelease

	public static boolean isExitKey(final int keyCode) {
		boolean result = false;
		if (keyCode == GameTask.KEY_CANCEL) {
			result = true;
		} // end if cancel

		return result;
	} // end function isExitKey

	/**
	 * Key 1 becomes 0 and is swallowed, and key 7 takes over key 1's code. The special keys are
	 * checked before the game-action lookup, so they never reach it.
	 */
	private final int translateKey(final int keyCode) {
		int fixedKeyCode;
		if (keyCode == KEY_NUM1) {
			fixedKeyCode = 0;
		} // end if key 1
		else if (keyCode == KEY_NUM7) {
			fixedKeyCode = KEY_NUM1;
		} // end else if key 7
		else {
			fixedKeyCode = keyCode;
		} // end else any other key

		if (fixedKeyCode == GameScreen.leftSoftKey) {
			return GameTask.KEY_BACK;
		} // end if left soft key
		else if (fixedKeyCode == GameScreen.rightSoftKey) {
			return GameTask.KEY_SELECT;
		} // end if right soft key
		else if (fixedKeyCode == GameScreen.cancelKey) {
			return GameTask.KEY_CANCEL;
		} else if (fixedKeyCode == GameScreen.poundKey) {
			return GameTask.KEY_SPECIAL;
		} else if (fixedKeyCode == 0) {
			return 0;
		}
		// GAME_D becomes KEY_SPECIAL. Other mapped keys return the game-action code, not the key
		// code.
		final int gameAction = getGameAction(fixedKeyCode);
		if (gameAction == Canvas.GAME_D) {
			return GameTask.KEY_SPECIAL;
		} else if (gameAction != 0) {
			return gameAction;
		} // end else if mapped to a game action
		else {
			return fixedKeyCode;
		} // end else pass-through
	} // end function translateKey

	public int getGameAction(final int keyCode) {
		int gameAction;
		if (keyCode == UP) {
			gameAction = Canvas.UP;
		} else if (keyCode == DOWN) {
			gameAction = Canvas.DOWN;
		} else if (keyCode == LEFT) {
			gameAction = Canvas.LEFT;
		} else if (keyCode == RIGHT) {
			gameAction = Canvas.RIGHT;
		} else if (keyCode == FIRE) {
			gameAction = Canvas.FIRE;
		} else if (keyCode == LEFT_SOFT) {
			// Soft keys return their own key codes as the game action.
			gameAction = GameScreen.leftSoftKey;
		} else if (keyCode == RIGHT_SOFT) {
			gameAction = GameScreen.rightSoftKey;
		} // KEY_10
		else if (keyCode == KEY_10) {
			gameAction = Canvas.FIRE;
		}
		else {
			gameAction = super.getGameAction(keyCode);
		} // end else pass-through

		return gameAction;
	} // end method getGameAction

public void paint(Graphics g)
{
	// The clip is fixed at 176x204 whatever the real screen size.
	g.setClip(0, 0, 176, 204);

	this.paintSplash(g);

}
	
	// The midlet has now been notified of a key press
	public void keyPressed(int keyCode)
	{
		handleKeyPress(this.normalizeKey(keyCode));
	}
	
	// The midlet has now been notified of a key release
	public void keyReleased(int keyCode)
	{
		handleKeyRelease(this.normalizeKey(keyCode));
	}
	
	// Maps device-specific key codes onto the codes used by this canvas
	public int normalizeKey(int keyCode)
	{
		// Negative and positive device codes map alike, so -1 and 1 both become UP.
		switch(Math.abs(keyCode))
		{
		case 1: 
			keyCode = UP;
			break;

		case 6: 
			keyCode = DOWN;
			break;

		case 2: 
			keyCode = LEFT;
			break;

		case 5:
			keyCode = RIGHT;
			break;

		}
		
		// This second switch sees the result of the first one.
		switch(Math.abs(keyCode))
		{
		case 20:
			keyCode = KEY_10;
			break;

		case 21:
			keyCode = LEFT_SOFT;
			break;

		case 22:
			keyCode = RIGHT_SOFT;
			break;
		}
		
		return keyCode;
	}

} // end class GameScreen
