package com.melrotia.batman;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DisplayBinder;

public class BMIDlet extends MIDlet implements Runnable {

	/** Value of the MIDlet-Version application property. */
	public static String version;
	/** Value of the MIDlet-MelrotiaLogo application property. */
	public static String logo;
	/** Value of the MIDlet-AskLanguage application property. */
	public static String askLanguage;
	private GameScreen canvas;
	private Thread thread;
	public boolean loaded;
	public boolean started;

	public BMIDlet() {
		started = false;
	}

	public final void initGame() throws MIDletStateChangeException {
		version = getAppProperty("MIDlet-Version");
		logo = getAppProperty("MIDlet-MelrotiaLogo");
		askLanguage = getAppProperty("MIDlet-AskLanguage");
		
		if ( loaded ) {
			GameTask.activate();
		} else {
			// create a new thread for running the game
			synchronized ( this ) {
				if ( thread == null ) {
					// initialize the display canvas
					canvas = new GameScreen(this);
					Display.getDisplay(this).setCurrent(canvas);
					thread = new Thread(this);
					thread.start();
				}
			} // end synchronize thread manager
		}
	} // end function initGame

	/**
	 * Called when the MIDlet is paused by the system.
	 */
	public final void pauseApp() {
		
	} // end function pauseApp

	/**
	 * Called when the MIDlet is destroyed by the system.
	 */
	public final void destroyApp(final boolean unconditional) {
		// stop the task if we have been loaded before
		if ( loaded ) {
			GameTask.stopLoop(unconditional);
		} // end if we were actually started before
	} // end function destroyApp

	/**
	 * Stop the MIDlet execution and exit completely.
	 */
	public final void exitGame() {
		destroyApp(true);
		Thread.yield();
		notifyDestroyed();
	} // end function exitGame

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		Thread.yield();
		System.gc();
		canvas.loadSplash();
		// figure out the time to start the game -- the minimum splash screen
		// delay
		long startTs = System.currentTimeMillis()
			+ GameScreen.splashDelayMs;
		Thread.yield();
		// start the game
		GameTask.start(this, canvas, startTs);
	} // end function run()

	/**
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() throws MIDletStateChangeException {
		// ensure we only run once
		if (started) {
			return;
		}
		started = true;
		DisplayBinder.bindDisplay(this);
		this.initGame();
	}

} // end class BMIDlet
