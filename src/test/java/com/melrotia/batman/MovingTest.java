/*
 * Tests the player's motion in level 11. Holding RIGHT walks with frame 153, and releasing returns
 * to frame 94 and stops him. DOWN crouches with frame 95, UP stands and then jumps, and he lands
 * at his old y. UP beside the step at column 10 climbs him onto row 15.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {

	/**
	 * Row from the fixed-point y, which counts tileSizeFixed units per tile.
	 */
	private static int row() {
		return Actor.player.y / GameTask.tileSizeFixed;
	}

	@Test
	public void holdingAKeyWalksReleasingStopsAndTheOtherWayTurns() throws Exception {
		Emulator.play(11);
		int start = Actor.player.x;
		GameTask.canvas.keyPressed(Emulator.RIGHT);
		Thread.sleep(500);
		assertEquals(153, Actor.player.anim);
		assertTrue(Actor.player.x > start);
		GameTask.canvas.keyReleased(Emulator.RIGHT);
		Thread.sleep(300);
		assertEquals(94, Actor.player.anim);
		int stopped = Actor.player.x;
		Thread.sleep(300);
		assertEquals(stopped, Actor.player.x);
		Emulator.tap(Emulator.LEFT);
		Thread.sleep(300);
		assertTrue(Actor.player.facingLeft);
	}

	@Test
	public void downCrouchesUpStandsAndJumpsAndThePlayerLands() throws Exception {
		Emulator.play(11);
		Emulator.tap(Emulator.DOWN);
		assertEquals(95, Actor.player.anim);
		Emulator.tap(Emulator.UP);
		assertEquals(94, Actor.player.anim);
		int floor = Actor.player.y;
		Emulator.tap(Emulator.UP);
		int highest = floor;
		// Stops once the player has risen and come back to the floor, or after 100 polls 10 ms
		// apart.
		for (int i = 0; i < 100 && (Actor.player.y < floor || highest == floor); i++) {
			highest = Math.min(highest, Actor.player.y);
			Thread.sleep(10);
		}
		assertTrue(highest < floor);
		Thread.sleep(300);
		assertEquals(floor, Actor.player.y);
		assertEquals(94, Actor.player.anim);
	}

	@Test
	public void aStepIsClimbedAndThePlayerFallsOffItsOtherSide() throws Exception {
		Emulator.play(11);
		Emulator.walkTo(9.2);
		assertEquals(16, row());
		Emulator.tap(Emulator.UP);
		Thread.sleep(700);
		assertEquals(15, row());
		assertEquals(10, (int) Emulator.column(Actor.player));
		// Column 11.2 is past the step, so he drops back to row 16.
		Emulator.walkTo(11.2);
		Thread.sleep(500);
		assertEquals(16, row());
		assertEquals(94, Actor.player.anim);
	}
}
