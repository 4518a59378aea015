/*
 * Covers how levels end. Reaching the exit column of level 12 shows screen 220, whose right soft
 * key starts level 13, unlocking and saving it only when it was locked. Level 11 opens its door
 * only after four heavy takedowns. Level 14 ends at its sixth switch and leads through screen 150
 * back to level 11.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {

	private static void walkToTheExit(int column) throws Exception {
		// Half a column in, so the player stands inside the exit's column.
		Emulator.walkTo(column + 0.5);
		Emulator.waitFor(220);
	}

	/** Finishes level 12 with the given level unlocked and goes on to level 13. */
	private static void finishLevel12(int unlocked) throws Exception {
		Emulator.mainMenu();
		GameTask.unlockedLevel = (byte) unlocked;
		Emulator.play(12);
		walkToTheExit(52);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(230);
	}

	@Test
	public void theExitEndsLevel12AtOnceAndTheNextLevelIsUnlockedAndSaved() throws Exception {
		finishLevel12(11);
		assertEquals(13, GameTask.currentLevel);
		assertEquals(13, GameTask.unlockedLevel);
		// Lowering it in memory shows that loadSettings reads 13 back from the store.
		GameTask.unlockedLevel = 11;
		GameTask.loadSettings();
		assertEquals(13, GameTask.unlockedLevel);
		walkToTheExit(52);
	}

	@Test
	public void finishingAnEarlierLevelAgainUnlocksNoOther() throws Exception {
		finishLevel12(13);
		assertEquals(13, GameTask.unlockedLevel);
	}

	@Test
	public void level11EndsOnlyAfterTheFourTakedownsThatOpenTheDoor() throws Exception {
		Emulator.play(11);
		// Heavies stand at columns 16, 22, 28 and 34; the player stops 1.2 columns short of each.
		for (int heavy = 16; heavy <= 34; heavy += 6) {
			Emulator.walkTo(heavy - 1.2);
			if (heavy == 34) {
				assertEquals(1, Actor.collision(16, 46));
			}
			Emulator.tap(Emulator.DOWN);
			Emulator.tap(Emulator.DOWN);
			Thread.sleep(1000);
			Emulator.tap(Emulator.UP);
		}
		assertEquals(4, Actor.lastSwitch);
		assertEquals(0, Actor.collision(16, 46));
		walkToTheExit(56);
	}

	@Test
	public void afterTheLastLevelComeTheCredits() throws Exception {
		Emulator.play(14);
		Actor.switchesActivated = 5;
		GameTask.checkLevelComplete();
		assertEquals(230, GameTask.screen);
		Actor.switchesActivated = 6;
		GameTask.checkLevelComplete();
		Emulator.waitFor(220);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(150);
		assertEquals(11, GameTask.currentLevel);
	}
}
