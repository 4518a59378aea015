package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, with the JAD's
 * properties and the device profile, and presses keys with the device's codes.
 */
final class Emulator {

	static final int UP = -1;
	static final int DOWN = -6;
	static final int LEFT = -2;
	static final int RIGHT = -5;
	static final int SELECT = -20;
	static final int LEFT_SOFT = -21;
	static final int RIGHT_SOFT = -22;
	static final int KEY_7 = 55;

	/** The screens shown from the start until the language selection. */
	static final List<Integer> startScreens = new ArrayList<Integer>();

	/**
	 * Set before the emulator is up, so that every later call, even from another test, reuses the
	 * running MIDlet.
	 */
	private static boolean started;

	static void start() throws InterruptedException {
		if (started) {
			return;
		}
		started = true;
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
						"batman/device.xml", "--propertiesjad", "Batman.jad", BMIDlet.class.getName()});
			}
		});
		// A daemon thread keeps the emulator from holding the JVM open after the tests.
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		// No key can be sent before both the device and the canvas exist.
		while (DeviceFactory.getDevice() == null || GameTask.canvas == null) {
			check(end, "the MIDlet to start");
		}
		startScreens.add(GameTask.screen);
		// Records each screen only when it changes, so StartTest sees the order of the screens
		// without repeats.
		while (GameTask.screen != 180) {
			if (GameTask.screen != startScreens.get(startScreens.size() - 1)) {
				startScreens.add(GameTask.screen);
			}
			check(end, "the language selection");
		}
		startScreens.add(GameTask.screen);
	}

	/** Starts in English with the sound off, or leaves the screen shown, and comes to the main menu. */
	static void mainMenu() throws InterruptedException {
		// Only the first call answers the start questions: SELECT takes the first language, then
		// DOWN and SELECT turn the sound off.
		if (!started) {
			start();
			press(SELECT);
			waitFor(40);
			press(DOWN);
			press(SELECT);
		}
		// the level's resources go with the main menu: leave a running game through its pause first
		long end = System.currentTimeMillis() + 20000;
		while (GameTask.screen == 200 || GameTask.screen == 230 || GameTask.screen == 250) {
			// On 200 the loop only waits; 230 is paused with RIGHT_SOFT and 250's message is
			// closed with SELECT.
			if (GameTask.screen != 200) {
				press(GameTask.screen == 230 ? RIGHT_SOFT : SELECT);
			}
			check(end, "the game to pause");
		}
		GameTask.setScreen(60);
		waitFor(60);
	}

	/** Starts the level from the level select, with the hints off. */
	static void play(int level) throws InterruptedException {
		mainMenu();
		// With hints on, a marker's message would stop the walk on screen 250.
		GameTask.hintsEnabled = false;
		// A locked level can't be chosen; the unlock is raised to the level here but never
		// lowered.
		if (GameTask.unlockedLevel < level) {
			GameTask.unlockedLevel = (byte) level;
		}
		press(SELECT);
		waitFor(80);
		// At most four DOWN presses; a level they don't reach is not the one that starts.
		for (int i = 0; i < 4 && GameTask.selection != level; i++) {
			press(DOWN);
		}
		press(SELECT);
		waitFor(230);
	}

	/** Takes the player's health and closes the message that his death shows. */
	static void die(String message) throws InterruptedException {
		// No health brings the death message on screen 250, which must hold the expected text.
		Actor.player.health = 0;
		waitFor(250);
		assertEquals(message, GameTask.messageText);
		press(SELECT);
	}

	/** Presses a key in the game and lets it go after a while. */
	static void tap(int keyCode) throws InterruptedException {
		// Unlike press, this doesn't wait for the game to report the input idle.
		GameTask.canvas.keyPressed(keyCode);
		Thread.sleep(150);
		GameTask.canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Holds right or left until the player reaches the column, climbing what stops him. */
	static void walkTo(double column) throws InterruptedException {
		// x is fixed point: with a tileSizeFixed of 256, column 22.8 gives 5836, truncated.
		int target = (int) (column * GameTask.tileSizeFixed);
		boolean right = Actor.player.x < target;
		int key = right ? RIGHT : LEFT;
		long end = System.currentTimeMillis() + 20000;
		int lastX = Actor.player.x;
		long movedAt = System.currentTimeMillis();
		GameTask.canvas.keyPressed(key);
		// Ends when the player passes the target from his starting side, or when the game leaves
		// screen 230.
		while (right == Actor.player.x < target && GameTask.screen == 230) {
			if (Actor.player.x != lastX) {
				lastX = Actor.player.x;
				movedAt = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - movedAt > 400) {
				GameTask.canvas.keyReleased(key);
				tap(UP);
				Thread.sleep(600);
				GameTask.canvas.keyPressed(key);
				movedAt = System.currentTimeMillis();
			}
			// A consumed key is released and pressed anew so that the hold counts again.
			if (GameTask.keyConsumed) {
				GameTask.canvas.keyReleased(key);
				Thread.sleep(120);
				GameTask.canvas.keyPressed(key);
			}
			check(end, "the player to reach column " + column);
		}
		GameTask.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	static double column(Actor actor) {
		return actor.x / (double) GameTask.tileSizeFixed;
	}

	static void press(int keyCode) throws InterruptedException {
		GameTask.canvas.keyPressed(keyCode);
		Thread.sleep(150);
		GameTask.canvas.keyReleased(keyCode);
		long end = System.currentTimeMillis() + 2000;
		// The next key is sent only after the game has handled this one.
		while (GameTask.inputState != GameTask.INPUT_IDLE) {
			check(end, "the key to be handled");
		}
		Thread.sleep(120);
	}

	/** Presses the key until the screen's selection is the item. */
	static void select(int item) throws InterruptedException {
		for (int i = 0; i < 10 && GameTask.selection != item; i++) {
			press(DOWN);
		}
		assertEquals(item, GameTask.selection);
	}

	/** Moves the menu's cursor to the item, chooses it and waits for the screen it opens. */
	static void choose(int item, int screen) throws InterruptedException {
		select(item);
		press(SELECT);
		waitFor(screen);
	}

	/** Waits for the game's loop to stop and checks that the MIDlet is gone. */
	static void assertExited() throws InterruptedException {
		// Up to 100 waits of 20 ms, about two seconds, for the loop's timer to be cleared.
		for (int i = 0; i < 100 && GameTask.timer != null; i++) {
			Thread.sleep(20);
		}
		assertNull(GameTask.timer);
		assertNotSame(GameTask.midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Paints the screen shown into an image, as the canvas would, and reads one of its pixels. */
	static int pixel(int x, int y) {
		Image shot = Image.createImage(GameTask.screenWidth, GameTask.screenHeight);
		GameTask.paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped so colours compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	static void waitFor(int screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Fails after ten seconds rather than hanging.
		while (GameTask.screen != screen) {
			check(end, "screen " + screen + ", on screen " + GameTask.screen);
		}
	}

	private static void check(long end, String what) throws InterruptedException {
		if (System.currentTimeMillis() > end) {
			fail("waited in vain for " + what);
		}
		// Every wait loop sleeps here, so none spins and each fails at its deadline.
		Thread.sleep(5);
	}
}
