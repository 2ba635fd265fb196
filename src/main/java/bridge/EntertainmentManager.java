/*
 * One instance keeps a Tick per registered listener and posts the ticks on a main-looper Handler
 * made by startSync. Each tick reposts itself, so stopSync must remove them all. Listeners stay
 * registered across a stop and start again on the next startSync.
 */
package bridge;

import android.os.Handler;
import android.os.Looper;

import com.fennero.blaze.AppPreferences;

import java.util.ArrayList;

import callback.ResultCallback;

/**
 * Light sync of the playing fireplace. While synced, every brightness listener is called on the
 * main thread once per its period with the current brightness.
 */
public class EntertainmentManager {
    private static EntertainmentManager instance;

    private final ArrayList<Tick> ticks = new ArrayList<>();
    /**
     * Null until the first startSync, hence the null check in removal; stopSync keeps it, so an
     * add made while not synced only records the tick.
     */
    private Handler handler;
    private boolean synced = false;

    private class Tick implements Runnable {
        private final ResultCallback listener;
        private final int periodMs;

        Tick(ResultCallback listener, int periodMs) {
            this.listener = listener;
            this.periodMs = periodMs;
        }

        @Override
        public void run() {
            // A tick still queued after sync stops returns without reposting, which ends its
            // chain.
            if (!synced) {
                return;
            }
            listener.onResult(getBrightness());
            handler.postDelayed(this, periodMs);
        }
    }

    public static EntertainmentManager getInstance() {
        if (instance == null) {
            instance = new EntertainmentManager();
        }
        return instance;
    }

    public void addBrightnessListener(ResultCallback listener, int periodMs) {
        Tick tick = new Tick(listener, periodMs);
        ticks.add(tick);
        // Before sync the tick is only stored for startSync to post; either way its first call
        // comes after one full period.
        if (synced) {
            handler.postDelayed(tick, periodMs);
        }
    }

    public void removeBrightnessListener(ResultCallback listener) {
        for (Tick tick : new ArrayList<>(ticks)) {
            // Compared by identity, so every tick registered with this exact listener object is
            // removed and its pending post cancelled.
            if (tick.listener == listener) {
                ticks.remove(tick);
                if (handler != null) {
                    handler.removeCallbacks(tick);
                }
            }
        }
    }

    /**
     * Restarts the listeners' periods when already synced.
     */
    public void startSync() {
        // Stopping first clears the ticks queued on the old handler, so a restart never leaves two
        // chains for one listener.
        stopSync();
        // applyHueBrightness divides each 0..255 colour channel by its full scale before scaling it
        // to the light brightness.
        AppPreferences.getInstance().setColorChannelMax(255);
        handler = new Handler(Looper.getMainLooper());
        synced = true;
        for (Tick tick : ticks) {
            handler.postDelayed(tick, tick.periodMs);
        }
    }

    public void stopSync() {
        synced = false;
        if (handler != null) {
            for (Tick tick : ticks) {
                handler.removeCallbacks(tick);
            }
        }
    }

    /**
     * The Hue brightness setting (the menu's seek bar, 0..20), which the sync uses to pick the
     * fireplace's colour source and to scale it.
     */
    public int getBrightness() {
        return AppPreferences.getInstance().getHueBrightness();
    }
}
