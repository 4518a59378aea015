package com.melrotia.batman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksAndYesDestroysTheMidlet() throws Exception {
		Emulator.mainMenu();
		Emulator.choose(6, 160);
		assertEquals(15, GameTask.selection);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(300);
		for (int i = 0; i < 100 && GameTask.timer != null; i++) {
			Thread.sleep(20);
		}
		assertNull(GameTask.timer);
		assertNotSame(GameTask.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
