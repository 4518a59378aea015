/*
 * Tests the three gadgets of level 13, with key 7 using the one selected. The left soft key cycles
 * them 1, 2, 3 and back to 1. A batarang leaves one in stock, flies as projectile frame 151 and
 * takes batarangDamage off a guard. A charge empties chargeCount, flashes and leaves the player
 * standing. The grapple catches and holds while UP climbs more than five tiles.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GadgetsTest {

	@Test
	public void theLeftSoftKeyCyclesTheGadgetsCarried() throws Exception {
		Emulator.play(13);
		assertEquals(1, Actor.gadget);
		Emulator.tap(Emulator.LEFT_SOFT);
		assertEquals(2, Actor.gadget);
		Emulator.tap(Emulator.LEFT_SOFT);
		assertEquals(3, Actor.gadget);
		Emulator.tap(Emulator.LEFT_SOFT);
		assertEquals(1, Actor.gadget);
	}

	@Test
	public void sevenThrowsABatarangThatFliesAndHitsAGuard() throws Exception {
		Emulator.play(13);
		Actor guard = Actor.enemies[1];
		Emulator.walkTo(33);
		assertEquals(4, guard.health);
		Emulator.tap(Emulator.KEY_7);
		Thread.sleep(300);
		assertEquals(1, Actor.batarangCount);
		boolean flew = false;
		// Polls every 5 ms for up to 200 rounds, noting the flying frame in any round before the
		// hit lowers the guard's health.
		for (int i = 0; i < 200 && guard.health == 4; i++) {
			flew |= Actor.projectiles[0] != null && Actor.projectiles[0].anim == 151;
			Thread.sleep(5);
		}
		assertTrue(flew);
		assertEquals(4 - Actor.batarangDamage, guard.health);
	}

	@Test
	public void sevenSetsAChargeThatFlashes() throws Exception {
		Emulator.play(13);
		Emulator.tap(Emulator.LEFT_SOFT);
		Emulator.tap(Emulator.KEY_7);
		boolean flashed = false;
		for (int i = 0; i < 300 && !flashed; i++) {
			flashed = Actor.chargeActive;
			Thread.sleep(5);
		}
		assertTrue(flashed);
		assertEquals(0, Actor.chargeCount);
		Thread.sleep(1000);
		assertEquals(94, Actor.player.anim);
	}

	@Test
	public void theGrappleCatchesTheCeilingAndClimbsTheRope() throws Exception {
		Emulator.play(13);
		Emulator.walkTo(15.8);
		int floor = Actor.player.y;
		Emulator.tap(Emulator.LEFT_SOFT);
		Emulator.tap(Emulator.LEFT_SOFT);
		assertEquals(3, Actor.gadget);
		Emulator.tap(Emulator.KEY_7);
		Thread.sleep(500);
		assertTrue(Actor.isGrappling());
		// UP is held for 1.5 s rather than tapped, so the climb goes on for that whole time.
		GameTask.canvas.keyPressed(Emulator.UP);
		Thread.sleep(1500);
		GameTask.canvas.keyReleased(Emulator.UP);
		assertTrue(Actor.isGrappling());
		assertTrue(Actor.player.y < floor - 5 * GameTask.tileSizeFixed);
	}
}
