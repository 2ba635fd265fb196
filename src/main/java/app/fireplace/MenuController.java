/*
 * One process-wide instance ties a self-reposting Runnable to a main-looper Handler. Every entry
 * point goes through restart, which removes any pending post first, so at most one check is
 * queued. It posts again only while running and with a callback set.
 */
package app.fireplace;

import android.os.Handler;
import android.os.Looper;

import callback.ResultCallback;

/**
 * Runs one periodic check on the main thread while the screen is started. schedule sets the check
 * and its period, pause stops it, resume starts it again with a full period, and hide (a menu was
 * closed) starts the period anew. The callback gets the number of checks run so far.
 */
public class MenuController {
	private static MenuController instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ResultCallback callback;
	private long periodMs;
	private boolean running = false;
	private int checks = 0;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			checks++;
			callback.onResult(checks);
			// Reposts itself after each run, so checks continue every periodMs until pause or
			// restart removes it.
			handler.postDelayed(this, periodMs);
		}
	};

	private MenuController() {
	}

	public static MenuController getInstance() {
		if (instance == null) {
			instance = new MenuController();
		}
		return instance;
	}

	/**
	 * Replaces any earlier check. It runs once resume has been called (or at once, when running).
	 */
	public void schedule(ResultCallback callback, int seconds) {
		this.callback = callback;
		// Multiplied as a long, so a large second count cannot overflow int; 3 seconds gives 3000
		// ms.
		this.periodMs = seconds * 1000L;
		this.checks = 0;
		restart();
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(check);
	}

	public void resume() {
		running = true;
		restart();
	}

	public void hide() {
		restart();
	}

	private void restart() {
		handler.removeCallbacks(check);
		if (running && callback != null) {
			handler.postDelayed(check, periodMs);
		}
	}
}
