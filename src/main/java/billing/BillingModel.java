/*
 * A singleton that passes store calls to the PurchaseService picked by bind and fans results out
 * to two observer lists, keeping state in public static fields read elsewhere. bind must run
 * before updatePurchases, purchase, pause or resume, because they all dereference service.
 */
package billing;

import android.content.Context;
import android.widget.Button;

import com.fennero.blaze.AppPreferences;
import com.fennero.blaze.StoreConfig;

import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import java.util.ArrayList;

import callback.ResultCallback;

/**
 * Purchase state of the app over the store of the build (StoreConfig.variant). Observers' onChange
 * gets 0 on every change (a purchase marked, prices loaded), their onError the store's code when a
 * restore fails.
 */
public class BillingModel {
    /**
     * While null, the carousel shows its unlock-all label without a price.
     */
    public static String allFireplacesPrice;
    public static final String allFireplacesProductId = "all_fireplaces";
    /** Set when the store answers billing unavailable (3); purchase clicks are ignored then. */
    public static boolean billingUnavailable = false;
    /** Set once anything is purchased. */
    public static boolean isPremium = false;

    private static BillingModel instance;
    private PurchaseService service;
    private final ArrayList<ResultCallback> observers = new ArrayList<>();
    private final ArrayList<ResultCallback> errorObservers = new ArrayList<>();

    private BillingModel() {}

    public static BillingModel getInstance() {
        if (instance == null)
            instance = new BillingModel();
        return instance;
    }

    /**
     * Picks the store's service, initializes it with the context and gives it the listener.
     */
    public void bind(Context context) {
        if (StoreConfig.variant == AppPreferences.StoreVariant.AMAZON)
            service = AmazonPurchaseService.getInstance();
        else
            service = GooglePlayPurchaseService.getInstance();
        service.initialize(context);
        // Every service event reaches the change observers with the service's code; error
        // observers hear only of failed restores.
        service.setListener(code -> notifyObservers(observers, code));
    }

    public void observe(ResultCallback onChange, ResultCallback onError) {
        if (onChange != null)
            observers.add(onChange);
        if (onError != null)
            errorObservers.add(onError);
    }

    private static void notifyObservers(ArrayList<ResultCallback> list, Integer code) {
        // Iterates a copy, so a callback may call observe during notification without a
        // ConcurrentModificationException.
        for (ResultCallback callback : new ArrayList<>(list))
            callback.onResult(code);
    }

    public void markPurchased(String sku) {
        // The all-fireplaces product unlocks every catalogue entry. Any other sku must match a
        // productId; an unknown one changes nothing, leaves isPremium as it was and notifies
        // nobody.
        if (allFireplacesProductId.equals(sku)) {
            for (Fireplace f : FireplaceRepository.getFireplaces())
                f.setPurchased(true);
        } else {
            Fireplace f = FireplaceRepository.getFireplace(sku);
            if (f == null)
                return;
            f.setPurchased(true);
        }
        isPremium = true;
        notifyObservers(observers, 0);
    }

    public void updatePurchases(ResultCallback onSuccess, ResultCallback onError) {
        service.restorePurchases(code -> {
            billingUnavailable = false;
            if (onSuccess != null)
                onSuccess.onResult(code);
        }, code -> {
            // Only code 3 sets the flag; any other failure clears it, as does a success.
            billingUnavailable = code == 3;
            notifyObservers(errorObservers, code);
            if (onError != null)
                onError.onResult(code);
        });
    }

    /** Restores purchases with no callback of the caller's. */
    public void refresh() {
        updatePurchases(null, null);
    }

    public void purchase(String sku, Button button) {
        service.purchase(sku, button);
    }

    public void pause() {
        service.onPause();
    }

    public void resume() {
        service.onResume();
    }
}
