/*
 * Repeats one task on the main thread: start posts tick at once, and tick runs the task and
 * reposts itself every 500 ms until stop removes it.
 */
package com.lanvotix.jarangoyang;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second until stopped.
 */
public class Blinker {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	/**
	 * Guards only start against a second post; stop clears it so a later start posts again.
	 */
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/** Starting a running blinker changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
