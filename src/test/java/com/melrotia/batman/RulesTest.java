/*
 * Checks text and key rules outside play. Characters past 126 in other languages' strings come
 * back as the expected text, and a hash in a string takes the given number. Wrapping breaks at the
 * last space that fits or at a semicolon. Each device key code maps to its game key.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest {

	@Test
	public void charactersPast126AreStoredBelowTheirCode() throws Exception {
		Emulator.mainMenu();
		GameTask.loadLanguage((byte) 4);
		assertEquals("¿Salir del juego?", GameTask.getString(33));
		assertEquals('*', GameTask.getFirstChar(45));
		GameTask.loadLanguage((byte) 1);
		assertEquals("Dernière vie !", GameTask.getString(35));
		// Back to language 0 for the tests that follow in this JVM.
		GameTask.loadLanguage((byte) 0);
	}

	@Test
	public void hashesAreReplacedByTheNumber() throws Exception {
		Emulator.mainMenu();
		assertEquals("Lives: 3", GameTask.formatString(38, 3));
		assertEquals("Level 12 complete", GameTask.formatString(40, 12));
		// A string with no hash comes back unchanged, whatever the number.
		assertEquals("Main menu", GameTask.formatString(1, 5));
	}

	@Test
	public void textWrapsAtTheLastSpaceThatFitsAndAtSemicolons() throws Exception {
		Emulator.mainMenu();
		String text = "aaaa bbbb cccc";
		GameTask.resetLines();
		// The width of the first nine characters fits only "aaaa bbbb", so the second line starts
		// at index 10, just past the space.
		assertEquals(2, GameTask.wrapText(text, GameTask.substringWidth(text, 0, 9), 0, 1));
		assertEquals(10, GameTask.lineStarts[1]);
		GameTask.resetLines();
		assertEquals(2, GameTask.wrapText("one;two", 1000, 0, 1));
		assertEquals(4, GameTask.lineStarts[1]);
		GameTask.resetLines();
		assertEquals(1, GameTask.wrapText(text, 1000, 0, 1));
	}

	@Test
	public void theDeviceKeysBecomeTheGameKeys() throws Exception {
		Emulator.mainMenu();
		GameTask.setScreen(70);
		int[][] keys = {{Emulator.UP, Canvas.UP}, {Emulator.DOWN, Canvas.DOWN}, {Emulator.LEFT, Canvas.LEFT},
				{Emulator.RIGHT, Canvas.RIGHT}, {Emulator.SELECT, Canvas.FIRE}, {Emulator.LEFT_SOFT, GameTask.KEY_BACK},
				{Emulator.RIGHT_SOFT, GameTask.KEY_SELECT}, {Emulator.KEY_7, Canvas.GAME_A}};
		for (int i = 0; i < keys.length; i++) {
			GameTask.canvas.keyPressed(keys[i][0]);
			assertEquals(keys[i][1], GameTask.pressedKey);
			GameTask.canvas.keyReleased(keys[i][0]);
			Thread.sleep(150);
		}
	}
}
