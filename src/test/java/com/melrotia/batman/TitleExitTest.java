package com.melrotia.batman;

import org.junit.Test;

public class TitleExitTest {

	@Test
	public void theClearKeyOnTheTitleExits() throws Exception {
		Emulator.start();
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(40);
		// The first answer keeps the sound on and leads to the title, screen 50.
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(50);
		// the clear key, which the splash and the title take for their exit key
		Emulator.tap(-8);
		Emulator.assertExited();
	}
}
