/*
 * Callbacks for video size changes and the first rendered frame.
 */
package app.video;

public interface VideoSizeListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onFirstFrameRendered();
}
