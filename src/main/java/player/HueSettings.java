/*
 * Owns playback for the whole process as a lazily created singleton. init builds a looping player
 * for a screen's PlayerView. setVideoSource chooses file or resource data, optionally merges a
 * separate sound track, and makes sure a video surface of the preferred type sits in the content
 * frame. play, pause and setVolume forward to the player, and all of them do nothing while player
 * is null, so init must come before them and again for each new screen. attachSurface and
 * detachSurface share the surface and surfaceType fields; the view is rebuilt only when the stored
 * surface type changes.
 */
package player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.fennero.blaze.AppPreferences;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;

import bridge.EntertainmentManager;
import media.VideoType;

/**
 * The one ExoPlayer of the process, bound to the PlayerView of the screen that called init. It
 * loops what it plays. Its video surface is its own SurfaceView or TextureView inside the
 * PlayerView's content frame (the layouts declare surface_type none), chosen by
 * AppPreferences.getSurfaceType() every time a source is set: 0 is a SurfaceView, 1 a TextureView.
 */
public class HueSettings {

    private static HueSettings instance;

    /**
     * Light sync with the Hue entertainment stream.
     */
    public final EntertainmentManager sync = EntertainmentManager.getInstance();

    /**
     * Set by init and cleared by release; attachSurface needs playerView to find the content
     * frame.
     */
    private Context context;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * The view currently inside the content frame and given to the player, or null.
     */
    private View surface;
    /**
     * -1 means no surface; otherwise it is the type last passed to attachSurface, compared so that
     * a surface of the same kind is not rebuilt.
     */
    private int surfaceType = -1;

    private HueSettings() {
    }

    public static HueSettings getInstance() {
        if (instance == null) {
            instance = new HueSettings();
        }
        return instance;
    }

    /**
     * Releases any earlier player, then builds a new one at the stored volume and shows it in
     * playerView. Call on the main thread.
     */
    public void init(Context context, PlayerView playerView) {
        // Releasing first detaches the old surface from the previous screen's PlayerView and frees
        // the previous player before this screen takes over.
        release();
        this.context = context;
        this.playerView = playerView;
        this.player = new SimpleExoPlayer.Builder(context).build();
        // REPEAT_MODE_ALL restarts the media at its end, which gives the looping playback.
        this.player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // A new player starts at the stored preference volume.
        this.player.setVolume(AppPreferences.getInstance().getAudioVolume());
        playerView.setPlayer(this.player);
    }

    /**
     * The video comes from a file when localFiles is true, else from a raw resource. custom is the
     * fireplace's own sound track (its customName raw resource); it is merged with the video and
     * clipped to the shorter of the two so that both loop together. A CUSTOM video is a user's own
     * file with its own sound, so it plays alone. A null video leaves the player as it is.
     */
    public void setVideoSource(Uri video, Uri custom, Boolean localFiles, VideoType type) {
        // RawResourceUris.fromResource gives null for id 0, and a null video like that is ignored
        // here.
        if (player == null || video == null) {
            return;
        }
        // The preference is read again on every call, so a changed surface setting takes effect
        // with the next source.
        attachSurface(AppPreferences.getInstance().getSurfaceType());

        // Boolean.TRUE.equals treats a null localFiles as false, so a null flag plays from
        // resources instead of throwing on unboxing.
        DataSource.Factory videoData = Boolean.TRUE.equals(localFiles)
                ? new FileDataSource.Factory()
                : new DefaultDataSourceFactory(context);
        MediaItem videoItem = new MediaItem.Builder()
                .setUri(video)
                .setMimeType(type != null ? type.getMimeType() : null)
                .build();
        MediaSource source = new ProgressiveMediaSource.Factory(videoData).createMediaSource(videoItem);

        // CUSTOM is checked first, so custom is ignored for a user's file even when it is given.
        if (type != VideoType.CUSTOM && custom != null) {
            MediaSource sound = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context))
                    .createMediaSource(MediaItem.fromUri(custom));
            // The first flag aligns the two sources' start offsets; the second clips both to the
            // shorter duration.
            source = new MergingMediaSource(true, true, source, sound);
        }

        player.setMediaSource(source);
        // prepare only loads the media; playback starts when play sets playWhenReady.
        player.prepare();
    }

    /**
     * Prepares again after an error (the player is then idle) and plays.
     */
    public void play() {
        if (player == null) {
            return;
        }
        // The item count check keeps a player with no source from being prepared; in any other
        // state, preparing again is not needed.
        if (player.getPlaybackState() == Player.STATE_IDLE && player.getMediaItemCount() > 0) {
            player.prepare();
        }
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player == null) {
            return;
        }
        // Only playWhenReady changes, so the position is kept and play resumes from it.
        player.setPlayWhenReady(false);
    }

    public void setVolume(float volume) {
        if (player == null) {
            return;
        }
        // Only the live player changes; the stored preference that init reads is left untouched.
        player.setVolume(volume);
    }

    /**
     * The player of the last init, or null once released.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void release() {
        if (player == null) {
            return;
        }
        // The surface is detached while the player is still alive, because detachSurface calls
        // into the player.
        detachSurface();
        // Unhooks the view so it no longer refers to the released player.
        playerView.setPlayer(null);
        player.release();
        player = null;
        // Dropping the view and context lets the old screen be collected; detachSurface has
        // already reset surfaceType.
        playerView = null;
        context = null;
    }

    /**
     * Puts a new surface of the given type into the content frame when the type differs from the
     * current one, and hands it to the player.
     */
    private void attachSurface(int type) {
        // With the same type and a surface present, the existing view is kept instead of being
        // rebuilt.
        if (surface != null && type == surfaceType) {
            return;
        }
        // The id belongs to ExoPlayer's PlayerView layout; a layout without it gets no surface,
        // and the call is skipped.
        ViewGroup contentFrame = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
        if (contentFrame == null) {
            return;
        }
        // The old view is removed first, so the frame never holds two surfaces.
        detachSurface();
        if (type == 0) {
            SurfaceView surfaceView = new SurfaceView(playerView.getContext());
            // Index 0 places the surface beneath the content frame's other children.
            contentFrame.addView(surfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            player.setVideoSurfaceView(surfaceView);
            surface = surfaceView;
        } else {
            // Any type other than 0 gets a TextureView, not only type 1.
            TextureView textureView = new TextureView(playerView.getContext());
            contentFrame.addView(textureView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            player.setVideoTextureView(textureView);
            surface = textureView;
        }
        surfaceType = type;
    }

    private void detachSurface() {
        if (surface == null) {
            return;
        }
        if (surface instanceof SurfaceView) {
            // The surface is cleared from the player before the view is removed, so the player
            // stops rendering into it first.
            player.clearVideoSurfaceView((SurfaceView) surface);
        } else {
            player.clearVideoTextureView((TextureView) surface);
        }
        ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent != null) {
            parent.removeView(surface);
        }
        surface = null;
        // -1 makes the next attachSurface build a new view, whatever type it is given.
        surfaceType = -1;
    }
}
