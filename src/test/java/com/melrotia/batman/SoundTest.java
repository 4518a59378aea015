/*
 * Checks sound with soundEnabled forced on. Level 12 plays MIDI music as sound 2, and effects 7 to
 * 10 are loaded and load again with result 0. Key 7 plays effect 10. After game over, the main
 * menu plays sound 0 and a level still starts.
 */
package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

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
			// Clearing the slot makes loadSound read the file again.
			GameTask.sounds[effect] = null;
			assertEquals(0, GameTask.loadSound(effect));
		}
		Emulator.tap(Emulator.KEY_7);
		assertEquals(10, GameTask.currentSound);
	}

	@Test
	public void afterGameOverNoTheMainMenuPlaysItsMusicAndALevelStillLoads() throws Exception {
		Emulator.mainMenu();
		GameTask.soundEnabled = true;
		Emulator.play(12);
		Actor.lives = 0;
		Emulator.die(GameTask.getString(36));
		Emulator.waitFor(340);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(60);
		assertEquals(0, GameTask.currentSound);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(80);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(230);
		// The game's MIDlet is still the current one after the level loads.
		assertSame(GameTask.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
