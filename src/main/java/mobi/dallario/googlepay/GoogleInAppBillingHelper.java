/*
 * Wraps one BillingClient and keeps a local record of purchases keyed by purchase token.
 * startInAppBilling must run first, since it creates the client that the flow, consume and query
 * methods use; once connected, it starts the SKU and history queries and then notifies the caller.
 * Purchase records are stored as one Gson-serialized map in the GOOGLE_PURCHASE_HISTORY setting.
 * The static save, load and filter methods treat a record with a positive getDallaRioOrderId as
 * consumed.
 */
package mobi.dallario.googlepay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.dallario.Logger;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class GoogleInAppBillingHelper {
    private static final String TAG = GoogleInAppBillingHelper.class.getSimpleName();
    /**
     * Replaced by the asynchronous history callback in getUnconsumedPurchasesCache, and returned
     * by the next call to it.
     */
    List<PurchaseItem> unconsumedPurchases = new ArrayList<PurchaseItem>();

    private BillingClient billingClient;

    public void startInAppBilling(final Context context,
                                  final List<String> inAppArray, final List<String> subsArray,
                                  final BillingUpdatesListener updatesListener,
                                  final PurchaseHistoryResponseListener inAppHistoryResponseListener,
                                  final PurchaseHistoryResponseListener subsHistoryResponseListener,
                                  final SkuDetailsResponseListener skuDetailsResponseListener,
                                  final PurchasesUpdatedListener purchasesUpdatedListener) {
        // Each call builds a new client in place of any earlier one, and purchase updates go
        // straight to the caller's listener.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponse) {

                // Both SKU detail queries report to the same skuDetailsResponseListener, so it
                // receives in-app and subscription results in separate calls and must handle
                // either type.
                SkuDetailsParams.Builder inAppParamas = SkuDetailsParams.newBuilder().setSkusList(inAppArray).setType(BillingClient.SkuType.INAPP);
                SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder().setSkusList(subsArray).setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(inAppParamas.build(), skuDetailsResponseListener);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, inAppHistoryResponseListener);
                billingClient.querySkuDetailsAsync(subsParams.build(), skuDetailsResponseListener);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, subsHistoryResponseListener);
                // Runs right after the four queries are started, before any of their results
                // arrive.
                updatesListener.onBillingClientSetupFinished();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * If startInAppBilling has not run, the client is null and the flow is only logged, not
     * launched.
     */
    public void startBillingFlow(Activity activity,SkuDetails sku) {
        Logger.d(TAG," inside startBillingFlow = "+sku);
        // Purchase a product
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build();
        Logger.d(TAG, "inside launchBillingFlow = " + flowParams);
        if (billingClient != null) {
            Logger.d(TAG, "BILLING CLIENT IS present");
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
                Logger.d(TAG,"BILLING CLIENT IS NULL");
        }
    }

    public void consumePurchase(String purchaseToken,ConsumeResponseListener listener){
        // Needs startInAppBilling to have run first; the consume result goes to the given
        // listener.
        billingClient.consumeAsync(purchaseToken, listener);
        Logger.d(TAG, "consumePurchase, ="+purchaseToken);
    }


    /**
     * Returns the field as it stands when called. The history query below is asynchronous, so its
     * filtered result replaces the field later and is seen by the next call. An exception is
     * logged, and the current field is still returned.
     */
    public List<PurchaseItem> getUnconsumedPurchasesCache(final Context context){
        List<Purchase> purchaseList = new ArrayList<>();
        try{
            // The locally cached in-app and subscription purchases are queried synchronously and
            // gathered in purchaseList.
            Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            purchaseList.addAll(inAppResult.getPurchasesList());

            Logger.d(TAG, "puchaselist,  billingClient.queryPurchases =" + inAppResult);

            Purchase.PurchasesResult subsResult = billingClient.queryPurchases((BillingClient.SkuType.SUBS));
            purchaseList.addAll(subsResult.getPurchasesList());


            Logger.d(TAG, "getUnconsumedPurchasesCache, subsPurchases=" + subsResult);

            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                    // The field is replaced only on an OK response with a non-null list; otherwise
                    // the previous result stays.
                    if (responseCode == BillingClient.BillingResponse.OK
                            && purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            Logger.d(TAG, "inside purchase, purchase =" + purchase);
                            unconsumedPurchases = filterUnconsumedPurchases(context, purchasesList);
                            Logger.d(TAG, "inside , filterUnconsumedPurchases =" + unconsumedPurchases);
                        }
                    }
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }

        return unconsumedPurchases;
    }


    /**
     * Keeps purchases not yet tied to an order. A token with no saved record is wrapped in a new
     * PurchaseItem, a saved record with order id 0 or less is returned as saved, and a saved
     * record with a positive order id is dropped. For example, tokens A (unsaved), B (saved, id 0)
     * and C (saved, id 42) yield A and B. With no saved history, every purchase is returned.
     */
    public static List<PurchaseItem> filterUnconsumedPurchases(Context context, List<Purchase> purchasesList) {
        List<PurchaseItem> unconsumedPurchases = new ArrayList<>();
        HashMap<String,PurchaseItem> savedMap = GoogleInAppBillingHelper.getSavedPurchaseItems(context);

        if(savedMap != null ){
            for (Purchase purchase : purchasesList) {

                String purchaseToken = purchase.getPurchaseToken();
                if(savedMap.containsKey(purchaseToken)){
                    PurchaseItem item = savedMap.get(purchaseToken);
                    Logger.d(TAG,"filterUnconsumedPurchases, savedMap contains key:"+purchaseToken);
                    Logger.d(TAG,"filterUnconsumedPurchases, savedMap contains key:"+ purchaseToken);

                    if(item.getDallaRioOrderId() <= 0) {

                        Log.d(TAG, "filterUnconsumedPurchases, item is not consumed, item=" + item);
                        Logger.d(TAG, "filterUnconsumedPurchases, item is not consumed, item=" + item);


                        unconsumedPurchases.add(item);
                    }
                }else{
                    unconsumedPurchases.add(new PurchaseItem(purchase));
                }
            }
        }else{
            for (Purchase purchase : purchasesList) {
                unconsumedPurchases.add(new PurchaseItem(purchase));
            }
        }


        Logger.d(TAG,"filterUnconsumedPurchases, unconsumedPurchases="+unconsumedPurchases);
        return unconsumedPurchases;
    }

    /**
     * Merges one item into the stored map, writes the whole map back as JSON and returns the
     * result of that setting write. A new token is added, but an existing token is replaced only
     * when the new item has a positive order id. For example, saved B with id 0 plus a new B with
     * id 42 stores 42, while saved B with id 42 plus a new B with id 0 keeps 42.
     */
    public synchronized static long savePurchaseItem(final Context context,PurchaseItem purchaseItem){
        Logger.d(TAG,"savePurchaseItem, item="+purchaseItem);
        HashMap<String,PurchaseItem> retVal = new HashMap<>();
        String purchaseToken = purchaseItem.getPurchase().getPurchaseToken();
        HashMap<String,PurchaseItem> savedMap = GoogleInAppBillingHelper.getSavedPurchaseItems(context);
        Log.d(TAG,"savePurchaseItem, savedMap="+savedMap);
        if(savedMap != null ){
            if(savedMap.containsKey(purchaseToken)){
                Logger.d(TAG,"savePurchaseItem, savedMap contains key:"+purchaseToken);
                Logger.d(TAG,"savePurchaseItem, item in savedMap :"+savedMap.get(purchaseToken));
                Logger.d(TAG,"savePurchaseItem, item in savedMap :"+ savedMap.get(purchaseToken));

                if(purchaseItem.getDallaRioOrderId() > 0){
                    Logger.d(TAG,"savePurchaseItem, adding item to savedMap");
                    Logger.d(TAG,"savePurchaseItem, adding item to savedMap");
                    savedMap.put(purchaseToken, purchaseItem);
                }
            }else{
                retVal.put(purchaseToken, purchaseItem);
            }

            // retVal ends up as the saved map plus any new token; a new token has no saved entry
            // that putAll could overwrite.
            retVal.putAll(savedMap);
        }else{
            retVal.put(purchaseToken, purchaseItem);
        }

        String json = new Gson().toJson(retVal);

        long savePurchaseHistoryRet = InsertQueries.setSetting(context, Settings.GOOGLE_PURCHASE_HISTORY, json);
        Logger.d(TAG,"savePurchaseItem, retval :"+savePurchaseHistoryRet);
        return savePurchaseHistoryRet;
    }


    /**
     * Returns null, not an empty map, when nothing is stored, so callers must check for null. This
     * method and savePurchaseItem synchronize on the class, so a read does not interleave with a
     * write.
     */
    public synchronized static HashMap<String,PurchaseItem> getSavedPurchaseItems(final Context context){

        HashMap<String, PurchaseItem> ret = null;
        String itemsJsonStr = SelectQueries.getSetting(context, Settings.GOOGLE_PURCHASE_HISTORY);
        if(!"".equalsIgnoreCase(itemsJsonStr)){
            Type type = new TypeToken<HashMap<String, PurchaseItem>>() {}.getType();
            ret = new Gson().fromJson(itemsJsonStr, type);
        }


        Logger.d(TAG,"getPurchaseItems, ret="+ret);
        return ret;
    }


}
