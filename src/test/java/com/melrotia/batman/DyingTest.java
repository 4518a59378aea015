/*
 * Tests losing a life in level 12. With lives left, the player comes back with 100 health at his
 * starting x. With none left, screen 340 offers a choice whose first item replays the level with
 * full lives and whose second leaves for the main menu.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DyingTest {

	@Test
	public void aLostLifeRespawnsThePlayerAtTheCheckpoint() throws Exception {
		Emulator.play(12);
		Actor.lives = (byte) Actor.startLives;
		int startX = Actor.player.x;
		Emulator.walkTo(8);
		Emulator.die(GameTask.formatString(34, 2));
		Emulator.waitFor(230);
		Thread.sleep(300);
		assertEquals(1, Actor.lives);
		assertEquals(100, Actor.player.health);
		assertEquals(startX, Actor.player.x);
	}

	@Test
	public void withNoLifeLeftYesTriesTheLevelAgainAndNoGoesToTheMainMenu() throws Exception {
		Emulator.play(12);
		Actor.lives = 0;
		Emulator.die(GameTask.getString(36));
		// Screen 340 follows the closed death message only when no life is left; SELECT takes its
		// first choice.
		Emulator.waitFor(340);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(200);
		Emulator.waitFor(230);
		assertEquals(Actor.startLives, Actor.lives);
		assertEquals(12, GameTask.currentLevel);
		Actor.lives = 0;
		Emulator.die(GameTask.getString(36));
		Emulator.waitFor(340);
		// DOWN moves to the second choice before SELECT takes it.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(60);
	}
}
