/*
 * Chooses main-menu item 6, expects its confirmation to open on item 15, and checks that SELECT
 * there stops the game loop and the MIDlet.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksAndYesDestroysTheMidlet() throws Exception {
		Emulator.mainMenu();
		Emulator.choose(6, 160);
		assertEquals(15, GameTask.selection);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(300);
		Emulator.assertExited();
	}
}
