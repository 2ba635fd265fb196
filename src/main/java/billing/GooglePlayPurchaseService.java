/*
 * Implements PurchaseService on Google Play Billing. Each operation goes through startConnection,
 * which reuses a ready BillingClient or opens a new connection and then calls a success or error
 * continuation with the setup response code. Restore runs connect, then the existing-purchases
 * query, then connect again, then the price query. Purchase runs connect, then fetches one SKU's
 * details, then launches the billing flow. Completed purchases arrive in onPurchasesUpdated and go
 * to handlePurchase, which marks them in BillingModel and acknowledges them with one retry. The
 * connected flag is cleared whenever a code signals a lost or unavailable service, so the next
 * call reconnects. initialize must run first because it builds billingClient.
 */
package billing;

import android.content.Context;
import android.widget.Button;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fennero.blaze.UiUtils;
import com.fennero.blaze.MainActivity;
import com.fennero.blaze.R;

import app.fireplace.AnalyticsTracker;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import callback.ResultCallback;

public class GooglePlayPurchaseService implements PurchasesUpdatedListener, PurchaseService{
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static GooglePlayPurchaseService instance;
    private Context context;
    private BillingClient billingClient;
    /**
     * True only from a successful setup until a disconnect or a service-level error code;
     * startConnection also checks billingClient.isReady before trusting it.
     */
    private Boolean connected=false;
    /**
     * Notified when the bundle's price has loaded.
     */
    private ResultCallback listener=null;

    private GooglePlayPurchaseService() {}

    public static GooglePlayPurchaseService getInstance(){
        if(instance==null)
            instance=new GooglePlayPurchaseService();
        return instance;
    }

