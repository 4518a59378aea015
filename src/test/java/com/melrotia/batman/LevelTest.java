/*
 * Starts the first level offered by the level select and checks what loading leaves. Progress
 * reaches 100 and the player stands at column 3.5 on row 16 with frame 94. He carries gadget 1,
 * three batarangs and one charge, and has no grapple.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelTest {

	@Test
	public void theLevelSelectLoadsTheLevelWithThePlayerAtItsStartAndHisGadgets() throws Exception {
		Emulator.mainMenu();
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(80);
		assertEquals(11, GameTask.selection);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(200);
		Emulator.waitFor(230);
		assertEquals(100, GameTask.loadProgress);
		assertEquals(3.5, Emulator.column(Actor.player), 0.01);
		assertEquals(16, Actor.player.y / GameTask.tileSizeFixed);
		assertEquals(94, Actor.player.anim);
		assertEquals(1, Actor.gadget);
		assertEquals(3, Actor.batarangCount);
		assertEquals(1, Actor.chargeCount);
		assertFalse(Actor.grappleUnlocked);
	}
}
