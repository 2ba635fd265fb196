/*
 * Runs the screen saver through DreamHost and its settings through DreamSettingsActivity, and
 * checks which Uri the shared HueSettings player holds as a result. Before each test, setup writes
 * birch_1080.mp4 to the files dir with a checksum file beside it and resets the BillingClient
 * store, so birch can play only after a test grants fireplace_birch. The dream's choice sits in
 * dreamPrefs, while last-played and video resolution sit in the MainActivity preferences.
 */
package com.fennero.blaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import media.RawResourceUris;
import player.HueSettings;

/** The screen saver as the system runs it, and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the dream's choice is written to; the settings test reads the same key back through
     * AppPreferences.
     */
    private final SharedPreferences dreamPrefs = context.getSharedPreferences("com.fennero.blaze_preferences", 0);
    /**
     * The bundled video the tests expect whenever the choice cannot be honoured.
     */
    private final Uri charcoals = RawResourceUris.fromResource(R.raw.charcoals_1080);
    private final Uri birch = Uri.fromFile(new File(context.getFilesDir(), "birch_1080.mp4"));

    @Before
    public void downloadBirch() throws Exception {
        // Clears the purchases, queued failures, answer delay and last connected client kept in
        // the stub's statics, so each test starts with nothing bought.
        BillingClient.resetForTest();
        context.getSharedPreferences("MainActivity", 0).edit().putInt("videoResolution", 2).commit();
        File video = new File(birch.getPath());
        Files.write(video.toPath(), "birch video".getBytes());
        // The checksum file holds the MD5 that UiUtils.computeMd5 gives for the video just
        // written, so the pair agrees.
        Files.write(new File(context.getFilesDir(), "birch_1080-checksum.txt").toPath(), UiUtils.computeMd5(video).getBytes());
    }

    /**
     * The item must be read between start and stop, since after stop the player is paused or gone,
     * as the first test checks.
     */
    private Uri dream(String choice) throws Exception {
        dreamPrefs.edit().putString("dreamSettingsFireplaceIDToPlay", choice).commit();
        DreamHost host = new DreamHost();
        host.start();
        MediaItem playing = HueSettings.getInstance().getPlayer().getCurrentMediaItem();
        host.stop();
        // Null when the player holds no item, as when the billing answer has not yet come by the
        // time start returns.
        return playing == null ? null : playing.playbackProperties.uri;
    }

    @Test
    public void dreamPlaysTheChosenPurchasedFireplaceUntilItStops() throws Exception {
        // Granted before start, so the dream's purchase query already sees it.
        BillingClient.grantPurchaseForTest("fireplace_birch");
        dreamPrefs.edit().putString("dreamSettingsFireplaceIDToPlay", "birch").commit();
        DreamHost host = new DreamHost();
        host.start();
        assertEquals(birch, HueSettings.getInstance().getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(true, HueSettings.getInstance().getPlayer().getPlayWhenReady());
        host.stop();
        // Passes whether stop released the player to null or only paused it.
        assertFalse(HueSettings.getInstance().getPlayer() != null && HueSettings.getInstance().getPlayer().getPlayWhenReady());
    }

    @Test
    public void choiceMustBePlayableAndPurchasedElseFirstSuchElseCharcoals() throws Exception {
        // Birch has a file but no purchase yet, and stone has neither, so both fall back to
        // charcoals.
        assertEquals(charcoals, dream("birch"));
        assertEquals(charcoals, dream("stone"));
        BillingClient.grantPurchaseForTest("fireplace_birch");
        context.getSharedPreferences("MainActivity", 0).edit().putString("lastPlayedFireplaceId", "birch").commit();
        // "last" resolves through lastPlayedFireplaceId; birch is now bought and on disk.
        assertEquals(birch, dream("last"));
        context.getSharedPreferences("MainActivity", 0).edit().putString("lastPlayedFireplaceId", "stone").commit();
        assertEquals(charcoals, dream("last"));
        Uri random = dream("random");
        assertEquals(true, random.equals(charcoals) || random.equals(birch));
    }

    @Test
    public void billingFailurePlaysCharcoalsAndALateAnswerPlaysNothing() throws Exception {
        BillingClient.grantPurchaseForTest("fireplace_birch");
        // Queues one failed connection with code 2, so the dream never learns of the purchase.
        BillingClient.failNextConnectionForTest(2);
        assertEquals(charcoals, dream("birch"));

        // Every later answer now comes 1000 ms late, after dream has read the item, so nothing is
        // loaded yet.
        BillingClient.delayAnswersForTest(1000);
        assertNull(dream("birch"));
        // Lets the late answer arrive after stop; it must not bring a player back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(HueSettings.getInstance().getPlayer());
    }

    @Test
    public void appTakesThePlayerBackAfterTheScreenSaver() throws Exception {
        BillingClient.grantPurchaseForTest("fireplace_birch");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        // Pausing and stopping the app matches what happens when the screen saver covers it.
        app.pause().stop();
        DreamHost host = new DreamHost();
        host.start();
        host.stop();
        app.restart().resume();
        // Idling lets posted work, such as billing answers, run before the player is checked.
        ShadowLooper.idleMainLooper();
        SimpleExoPlayer player = HueSettings.getInstance().getPlayer();
        assertSame(player, ((PlayerView) main.findViewById(R.id.player_view)).getPlayer());
        assertEquals(charcoals, player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.getPlayWhenReady());

        // Pressing play on the selector item at position 1 switches the same player to birch.
        PlayerTest.item(main, 1).findViewById(R.id.btnFireplaceItemPlay).performClick();
        assertEquals(birch, player.getCurrentMediaItem().playbackProperties.uri);
    }

    @Test
    public void settingsListPlayablePurchasedFireplacesAndStoreTheChoiceWhereTheDreamReadsIt() {
        DreamSettingsActivity activity = Robolectric.buildActivity(DreamSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.dream_settings_container);
        ListPreference list = fragment.findPreference("dreamSettingsFireplaceIDToPlay");
        // With nothing bought, only the two special choices and charcoals are offered.
        assertArrayEquals(new CharSequence[] {"Random", "Last played", "Charcoals"}, list.getEntries());

        ((RecyclerView) activity.findViewById(androidx.preference.R.id.recycler_view)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is Charcoals in the entries above.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        AppPreferences.getInstance().init(context);
        assertEquals("charcoals", AppPreferences.getInstance().getDreamFireplaceId());

        // The grant reaches the last connected client through onPurchasesUpdated on the main
        // looper; entry values are the ids that get stored.
        BillingClient.grantPurchaseForTest("fireplace_birch");
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new CharSequence[] {"random", "last", "charcoals", "birch"}, list.getEntryValues());
    }
}
