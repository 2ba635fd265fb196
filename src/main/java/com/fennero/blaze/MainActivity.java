/*
 * Hosts the full-screen player and routes input between three overlay menus: the Hue menu, the
 * settings menu and the fireplace selector. onCreate initialises preferences, loads the fireplace
 * list and binds the player, in that order. playFireplace is the one path here that turns a
 * Fireplace into video URIs for HueSettings. Back closes the topmost settled menu, and D-pad keys
 * or touches with nothing open bring up the selector. Each check pairs isMenuShown with
 * isAnimating, so key events arriving mid-fade fall through to default dispatch. onStop saves the
 * current title, which playLastOrFirst reads back, and onResume refreshes purchases with one retry
 * on certain response codes.
 */
package com.fennero.blaze;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.Locale;

import app.fireplace.AnalyticsTracker;
import app.fireplace.DownloadTask;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;
import app.fireplace.MenuController;

import billing.BillingModel;

import media.RawResourceUris;

import player.HueSettings;

public class MainActivity extends Activity {

    static {
        // Loaded once when the class initialises, before any instance exists. If the library is
        // missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary( "hueAPI" );
    }

    /**
     * Null until the first playFireplace call. onStart and onStop skip playback calls while it is
     * null.
     */
    private Fireplace currentFireplace = null;
    private Button settingsButton;

    public Fireplace getCurrentFireplace() {
        return this.currentFireplace;
    }

