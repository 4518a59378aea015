/*
 * Checks the pause menu (170) that the right soft key opens, with resume, options, restart, main
 * menu and exit. It also checks that showing another Displayable pauses the game and that SELECT
 * resumes it.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	private static void pauseAndChoose(int item, int screen) throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(170);
		Emulator.choose(item, screen);
	}

	@Test
	public void theRightSoftKeyPausesWithResumeOptionsRestartMainMenuAndExit() throws Exception {
		Emulator.play(11);
		pauseAndChoose(28, 230);
		pauseAndChoose(29, 101);
		// The options opened from the pause draw the highlight color just above pauseMenuY.
		assertEquals(GameTask.colorHighlight, Emulator.pixel(0, GameTask.pauseMenuY - 5));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(170);
		Emulator.choose(32, 161);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(170);
		Emulator.choose(30, 200);
		Emulator.waitFor(230);
		pauseAndChoose(31, 60);
	}

	@Test
	public void hidingTheMidletPausesTheGame() throws Exception {
		Emulator.play(11);
		// Showing a Form hides the canvas, as an incoming call would.
		Display.getDisplay(GameTask.midlet).setCurrent(new Form("call"));
		Emulator.waitFor(170);
		Display.getDisplay(GameTask.midlet).setCurrent(GameTask.canvas);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(230);
	}
}
