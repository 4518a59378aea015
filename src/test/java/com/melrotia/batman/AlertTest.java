/*
 * Checks that walking into a guard's sight in level 12 raises the alert level, and that a nearly
 * full bar shows message 39 and ends a life once SELECT closes it, leaving the alert at zero.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlertTest {

	@Test
	public void beingSeenRaisesTheAlertAndAFullBarEndsTheLife() throws Exception {
		Emulator.play(12);
		Emulator.walkTo(17);
		Thread.sleep(500);
		assertTrue(Actor.alertLevel > 0);
		// Leaves one step to the maximum, so the next rise, with the player still seen, fills the
		// bar.
		Actor.alertLevel = Actor.maxAlert - 1;
		Emulator.waitFor(250);
		assertEquals(GameTask.getString(39), GameTask.messageText);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(230);
		Thread.sleep(300);
		assertEquals(Actor.startLives - 1, Actor.lives);
		assertEquals(0, Actor.alertLevel);
	}
}
