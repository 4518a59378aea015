/*
 * Answers the sound question on screen 40 with its second item, which turns sound off. It then
 * checks that the title screen (50) draws its picture on the bottom edge and moves on by itself to
 * the main menu.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoundQuestionTest {

	@Test
	public void theAnswerSetsTheSoundThenTheTitleLeadsToTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(40);
		assertEquals(15, GameTask.selection);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(50);
		assertFalse(GameTask.soundEnabled);
		// the title's picture stands on the bottom of the screen
		Image title = Image.createImage(GameTask.class.getResourceAsStream("/i14.png"));
		int[] bottom = new int[1];
		// Bottom-centre pixel of the title image, compared with the pixel at the bottom centre of
		// the screen.
		title.getRGB(bottom, 0, 1, title.getWidth() / 2, title.getHeight() - 1, 1, 1);
		assertEquals(bottom[0] & 0xffffff, Emulator.pixel(GameTask.centerX, GameTask.screenHeight - 1));
		Emulator.waitFor(60);
		assertEquals(2, GameTask.selection);
		assertEquals("Main menu", GameTask.getString(1));
	}
}
