/*
 * Posts each consumed Samsung purchase to the app server on a background thread and collects one
 * JSON result per item. doInBackground walks the consume list in order, pairs every ConsumeVo with
 * the same PurchaseVo, and calls uploadPurchase for each. uploadPurchase builds a request body
 * from both objects plus stored settings and device identifiers, sends it over its own connection,
 * and parses the reply. The status and msg fields are shared across these calls, so after the loop
 * they hold values from the most recent HTTP 200 reply.
 */
package mobi.dallario.samsungpay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mobi.dallario.Constants;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.Logger;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadSamsungPurchaseTask extends AsyncTask<Void, Void, JSONArray>{
    private static final String TAG = UploadSamsungPurchaseTask.class.getSimpleName();
    /**
     * The application context is taken in the constructor so that a running task does not hold on
     * to the caller's context.
     */
    Context context;
    /**
     * Overwritten by each HTTP 200 reply in uploadPurchase; each result object sets its own
     * defaults and never reads these initial values.
     */
    private String status = "error";
    private String msg = "Error encountered! Please try again later.";
    private List<ConsumeVo> consumeVosItems;
    /**
     * A single PurchaseVo, paired with every ConsumeVo in the list.
     */
    private PurchaseVo list_purchaseVo;

    public UploadSamsungPurchaseTask(Context context, ArrayList<ConsumeVo> consumeVosItems, PurchaseVo list_purchaseVo) {
        this.context = context.getApplicationContext();
        this.consumeVosItems = consumeVosItems;
        this.list_purchaseVo = list_purchaseVo;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        Logger.d(TAG, "inside doInBackground, purchaseItems="+ consumeVosItems);
        JSONArray ret = null;
        try {
            // ret is created before the loop, so a null list throws inside the try and the method
            // returns an empty array rather than null.
            ret = new JSONArray();
            for (ConsumeVo consumeVo : consumeVosItems) {
            	// uploadPurchase catches its own exceptions and returns an object, so a failing
            	// item still adds an error entry and the loop goes on to the next item.
            	ret.put(uploadPurchase(consumeVo,list_purchaseVo));
            }
            Logger.d(TAG, "doInBackground, ret="+ ret.toString());
        }catch (Exception e)
        {
        	e.printStackTrace();
        	Logger.e(TAG, e);
        }
        return ret;
    }

	private JSONObject uploadPurchase(ConsumeVo consumeVo, PurchaseVo purchaseVo) 
	{
		JSONObject retval = new JSONObject();
		HttpURLConnection connection = null;
		try
		{
			Logger.d(TAG, "Inside uploadPurchase");
			// Defaults are put first, so an early exception, a non-200 response or an unparsable
			// reply all return this error object.
			retval.put("status", "error");
			retval.put("msg", "Error encountered! Please try again later.");
			URL url = new URL(Constants.serverUrl() + "/payment/SamsungPayResponseHandler");
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");

			JSONObject json = new JSONObject();
			
			JSONObject purchaseJSON = new JSONObject();
				
				// Purchase fields are read in their own try; if a getter throws, the fields
				// already put remain and the request is still sent. With a null purchaseVo, for
				// example, an empty purchase object is sent.
				try
				{					
					purchaseJSON.put("payment_id", purchaseVo.getPaymentId());
					purchaseJSON.put("purchase_id", purchaseVo.getPurchaseId());
					purchaseJSON.put("purchase_date", purchaseVo.getPurchaseDate());
					purchaseJSON.put("verify_url", purchaseVo.getVerifyUrl());
					purchaseJSON.put("pass_through_param", purchaseVo.getPassThroughParam());
					purchaseJSON.put("item_image_url", purchaseVo.getItemImageUrl());
					purchaseJSON.put("item_download_url", purchaseVo.getItemDownloadUrl());
					purchaseJSON.put("reserved_1", purchaseVo.getReserved1());
					purchaseJSON.put("reserved_2", purchaseVo.getReserved2());
					purchaseJSON.put("order_id", purchaseVo.getOrderId());
					purchaseJSON.put("udp_signature", purchaseVo.getUdpSignature());
					purchaseJSON.put("json_string", purchaseVo.getJsonString());
					purchaseJSON.put("Type",purchaseVo.getType());
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			
			
			json.put("purchase", purchaseJSON);

			JSONObject consumeJSON = new JSONObject();
			consumeJSON.put("purchase_id",consumeVo.getPurchaseId());
			consumeJSON.put("status_code", consumeVo.getStatusCode());
			consumeJSON.put("json", consumeVo.getJsonString());
			consumeJSON.put("status_string", consumeVo.getStatusString());

		json.put("consume",consumeJSON);
		Logger.d(TAG, "Inside uploadPurchase, json="+ json.toString());
		
		String email = SelectQueries.getSetting(context, Settings.EMAIL_ID);
		String deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);

		String mnc = "";
		String imei = "";
		String serialNumber = "";
		// Without READ_PHONE_STATE, mnc, imei and serialNumber stay empty strings and are still
		// sent.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            try {
                // The imei key is filled from getImsiSIM1; if that call throws, the value stays
                // empty and the upload continues.
                imei = TelephonyInfo.getInstance(context).getImsiSIM1();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mnc = telephonyManager.getSimOperator(); // mcc-x, mcc-y, mcc-z could be for sim1 or sim2
            serialNumber = ContextCommons.getSerialNumber(context);
        }

		json.put("billing_email", Commons.encodePostParameter(email));
		json.put("mnc", Commons.encodePostParameter(mnc));
		json.put("imei", Commons.encodePostParameter(imei));
		json.put("serialNo", Commons.encodePostParameter(serialNumber));
		json.put("deviceId", Commons.encodePostParameter(deviceId));
        // LAST_LDR is optional: if reading or encoding it throws, the key is simply left out of
        // the body.
        try {
            json.put("LAST_LDR", Commons.encodePostParameter(SelectQueries.getLatestLDRMsg(context)));
        } catch (Exception e) {
            e.printStackTrace();

        }
        Logger.d(TAG, "Inside uploadPurchase, json with device details ="+ json.toString());

		// writeBytes keeps only the low byte of each char, so the body goes out as one byte per
		// character.
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.writeBytes(json.toString());
		wr.flush();
		wr.close();

		int statusCode = connection.getResponseCode();
		StringBuffer response = new StringBuffer();
		Logger.d(TAG, "uploadPurchase, statusCode="+ statusCode);
		// Only HTTP 200 is read; any other code leaves retval at its defaults and leaves status
		// and msg unchanged.
		if (statusCode == HttpURLConnection.HTTP_OK) {
			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
			String temp;
			while((temp = br.readLine()) != null)
			{
				response.append(temp);
			}
			br.close();
			Logger.d(TAG, "uploadPurchase, response="+ response);
			// parse the response JSON; status and msg describe the outcome
			JSONObject jsonResponse = new JSONObject(response.toString());
			// optString returns an empty string for a missing key, so a reply without status takes
			// the else branch and returns an empty status.
			status = jsonResponse.optString("status");
			msg = jsonResponse.optString("msg");

			Logger.d(TAG, "" + jsonResponse);

			// On success the whole server reply becomes the result and is stored under
			// SAMSUNG_PURCHASE_HISTORY; a failed store is only logged and does not change the
			// result.
			if ("success".equalsIgnoreCase(status))
            {
                // optLong gives 0 when the key is missing or not numeric.
                long dallarioOrderId = jsonResponse.optLong("dallarioOrderId");
                android.util.Log.d(TAG,"dallarioOrderId" + dallarioOrderId);

                try {
                    InsertQueries.setSetting(context, Settings.SAMSUNG_PURCHASE_HISTORY, jsonResponse);
                } catch (Exception e)
                {
                    Logger.e(TAG, e);
                }
                retval = jsonResponse;
            }
			else
			{
				// A non-success reply keeps the default object but replaces its status and msg
				// with the server's values.
				retval.put("status", status);
				retval.put("msg", msg);
			}
		}
		Logger.d(TAG, "inside uploadPurchase, retval = "+ retval.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, e);
		}
		finally
		{
			// The finally block releases the connection on every path, including after exceptions;
			// a failing disconnect is only logged.
			if(connection != null) try {connection.disconnect();}catch(Exception e) {Logger.e(TAG, e);}
		}
		return retval;
	}
	
}
