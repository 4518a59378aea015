package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.SoundPlayer;

public class SoundTest {

	@Test
	public void levelMusicAndEffectsPlayFromTheirFiles() throws Exception {
		Emulator.mainMenu();
		GameTask.soundEnabled = true;
		Emulator.play(12);
		assertEquals(2, GameTask.currentSound);
		assertNotNull(SoundPlayer.currentPlayer);
		assertEquals("audio/midi", SoundPlayer.currentPlayer.getContentType());
		for (byte effect = 7; effect <= 10; effect++) {
			assertNotNull(GameTask.sounds[effect]);
			GameTask.sounds[effect] = null;
			assertEquals(0, GameTask.loadSound(effect));
		}
		Emulator.tap(Emulator.KEY_7);
		assertEquals(10, GameTask.currentSound);
	}
}
