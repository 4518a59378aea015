/*
 * Calls the wrapped Thread's run() directly on the timer's thread without starting it.
 */
package unnamed;

import java.util.TimerTask;

public final class RunnerTask extends TimerTask {
	
	private Thread thread;
	
	public RunnerTask(final Thread thread) {
		this.thread = thread;
	}
	
	public final void run() {
		this.thread.run();
	}

} // end class RunnerTask
