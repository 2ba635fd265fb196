/*
 * Implements PurchaseService on the Amazon Appstore in-app purchasing API. Each request (user
 * data, purchase updates, product data, purchase) returns at once, and its answer arrives later in
 * one of the PurchaseListener callbacks registered by initialize. Receipts for entitled products
 * are fulfilled, saved to the local FireplaceAdapter store keyed by the current userId, and
 * mirrored into BillingModel as purchased SKUs. Prices are copied into FireplaceRepository and
 * BillingModel. initialize must run before onResume, onPause or any callback, because store and
 * context are only set there. userId stays null until onUserDataResponse sets it.
 */
package billing;

import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import com.fennero.blaze.UiUtils;

import app.fireplace.AnalyticsTracker;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import callback.ResultCallback;

public class AmazonPurchaseService implements PurchaseService {
    /**
     * Created on the first getInstance call and kept in this static field, so every caller shares
     * one store, userId and listener.
     */
    private static AmazonPurchaseService instance;
    private Context context;
    /**
     * Local receipt cache, created in initialize, opened in onResume and closed in onPause.
     */
    private FireplaceAdapter store;
    /**
     * Amazon user id from the latest user data response, used as the key for every store read and
     * write.
     */
    private String userId;
    /**
     * Called with 0 once a product data response contains the all-fireplaces bundle.
     */
    private ResultCallback listener=null;


    private AmazonPurchaseService() {}

    public static AmazonPurchaseService getInstance(){
        if(instance==null)
            instance=new AmazonPurchaseService();
        return instance;
    }

