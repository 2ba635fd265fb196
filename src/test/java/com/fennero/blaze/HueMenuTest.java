/*
 * Tests the bridge menu end to end by launching MainActivity under Robolectric and clicking its
 * views. System properties steer the bridge the app talks to: hue.bridges lists id@ip entries that
 * discovery finds, hue.lights sets the light count, and hue.linkButton decides whether pairing is
 * accepted. hue.colourCount and hue.lastColour are read back to see what was streamed. Bridge
 * calls answer on worker threads, so each step waits with waitFor. State held in AppPreferences,
 * in the singleton fragments and in PhilipsHueAPI statics outlives every activity, and the restart
 * tests rely on that.
 */
package com.fennero.blaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennero.blaze.hue.PhilipsHueAPI;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.fireplace.Fireplace;
import bridge.Bridge;
import common.RgbColor;

/**
 * The Hue menu and light sync, driven through MainActivity's Hue menu against the hueAPI stand-in (stubs/hue),
 * one bridge at 127.0.0.1 with three lights. Each test uses a new bridge id, so it starts with a
 * bridge that has no users and no groups.
 */
@RunWith(RobolectricTestRunner.class)
public class HueMenuTest {
    private static final String IP = "127.0.0.1";
    /**
     * Discovery entry for this test's bridge, in id@ip form. It is kept so a test can blank
     * hue.bridges and put the bridge back later.
     */
    private String bridges;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        bridges = "bridge" + System.nanoTime() + "@" + IP;
        System.setProperty("hue.bridges", bridges);
        System.setProperty("hue.lights", "3");
        // Empty means the button is not pressed, so pairing keeps waiting until a test sets the
        // property to pressed.
        System.setProperty("hue.linkButton", "");
    }

    /**
     * Each call builds a new MainActivity and replaces controller and activity. Earlier activities
     * are not destroyed here.
     */
    private Activity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String status() {
        return ((TextView) view(R.id.txtHueStatus)).getText().toString();
    }

    /** Runs the main looper until the bridge's worker threads have answered. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 200 tries with a 50 ms sleep between them, about 10 s in all. The sleep
        // gives the worker threads real time, and idling runs the results they posted to the main
        // looper.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Re-checks once more, so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ListView bridgeList() throws InterruptedException {
        ListView list = (ListView) view(R.id.bridgeDiscoveryResultList);
        // Discovery answers in the background, so this waits until the list is both shown and
        // filled.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getCount() > 0);
        assertEquals(IP, ((Bridge) list.getItemAtPosition(0)).getIp());
        return list;
    }

    private static void click(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter; the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String bridgeGroups() throws Exception {
        // Reads the bridge's group table through a private static method by reflection, to see
        // what the app created there.
        Method groups = PhilipsHueAPI.class.getDeclaredMethod("__getEntertainmentGroups");
        groups.setAccessible(true);
        return (String) groups.invoke(null);
    }

    @Test
    public void pairsCreatesGroupAndReconnects() throws Exception {
        // No bridge is on the network at launch, so discovery ends with a list that is visible but
        // empty.
        System.setProperty("hue.bridges", "");
        launch();
        view(R.id.btnPhilipsHueWrapper).performClick();
        assertTrue(FragmentHueMenu.getInstance().isMenuShown());
        ListView list = (ListView) view(R.id.bridgeDiscoveryResultList);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());

        System.setProperty("hue.bridges", bridges);
        view(R.id.btnStartHueBridgeDiscovery).performClick();
        click(bridgeList(), 0);
        // Clicking the bridge starts pairing. With the button unpressed, the menu asks the user to
        // press it, and no credentials are saved yet.
        waitFor(() -> status().equals(activity.getString(R.string.hue_press_button)));
        assertTrue(shown(R.id.btnDisconnectFromHue));
        assertNull(AppPreferences.getInstance().getHueCredentials(IP));

        // Pressing the button lets the pending pairing go through with no further click, after
        // which the bridge IP and credentials are saved.
        System.setProperty("hue.linkButton", "pressed");
        waitFor(() -> shown(R.id.btnCreateEntertainmentGroup));
        assertEquals(activity.getString(R.string.hue_no_entertainment_groups), status());
        assertTrue(shown(R.id.btnSearchForGroups));
        assertEquals(IP, AppPreferences.getInstance().getHueBridgeIp());
        assertNotNull(AppPreferences.getInstance().getHueCredentials(IP));

        // On a bridge with no groups, the created group gets id 1 and holds all three lights that
        // hue.lights declared.
        view(R.id.btnCreateEntertainmentGroup).performClick();
        waitFor(() -> shown(R.id.btnStartHueSync));
        assertEquals("1", AppPreferences.getInstance().getLastHueGroupId());
        assertTrue(bridgeGroups().contains(
            "\"1\":{\"name\":\"All lights\",\"type\":\"Entertainment\",\"class\":\"TV\",\"lights\":[\"1\",\"2\",\"3\"]}"));

        // Restart: the saved bridge, credentials and group are used without any click.
        controller.pause().stop();
        // The new activity must reach the start-sync state from AppPreferences alone.
        launch();
        waitFor(() -> shown(R.id.btnStartHueSync));
        // The discovery list stays hidden because no discovery was needed.
        assertFalse(shown(R.id.bridgeDiscoveryResultList));
        // The selector's start button follows the same state as the Hue menu.
        assertEquals(View.VISIBLE, FragmentFireplacesSelector.getInstance().startSyncButton.getVisibility());
    }

    @Test
    public void streamsFireplaceColourWhileSynced() throws Exception {
        // The button counts as pressed from the start, so pairing succeeds at the first try.
        System.setProperty("hue.linkButton", "pressed");
        launch();
        click(bridgeList(), 0);
        waitFor(() -> shown(R.id.btnCreateEntertainmentGroup));
        // The bridge already has a group made in the Hue app; "search again" lists it.
        String id = PhilipsHueAPI.createEntertainmentGroup("Living room", "Entertainment", "TV", new ArrayList<>(Arrays.asList(1, 3)));
        // The group made directly on the bridge appears only after this search.
        view(R.id.btnSearchForGroups).performClick();
        ListView groups = (ListView) view(R.id.hueEntertainmentGroupsList);
        waitFor(() -> groups.getVisibility() == View.VISIBLE);
        assertEquals("Living room", ((TextView) groups.getAdapter().getView(0, null, groups)).getText().toString());
        click(groups, 0);
        waitFor(() -> shown(R.id.btnStartHueSync));
        // Picking a listed group saves its id as the last group.
        assertEquals(id, AppPreferences.getInstance().getLastHueGroupId());

        view(R.id.btnStartHueSync).performClick();
        waitFor(() -> shown(R.id.btnStopHueSync));
        assertTrue(PhilipsHueAPI.isStreaming());
        assertTrue(shown(R.id.seekbarHueBrightness) && shown(R.id.txtBrightnessTitle));
        assertFalse(shown(R.id.btnStartHueSync));
        FragmentFireplacesSelector selector = FragmentFireplacesSelector.getInstance();
        assertEquals(View.VISIBLE, selector.stopSyncButton.getVisibility());
        assertEquals(View.GONE, selector.startSyncButton.getVisibility());

        Fireplace fireplace = ((MainActivity) activity).getCurrentFireplace();
        RgbColor[] sources = fireplace.getSources();
        // Compares against the third source, or against the last source if there are fewer than
        // three.
        RgbColor source = sources[Math.min(2, sources.length - 1)];
        // Lets the periodic send run for 100 ms of looper time. Each channel is then scaled and
        // rounded; for example, red 200 gives round(200 / 255 × 157) = round(123.1) = 123.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(Integer.parseInt(System.getProperty("hue.colourCount")) > 0);
        // Default brightness 10 of 20 is 157 of 255.
        assertEquals(Math.round(source.getRed() / 255.0 * 157) + "," + Math.round(source.getGreen() / 255.0 * 157)
            + "," + Math.round(source.getBlue() / 255.0 * 157), System.getProperty("hue.lastColour"));

        ((SeekBar) view(R.id.seekbarHueBrightness)).setProgress(20);
        // At progress 20, the top of the bar, the colour goes out unscaled and matches the source
        // exactly.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(source.getRed() + "," + source.getGreen() + "," + source.getBlue(), System.getProperty("hue.lastColour"));

        selector.stopSyncButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PhilipsHueAPI.isStreaming());
        assertTrue(shown(R.id.btnStartHueSync));
        assertEquals(View.VISIBLE, selector.startSyncButton.getVisibility());
        String count = System.getProperty("hue.colourCount");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The counter must not move during 300 ms after the stop, which shows the periodic send
        // was cancelled.
        assertEquals(count, System.getProperty("hue.colourCount"));

        view(R.id.btnDisconnectFromHue).performClick();
        // Disconnecting returns to discovery at once, with no looper idle needed.
        assertTrue(shown(R.id.btnStartHueBridgeDiscovery));
        assertFalse(shown(R.id.btnStartHueSync) || shown(R.id.seekbarHueBrightness));
    }

    @Test
    public void syncAfterLeavingAndStartingAgainSendsOnceATick() throws Exception {
        System.setProperty("hue.linkButton", "pressed");
        launch();
        click(bridgeList(), 0);
        waitFor(() -> shown(R.id.btnCreateEntertainmentGroup));
        view(R.id.btnCreateEntertainmentGroup).performClick();
        waitFor(() -> shown(R.id.btnStartHueSync));
        view(R.id.btnStartHueSync).performClick();
        waitFor(() -> shown(R.id.btnStopHueSync));
        // 100 ms is one tick, so the count read next is the number of sends per tick.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // One colour a tick from each live menu: earlier tests' activities in this process live on.
        int perTick = Integer.parseInt(System.getProperty("hue.colourCount"));
        // At least one live menu is sending.
        assertTrue(perTick > 0);
        FragmentFireplacesSelector.getInstance().stopSyncButton.performClick();
        ShadowLooper.idleMainLooper();
        // This time the activity is destroyed before the relaunch, so a timer it left running
        // would show up as extra sends.
        controller.pause().stop().destroy();

        launch();
        waitFor(() -> shown(R.id.btnStartHueSync));
        // Sync is started from the selector's button this time, not from the Hue menu.
        FragmentFireplacesSelector.getInstance().startSyncButton.performClick();
        waitFor(() -> shown(R.id.btnStopHueSync));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Ten ticks of 100 ms must give exactly ten times perTick; a timer left over from the
        // destroyed activity would add more.
        assertEquals(String.valueOf(10 * perTick), System.getProperty("hue.colourCount"));
        FragmentFireplacesSelector.getInstance().stopSyncButton.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The count is still unchanged 300 ms after the stop, so nothing is sent past it.
        assertEquals(String.valueOf(10 * perTick), System.getProperty("hue.colourCount"));
    }

    /**
     * Counts live threads whose stack has a frame named pollLogin, that is, threads still polling
     * for pairing.
     */
    private static long pollingThreads() {
        return Thread.getAllStackTraces().values().stream()
            .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("pollLogin"))).count();
    }

    @Test
    public void pairingAgainAfterDisconnectPollsOnce() throws Exception {
        launch();
        click(bridgeList(), 0);
        waitFor(() -> status().equals(activity.getString(R.string.hue_press_button)));
        view(R.id.btnDisconnectFromHue).performClick();
        view(R.id.btnStartHueBridgeDiscovery).performClick();
        click(bridgeList(), 0);
        // The first poll waits 3 s after the link button's error, then must end.
        Thread.sleep(3500);
        // Only the second pairing's poll may still be running at this point.
        assertEquals(1, pollingThreads());
        System.setProperty("hue.linkButton", "pressed");
        // Once pairing succeeds, that last poll must end as well.
        waitFor(() -> shown(R.id.btnCreateEntertainmentGroup) && pollingThreads() == 0);
    }

    @Test
    public void savedCredentialsAreDroppedOnlyByAReachableBridge() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putString("hueLastConnectedBridgeIP", "127.0.0.2")
            .putString("hueCredentials-127.0.0.2-username", "stale")
            .putString("hueCredentials-127.0.0.2-clientKey", "key").commit();
        launch();
        bridgeList();
        assertNotNull(AppPreferences.getInstance().getHueCredentials("127.0.0.2"));

        System.setProperty("hue.bridges", bridges + ",other@127.0.0.2");
        launch();
        waitFor(() -> ((ListView) view(R.id.bridgeDiscoveryResultList)).getCount() == 2);
        assertNull(AppPreferences.getInstance().getHueCredentials("127.0.0.2"));

        // The bridge leaves the network while pairing: no answer, pairing gives up.
        ListView list = bridgeList();
        // Cleared after the list is shown, so the bridge about to be clicked no longer answers.
        System.setProperty("hue.bridges", "");
        click(list, 0);
        // Pairing gives up and goes back to the discovery button with the list hidden, and nothing
        // is saved for IP.
        waitFor(() -> shown(R.id.btnStartHueBridgeDiscovery) && !shown(R.id.bridgeDiscoveryResultList));
        assertNull(AppPreferences.getInstance().getHueCredentials(IP));
    }
}
