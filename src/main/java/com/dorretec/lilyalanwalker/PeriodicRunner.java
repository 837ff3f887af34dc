/*
 * Keeps one self-reposting Runnable on a Handler bound to the constructing thread's Looper; new
 * Handler() fails on a thread that has none. The task first runs half a second after start(), not
 * at once, and each run schedules the next.
 */
package com.dorretec.lilyalanwalker;

import android.os.Handler;

/**
 * Runs a task on the creating thread's looper every half second, from start() until stop().
 */
public class PeriodicRunner {

	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Because of this check, a stop() called from inside the task ends the cycle at the
			// next tick, even though this tick still reposts itself after the task returns.
			if (running) {
				task.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	public PeriodicRunner(Runnable task) {
		this.task = task;
	}

	// A second start while running does not add a second cycle.
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
