/*
 * Robolectric tests that drive MainActivity's carousel and BillingModel against BillingClient's
 * test hooks. They cover prices and button labels after launch, a purchase from the Buy button
 * through acknowledgement, restore of all_fireplaces, retry on some product query failure codes,
 * and connection errors. start() builds a fresh MainActivity and drains the main looper, so every
 * launch runs connection, queries and restore again. button() forces a wide layout so that the
 * RecyclerView binds the view holder at the wanted position. reset runs around every test because
 * the hooks and the BillingModel statics outlive a test.
 */
package billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fennero.blaze.DreamSettingsActivity;
import com.fennero.blaze.MainActivity;
import com.fennero.blaze.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;
import app.fireplace.SettingsFragment;

/** Buying in the Google Play build, from MainActivity, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /** The stand-in and the billing statics are shared by the sandbox's tests: reset around each. */
    @Before
    @After
    public void reset() {
        BillingClient.resetForTest();
        BillingModel.allFireplacesPrice = null;
        BillingModel.billingUnavailable = false;
        BillingModel.isPremium = false;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume; the idle that follows
        // delivers the billing answers queued on the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static Fireplace birch() {
        return FireplaceRepository.getFireplace("fireplace_birch");
    }

    /** A button of the carousel item at position (laid out wide enough to hold every item). */
    private static Button button(MainActivity main, int position, int id) {
        RecyclerView carousel = main.findViewById(R.id.fireplacesRecyclerView);
        // Without this measure and layout, no view holders are bound, and
        // findViewHolderForAdapterPosition would return null.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        carousel.layout(0, 0, 4000, carousel.getMeasuredHeight());
        return carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void buyOneFireplace() throws Exception {
        // birch is downloaded (playable) but not owned
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Writing the video and its checksum file into the files dir makes birch count as
        // downloaded, so Play works once birch is owned.
        Files.write(new File(dir, "birch_own_1080.mp4").toPath(), "x".getBytes());
        Files.write(new File(dir, "birch_own_1080-checksum.txt").toPath(), "9dd4e461268c8034f5c8564e155c67a6".getBytes());
        MainActivity main = start();
        // Position 1 is birch; the labels carry the prices from the product query.
        assertEquals("Unlock all for $4.99", button(main, 1, R.id.btnFireplaceItemUnlockAll).getText().toString());
        Button buy = button(main, 1, R.id.btnFireplaceItemBuy);
        assertEquals("Buy for $1.99", buy.getText().toString());

        // The click launches the billing flow for birch's product id, but nothing is owned until a
        // purchase arrives.
        buy.performClick();
        idle();
        assertEquals(List.of("fireplace_birch"), BillingClient.launchedBillingFlowsForTest());
        assertFalse(birch().isPurchased());
        assertEquals(View.VISIBLE, button(main, 1, R.id.btnFireplaceItemBuy).getVisibility());

        // The granted purchase reaches the app once the looper is idled, and the app must
        // acknowledge it.
        Purchase purchase = BillingClient.grantPurchaseForTest("fireplace_birch");
        idle();
        assertTrue(birch().isPurchased());
        assertTrue(purchase.isAcknowledged());
        Button play = button(main, 1, R.id.btnFireplaceItemPlay);
        // Once birch is owned, Buy is hidden and the Play button shows "Play".
        assertEquals(View.GONE, button(main, 1, R.id.btnFireplaceItemBuy).getVisibility());
        assertEquals("Play", play.getText().toString());
        play.performClick();
        // Play makes birch the current fireplace.
        assertSame(birch(), main.getCurrentFireplace());

        AppCompatActivity settings = Robolectric.buildActivity(DreamSettingsActivity.class).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.dream_settings_container);
        ListPreference list = fragment.findPreference("dreamSettingsFireplaceIDToPlay");
        // The dream settings list now includes birch after random, last and charcoals.
        assertEquals(Arrays.asList("random", "last", "charcoals", "birch"), Arrays.asList(list.getEntryValues()));
    }

    @Test
    public void resumeRestoresPurchasesAndAllFireplacesMarksEveryFireplace() {
        // The purchase is granted before launch, so only the restore on resume can find it.
        BillingClient.grantPurchaseForTest("all_fireplaces");
        start();
        // One all_fireplaces purchase marks every fireplace owned and sets isPremium.
        for (Fireplace f : FireplaceRepository.getFireplaces())
            assertTrue(f.getTitle(), f.isPurchased());
        assertTrue(BillingModel.isPremium);
    }

    @Test
    public void resumeRetriesOnceOnCodes2Minus3Minus1And6() {
        // Each of these codes fails only the first product query; one retry then loads the price.
        for (int code : new int[]{2, -3, -1, 6}) {
            BillingClient.failNextProductQueryForTest(code);
            start();
            assertEquals("retried after " + code, "$1.99", birch().getPrice());
        }
        // Two failures in a row use up the single retry, so no price is loaded.
        BillingClient.failNextProductQueryForTest(2);
        BillingClient.failNextProductQueryForTest(2);
        start();
        assertNull(birch().getPrice());
        // Code 4 is not retried at all.
        BillingClient.failNextProductQueryForTest(4);
        start();
        assertNull(birch().getPrice());
    }

    @Test
    public void connectionErrorShowsThePlayStoreDialog() {
        // Code 2 on connecting shows the Play Store error dialog and leaves prices unset.
        BillingClient.failNextConnectionForTest(2);
        MainActivity main = start();
        assertEquals(main.getString(R.string.errorConnectingToPlayStore),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(birch().getPrice());

        // billing unavailable: purchase clicks start no billing flow
        BillingClient.failNextConnectionForTest(3);
        main = start();
        // Code 3 on connecting sets billingUnavailable.
        assertTrue(BillingModel.billingUnavailable);
        button(main, 1, R.id.btnFireplaceItemBuy).performClick();
        idle();
        assertTrue(BillingClient.launchedBillingFlowsForTest().isEmpty());
    }
}
