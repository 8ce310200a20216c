package mobi.dallario.googlepay;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import mobi.dallario.Constants;
import mobi.dallario.Logger;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each Google Play purchase to the payment server, as UploadSamsungPurchaseTask does for
 * Samsung. The result holds one reply per purchase, in order: {status, msg, purchase_token,
 * voucher_status, voucher}. Each purchase is kept in the purchase history (with the server's order
 * id once the server accepted it), so it is uploaded again until then.
 */
public class UploadGooglePurchaseTask extends AsyncTask<Void, Void, JSONArray> {
    private static final String TAG = UploadGooglePurchaseTask.class.getSimpleName();
    private Context context;
    private List<PurchaseItem> purchases;

    public UploadGooglePurchaseTask(Context context, List<PurchaseItem> purchases) {
        this.context = context.getApplicationContext();
        this.purchases = purchases;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        JSONArray ret = new JSONArray();
        if (purchases == null) {
            return ret;
        }
        for (PurchaseItem item : purchases) {
            GoogleInAppBillingHelper.savePurchaseItem(context, item);
            JSONObject reply = upload(item);
            long orderId = reply.optLong("dallarioOrderId");
            if ("success".equalsIgnoreCase(reply.optString("status")) && orderId > 0) {
                item.setDallaRioOrderId(orderId);
                GoogleInAppBillingHelper.savePurchaseItem(context, item);
            }
            ret.put(reply);
        }
        return ret;
    }

    private JSONObject upload(PurchaseItem item) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", "error").put("msg", "Error encountered! Please try again later.");
            JSONObject json = new JSONObject();
            json.put("purchase_token", item.getPurchase().getPurchaseToken());
            json.put("sku", item.getSku() != null ? item.getSku().getSku() : item.getPurchase().getSku());
            json.put("billing_email", SelectQueries.getSetting(context, Settings.EMAIL_ID));
            json.put("device_id", SelectQueries.getSetting(context, Settings.DEVICE_ID));
            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.serverUrl() + "/payment/GooglePayResponseHandler").openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(json.toString());
            wr.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    body.append(line);
                }
                br.close();
                reply = new JSONObject(body.toString());
            }
            conn.disconnect();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return reply;
    }
}