    /**
     * Marks a non-cancelled receipt's SKU as purchased in BillingModel, then reports it fulfilled
     * to Amazon; cancelled receipts are skipped. Anything thrown by either call shows a retry
     * dialog instead of escaping into the listener callback that called this.
     */
    private void fulfillReceipt(Receipt receipt, UserData userData) {
        try {
            if (!receipt.isCanceled()) {
                BillingModel.getInstance().markPurchased(receipt.getSku());
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
        }
        catch (Throwable t){
            UiUtils.showErrorDialog("Purchase cannot be completed, please retry",context,null);
            return;
        }
    }

    /**
     * Asks for prices of unpurchased fireplaces plus the bundle, which is always included. For
     * example, with three fireplaces of which one is bought, the set holds two fireplace ids and
     * the bundle id. The HashSet drops duplicate ids, and the answer arrives later in
     * onProductDataResponse.
     */
    private void requestProductData(ResultCallback callback){
        // Get the product IDs of the unpurchased items, plus the all_fireplaces bundle
        Set<String> productSkus = new HashSet<String>();
        ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
        for (int i=0; i<fireplaces.size();i++){
            Fireplace f = fireplaces.get(i);
            if(!f.isPurchased())
                productSkus.add(f.getProductId());
        }
        productSkus.add(BillingModel.allFireplacesProductId);
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void setListener(ResultCallback l){
        // Replaces any earlier listener; null turns notification off.
        listener=l;
    }

    @Override
    public void purchase(String sku, Button btnPurchase){
        // Returns at once with a request id; the outcome arrives later in onPurchaseResponse.
        String requestId = PurchasingService.purchase(sku);
        Log.d("IAP_DEBUG", "purchaseSKU: requestId (" + requestId + ")");
        AnalyticsTracker.trackEventWithLabel("amazon-purchase","amazon-purchase-start","amazon-purchase-start "+sku);
    }

    @Override
    public void onPause(){
        // Needs initialize to have run first, since store is only created there.
        store.close();
    }

    /**
     * Instantiates the store and sets up the listener for Amazon Appstore purchasing API
     * calls. The purchase updates responses and purchase responses will be subscribed to
     * this listener through PurchasingListener. PurchasingListener has the callbacks for
     * the receipts, user data and product data.
     */
    @Override
    public void initialize(Context baseContext) {
        // Kept for the error dialog shown by fulfillReceipt.
        context=baseContext;

        // Instantiate the store to enable local caching of receipts
        store = new FireplaceAdapter(baseContext);

        // Set up the listener for Amazon Appstore purchasing API calls
        final PurchasingListener purchasingListener = new PurchaseListener();
        // Must come before any PurchasingService request, because all responses are delivered only
        // to this listener.
        PurchasingService.registerListener(baseContext, purchasingListener);

        Log.d("IAP_DEBUG", "onCreate: registering PurchasingListener");
        Log.d("IAP_DEBUG", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    public void onResume(){
        // Pairs with the close in onPause.
        store.open();
    }

    @Override
    public void restorePurchases(ResultCallback successCallback, ResultCallback errorCallback){
        // The three requests are independent and their responses may arrive in any order. The user
        // data response sets userId, then loads and merges the stored receipts.
        PurchasingService.getUserData();

        Log.d("IAP_DEBUG", "onResume: getPurchaseUpdates");
        // false asks only for changes since the last sync, not the full purchase history.
        PurchasingService.getPurchaseUpdates(false);

        // Refreshes prices; the response reaches onProductDataResponse.
        requestProductData(null);
    }

    /**
     * Receives every asynchronous Amazon response and works on the outer instance's store, userId
     * and listener.
     */
    private class PurchaseListener implements PurchasingListener {

        /**
         * Inserts each loaded record only if the store has none for this user and SKU, so a
         * receipt already saved by a purchase response is not duplicated. It then recomputes
         * entitlements from the merged store.
         */
        private void storeReceipts(ArrayList<PurchaseRecord> receipts){
            for (PurchaseRecord r : receipts){
                PurchaseRecord stored = store.getReceipt(userId, r.getSku());
                if(stored==null) // insert only if not already in db
                    store.insert(r, false);
            }
            grantEntitlements();
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            Log.d("IAP_DEBUG", "onProductDataResponse:");

            // Only a successful response changes prices; FAILED only logs, and other statuses do
            // nothing.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    for(String s : response.getUnavailableSkus()) {
                        Log.v("IAP_DEBUG","Unavailable SKU:"+s);
                    }
                    Map<String, Product> products = response.getProductData();
                    for(String k : products.keySet())
                    {
                        Product p = products.get(k);
                        // The bundle's price goes to BillingModel; every other SKU's price is set
                        // on the fireplace with that product id.
                        if(p.getSku().compareTo(BillingModel.allFireplacesProductId)==0)
                            BillingModel.allFireplacesPrice =p.getPrice();
                        else
                            FireplaceRepository.getFireplace(p.getSku()).setPrice(p.getPrice());

                        // Fires at most once per response, and only when the bundle is in the
                        // returned product data; if the bundle is listed as unavailable, the
                        // listener is not called.
                        if(p.getSku().compareTo(BillingModel.allFireplacesProductId)==0){
                            if(listener!=null){
                                listener.onResult(0);
                            }
                        }
                    }
                    break;

                case FAILED:
                    Log.v("IAP_DEBUG", "ProductDataRequestStatus: FAILED");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Log.d("IAP_DEBUG", "onPurchaseResponse: " + response.toString());
            // ALREADY_PURCHASED takes the same path as SUCCESSFUL, so buying an owned item again
            // still fulfills and saves its receipt.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                case ALREADY_PURCHASED:

                    final Receipt receipt = response.getReceipt();

                    // Only ENTITLED products are recorded; any other product type is ignored.
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            fulfillReceipt(receipt, response.getUserData());
                            // -1 stands for an absent date: no purchase date, or a receipt that is
                            // not cancelled.
                            long purchaseDate = -1;
                            long cancelDate = -1;
                            if(receipt.getPurchaseDate()!=null)
                                purchaseDate = receipt.getPurchaseDate().getTime();
                            if(receipt.isCanceled())
                                cancelDate = receipt.getCancelDate().getTime();
                            store.saveReceipt(receipt.getReceiptId(), userId, receipt.getSku(), purchaseDate, cancelDate, true);
                            AnalyticsTracker.trackEventWithLabel("amazon-purchase","amazon-purchase-complete","amazon-purchase-complete "+receipt.getSku());
                            // A failed server notification is only printed; the purchase is
                            // already saved locally by then.
                            try {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("sku", receipt.getSku());
                                params.put("marketplace", "amazon");
                                UiUtils.sendRequestWithParams("https://functions.example/purchaseNotify?pass=YOUR_PASSWORD",
                                        "POST", "application/x-www-form-urlencoded", params, null);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                case INVALID_SKU:
                    break;
                case FAILED:
                    break;
                case NOT_SUPPORTED:
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.d("IAP_DEBUG","onPurchaseUpdatesResponse: " + response.toString());
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:

                    // Handles each receipt as onPurchaseResponse does, but without analytics or a
                    // server notification.
                    for (final Receipt receipt : response.getReceipts()) {
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                fulfillReceipt(receipt, response.getUserData());
                                long purchaseDate = -1;
                                long cancelDate = -1;
                                if(receipt.getPurchaseDate()!=null)
                                    purchaseDate = receipt.getPurchaseDate().getTime();
                                if(receipt.isCanceled())
                                    cancelDate = receipt.getCancelDate().getTime();
                                store.saveReceipt(receipt.getReceiptId(), userId, receipt.getSku(), purchaseDate, cancelDate, true);

                                break;
                            default:
                                break;
                        }
                    }

                    // Results come in pages. Asking again with false fetches the next page, which
                    // arrives through this same method until hasMore is false.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;

                case FAILED:
                    break;
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            // Must be set before grantEntitlements and loadReceipts, since both look up receipts
            // by this id.
            userId = response.getUserData().getUserId();
            Log.d("IAP_DEBUG", "onUserDataResponse: ");
            // The first pass grants from what the store already holds; storeReceipts runs a second
            // pass after the loaded receipts are merged in.
            grantEntitlements();

            // The loaded records are handed to storeReceipts for insertion and a second
            // entitlement pass.
            store.loadReceipts(userId, receipts -> storeReceipts(receipts));
        }
    }

    /**
     * For each fireplace, and then the bundle, marks the product purchased when the store holds a
     * record for the current user whose expiry is -1. A missing record or any other expiry leaves
     * the product unchanged. This method only adds purchases and never clears one.
     */
    public void grantEntitlements(){
        ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
        for (int i=0; i<fireplaces.size(); i++){
            Fireplace f = fireplaces.get(i);
            PurchaseRecord r = store.getReceipt(userId, f.getProductId());
            boolean entitled = (r!=null) && (r.getExpiry() == -1);
            if(entitled)
                BillingModel.getInstance().markPurchased(f.getProductId());
        }

        PurchaseRecord r = store.getReceipt(userId, BillingModel.allFireplacesProductId);
        if((r!=null) && (r.getExpiry() == -1))
            BillingModel.getInstance().markPurchased(BillingModel.allFireplacesProductId);
    }

}
