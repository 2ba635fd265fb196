/*
 * Drives MainActivity under Robolectric and checks what the user meets first: start-up playback,
 * the fireplace carousel, the settings and Hue menus, and the video event dispatcher. Results are
 * read through the app's singletons, such as the player held by HueSettings,
 * FragmentFireplacesSelector and AppPreferences, and through the "MainActivity" shared
 * preferences. Statics for billing, downloads and the custom-file flag outlive activities in one
 * process, so reset() clears them around every test. A fireplace is made playable by writing a
 * small video and its matching checksum file into the files directory. Timed behaviour is tested
 * by advancing the main looper by fixed amounts instead of sleeping.
 */
package com.fennero.blaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.fireplace.DownloadTask;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;
import app.video.VideoEventListener;
import billing.BillingModel;
import media.RawResourceUris;
import player.HueSettings;

/**
 * Start, carousel, settings overlay, menu navigation and the video event dispatcher, driven from
 * MainActivity, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    MainActivity main;

    /**
     * Runs both before and after, so a failing test cannot leak premium, price or download state
     * into the next one.
     */
    @Before
    @After
    public void reset() {
        BillingClient.resetForTest();
        BillingModel.isPremium = false;
        BillingModel.allFireplacesPrice = null;
        DownloadTask.getTasks().clear();
        Fireplace.hasCustomFile = false;
    }

    MainActivity start() {
        // Each call builds a new activity and reassigns main; older activities are left alive.
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle(int ms) {
        // Runs main-looper tasks due within ms of virtual time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    static Uri playing() {
        // The URI of the item the shared player holds right now, showing whether a file or a raw
        // resource was chosen.
        return HueSettings.getInstance().getPlayer().getCurrentMediaItem().playbackProperties.uri;
    }

    Uri raw(String name) {
        // Looks up the raw resource by name and turns it into a URI the way the app does, so it
        // can be compared with playing().
        return RawResourceUris.fromResource(main.getResources().getIdentifier(name, "raw", main.getPackageName()));
    }

    /** Puts a video and its right checksum file where downloads go. */
    static File file(String name) throws Exception {
        File video = new File(dir(), name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content only has to differ per name; what matters is that the checksum file
            // matches it.
            out.write(("video " + name).getBytes());
        }
        // The checksum name swaps the extension for -checksum.txt, so birch_480.mp4 gives
        // birch_480-checksum.txt. The file holds the MD5 hex of the video followed by a newline.
        try (FileOutputStream out = new FileOutputStream(new File(dir(), name.replaceAll("\\.\\w+$", "-checksum.txt")))) {
            out.write((UiUtils.computeMd5(video) + "\n").getBytes());
        }
        return video;
    }

    /** The carousel item at position, scrolled into view and laid out. */
    static View item(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.fireplacesRecyclerView);
        // RecyclerView only binds rows near the visible area. Scrolling plus a 50 ms idle lets
        // layout run, so the view holder lookup is not null.
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item's description and its shown buttons. */
    static String buttons(View item) {
        // Joins the description with the text of each visible button, in the fixed order play,
        // buy, unlock all, separated by |, for example "Charcoals|Play".
        StringBuilder text = new StringBuilder(((TextView) item.findViewById(R.id.txtFireplaceItemDescription)).getText());
        for (int id : new int[]{R.id.btnFireplaceItemPlay, R.id.btnFireplaceItemBuy, R.id.btnFireplaceItemUnlockAll}) {
            Button b = item.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) text.append("|").append(b.getText());
        }
        return text.toString();
    }

    static boolean selectorShown() {
        return FragmentFireplacesSelector.getInstance().isMenuShown();
    }

    @Test
    public void startPlaysLastPlayableElseCharcoalsThenOpensSelector() throws Exception {
        // A saved volume must reach the player at start.
        prefs().edit().putFloat("fireplaceAudioVolume", 0.5f).commit();
        start();
        assertEquals("charcoals", main.getCurrentFireplace().getTitle());
        // With nothing downloaded, charcoals plays from its bundled 480 resource.
        assertEquals(raw("charcoals_480"), playing());
        assertTrue(HueSettings.getInstance().getPlayer().getPlayWhenReady());
        assertEquals(0.5f, HueSettings.getInstance().getPlayer().getVolume(), 0);
        // The selector opens on its own between 2.9 s and 3.4 s after start.
        idle(2900);
        assertFalse(selectorShown());
        idle(500);
        assertTrue(selectorShown());

        // The last played one when it is playable (downloaded), else the first playable one.
        File birch = file("birch_480.mp4");
        // Birch now has a file with a matching checksum, so it counts as playable.
        prefs().edit().putString("lastPlayedFireplaceId", "birch").commit();
        start();
        assertEquals("birch", main.getCurrentFireplace().getTitle());
        // A downloaded fireplace plays from its file URI.
        assertEquals(Uri.fromFile(birch), playing());
        idle(3500);
        // When the saved fireplace was restored, the selector does not open by itself.
        assertFalse(selectorShown());
        // Stone has no file, so start falls back to charcoals.
        prefs().edit().putString("lastPlayedFireplaceId", "stone").commit();
        start();
        assertEquals("charcoals", main.getCurrentFireplace().getTitle());
    }

    @Test
    public void carouselListsEveryFireplaceAndPlaysThePick() throws Exception {
        file("birch_480.mp4");
        start();
        idle(3500);
        // Purchases and prices are set before any row is built by item(), so the rows show them.
        BillingModel.getInstance().markPurchased("fireplace_birch");
        BillingModel.getInstance().markPurchased("fireplace_cabin");
        BillingModel.allFireplacesPrice = "$4.99";
        FireplaceRepository.getFireplace("fireplace_stone").setPrice("$1.99");
        RecyclerView list = main.findViewById(R.id.fireplacesRecyclerView);
        // There are four rows. Charcoals is bundled, so it shows Play. Birch is bought and
        // downloaded, so it shows Play. Stone is priced and not bought, so it shows Buy and Unlock
        // all. Cabin is bought but has no file, so it shows Download.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Charcoals|Play", buttons(item(main, 0)));
        assertEquals("Birch logs|Play", buttons(item(main, 1)));
        assertEquals("Stone hearth|Buy for $1.99|Unlock all for $4.99", buttons(item(main, 2)));
        assertEquals("Cabin stove|Download", buttons(item(main, 3)));

        // Play on a row switches the current fireplace and closes the selector.
        item(main, 1).findViewById(R.id.btnFireplaceItemPlay).performClick();
        idle(400);
        assertEquals("birch", main.getCurrentFireplace().getTitle());
        assertFalse(selectorShown());
    }

    @Test
    public void backDpadAndTouchMoveBetweenMenus() {
        start();
        idle(3500);
        // Back closes the selector, and D-pad left opens it again.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        idle(400);
        assertFalse(selectorShown());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle(400);
        assertTrue(selectorShown());

        // Settings replaces the selector and the Hue row replaces settings. Back then climbs one
        // level at a time: Hue, then settings, then the selector.
        main.findViewById(R.id.btnSettings).performClick();
        idle(400);
        assertTrue(FragmentSettingsMenu.getInstance().isMenuShown());
        assertFalse(selectorShown());
        main.findViewById(R.id.btnPhilipsHueWrapper).performClick();
        idle(400);
        assertTrue(FragmentHueMenu.getInstance().isMenuShown());
        assertFalse(FragmentSettingsMenu.getInstance().isMenuShown());
        main.dispatchKeyEvent(back);
        idle(400);
        assertFalse(FragmentHueMenu.getInstance().isMenuShown());
        assertTrue(FragmentSettingsMenu.getInstance().isMenuShown());
        main.dispatchKeyEvent(back);
        idle(400);
        assertFalse(FragmentSettingsMenu.getInstance().isMenuShown());
        assertTrue(selectorShown());

        // A click on the top bar hides the selector, and a touch on the player view brings it
        // back.
        main.findViewById(R.id.linearLayoutTop).performClick();
        idle(400);
        assertFalse(selectorShown());
        main.findViewById(R.id.player_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(400);
        assertTrue(selectorShown());
    }

    @Test
    public void volumeSurfaceAndResolutionSettings() throws Exception {
        File birch = file("birch_480.mp4");
        start();
        SeekBar volume = main.findViewById(R.id.seekbarFireplaceAudioVolume);
        // The volume applies to the player at once (progress 25 gives 0.25) but is saved only when
        // tracking stops.
        volume.setProgress(25);
        assertEquals(0.25f, HueSettings.getInstance().getPlayer().getVolume(), 0.001);
        assertFalse(prefs().contains("fireplaceAudioVolume"));
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.25f, prefs().getFloat("fireplaceAudioVolume", 1), 0.001);

        // TextureView is the default. Flipping the switch saves surface type 0, and the content
        // frame then holds a SurfaceView.
        assertEquals("TextureView", surfaces());
        main.findViewById(R.id.switchEnableSurfaceRenderingWrapper).performClick();
        assertEquals(0, prefs().getInt("exoPlayerSurfaceType", 1));
        assertEquals("SurfaceView", surfaces());

        main.playFireplace(FireplaceRepository.findById("birch"));
        // This download is in progress when the resolution changes.
        DownloadTask running = DownloadTask.create(new File(dir(), "x"));
        ((Spinner) main.findViewById(R.id.spinnerVideoResolution)).setSelection(2);
        idle(100);
        // Changing the resolution cancels running downloads and deletes downloaded videos, so
        // birch stops being playable. Playback moves back to charcoals, and the chosen index is
        // saved.
        assertTrue(running.isCancelled());
        assertEquals("charcoals", main.getCurrentFireplace().getTitle());
        assertFalse(birch.exists() || FireplaceRepository.findById("birch").isPlayable());
        assertEquals(2, prefs().getInt("videoResolution", 0));
    }

    /** The video surfaces in the player's content frame. */
    String surfaces() {
        // Only SurfaceView and TextureView children are counted, by simple class name, so
        // "TextureView" means one texture view and no surface view.
        ViewGroup frame = main.findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof SurfaceView || v instanceof TextureView) names.append(v.getClass().getSimpleName());
        }
        return names.toString();
    }

    @Test
    public void rateUsAndScreenSaverRows() {
        start();
        // With no purchase and no TV feature, both rows are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnRateUsWrapper).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnScreenSaverSettingsWrapper).getVisibility());
        // Bought earlier: the store gives the purchase back when the start restores purchases.
        BillingClient.grantPurchaseForTest("fireplace_birch");
        start();
        // Runs callbacks already posted, so the restored purchase is known before settings opens.
        idle(0);
        main.findViewById(R.id.btnSettings).performClick();
        idle(400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRateUsWrapper).getVisibility());
        assertEquals("Rate us on Google Play", ((TextView) main.findViewById(R.id.btnRateUsTitle)).getText().toString());
        // Rate us starts a VIEW intent for this package's store page.
        main.findViewById(R.id.btnRateUsWrapper).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.fennero.blaze", rate.getDataString());

        PackageManager pm = main.getPackageManager();
        // Marks the device as a TV and makes the dream settings intent resolvable.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        ResolveInfo dream = new ResolveInfo();
        dream.activityInfo = new ActivityInfo();
        dream.activityInfo.packageName = "com.android.settings";
        dream.activityInfo.name = "DreamSettings";
        shadowOf(pm).addResolveInfoForIntent(new Intent("android.settings.DREAM_SETTINGS"), dream);
        start();
        // On a TV the rate row is hidden, and the screen saver row opens dream settings.
        assertEquals(View.GONE, main.findViewById(R.id.btnRateUsWrapper).getVisibility());
        main.findViewById(R.id.btnScreenSaverSettingsWrapper).performClick();
        assertEquals("android.settings.DREAM_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void videoEventDispatcherDeliversOnItsHandlersThread() throws Exception {
        // A real HandlerThread named video, so the recorded thread name proves where each call
        // ran.
        HandlerThread thread = new HandlerThread("video");
        thread.start();
        List<String> calls = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(2);
        VideoEventListener listener = (VideoEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{VideoEventListener.class}, (proxy, method, args) -> {
                // Records the method name, the first argument and the thread name. The latch waits
                // for both calls before the checks.
                calls.add(method.getName() + " " + args[0] + " " + Thread.currentThread().getName());
                latch.countDown();
                return null;
            });
        VideoEventListener.VideoEventDispatcher dispatcher = new VideoEventListener.VideoEventDispatcher(new Handler(thread.getLooper()), listener);
        dispatcher.dispatchDroppedFrames(3, 40);
        DecoderCounters counters = new DecoderCounters();
        dispatcher.dispatchDecoderDisabled(counters);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Only the first argument appears, so 40 is not part of the record.
        assertEquals("onDroppedFrames 3 video", calls.get(0));
        assertEquals("onDecoderDisabled " + counters + " video", calls.get(1));
        thread.quit();
        // A dispatcher with no handler and no listener must take a call without throwing.
        new VideoEventListener.VideoEventDispatcher(null, null).dispatchDroppedFrames(1, 1);
    }

    @Test
    public void selectionFollowsScrollAndIsClamped() {
        start();
        idle(3500);
        RecyclerView list = main.findViewById(R.id.fireplacesRecyclerView);
        FireplaceAdapter adapter = (FireplaceAdapter) list.getAdapter();
        // A down event comes before the scrolls, as it would in a real drag.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // One step is an item's width plus the spacing on both sides; scrolling by one step moves
        // the selection by one index.
        int width = item(main, 0).getMeasuredWidth() + 2 * main.getResources().getDimensionPixelSize(R.dimen.fireplacesSelectorItemHorizontalSpacing);
        list.scrollBy(width, 0);
        assertEquals(1, adapter.getSelectedIndex());
        // Scrolling far past the end stops at the last index, 3.
        list.scrollBy(100 * width, 0);
        assertEquals(3, adapter.getSelectedIndex());
        // A negative index is clamped to 0.
        adapter.selectItem(-5);
        assertEquals(0, adapter.getSelectedIndex());
    }

    @Test
    public void resolutionTierAndChecksum() throws Exception {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Each row holds width, height and the expected tier; portrait 1080x1920 still gets tier
        // 2.
        int[][] sizes = {{800, 600, 0}, {1280, 720, 1}, {1080, 1920, 2}, {2560, 1600, 3}, {3840, 2160, 4}};
        for (int[] size : sizes) {
            display.setRealWidth(size[0]);
            display.setRealHeight(size[1]);
            assertEquals(size[2], UiUtils.getResolutionTier(RuntimeEnvironment.getApplication()));
        }
        AppPreferences.getInstance().init(RuntimeEnvironment.getApplication());
        // With the last display size, which is tier 4, the default video resolution read after
        // init is 3.
        assertEquals(3, AppPreferences.getInstance().getVideoResolution());

        File abc = new File(dir(), "abc");
        try (FileOutputStream out = new FileOutputStream(abc)) {
            out.write("abc".getBytes());
        }
        // The MD5 digest of the three bytes abc, as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UiUtils.computeMd5(abc));
        // A missing file gives an empty string rather than an exception.
        assertEquals("", UiUtils.computeMd5(new File(dir(), "missing")));
        // Resource id 0 gives null.
        assertNull(RawResourceUris.fromResource(0));
    }
}
