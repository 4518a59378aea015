/*
 * Checks that main-menu items 2 to 6 open screens 80, 100, 130, 150 and 160. It also checks that
 * the cursor wraps both ways and that back asks to exit. The right soft key then enters the level
 * select on the current level.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void eachItemOpensItsScreen() throws Exception {
		int[][] items = {{2, 80}, {3, 100}, {4, 130}, {5, 150}, {6, 160}};
		for (int i = 0; i < items.length; i++) {
			Emulator.mainMenu();
			Emulator.choose(items[i][0], items[i][1]);
		}
	}

	@Test
	public void theCursorWrapsAroundBackAsksToExitAndTheRightSoftKeyConfirms() throws Exception {
		Emulator.mainMenu();
		Emulator.press(Emulator.UP);
		assertEquals(6, GameTask.selection);
		Emulator.press(Emulator.DOWN);
		assertEquals(2, GameTask.selection);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(160);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(60);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(80);
		assertEquals(GameTask.currentLevel, GameTask.selection);
	}
}
