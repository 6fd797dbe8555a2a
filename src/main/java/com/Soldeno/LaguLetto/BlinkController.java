package com.Soldeno.LaguLetto;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop(), for example to
 * blink a label.
 */
public class BlinkController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		public void run() {
			task.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	/**
	 * Does nothing while already running, so repeated calls do not hold the blink back.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, 500);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
