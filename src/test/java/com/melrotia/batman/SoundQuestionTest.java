package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
		Emulator.waitFor(60);
		assertEquals(2, GameTask.selection);
		assertEquals("Main menu", GameTask.getString(1));
	}
}
