package billing;

import android.content.Context;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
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
import playbilling.AcknowledgeParams;
import playbilling.BillingConnectionListener;
import playbilling.PurchaseUpdateListener;

public class GooglePlayPurchaseService implements PurchaseUpdateListener, PurchaseService{
    private static GooglePlayPurchaseService instance;
    private Context context;
    private BillingClient billingClient;
    private Boolean connected=false;
    private ResultCallback listener=null;

    private GooglePlayPurchaseService() {}

    public static GooglePlayPurchaseService getInstance(){
        if(instance==null)
            instance=new GooglePlayPurchaseService();
        return instance;
    }

    private void handlePurchase(Purchase purchase) {
        // Purchase retrieved from the purchases query or the purchases update listener.
        if(purchase.d()==1) {
            // Grant entitlement to the user.
            BillingModel.getInstance().markPurchased(purchase.h().get(0));
            if (purchase.i() == false) {
                AcknowledgeParams acknowledgePurchaseParams =
                        AcknowledgeParams.newBuilder()
                                .setPurchaseToken(purchase.f())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, d -> acknowledgePurchase(acknowledgePurchaseParams, purchase,d));
            }
        }
        else if(purchase.d() == 2){ // pending purchase
            AnalyticsTracker.trackEventWithLabel("pendingPurchase","pending","pendingPurchase: " +purchase.h().get(0));
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("orderId", purchase.b());
                params.put("developerPayload", purchase.a());
                params.put("signature", purchase.g());
                params.put("sku", purchase.h().get(0));
                params.put("purchaseState", ""+purchase.d());
                params.put("purchaseTime", ""+purchase.e());
                params.put("purchaseToken", purchase.f());
                params.put("originalJSON",purchase.c());
                UiUtils.sendRequestWithParams("https://functions.example/googlePlayPendingPurchases?pass=YOUR_PASSWORD",
                        "POST", "application/x-www-form-urlencoded", params, null);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Grant entitlement to the user.
            BillingModel.getInstance().markPurchased(purchase.h().get(0));
        }
    }

    private static void sendAckFailure(Purchase purchase, BillingResult d) {
        if (d.b() != 0) {
            AnalyticsTracker.trackEventWithLabel("error","acknowledge2","error-ack-purchase2 "+d.b()+": "+d.a());
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("orderId", purchase.b());
                params.put("developerPayload", purchase.a());
                params.put("signature", purchase.g());
                params.put("sku", purchase.h().get(0));
                params.put("purchaseState", ""+purchase.d());
                params.put("purchaseTime", ""+purchase.e());
                params.put("purchaseToken", purchase.f());
                params.put("originalJSON",purchase.c());
                UiUtils.sendRequestWithParams("https://functions.example/googlePlayAwaitingACK?pass=YOUR_PASSWORD",
                        "POST", "application/x-www-form-urlencoded", params, null);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void acknowledgePurchase(AcknowledgeParams params, Purchase purchase, BillingResult d) {
        if (d.b() != 0) {
            AnalyticsTracker.trackEventWithLabel("error","acknowledge","error-ack-purchase "+d.b()+": "+d.a());
            // retry once, report the purchase if it fails again
            billingClient.acknowledgePurchase(params, d1 -> sendAckFailure(purchase, d1));
        }
    }

    private void launchBillingFlow(BillingResult d, List<SkuDetails> list){
        if (d.b() == 0 &&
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

            BillingFlowParams billingFlowParams = BillingFlowParams.b()
                    .setSkuDetails(list.get(0))
                    .a();
            BillingResult responseCode2 = billingClient.launchBillingFlow((MainActivity)context, billingFlowParams);
            if (responseCode2.b() != 0) {
                AnalyticsTracker.trackEventWithLabel("error","BillingModel:launchBillingFlow","BillingModel:launchBillingFlow responseCode2: "+responseCode2.b()+": "+responseCode2.a());
                // -1 service disconnected, 2 service unavailable, -3 service timeout
                if(responseCode2.b()==-1 || responseCode2.b()==2 || responseCode2.b()==-3) {
                    connected=false;
                    UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
                }
            }
        }
        else if(d.b()==-1 || d.b()==2 || d.b()==-3) {
            connected=false;
            UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
            AnalyticsTracker.trackEventWithLabel("error", "BillingModel:onSkuDetailsResponse", "BillingModel:onSkuDetailsResponse code: " + d.b() + ": " + d.a());
        }
        else{
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onSkuDetailsResponse","BillingModel:onSkuDetailsResponse code: "+d.b()+": "+d.a());
        }
    }

    private void onSkuDetailsLoaded(ResultCallback onSuccess, BillingResult d, List<SkuDetails> list){
        if (d.b()==0 &&
                list != null ) {
            for (SkuDetails s : list){
                String sku = s.c();
                String price = s.b();

                if(sku.compareTo("all_fireplaces")==0) {
                    BillingModel.allFireplacesPrice=price;
                    if(listener!=null){
                        listener.onResult(d.b());
                    }

                }
                else
                    FireplaceRepository.getFireplace(sku).setPrice(price);

            }
        }
        else if (d.b()!=0) {
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:querySkuDetailsAsync","BillingModel:querySkuDetailsAsync responseCode: "+d.b()+": "+d.a());
        }
        if(onSuccess!=null) {
            onSuccess.onResult(d.b());
        }
    }

    private void queryProductDetails(ResultCallback onSuccess, Integer code) {
        ArrayList<Fireplace> fireplaces = FireplaceRepository.getFireplaces();
        List<String> productSkus = new ArrayList<>();
        for (int i=0; i<fireplaces.size();i++){
            Fireplace f = fireplaces.get(i);
            if(!f.isPurchased())
                productSkus.add(f.getProductId());
        }
        productSkus.add("all_fireplaces");

        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(productSkus)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(
                params.a(),
                (d, list) -> onSkuDetailsLoaded(onSuccess,d,list));
    }

    private void onConnectedQueryProducts(ResultCallback onSuccess, Integer code){
        connectAndQueryProducts(onSuccess);
    }

    private static void notifyListener(ResultCallback onSuccess, Integer code) {
        if (onSuccess != null) {
            onSuccess.onResult(code);
        }
    }

    private void queryExistingPurchases(ResultCallback onSuccess, Integer code) {
        List<Purchase> purchases = billingClient.e("inapp").a();
        if(purchases!=null)
            for (Purchase purchase : purchases) { // mark all purchases for this user
                handlePurchase(purchase);
            }
        onSuccess.onResult(code);
    }

    private static void notifyRestoreListener(ResultCallback onSuccess, Integer code) {
        if (onSuccess != null) {
            onSuccess.onResult(code);
        }
    }

    private void connectAndQueryProducts(ResultCallback onSuccess){
        startConnection(code -> queryProductDetails(onSuccess,code),null);
    }

    private void connectAndRestore(ResultCallback onSuccess, ResultCallback onError){
        startConnection(code -> queryExistingPurchases(onSuccess,code), code -> notifyRestoreListener(onError, code));
    }

    private void startConnection(ResultCallback onSuccess, ResultCallback onError){
        if(connected && billingClient.b()) {
            onSuccess.onResult(0);
            return;
        }

        connected=false;

        billingClient.startConnection(new BillingConnectionListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected=false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResponseCode) {
                ResultCallback callback = null;
                if (billingResponseCode.b() == 0) {
                    // The BillingClient is ready.
                    connected=true;
                    callback = onSuccess;
                }
                else {
                    // -1 service disconnected, 2 service unavailable, -3 service timeout, 3 billing unavailable
                    if(billingResponseCode.b()==-1 || billingResponseCode.b()==2 || billingResponseCode.b()==-3 || billingResponseCode.b()==3) {
                        UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
                    }
                    AnalyticsTracker.trackEventWithLabel("error","BillingModel:onBillingSetupFinished","onBillingSetupFinished billingResponseCode: "+billingResponseCode.b()+": "+billingResponseCode.a());
                    callback = onError;
                }
                if(callback != null)
                    callback.onResult(billingResponseCode.b());
            }
        });
    }

    private void fetchSkuDetails(String sku, Integer code){
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams params = SkuDetailsParams.c()
                .setSkusList(skuList)
                .setType("inapp").a();
        billingClient.querySkuDetailsAsync(params,
                (d,list) -> launchBillingFlow(d,list));
    }

    @Override
    public void setListener(ResultCallback l){
        listener=l;
    }

    /**
     * Called by the billing client when purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult d, List<Purchase> purchases) {
        if (d.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
                AnalyticsTracker.trackEventWithLabel("google-purchase","google-purchase-complete","google-purchase-complete "+purchase.h().get(0));
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("sku", purchase.h().get(0));
                    params.put("marketplace", "googlePlay");
                    params.put("originalJson",purchase.c());
                    UiUtils.sendRequestWithParams("https://functions.example/purchaseNotify?pass=YOUR_PASSWORD",
                            "POST", "application/x-www-form-urlencoded", params, null);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if (d.b() ==
                1) {
            // Handle an error caused by a user cancelling the purchase flow.
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onPurchasesUpdated","responseCode: BillingClient.BillingResponse.USER_CANCELED: "+d.a());
        } else {
            // Handle any other error codes.
            AnalyticsTracker.trackEventWithLabel("error","BillingModel:onPurchasesUpdated","BillingModel:onPurchasesUpdated responseCode: "+d.b()+": "+d.a());
            if(d.b()==-1 || d.b()==2 || d.b()==-3) {
                connected=false;
                UiUtils.showErrorDialog(context.getString(R.string.errorConnectingToPlayStore), context, null);
            }
        }
    }

    @Override
    public void purchase(String sku, Button btnPurchase){
        AnalyticsTracker.trackEventWithLabel("google-purchase","google-purchase-start","google-purchase-start "+sku);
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
        context=baseContext;

        billingClient = BillingClient.newBuilder(baseContext)
                .setListener(this)
                .b().a();
    }

    @Override
    public void onResume(){
    }

    @Override
    public void restorePurchases(ResultCallback successCallback, ResultCallback errorCallback){
        // connect, restore the user's purchases, then query product prices
        connectAndRestore(code -> onConnectedQueryProducts(successCallback,code),code -> notifyListener(errorCallback, code));
    }
}
