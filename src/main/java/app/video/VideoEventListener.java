package app.video;

import android.os.Handler;
import android.view.Surface;

import j0.n_2;

/**
 * Receives video decoder and rendering events. Use VideoEventDispatcher to deliver them on a
 * chosen handler's thread.
 */
public interface VideoEventListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onSurfaceReady(Surface surface);

    /**
     * @param format The format.
     */
    void onInputFormatChanged(n_2 format);

    void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onDecoderEnabled(l0.d_2 counters);

    void onDecoderDisabled(l0.d_2 counters);

    void onDroppedFrames(int count, long elapsedMs);

    /**
     * Sends each event to the listener by posting it to the handler, so the listener runs on the
     * handler's thread and not on the caller's. The arguments are captured when the event is
     * posted.
     */
    final class VideoEventDispatcher {

        private final Handler handler;
        private final VideoEventListener listener;

        public VideoEventDispatcher(Handler handler, VideoEventListener listener) {
            // The handler is kept only when there is a listener. With a null listener, every
            // dispatch method does nothing, so the handler is never used.
            this.handler = listener != null ? o1.a_2.d(handler) : null;
            this.listener = listener;
        }

        public void dispatchDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                });
            }
        }

        public void dispatchDecoderDisabled(final l0.d_2 counters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // counters.a() runs on the handler thread just before the listener
                        // receives the counters.
                        counters.a();
                        listener.onDecoderDisabled(counters);
                    }
                });
            }
        }

        /**
         * elapsedMs is passed through unchanged along with the count.
         */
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

        public void dispatchDecoderEnabled(final l0.d_2 counters) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDecoderEnabled(counters);
                    }
                });
            }
        }

        public void dispatchInputFormatChanged(final n_2 format) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInputFormatChanged(format);
                    }
                });
            }
        }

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
