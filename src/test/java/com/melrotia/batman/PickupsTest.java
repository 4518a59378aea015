/*
 * Tests pickups, switches and hint markers. Pickups raise batarangs to 5, charges to 3 and health
 * from 50 to 75. Each of level 14's first five switches shows how many remain, and the sixth
 * clears column 36 from row 13 to 16 so the exit can be reached. A hint marker shows string 73
 * only with hints on, and each SELECT closes one page of two lines.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupsTest {

	@Test
	public void pickupsRaiseBatarangsChargesAndHealth() throws Exception {
		Emulator.play(11);
		Emulator.walkTo(13.5);
		assertEquals(5, Actor.batarangCount);
		Emulator.play(13);
		Emulator.walkTo(10.5);
		assertEquals(3, Actor.chargeCount);
		Emulator.play(12);
		Actor.player.health = 50;
		Emulator.walkTo(10.5);
		assertEquals(75, Actor.player.health);
	}

	@Test
	public void switchesCountDownWithTheirMessageAndTheSixthOpensTheDoorToTheExit() throws Exception {
		Emulator.play(14);
		for (int i = 1; i <= 6; i++) {
			if (i == 6) {
				assertEquals(1, Actor.collision(16, 36));
			}
			Emulator.walkTo(4 + 4 * i + 0.2);
			assertEquals(i, Actor.switchesActivated);
			if (i < 6) {
				// The message is cleared here, so the next switch's message is compared on its
				// own.
				assertEquals(i < 5 ? GameTask.formatString(81, 6 - i) : GameTask.getString(82), GameTask.messageText);
				GameTask.messageText = null;
			}
			// When the message opened its own screen, SELECT closes it before walking on.
			if (GameTask.screen == 250) {
				Emulator.press(Emulator.SELECT);
				Emulator.waitFor(230);
			}
		}
		assertEquals(null, GameTask.messageText);
		assertEquals(230, GameTask.screen);
		for (int row = 13; row <= 16; row++) {
			assertEquals(0, Actor.collision(row, 36));
		}
		Emulator.walkTo(48.5);
		Emulator.waitFor(220);
	}

	@Test
	public void aHintMarkerShowsItsMessageOnlyWithHintsOnAndSelectPagesAndClosesIt() throws Exception {
		Emulator.play(11);
		Emulator.walkTo(6);
		assertEquals(230, GameTask.screen);
		GameTask.hintsEnabled = true;
		Emulator.walkTo(4.6);
		Emulator.waitFor(250);
		assertEquals(GameTask.getString(73), GameTask.messageText);
		int pages = 0;
		while (GameTask.screen == 250 && pages < 5) {
			Emulator.press(Emulator.SELECT);
			pages++;
		}
		assertEquals((GameTask.messageLineCount + 1) / 2, pages);
		assertEquals(230, GameTask.screen);
	}
}
