/*
 * Checks map and actor rules directly against the loaded level. It covers the collision grid
 * decoded from level 11's map and solid cells outside the map. It also covers markers found by
 * cell, a level 12 guard's handling of pending events, and hit boxes whose overlap depends on
 * which way the actor faces.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRulesTest {

	@Test
	public void theMapsRunsAreDecodedIntoEveryTile() throws Exception {
		Emulator.play(11);
		assertEquals(64, Actor.columns);
		assertEquals(20, Actor.rows);
		for (int row = 0; row < Actor.rows; row++) {
			for (int column = 0; column < Actor.columns; column++) {
				// Level 11's 64 by 20 map is empty except rows 17 and below and a single step at
				// row 16, column 10.
				boolean solid = row >= 17 || row == 16 && column == 10;
				assertEquals(row + "," + column, solid ? 1 : 0, Actor.collision(row, column));
			}
		}
	}

	@Test
	public void outsideTheMapIsSolidAndMarkersSitInTheirCells() throws Exception {
		Emulator.play(11);
		assertEquals(1, Actor.collision(-1, 3));
		// A column equal to columns is one past the last, so it is out of range and solid, like
		// row -1.
		assertEquals(1, Actor.collision(5, Actor.columns));
		assertEquals(0, Actor.tileType(-1, 3));
		assertEquals(57, Actor.markerAt((short) 16, (short) 56));
		assertEquals(58, Actor.markerAt((short) 16, (short) 42));
		assertEquals(-1, Actor.markerAt((short) 15, (short) 56));
		// Writing collision 2 changes what collision reports but leaves tileType at 0.
		Actor.setCollision(16, 20, (byte) 2);
		assertEquals(2, Actor.collision(16, 20));
		assertEquals(0, Actor.tileType(16, 20));
	}

	@Test
	public void eventsTakeTheirStatesTransitionAndOthersWait() throws Exception {
		Emulator.play(12);
		Actor guard = Actor.enemies[1];
		Emulator.walkTo(12);
		assertEquals(1, guard.state);
		// Event 33 is not taken in state 1; it stays pending and the state does not change.
		guard.pendingEvent = 33;
		Thread.sleep(300);
		assertEquals(1, guard.state);
		assertEquals(33, guard.pendingEvent);
		guard.pendingEvent = 36;
		Thread.sleep(150);
		assertEquals(8, guard.state);
		Thread.sleep(600);
		assertEquals(1, guard.state);
		// With no health, the same event 36 ends in state 2 instead of going back to state 1.
		guard.health = 0;
		guard.pendingEvent = 36;
		Thread.sleep(900);
		assertEquals(2, guard.state);
	}

	@Test
	public void boxesOverlapOnTheSideTheActorFaces() throws Exception {
		Emulator.play(11);
		int tile = GameTask.tileSizeFixed;
		Actor guard = new Actor();
		Actor target = new Actor();
		guard.x = 10 * tile;
		// Both stand on the last unit of row 16, just above row 17's solid floor.
		guard.y = target.y = 16 * tile + tile - 1;
		target.x = guard.x + 2 * tile;
		assertTrue(Actor.overlaps(Actor.meleeBox, guard, Actor.defaultBox, target));
		guard.facingLeft = true;
		assertFalse(Actor.overlaps(Actor.meleeBox, guard, Actor.defaultBox, target));
		target.x = guard.x - 2 * tile;
		assertTrue(Actor.overlaps(Actor.meleeBox, guard, Actor.defaultBox, target));
		target.x = guard.x - 4 * tile;
		assertFalse(Actor.overlaps(Actor.meleeBox, guard, Actor.defaultBox, target));
		target.x = guard.x - tile;
		target.y = guard.y - 4 * tile;
		assertFalse(Actor.overlaps(Actor.meleeBox, guard, Actor.defaultBox, target));
		// a box with a negative offset stands on the other side, at its own height
		guard.facingLeft = false;
		target.y = guard.y;
		target.x = guard.x + 2 * tile + tile / 2;
		assertTrue(Actor.overlaps(Actor.leftBox, guard, Actor.defaultBox, target));
	}
}