    /**
     * In state 1, marks the first SKU purchased and acknowledges the purchase if it is not yet
     * acknowledged. In state 2 (pending), reports the purchase details to a server and also marks
     * the SKU purchased. Any other state is ignored. Only the first SKU of each purchase is used.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchase retrieved from the purchases query or the purchases update listener.
        if(purchase.getPurchaseState()==1) {
            // Grant entitlement to the user.
            BillingModel.getInstance().markPurchased(purchase.getSkus().get(0));
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result goes to acknowledgePurchase, which retries once if it
                // failed.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> acknowledgePurchase(acknowledgePurchaseParams, purchase,billingResult));
            }
        }
        else if(purchase.getPurchaseState() == 2){ // pending purchase
            AnalyticsTracker.trackEventWithLabel("pendingPurchase","pending","pendingPurchase: " +purchase.getSkus().get(0));
            // A failed report is only printed; the marking below still runs.
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("orderId", purchase.getOrderId());
                params.put("developerPayload", purchase.getDeveloperPayload());
                params.put("signature", purchase.getSignature());
                params.put("sku", purchase.getSkus().get(0));
                params.put("purchaseState", ""+purchase.getPurchaseState());
                params.put("purchaseTime", ""+purchase.getPurchaseTime());
                params.put("purchaseToken", purchase.getPurchaseToken());
                params.put("originalJSON",purchase.getOriginalJson());
                UiUtils.sendRequestWithParams("https://functions.example/googlePlayPendingPurchases?pass=YOUR_PASSWORD",
                        "POST", "application/x-www-form-urlencoded", params, null);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Grant entitlement to the user.
            BillingModel.getInstance().markPurchased(purchase.getSkus().get(0));
        }
    }

    /**
     * Receives the retry's result. Code 0 does nothing; any other code is tracked, and the full
     * purchase is posted to a server so it can be followed up there.
     */
    private static void sendAckFailure(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() != 0) {
            AnalyticsTracker.trackEventWithLabel("error","acknowledge2","error-ack-purchase2 "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("orderId", purchase.getOrderId());
                params.put("developerPayload", purchase.getDeveloperPayload());
                params.put("signature", purchase.getSignature());
                params.put("sku", purchase.getSkus().get(0));
                params.put("purchaseState", ""+purchase.getPurchaseState());
                params.put("purchaseTime", ""+purchase.getPurchaseTime());
                params.put("purchaseToken", purchase.getPurchaseToken());
                params.put("originalJSON",purchase.getOriginalJson());
                UiUtils.sendRequestWithParams("https://functions.example/googlePlayAwaitingACK?pass=YOUR_PASSWORD",
                        "POST", "application/x-www-form-urlencoded", params, null);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the first acknowledgement result; code 0 ends here. On failure, the same params are
     * sent once more and that result goes to sendAckFailure, so there are at most two attempts.
     */
    private void acknowledgePurchase(AcknowledgePurchaseParams params, Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() != 0) {
            AnalyticsTracker.trackEventWithLabel("error","acknowledge","error-ack-purchase "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
            // retry once, report the purchase if it fails again
            billingClient.acknowledgePurchase(params, retryResult -> sendAckFailure(purchase, retryResult));
        }
    }

    /**
     * Handles the single-SKU details query from fetchSkuDetails. With code 0 and a non-empty list,
     * it launches the flow for the first details entry. The launch needs a MainActivity that is
     * not finishing, so each failed guard tracks the problem and returns without launching.
     */
    private void launchBillingFlow(BillingResult billingResult, List<SkuDetails> list){
        if (billingResult.getResponseCode() == 0 &&
                list != null && list.size()!=0) {
            if(context==null) {
                AnalyticsTracker.trackEventInCategory("FIX", "purchaseSKU: mContext == null crash");
                return;
            }

            if(!(context instanceof MainActivity)){
                AnalyticsTracker.trackEventInCategory("FIX", "purchaseSKU: mContext not instanceof MainActivity crash, mContext = "+context);
                return;
            }

            if(((MainActivity)context).isFinishing()){
                AnalyticsTracker.trackEventInCategory("FIX", "purchaseSKU: mContext.isFinishing() == true");
                return;
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(list.get(0))
                    .build();
            BillingResult launchResult = billingClient.launchBillingFlow((MainActivity)context, billingFlowParams);
            // A launch failing with a service-level code clears connected, so the next purchase
            // reconnects, and shows an error dialog; other failure codes are only tracked.
            if (launchResult.getResponseCode() != 0) {
                AnalyticsTracker.trackEventWithLabel("error","BillingModel:launchBillingFlow","BillingModel:launchBillingFlow responseCode2: "+launchResult.getResponseCode()+": "+launchResult.getDebugMessage());
                // -1 service disconnected, 2 service unavailable, -3 service timeout
                if(launchResult.getResponseCode()==-1 || launchResult.getResponseCode()==2 || launchResult.getResponseCode()==-3) {
                    connected=false;
                    UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
                }
            }
        }
        else if(billingResult.getResponseCode()==-1 || billingResult.getResponseCode()==2 || billingResult.getResponseCode()==-3) {
            // A query that fails with a service-level code gets the same reset and dialog as a
            // failed launch.
            connected=false;
            UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
            AnalyticsTracker.trackEventWithLabel("error", "BillingModel:onSkuDetailsResponse", "BillingModel:onSkuDetailsResponse code: " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
        }
        else{
            // Reached by any other code, and also by code 0 with a null or empty list, which is
            // only tracked.
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onSkuDetailsResponse","BillingModel:onSkuDetailsResponse code: "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
        }
    }

    /**
     * Copies prices from the results. The bundle's price goes to BillingModel and notifies the
     * listener with code 0; every other SKU sets the price on its fireplace. onSuccess then gets
     * the response code whether or not the query succeeded, so callers also see failure codes.
     * Code 0 with a null list updates and tracks nothing.
     */
    private void onSkuDetailsLoaded(ResultCallback onSuccess, BillingResult billingResult, List<SkuDetails> list){
        if (billingResult.getResponseCode()==0 &&
                list != null ) {
            for (SkuDetails s : list){
                String sku = s.getSku();
                String price = s.getPrice();

                if(sku.compareTo(BillingModel.allFireplacesProductId)==0) {
                    BillingModel.allFireplacesPrice=price;
                    if(listener!=null){
                        listener.onResult(billingResult.getResponseCode());
                    }

                }
                else
                    FireplaceRepository.getFireplace(sku).setPrice(price);

            }
        }
        else if (billingResult.getResponseCode()!=0) {
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:querySkuDetailsAsync","BillingModel:querySkuDetailsAsync responseCode: "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
        }
        if(onSuccess!=null) {
            onSuccess.onResult(billingResult.getResponseCode());
        }
    }

    /**
     * Builds the ids of unpurchased fireplaces plus the bundle. "inapp" limits the query to
     * one-time products. Results reach onSkuDetailsLoaded asynchronously.
     */
    private void queryProductDetails(ResultCallback onSuccess, Integer code) {
        ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
        List<String> productSkus = new ArrayList<>();
        for (int i=0; i<fireplaces.size();i++){
            Fireplace f = fireplaces.get(i);
            if(!f.isPurchased())
                productSkus.add(f.getProductId());
        }
        productSkus.add(BillingModel.allFireplacesProductId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productSkus)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(
                params.build(),
                (billingResult, list) -> onSkuDetailsLoaded(onSuccess,billingResult,list));
    }

    /**
     * Goes through startConnection again; if the connection from the restore step is still ready,
     * that calls straight through to the price query.
     */
    private void onConnectedQueryProducts(ResultCallback onSuccess, Integer code){
        connectAndQueryProducts(onSuccess);
    }

    /**
     * Skips notification when no callback was given.
     */
    private static void notifyListener(ResultCallback onSuccess, Integer code) {
        if (onSuccess != null) {
            onSuccess.onResult(code);
        }
    }

    /**
     * Reads the client's cached purchases and runs each through handlePurchase, then passes the
     * setup code (0 on this path) to onSuccess. onSuccess must not be null; restorePurchases
     * always supplies a lambda.
     */
    private void queryExistingPurchases(ResultCallback onSuccess, Integer code) {
        List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
        if(purchases!=null)
            for (Purchase purchase : purchases) { // mark all purchases for this user
                handlePurchase(purchase);
            }
        onSuccess.onResult(code);
    }

    /**
     * Skips notification when no error callback was given.
     */
    private static void notifyRestoreListener(ResultCallback onSuccess, Integer code) {
        if (onSuccess != null) {
            onSuccess.onResult(code);
        }
    }

    /**
     * There is no error continuation, so a failed setup ends after its dialog and tracking.
     */
    private void connectAndQueryProducts(ResultCallback onSuccess){
        startConnection(code -> queryProductDetails(onSuccess,code),null);
    }

    /**
     * A failed setup sends its code to onError.
     */
    private void connectAndRestore(ResultCallback onSuccess, ResultCallback onError){
        startConnection(code -> queryExistingPurchases(onSuccess,code), code -> notifyRestoreListener(onError, code));
    }

    /**
     * Fast path: when already connected and ready, onSuccess runs synchronously with 0 and no new
     * connection is made. Otherwise the flag is cleared and a new connection is started, and its
     * result arrives later in onBillingSetupFinished.
     */
    private void startConnection(ResultCallback onSuccess, ResultCallback onError){
        if(connected && billingClient.isReady()) {
            onSuccess.onResult(0);
            return;
        }

        connected=false;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; nothing is retried here, and the next startConnection
                // reconnects.
                connected=false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ResultCallback callback = null;
                // 0 is the success code; only then does the success continuation run.
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready.
                    connected=true;
                    callback = onSuccess;
                }
                else {
                    // -1 service disconnected, 2 service unavailable, -3 service timeout, 3 billing unavailable
                    if(billingResult.getResponseCode()==-1 || billingResult.getResponseCode()==2 || billingResult.getResponseCode()==-3 || billingResult.getResponseCode()==3) {
                        // The dialog is shown only for service-level codes and billing
                        // unavailable; every failure is tracked and routed to onError.
                        UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
                    }
                    AnalyticsTracker.trackEventWithLabel("error","BillingModel:onBillingSetupFinished","onBillingSetupFinished billingResponseCode: "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
                    callback = onError;
                }
                // onError is null for product queries and purchases, so for those a failure ends
                // here.
                if(callback != null)
                    callback.onResult(billingResult.getResponseCode());
            }
        });
    }

    /**
     * Looks up details for one SKU and hands the result to launchBillingFlow.
     */
    private void fetchSkuDetails(String sku, Integer code){
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("inapp").build();
        billingClient.querySkuDetailsAsync(params,
                (billingResult,list) -> launchBillingFlow(billingResult,list));
    }

    @Override
    public void setListener(ResultCallback l){
        // Replaces any earlier listener; null turns notification off.
        listener=l;
    }

    /**
     * Called by the billing client when purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // For code 0 with purchases, each one is handled, tracked and reported to a server. Code 0
        // with a null list is not 1, so it falls to the last branch, where it is tracked and, not
        // being a service code, shows no dialog.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
                AnalyticsTracker.trackEventWithLabel("google-purchase","google-purchase-complete","google-purchase-complete "+purchase.getSkus().get(0));
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("sku", purchase.getSkus().get(0));
                    params.put("marketplace", "googlePlay");
                    params.put("originalJson",purchase.getOriginalJson());
                    UiUtils.sendRequestWithParams("https://functions.example/purchaseNotify?pass=YOUR_PASSWORD",
                            "POST", "application/x-www-form-urlencoded", params, null);
                }
                catch (Exception e){
                    // A failed report is only printed; handlePurchase has already run.
                    e.printStackTrace();
                }
            }
        }
        else if (billingResult.getResponseCode() ==
                1) {
            // Handle an error caused by a user cancelling the purchase flow.
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onPurchasesUpdated","responseCode: BillingClient.BillingResponse.USER_CANCELED: "+billingResult.getDebugMessage());
        } else {
            // Handle any other error codes.
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onPurchasesUpdated","BillingModel:onPurchasesUpdated responseCode: "+billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
            // Service-level codes clear connected so the next call reconnects, and show an error
            // dialog.
            if(billingResult.getResponseCode()==-1 || billingResult.getResponseCode()==2 || billingResult.getResponseCode()==-3) {
                connected=false;
                UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
            }
        }
    }

    @Override
    public void purchase(String sku, Button btnPurchase){
        // Tracked before connecting, so the start event is logged even if the connection later
        // fails.
        AnalyticsTracker.trackEventWithLabel("google-purchase","google-purchase-start","google-purchase-start "+sku);
        // There is no error continuation, so a failed setup ends after its dialog and tracking.
        startConnection(code -> fetchSkuDetails(sku,code),null);
    }

    @Override
    public void onPause(){
    }

    /**
     * Creates the billing client with this service as its purchases listener.
     */
    @Override
    public void initialize(Context baseContext) {
        // Used for dialogs and resources, and cast to MainActivity when the billing flow is
        // launched.
        context=baseContext;

        // Pending purchases are enabled, so purchases in state 2 can arrive at handlePurchase.
        billingClient = BillingClient.newBuilder(baseContext)
                .setListener(this)
                .enablePendingPurchases().build();
    }

    @Override
    public void onResume(){
    }

    /**
     * With a successful setup, existing purchases are marked, the price query reconnects or reuses
     * the connection, and successCallback receives the price query's code. A failed first setup
     * sends its code to errorCallback. A failed second setup calls neither callback.
     */
    @Override
    public void restorePurchases(ResultCallback successCallback, ResultCallback errorCallback){
        // connect, restore the user's purchases, then query product prices
        connectAndRestore(code -> onConnectedQueryProducts(successCallback,code),code -> notifyListener(errorCallback, code));
    }
}