    /**
     * Fallback order: the saved id if it still resolves and is playable, then the first playable
     * fireplace in repository order, else the selector opens so the user can pick.
     */
    public void playLastOrFirst() {
        String lastFireplaceId = AppPreferences.getInstance().getLastFireplaceId();
        Fireplace fireplaceToPlay = lastFireplaceId != null ? FireplaceRepository.findById(lastFireplaceId) : null;
        fireplaceToPlay = fireplaceToPlay != null && fireplaceToPlay.isPlayable() ? fireplaceToPlay : null;

        if (fireplaceToPlay == null) {
            for (Fireplace fp : FireplaceRepository.getFireplaces()) {
                if (fp.isPlayable()) {
                    fireplaceToPlay = fp;
                    break;
                }
            }
        }

        if (fireplaceToPlay == null) {
            FragmentFireplacesSelector.getInstance().show();
        } else {
            playFireplace(fireplaceToPlay);

            // After 3 seconds show the fireplace selector if no other menu is open
            if (fireplaceToPlay.getTitle().compareTo("charcoals") == 0) {
                // The no-argument Handler posts to the calling thread's Looper, so this must run
                // on a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        showFireplacesIfIdle();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Records the fireplace as current before building URIs. A custom name maps to a raw resource.
     * With local files the video comes from the app files directory, otherwise from a raw resource
     * of the same name. MyDream.playFireplace repeats this URI building.
     */
    public void playFireplace(Fireplace fireplace) {
        AnalyticsTracker.trackScreen("Play fireplace: " + fireplace.getDescription() + " - " + fireplace.isPurchased().toString());

        this.currentFireplace = fireplace;

        Uri customUri = null;
        if (fireplace.getCustomName() != null) {
            customUri = RawResourceUris.fromResource(this.getResources().getIdentifier(fireplace.getCustomName(), "raw", getPackageName()));
        }

        Uri videoUri;
        if (fireplace.getLocalFiles()) {
            File videoFile = new File(getApplicationContext().getFilesDir(), fireplace.getFileName(false));
            videoUri = Uri.fromFile(videoFile);
        } else {
            videoUri = RawResourceUris.fromResource(this.getResources().getIdentifier(fireplace.getFileName(false), "raw", getPackageName()));
        }

        HueSettings.getInstance().setVideoSource(
                videoUri,
                customUri,
                fireplace.getLocalFiles(),
                fireplace.getType()
        );

        HueSettings.getInstance().play();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted, and key-up events always reach default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back goes from the Hue menu to settings, from settings to the selector, and from
                // the selector to nothing. Not calling super keeps such a press from reaching the
                // default back handling that would finish the activity.
                if (FragmentHueMenu.getInstance().isMenuShown() && !FragmentHueMenu.getInstance().isAnimating()) {
                    FragmentHueMenu.getInstance().hideMenu();
                    FragmentSettingsMenu.getInstance().show();
                    return false;
                }

                else if (FragmentSettingsMenu.getInstance().isMenuShown() && !FragmentSettingsMenu.getInstance().isAnimating()) {
                    FragmentSettingsMenu.getInstance().hideWithAnimation();
                    FragmentFireplacesSelector.getInstance().show();
                    return false;
                }

                else if (FragmentFireplacesSelector.getInstance().isMenuShown() && !FragmentFireplacesSelector.getInstance().isAnimating()) {
                    FragmentFireplacesSelector.getInstance().hideMenu();
                    return false;
                }
            }

            // D-pad keys open the selector only when all three menus are hidden and still, and the
            // key is consumed. With any menu open, the key reaches the views for focus navigation.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!FragmentHueMenu.getInstance().isMenuShown() && !FragmentHueMenu.getInstance().isAnimating()
                        && !FragmentSettingsMenu.getInstance().isMenuShown() && !FragmentSettingsMenu.getInstance().isAnimating()
                        && !FragmentFireplacesSelector.getInstance().isMenuShown() && !FragmentFireplacesSelector.getInstance().isAnimating()) {
                    FragmentFireplacesSelector.getInstance().show();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 28 the window is also allowed to lay out into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        AnalyticsTracker.initialize(this);
        // Must precede the analytics lines below that read resolution and surface type, and
        // everything else that reads preferences.
        AppPreferences.getInstance().init(this);

        AnalyticsTracker.trackEventInCategory("app", "locale-" + Locale.getDefault().toString());
        AnalyticsTracker.trackEvent("isTV: " + UiUtils.isTv(this));
        AnalyticsTracker.trackEventInCategory("version", "version | 1.6.7");
        AnalyticsTracker.trackEventInCategory("resolution", "resolution | " + AppPreferences.getInstance().getVideoResolution());
        AnalyticsTracker.trackEventInCategory("surfaceType", "surfaceType | " + AppPreferences.getInstance().getSurfaceType());

        // The storage directory is set before loading, and the list is emptied first so
        // loadFireplaces starts from nothing.
        Fireplace.setStorageDir(this.getApplicationContext().getFilesDir());
        FireplaceRepository.getFireplaces().clear();
        FireplaceRepository.loadFireplaces(this);

        setContentView(R.layout.videoplayerscreen);
        PlayerView playerView = findViewById(R.id.player_view);

        // Needs the PlayerView from the layout, so it runs after setContentView.
        HueSettings.getInstance().init(this, playerView);

        playerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return MainActivity.onRootTouch(view, motionEvent);
            }
        });

