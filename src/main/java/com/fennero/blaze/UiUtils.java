/*
 * Static helpers used across the app's screens: reading and MD5-hashing files for checksum
 * comparison, measuring free storage, measuring the display to pick a video resolution, detecting
 * TV devices, showing error dialogs, running property animations, checking intents and sending
 * form-encoded HTTP requests. getResolutionTier takes the real display size from ScreenSize and
 * compares it against the RESOLUTIONS table. showErrorDialog and sendRequestWithParams both move
 * their work onto the main looper, so callers may invoke them from any thread. The request helper
 * reports every outcome through its callback and never by throwing. No helper keeps state between
 * calls beyond the constant table.
 */
package com.fennero.blaze;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import callback.ResultCallback;

/**
 * Static helpers for files, screen, dialogs, animations, intents and plain HTTP requests.
 */
public class UiUtils {

    /**
     * Resolution tiers in spinner order: 640x480, 1280x720, 1920x1080, 2560x1440, 3840x2160.
     */
    private static final int[][] RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}};

    /**
     * Only static members, so no instances are made.
     */
    private UiUtils() {
    }

    public static String readFile(String path) throws IOException {
        // Loads the whole file into memory and decodes it as UTF-8; unlike computeMd5, a missing
        // or unreadable file throws IOException to the caller.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex of the file's MD5, as the checksum files hold it; "" when it cannot be read.
     */
    public static String computeMd5(File file) {
        // try-with-resources closes the stream on both the success return and the error return.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading in 8 KB chunks hashes large videos without holding them in memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Only the count bytes just read are fed in, because after a short read the rest
                // of the buffer still holds bytes from the previous chunk.
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so every byte becomes exactly two characters and the
                // 16-byte digest becomes 32; for example byte 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, gives the empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * Bytes available on the data partition, where the app's files dir and so the downloads are.
     */
    public static long getFreeStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // getAvailableBytes counts only space available to applications, which can be less than
        // the free blocks on the partition.
        return stat.getAvailableBytes();
    }

    /**
     * Index of the largest resolution the display shows in full, 0..4 (see RESOLUTIONS); 0 when
     * the display is smaller than all of them.
     */
    public static int getResolutionTier(Context context) {
        // The real size includes the areas under system bars, so a full panel is measured even
        // when decorations cover part of it.
        Point size = ScreenSize.getScreenSizeForDevice(context, true);
        // Sorting the sides makes the result independent of orientation: a portrait 1080x1920
        // screen is compared as 1920 by 1080.
        int longSide = Math.max(size.x, size.y);
        int shortSide = Math.min(size.x, size.y);
        int tier = 0;
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            // Both sides must fit, and the loop does not break, so the last tier that passes wins
            // because the tiers ascend. Example: 2340x1080 passes tiers 0 to 2 but fails
            // 2560x1440, giving 2.
            if (longSide >= RESOLUTIONS[i][0] && shortSide >= RESOLUTIONS[i][1]) {
                tier = i;
            }
        }
        return tier;
    }

    public static boolean isTv(Context context) {
        // The current UI mode catches devices running in TV mode right now; the leanback feature
        // check below also catches TV-class devices whose mode reports something else.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static class ScreenSize {
        /**
         * Pixel size of the default display. With realSize the whole display, else the part the
         * app may draw in (without system decorations).
         */
        @SuppressWarnings("deprecation")
        public static Point getScreenSizeForDevice(Context context, boolean realSize) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getDefaultDisplay is deprecated, hence the warning suppression on this method.
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            if (realSize) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            return size;
        }
    }

    /**
     * Shows a dialog with the message and an OK button (onOk may be null). Runs on the main thread
     * whatever thread calls it; nothing shows for a finishing activity.
     */
    public static void showErrorDialog(String message, Context context, DialogInterface.OnClickListener onOk) {
        // Off the main thread, the method posts itself to the main looper and returns; the posted
        // call passes this check and shows the dialog.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showErrorDialog(message, context, onOk));
            return;
        }
        // This check runs on the main thread at the moment of showing, so an activity that began
        // finishing while the post waited is also caught. Contexts that are not activities skip
        // the check.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Animates a float property of the view to value. A newer animation of the same property
     * cancels this one.
     */
    public static void animateProperty(View view, String property, float value, int durationMs) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, value);
        animator.setDuration(durationMs);
        // Auto-cancel is the mechanism by which a later ObjectAnimator on the same target and
        // property cancels this one.
        animator.setAutoCancel(true);
        animator.start();
    }

    /**
     * As animateProperty; onEnd gets the duration once the animation has ended, and is not called
     * when a newer animation of the same property cancelled it.
     */
    public static void animatePropertyWithListener(View view, String property, float value, int durationMs, ResultCallback onEnd) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, value);
        animator.setDuration(durationMs);
        animator.setAutoCancel(true);
        animator.addListener(new AnimatorListenerAdapter() {
            // A flag per animator is needed because an Animator calls onAnimationEnd after
            // onAnimationCancel; without the flag, a cancelled animation would still report.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && onEnd != null) {
                    // The callback gets durationMs as its int result.
                    onEnd.onResult(durationMs);
                }
            }
        });
        animator.start();
    }

    public static boolean isIntentResolvable(Intent intent, Context context) {
        // True when at least one activity matches; starting an intent that matches none throws
        // ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Sends params URL-encoded as the request body (not for GET) on a background thread. onDone (may be null)
     * gets the HTTP status on the main thread, or -1 when the request failed; failures never reach
     * the caller as exceptions.
     */
    public static void sendRequestWithParams(String url, String method, String contentType, Map<String, String> params, ResultCallback onDone) {
        // The handler is created on the calling thread but bound to the main looper, so the worker
        // thread can post the result to it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The code stays -1 unless getResponseCode returns.
            int code = -1;
            HttpURLConnection connection = null;
            try {
                StringBuilder body = new StringBuilder();
                if (params != null) {
                    // Pair order follows the map's iteration order; a LinkedHashMap keeps
                    // insertion order.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // '&' goes only between pairs, so one entry gives "k=v" and a null or
                        // empty map gives an empty body.
                        if (body.length() > 0) body.append('&');
                        // URLEncoder uses form encoding: a space becomes '+' and '&' becomes %26,
                        // so "a b&c" is sent as a+b%26c.
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        body.append('=');
                        // A null value is sent as an empty one, "key=".
                        body.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                    }
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", contentType);
                // Connect and read each get 15 seconds; a timeout throws and ends as -1.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Only methods other than GET write a body. Fixed-length streaming sends
                // Content-Length up front instead of buffering the body.
                if (!"GET".equalsIgnoreCase(method)) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                // Every status is passed through as it is, 4xx and 5xx included; only exceptions
                // produce -1.
                code = connection.getResponseCode();
            } catch (Exception e) {
                code = -1;
            } finally {
                // Disconnecting in finally releases the connection on both success and failure.
                if (connection != null) connection.disconnect();
            }
            if (onDone != null) {
                // The value is copied to a final local because the lambda cannot capture the
                // reassigned code.
                final int result = code;
                // The callback runs later on the main thread, after this worker thread has
                // finished.
                mainHandler.post(() -> onDone.onResult(result));
            }
        }).start();
    }
}
