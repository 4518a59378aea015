/*
 * Checks the text screens. Help (130) scrolls down and up with the keys, and the left soft key
 * returns to the main menu. About (150) scrolls by itself, starts with string 87, and the MIDlet
 * reports version 1.0.0.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {

	@Test
	public void helpScrollsWithDownAndUp() throws Exception {
		Emulator.mainMenu();
		Emulator.choose(4, 130);
		Thread.sleep(300);
		// textY falls as the text moves up the screen.
		int top = GameTask.textY;
		Emulator.press(Emulator.DOWN);
		int scrolled = GameTask.textY;
		assertTrue(scrolled < top);
		Emulator.press(Emulator.UP);
		assertTrue(GameTask.textY > scrolled);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(60);
	}

	@Test
	public void aboutScrollsByItselfAndShowsTheVersion() throws Exception {
		Emulator.mainMenu();
		Emulator.choose(5, 150);
		int start = GameTask.textY;
		Thread.sleep(500);
		assertTrue(GameTask.textY < start);
		assertEquals(87, GameTask.scrollFirstText);
		assertEquals("Version", GameTask.getString(87));
		assertEquals("1.0.0", BMIDlet.version);
	}
}
