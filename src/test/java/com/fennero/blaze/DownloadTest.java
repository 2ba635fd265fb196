/*
 * Robolectric tests of birch's download through the carousel. A JDK HttpServer on a loopback port
 * serves a seeded random 3,000,000-byte video and its checksum file from PlayerTest.dir(), and
 * Fireplace.BASE_URL_PROPERTY points the app at it. The gate latch makes the server stop halfway
 * through a video so tests can watch progress or cancel mid-transfer; status forces error
 * responses; ShadowStatFs fakes free space. tap() launches MainActivity, marks birch owned and
 * presses Download; waitFor polls while idling the main looper so callbacks from background tasks
 * are delivered. tearDown releases the gate and waits for every task before stopping the server.
 */
package com.fennero.blaze;

import static com.fennero.blaze.PlayerTest.dir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.fireplace.DownloadTask;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;
import billing.BillingModel;
import media.VideoType;

/** Birch's download from a local media server, through the carousel, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private File media;
    private HttpServer server;
    /** While set, the server sends half of a video and waits for it. */
    private volatile CountDownLatch gate;
    /**
     * Any value other than 200 makes serve answer every request with that status and no body.
     */
    private volatile int status = 200;
    /**
     * The method, content type and body of the last /notify request, read by the request test.
     */
    private volatile String posted;
    private MainActivity main;
    private Fireplace birch;

    @Before
    public void setUp() throws Exception {
        media = new File(dir(), "server/birch");
        media.mkdirs();
        byte[] video = new byte[3_000_000];
        // The fixed seed gives the same bytes on every run; the diagnostics assertion expects
        // "3MB" for this size.
        new Random(1).nextBytes(video);
        File file = new File(media, "birch_480.mp4");
        Files.write(file.toPath(), video);
        // The checksum file holds the real MD5 plus a trailing newline, which the download's check
        // has to accept.
        Files.write(new File(media, "birch_480-checksum.txt").toPath(), (UiUtils.computeMd5(file) + "\n").getBytes());
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // HttpServer routes by the longest matching prefix, so /notify requests come here and not
        // to serve.
        server.createContext("/notify", exchange -> {
            posted = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes());
            // -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // A cached pool keeps a stalled video transfer from blocking other requests, such as the
        // checksum file.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty(Fireplace.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Enough free space for the video by default; tests call space with a smaller count to
        // make it too little.
        space(1_000_000);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        // Request paths are resolved under media's parent, so a path /birch/x maps to
        // server/birch/x.
        File file = new File(media.getParentFile(), exchange.getRequestURI().getPath());
        if (status != 200 || !file.isFile()) {
            // A forced status overrides everything else; a missing file under status 200 gets 404.
            exchange.sendResponseHeaders(status != 200 ? status : 404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Half the body is flushed before the gate, so the client sees partial progress.
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                // Only bodies over 100 bytes wait, so the small checksum file is never held; the
                // wait is limited to 20 seconds.
                if (gate != null && body.length > 100) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Releasing the gate lets any stalled transfer finish, so its task can end.
        if (gate != null) gate.countDown();
        // Waiting for all tasks before stopping the server keeps a running download from spilling
        // into the next test.
        waitFor(() -> DownloadTask.getTasks().isEmpty());
        server.stop(0);
        System.clearProperty(Fireplace.BASE_URL_PROPERTY);
        BillingModel.isPremium = false;
        Fireplace.hasCustomFile = false;
    }

    private static void space(int blocks) {
        // Total, free and available block counts are all set equal, on the data directory that
        // getFreeStorageBytes reads.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each round so
        // posted callbacks run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the app, buys birch and taps its download button. */
    private Button tap() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerTest.idle(3500);
        // Marks birch owned directly, without going through billing, so its button offers
        // Download.
        BillingModel.getInstance().markPurchased("fireplace_birch");
        birch = FireplaceRepository.findById("birch");
        Button button = PlayerTest.item(main, 1).findViewById(R.id.btnFireplaceItemPlay);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        return button;
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void downloadShowsProgressChecksAndPlays() throws Exception {
        gate = new CountDownLatch(1);
        Button button = tap();
        // Nothing played yet, so the downloaded fireplace starts when it is ready.
        ReflectionHelpers.setField(main, "currentFireplace", null);
        // The half-sent video holds the task at a partial percentage.
        waitFor(() -> button.getText().toString().matches("Downloading: \\d+%"));
        TextView line = main.findViewById(R.id.txtDiagnostics);
        assertTrue(line.getText().toString(), line.getText().toString().matches("Downloading Birch logs: \\d+MB / 3MB"));
        int tasks = DownloadTask.getTasks().size();
        // A second tap while downloading must not start a second task.
        button.performClick();
        assertEquals(tasks, DownloadTask.getTasks().size());

        // Releasing the gate lets the rest of the video arrive so the checksum can be checked.
        gate.countDown();
        waitFor(() -> birch.isPlayable());
        PlayerTest.idle(400);
        assertSame(birch, main.getCurrentFireplace());
        // The downloaded file plays from the app's storage dir.
        assertEquals(Uri.fromFile(new File(dir(), "birch_480.mp4")), PlayerTest.playing());
        assertFalse(PlayerTest.selectorShown());
        // The diagnostics line is cleared once the download finishes.
        assertEquals("", line.getText().toString());
        assertEquals("Birch logs|Play", PlayerTest.buttons(PlayerTest.item(main, 1)));
    }

    @Test
    public void wrongChecksumDeletesTheVideo() throws Exception {
        // A checksum that cannot match the downloaded bytes.
        Files.write(new File(media, "birch_480-checksum.txt").toPath(), "0123".getBytes());
        tap();
        waitFor(() -> !birch.isDownloading());
        // The video file itself must be deleted, not only left unplayable.
        assertFalse(birch.isPlayable() || new File(dir(), "birch_480.mp4").exists());
        assertEquals(main.getString(R.string.errorDownloadingFireplace), dialog());
    }

    @Test
    public void serverErrorOrNoSpaceEndTheTaskAndItCanBeDownloadedAgain() throws Exception {
        // Every request gets 500, and the error dialog shows that code.
        status = 500;
        Button button = tap();
        waitFor(() -> !birch.isDownloading());
        assertFalse(birch.isPlayable());
        assertTrue(dialog(), dialog().contains("500"));

        status = 200;
        // 100 blocks is too little room for the video, so the retry fails on space.
        space(100);
        button.performClick();
        // A tap after a failure starts a new task, which shows the failed one was cleared.
        assertTrue(birch.isDownloading());
        waitFor(() -> !birch.isDownloading());
        assertTrue(dialog(), dialog().startsWith("Not enough space"));

        // With the space restored, the third attempt succeeds.
        space(1_000_000);
        button.performClick();
        waitFor(() -> birch.isPlayable());
    }

    @Test
    public void cancelAllStopsTasksAndClearsTheFlags() throws Exception {
        gate = new CountDownLatch(1);
        Button button = tap();
        waitFor(() -> button.getText().toString().endsWith("%"));
        List<DownloadTask> running = new ArrayList<>(DownloadTask.getTasks().values());
        // cancelAll clears the downloading flag at once, before the stalled tasks have finished.
        DownloadTask.cancelAll();
        assertFalse(birch.isDownloading());
        assertTrue(running.size() > 0 && running.stream().allMatch(DownloadTask::isCancelled));
        // Releasing the gate lets the cancelled tasks end; the partial video must not become
        // playable.
        gate.countDown();
        waitFor(() -> DownloadTask.getTasks().isEmpty());
        assertFalse(birch.isPlayable());
    }

    @Test
    public void ownFileBesideTheAppIsTheCustomVideo() throws Exception {
        // The own file named for birch is found when the app starts and becomes birch's CUSTOM
        // video.
        File own = PlayerTest.file("birch_own_1080.mp4");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        birch = FireplaceRepository.findById("birch");
        // hasCustomFile is static, which is why tearDown resets it.
        assertTrue(birch.isPlayable() && Fireplace.hasCustomFile);
        assertEquals(VideoType.CUSTOM, birch.getType());
        main.playFireplace(birch);
        assertEquals(Uri.fromFile(own), PlayerTest.playing());
    }

    @Test
    public void sendRequestPostsTheFormAndReportsTheStatus() throws Exception {
        // A LinkedHashMap fixes the parameter order checked in the posted body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("sku", "fireplace_birch");
        params.put("token", "a b&c");
        // An array lets the lambda write the result; 0 means no result has arrived yet.
        int[] code = {0};
        UiUtils.sendRequestWithParams(System.getProperty(Fireplace.BASE_URL_PROPERTY) + "notify", "POST", "application/x-www-form-urlencoded", params, c -> code[0] = c);
        // waitFor idles the main looper, which runs the result posted by the worker thread.
        waitFor(() -> code[0] != 0);
        assertEquals(200, code[0]);
        // "a b&c" arrives form-encoded as a+b%26c, and pairs keep their insertion order.
        assertEquals("POST application/x-www-form-urlencoded sku=fireplace_birch&token=a+b%26c", posted);
        // Nothing listens on loopback port 1 here, so the connection fails and the callback gets
        // -1.
        UiUtils.sendRequestWithParams("http://127.0.0.1:1/", "POST", "text/plain", null, c -> code[0] = c);
        waitFor(() -> code[0] == -1);
    }
}
