/*
 * Tests the options screen (100). Toggling sound and hints saves them, so restarting from screen 0
 * reads them back by screen 180. Resetting progress after its confirm (103) sets the unlocked
 * level back to 11 in memory and in the store. Choosing the third language loads its strings.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	private static void openOptions() throws Exception {
		Emulator.mainMenu();
		Emulator.choose(3, 100);
	}

	@Test
	public void soundAndHintsAreSavedAndReadBackOnTheNextStart() throws Exception {
		openOptions();
		Emulator.press(Emulator.SELECT);
		assertTrue(GameTask.soundEnabled);
		Emulator.select(23);
		Emulator.press(Emulator.SELECT);
		assertFalse(GameTask.hintsEnabled);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(60);
		// Overwrites both in memory so that only a reload from the store can restore them.
		GameTask.soundEnabled = false;
		GameTask.hintsEnabled = true;
		GameTask.setScreen(0);
		Emulator.waitFor(180);
		assertTrue(GameTask.soundEnabled);
		assertFalse(GameTask.hintsEnabled);
	}

	@Test
	public void resetProgressAfterItsConfirmLocksTheLevelsAgain() throws Exception {
		Emulator.mainMenu();
		GameTask.unlockedLevel = 13;
		GameTask.saveSettings();
		openOptions();
		Emulator.choose(25, 103);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(100);
		assertEquals(11, GameTask.unlockedLevel);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(60);
		GameTask.loadSettings();
		assertEquals(11, GameTask.unlockedLevel);
	}

	@Test
	public void aLanguageChosenInTheOptionsLoadsItsStrings() throws Exception {
		openOptions();
		Emulator.choose(24, 181);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(100);
		assertEquals(2, GameTask.language);
		assertEquals("Optionen", GameTask.getString(21));
		// Goes back to language 0 so that later tests in the same JVM read the strings they
		// expect.
		GameTask.loadLanguage((byte) 0);
	}
}
