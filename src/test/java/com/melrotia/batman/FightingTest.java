/*
 * Drives melee fights. Repeated SELECT taps punch a level 12 guard into state 2 with no health. In
 * level 11, crouching and then DOWN takes a standing heavy down and counts one switch. A guard in
 * reach takes meleeDamage off the player's full 100 health.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightingTest {

	@Test
	public void selectPunchesAGuardInReachUntilHeIsDown() throws Exception {
		Emulator.play(12);
		Actor guard = Actor.enemies[1];
		Emulator.walkTo(22.8);
		// Up to 20 taps, 400 ms apart, give each punch time to land before the next.
		for (int i = 0; i < 20 && guard.state != 2; i++) {
			Emulator.tap(Emulator.SELECT);
			Thread.sleep(400);
		}
		assertEquals(2, guard.state);
		assertTrue(guard.health <= 0);
	}

	@Test
	public void crouchingThenDownTakesAStandingGuardDown() throws Exception {
		Emulator.play(11);
		Actor heavy = Actor.enemies[0];
		Emulator.walkTo(14.8);
		assertEquals(1, heavy.state);
		Emulator.tap(Emulator.DOWN);
		assertEquals(95, Actor.player.anim);
		Emulator.tap(Emulator.DOWN);
		Thread.sleep(1000);
		assertEquals(2, heavy.state);
		assertEquals(1, Actor.lastSwitch);
	}

	@Test
	public void aGuardStrikesAPlayerInReach() throws Exception {
		Emulator.play(12);
		Emulator.walkTo(22.8);
		for (int i = 0; i < 300 && Actor.player.health == 100; i++) {
			Thread.sleep(10);
		}
		assertEquals(100 - Actor.meleeDamage, Actor.player.health);
	}
}
