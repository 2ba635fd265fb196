/*
 * Shows each entry point in turn: MainActivity from a launcher intent, then the screen saver
 * through DreamHost, then DreamSettingsActivity with its list dialog opened. All of them use the
 * player held by HueSettings, and playing() reads that player's current item. Each screen goes
 * through show, which prints the visible texts depth-first and then draws the decor view into a
 * PNG. The dream is stopped before the settings start, and the looper is idled so posted answers
 * and the dialog exist before they are read.
 */
package com.fennero.blaze;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;
import player.HueSettings;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here: the launcher's start of MainActivity, the
 * screen saver as the system runs it, and the screen saver's settings. Prints the texts on each
 * screen and writes a PNG of it to target/screens. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Four simulated seconds of idling let posted work, such as billing answers, run before
        // the player and catalogue are read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        System.out.println("Playing: " + main.getCurrentFireplace().getTitle() + " (" + playing() + ")");
        show("main", main);
        System.out.println("  The selector's catalogue:");
        for (Fireplace fireplace : FireplaceRepository.getFireplaces()) {
            // A price is appended only to fireplaces not yet purchased.
            System.out.println("    " + fireplace.getDescription() + (fireplace.isPurchased() ? "" : " " + fireplace.getPrice()));
        }

        DreamHost dream = new DreamHost();
        dream.start();
        System.out.println("Screen saver playing: " + playing());
        show("screensaver", dream.window.get());
        dream.stop();

        Activity settings = Robolectric.buildActivity(DreamSettingsActivity.class).setup().get();
        show("screensaver-settings", settings);
        RecyclerView preferences = settings.findViewById(androidx.preference.R.id.recycler_view);
        preferences.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("== screensaver-settings, the list opened");
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        png("screensaver-settings-list", ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Throws NullPointerException if there is no player or it holds no item, which ends the run
     * there.
     */
    private static Object playing() {
        return HueSettings.getInstance().getPlayer().getCurrentMediaItem().playbackProperties.uri;
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name);
        print(activity.getWindow().getDecorView());
        png(name, activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden, gone or fully transparent view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void png(String name, View view) throws Exception {
        // Each side is at least 1 because createBitmap throws for a zero size, which a view that
        // was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the run's working directory, and mkdirs creates the folder on
        // first use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen written to " + file + ")");
    }
}
