/*
 * Robolectric tests of AmazonPurchaseService against PurchasingService's test hooks, which grant,
 * cancel and inspect receipts. Each test calls start() to mimic an app launch, then idles the main
 * looper so the SDK answers arrive, and checks prices and ownership through FireplaceRepository. A
 * second start() after onPause acts as a restart and checks that what was granted or cancelled
 * holds across launches. reset runs around every test because the purchasing state and the
 * BillingModel statics outlive a single test.
 */
package billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.fennero.blaze.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

/**
 * The Amazon build: AmazonPurchaseService driven as BillingModel drives it in the AMAZON build, against the
 * Amazon in-app purchasing stand-in and the local receipts store.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Singleton, so both start() calls in a test rebind the same instance.
     */
    private final AmazonPurchaseService service = AmazonPurchaseService.getInstance();

    /** The stand-in and the billing statics are shared by the sandbox's tests: reset around each. */
    @Before
    @After
    public void reset() {
        PurchasingService.resetForTest();
        BillingModel.allFireplacesPrice = null;
        BillingModel.isPremium = false;
        AppPreferences.getInstance().init(context);
    }

    /** An app start: catalogue loaded, the service bound, resumed and restoring. */
    private void start() {
        // The steps follow an app start: storage dir, catalogue, then the service is bound,
        // resumed and restored.
        Fireplace.setStorageDir(context.getFilesDir());
        FireplaceRepository.loadFireplaces(context);
        service.initialize(context);
        // A no-op listener; these tests read their results from the repository instead of from
        // listener codes.
        service.setListener(code -> {});
        service.onResume();
        service.restorePurchases(null, null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, where the purchasing answers are delivered.
        shadowOf(getMainLooper()).idle();
    }

    private static boolean purchased(String sku) {
        return FireplaceRepository.getFireplace(sku).isPurchased();
    }

    @Test
    public void pricesRestoreAndAPurchaseThatSurvivesARestart() {
        start();
        idle();
        // Both prices come from the product data answers delivered during idle.
        assertEquals("$1.99", FireplaceRepository.getFireplace("fireplace_birch").getPrice());
        assertEquals("$4.99", BillingModel.allFireplacesPrice);
        // Before any purchase, free fireplaces (empty product id) count as owned and priced ones
        // do not; the title labels any failure.
        for (Fireplace f : FireplaceRepository.getFireplaces())
            assertEquals(f.getTitle(), f.getProductId().isEmpty(), f.isPurchased());

        // No entitlement has been granted yet, so this purchase does not go through.
        service.purchase("fireplace_birch", null);
        idle();
        assertFalse(purchased("fireplace_birch"));

        // Granting the entitlement first makes the next purchase answer succeed.
        Receipt receipt = PurchasingService.grantEntitlementForTest("fireplace_birch");
        service.purchase("fireplace_birch", null);
        idle();
        assertTrue(purchased("fireplace_birch"));
        // The service must report fulfilment for the receipt, not only mark the fireplace.
        assertTrue(PurchasingService.isFulfilledForTest(receipt.getReceiptId()));
        service.onPause();

        start();
        // only the user data answer: the entitlement comes from the receipts store
        shadowOf(getMainLooper()).runOneTask();
        assertTrue(purchased("fireplace_birch"));
        // Stone was never bought, so the stored receipts must not widen ownership.
        assertFalse(purchased("fireplace_stone"));
        service.onPause();
    }

    @Test
    public void cancelledReceiptGrantsNothing() {
        // Stone is granted and then cancelled, while cabin stays valid, so restore must grant only
        // cabin.
        PurchasingService.grantEntitlementForTest("fireplace_stone");
        PurchasingService.cancelReceiptForTest("fireplace_stone");
        PurchasingService.grantEntitlementForTest("fireplace_cabin");
        start();
        idle();
        assertFalse(purchased("fireplace_stone"));
        assertTrue(purchased("fireplace_cabin"));
        service.onPause();

        // The cancelled receipt must not grant stone after a restart either.
        start();
        idle();
        assertFalse(purchased("fireplace_stone"));
        service.onPause();
    }
}
