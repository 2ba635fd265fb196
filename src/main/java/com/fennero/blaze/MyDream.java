/*
 * Runs the fireplace video as a screen saver on the same HueSettings player. onAttachedToWindow
 * sets up the window, preferences, billing binding, fireplace list and player. onDreamingStarted
 * then refreshes purchases and hands the result to startFireplace or onFallbackFailed. With a 0
 * result the saved dream setting picks a playable, purchased fireplace ("last", "random" or a
 * fireplace id), then the first such fireplace, and charcoals in every other case. isDreaming
 * makes a billing result that arrives after onDreamingStopped play nothing.
 */
package com.fennero.blaze;

import android.net.Uri;
import android.service.dreams.DreamService;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import app.fireplace.AnalyticsTracker;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import billing.BillingModel;

import media.RawResourceUris;

import player.HueSettings;

public class MyDream extends DreamService {

    /**
     * True only between onDreamingStarted and onDreamingStopped.
     */
    private boolean isDreaming = false;

    /**
     * Any non-zero response skips selection and goes straight to charcoals.
     */
    private void startFireplace(Integer responseCode) {
        Fireplace fireplaceToPlay = null;

        if (responseCode == 0) {
            String dreamFireplaceId = AppPreferences.getInstance().getDreamFireplaceId();

            AnalyticsTracker.trackEventWithLabel("screensaver", "screensaver show", "screensaver play setting: " + dreamFireplaceId);

            // "last" reads the title MainActivity saved on stop. With nothing saved, or a
            // fireplace now unplayable or unpurchased, selection falls through to the first
            // eligible one.
            if (dreamFireplaceId.compareTo("last") == 0) {
                dreamFireplaceId = AppPreferences.getInstance().getLastFireplaceId();
                Fireplace fp = dreamFireplaceId != null ? FireplaceRepository.findById(dreamFireplaceId) : null;
                fireplaceToPlay = fp != null && fp.isPlayable() && fp.isPurchased() ? fp : null;
            } else if (dreamFireplaceId.compareTo("random") == 0) {
                ArrayList<Fireplace> candidates = new ArrayList<>();
                for (Fireplace fp : FireplaceRepository.getFireplaces()) {
                    if (fp.isPlayable() && fp.isPurchased()) {
                        candidates.add(fp);
                    }
                }
                if (!candidates.isEmpty()) {
                    // Picks uniformly among eligible fireplaces: with three candidates, nextInt(3)
                    // yields index 0, 1 or 2.
                    fireplaceToPlay = candidates.get(new Random().nextInt(candidates.size()));
                }
            } else {
                // Any other setting is treated as a fireplace id under the same playable and
                // purchased checks.
                Fireplace fp = FireplaceRepository.findById(dreamFireplaceId);
                fireplaceToPlay = fp != null && fp.isPlayable() && fp.isPurchased() ? fp : null;
            }

            if (fireplaceToPlay == null) {
                for (Fireplace fp : FireplaceRepository.getFireplaces()) {
                    if (fp.isPlayable() && fp.isPurchased()) {
                        fireplaceToPlay = fp;
                        break;
                    }
                }
            }
        }

        // Final fallback, used without checking purchase or playability.
        if (fireplaceToPlay == null) {
            fireplaceToPlay = FireplaceRepository.findById("charcoals");
        }

        if (isDreaming) {
            playFireplace(fireplaceToPlay);
            AnalyticsTracker.trackEventWithLabel("screensaver", "screensaver show", "screensaver play " + fireplaceToPlay.getTitle());
        }
        else {
            AnalyticsTracker.trackEvent("screensaver already stopped!");
        }
    }

    private void onFallbackFailed(Integer responseCode) {
        if (isDreaming) {
            playFireplace(FireplaceRepository.findById("charcoals"));
            AnalyticsTracker.trackEventWithLabel("screensaver", "screensaver show", "screensaver play failed charcoals");
        }
        else {
            AnalyticsTracker.trackEvent("screensaver already stopped!");
        }
    }

    /**
     * Same URI building as MainActivity.playFireplace, but nothing records the choice or sends
     * analytics.
     */
    private void playFireplace(Fireplace fireplace) {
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
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A non-interactive dream ends on user input, so no menus are needed here.
        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.dream);

        AnalyticsTracker.initialize(this);
        // Reloads preferences from disk, which picks up the current dream setting.
        AppPreferences.getInstance().init(this);

        AnalyticsTracker.trackEventWithLabel("screensaver", "screensaver show", "screensaver init");

        BillingModel.getInstance().bind(this);

        Fireplace.setStorageDir(this.getApplicationContext().getFilesDir());
        FireplaceRepository.getFireplaces().clear();
        FireplaceRepository.loadFireplaces(this);

        PlayerView playerView = findViewById(R.id.player_view);
        // Binds the shared player to this view. MainActivity.onStart re-initialises it for its own
        // view when that view has no player.
        HueSettings.getInstance().init(this, playerView);
    }

    @Override
    public void onDetachedFromWindow() {
        HueSettings.getInstance().release();
    }

    @Override
    public void onDreamingStarted() {
        isDreaming = true;
        BillingModel.getInstance().resume();
        // startFireplace handles the purchase result and onFallbackFailed is the second callback.
        // Both check isDreaming before playing.
        BillingModel.getInstance().updatePurchases(responseCode -> startFireplace(responseCode), responseCode -> onFallbackFailed(responseCode));
    }

    @Override
    public void onDreamingStopped() {
        // Cleared first so any billing callback still pending finds the dream stopped.
        isDreaming = false;
        BillingModel.getInstance().pause();
        HueSettings.getInstance().pause();
    }
}
