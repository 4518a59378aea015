/*
 * Checks that the first start shows screens 0 and then 180 with item 0 selected, and that choosing
 * the second language loads its strings.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartShowsTheSplashThenTheLanguagesAndLoadsTheChosenOne() throws Exception {
		Emulator.start();
		assertEquals(Arrays.asList(0, 180), Emulator.startScreens);
		assertEquals(0, GameTask.selection);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(40);
		assertEquals(1, GameTask.language);
		assertEquals("Menu principal", GameTask.getString(1));
		assertEquals("Activer le son ?", GameTask.getString(0));
	}
}