        this.settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.onSettingsButtonClicked(view);
            }
        });

        BillingModel.getInstance().bind(this);

        // Registers onPeriodicCheck with MenuController, which onStart resumes and onStop pauses.
        MenuController.getInstance().schedule(checks -> MainActivity.this.onPeriodicCheck(checks), 30);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and stops any downloads still running when the activity goes away.
        HueSettings.getInstance().release();
        DownloadTask.cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BillingModel.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingModel.getInstance().resume();
        // Purchases are refreshed on every resume, and the result goes to onBillingResponse.
        BillingModel.getInstance().updatePurchases(responseCode -> onBillingResponse(responseCode), null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the navigation bar in sticky immersive mode, reapplied on each start rather than
        // once.
        int visibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);

        // The screen saver may have taken the one player to its own view since; it is taken back
        // here with what played before.
        PlayerView playerView = findViewById(R.id.player_view);
        // An unbound PlayerView is the sign the player must be re-initialised here.
        if (playerView.getPlayer() == null) {
            HueSettings.getInstance().init(this, playerView);
            if (this.currentFireplace != null) {
                playFireplace(this.currentFireplace);
            }
        }

        if (this.currentFireplace != null) {
            HueSettings.getInstance().play();
        }

        MenuController.getInstance().resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MenuController.getInstance().pause();

        if (this.currentFireplace != null) {
            HueSettings.getInstance().pause();
        }

        // Saving the title on each stop is what lets playLastOrFirst and MyDream's "last" setting
        // resume it.
        if (this.currentFireplace != null) {
            AppPreferences.getInstance().setLastFireplaceId(this.currentFireplace.getTitle());
        }
    }

    /**
     * Response codes 2, -3, -1 and 6 trigger one logged retry. The retry's callback does not retry
     * again, so each resume makes at most two requests, and other codes do nothing.
     */
    private static void onBillingResponse(Integer responseCode) {
        if (responseCode == 2
                || responseCode == -3
                || responseCode == -1
                || responseCode == 6 ) {
            AnalyticsTracker.trackEventWithLabel("error", "error billing", "retry BillingModel.getInstance().updatePurchases()");

            BillingModel.getInstance().updatePurchases(retryCode -> MainActivity.onBillingRetryResult(retryCode), null);
        }
    }

    /**
     * Only a 0 result after a retry is logged.
     */
    private static void onBillingRetryResult(Integer responseCode) {
        if (responseCode == 0) {
            AnalyticsTracker.trackEventWithLabel("error", "error billing", "success after retry BillingModel.getInstance().updatePurchases()");
        }
    }

    /**
     * Runs for each touch event on the player. The first two branches close a settled Hue or
     * settings menu, and otherwise the selector is shown. Every branch returns false, leaving the
     * event to the PlayerView's own handling.
     */
    private static boolean onRootTouch(View view, MotionEvent ev) {
        if (FragmentHueMenu.getInstance().isMenuShown() && !FragmentHueMenu.getInstance().isAnimating()) {
            FragmentHueMenu.getInstance().hideMenu();
            return false;
        }

        if (FragmentSettingsMenu.getInstance().isMenuShown() && !FragmentSettingsMenu.getInstance().isAnimating()) {
            FragmentSettingsMenu.getInstance().hideWithAnimation();
            return false;
        }

        if (!FragmentFireplacesSelector.getInstance().isMenuShown() && !FragmentFireplacesSelector.getInstance().isAnimating()) {
            FragmentFireplacesSelector.getInstance().show();
            return false;
        }

        FragmentFireplacesSelector.getInstance().show();
        return false;
    }

    /**
     * The selector is hidden at once and the settings menu fades in over it.
     */
    private static void onSettingsButtonClicked(View view) {
        FragmentFireplacesSelector.getInstance().hideMenu();
        FragmentSettingsMenu.getInstance().show();
    }

    /**
     * Fired 3 s after charcoals starts. The selector opens only if neither the settings nor the
     * Hue menu is shown or fading by then.
     */
    private static void showFireplacesIfIdle() {
        if (!FragmentSettingsMenu.getInstance().isMenuShown() && !FragmentSettingsMenu.getInstance().isAnimating()
            && !FragmentHueMenu.getInstance().isMenuShown() && !FragmentHueMenu.getInstance().isAnimating()) {
            FragmentFireplacesSelector.getInstance().show();
        }
    }

    private void onPeriodicCheck(Integer checks) {
        Fireplace currentFireplace = this.currentFireplace;
        if (currentFireplace != null && !currentFireplace.isPurchased()
                && !FragmentFireplacesSelector.getInstance().isMenuShown() && !FragmentSettingsMenu.getInstance().isMenuShown()) {
            FragmentHueMenu.getInstance().isMenuShown();
        }
    }
}
