/*
 * Declares callbacks for video decoder and rendering events, plus a nested dispatcher that
 * delivers each event to a listener on a chosen Handler's thread. A caller on any thread calls a
 * dispatch method, and the dispatcher posts a Runnable, so the listener runs on the Handler's
 * looper in posting order rather than inside the caller. With a null listener, every dispatch does
 * nothing and no Handler is required.
 */
package app.video;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.Assertions;

public interface VideoEventListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onSurfaceReady(Surface surface);

    /**
     * @param format The format.
     */
    void onInputFormatChanged(Format format);

    void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onDecoderEnabled(DecoderCounters counters);

    void onDecoderDisabled(DecoderCounters counters);

    void onDroppedFrames(int count, long elapsedMs);

    /**
     * Holds a final handler and listener pair, so one dispatcher can be shared by threads.
     */
    final class VideoEventDispatcher {

        private final Handler handler;
        private final VideoEventListener listener;

        public VideoEventDispatcher(Handler handler, VideoEventListener listener) {
            // A non-null listener requires a non-null handler, which Assertions.checkNotNull
            // enforces by throwing. Because of this, the dispatch methods can post without
            // checking the handler.
            this.handler = listener != null ? Assertions.checkNotNull(handler) : null;
            this.listener = listener;
        }

        public void dispatchDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (listener != null) {
                // The Runnable captures the arguments, so the listener receives the values passed
                // at dispatch time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                });
            }
        }

        public void dispatchDecoderDisabled(final DecoderCounters counters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // counters.ensureUpdated() runs on the handler thread just before the listener
                        // receives the counters.
                        counters.ensureUpdated();
                        listener.onDecoderDisabled(counters);
                    }
                });
            }
        }

        public void dispatchDroppedFrames(final int droppedFrameCount, final long elapsedMs) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDroppedFrames(droppedFrameCount, elapsedMs);
                    }
                });
            }
        }

        /**
         * The counters are passed on without calling ensureUpdated, unlike the disabled path.
         */
        public void dispatchDecoderEnabled(final DecoderCounters counters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDecoderEnabled(counters);
                    }
                });
            }
        }

        public void dispatchInputFormatChanged(final Format format) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInputFormatChanged(format);
                    }
                });
            }
        }

        /**
         * The same Surface reference is delivered to the listener on the handler thread.
         */
        public void dispatchSurfaceReady(final Surface surface) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSurfaceReady(surface);
                    }
                });
            }
        }

        /**
         * All four values are captured together, so the listener sees them as one consistent
         * update.
         */
        public void dispatchVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                    }
                });
            }
        }
    }
}
