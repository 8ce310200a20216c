/*
 * Registers the device for a trial voucher with the server in the background and reports the
 * outcome to a subclass. The constructor unpacks a fixed-order list of user and device details.
 * doInBackground adds SIM identifiers, operator codes, app version and stored settings, POSTs them
 * as JSON, and on a success status stores the reply through AppSettings. Any failure leaves the
 * result false and sets errorMsg, which onPostExecute hands to the subclass's two-argument
 * callback before logging an analytics event. Subclasses must supply onPreExecute and the
 * two-argument onPostExecute.
 */
package mobi.dallario.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.dallario.Constants;
import mobi.dallario.Analytics;
import mobi.dallario.AppSettings;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

public abstract class TrialVoucherTask extends AsyncTask<Void, Void, Boolean> {
	private final static String TAG = "TrialVoucherTask";
	String fullName, mobile, truMobile, city, userId, imei, serialNmbr,
			deviceName, mcc, mnc, macAddress, simIso, emailVerify, cemail;
	Context mContext;
	/**
	 * Stays empty on success; each failure path in doInBackground assigns a message here for
	 * onPostExecute to pass on.
	 */
	private String errorMsg = "";
	private JSONObject jsonObj;
	String statusCode = "";
	boolean isExisting = false;
	int app_version_code = 0;
	byte[] deviceLaungage_byte;
	byte[] userLaungage_byte;
	String countryCode = "";
	private String deviceLaungage = "";

	/**
	 * mobileDetails must hold at least 13 entries in the order of the assignments below; a shorter
	 * list throws IndexOutOfBoundsException before the task exists.
	 */
	public TrialVoucherTask(Context context, ArrayList<String> mobileDetails,
			Boolean accountExisting) {

		Log.d("mobileDetails", String.valueOf(mobileDetails));
		this.mContext = context;
		this.isExisting = accountExisting;
		int i = 0;
		this.fullName = mobileDetails.get(i++);
		this.mobile = mobileDetails.get(i++);
		this.truMobile = mobileDetails.get(i++);
		this.city = mobileDetails.get(i++);
		this.userId = mobileDetails.get(i++);
		this.imei = mobileDetails.get(i++);
		this.serialNmbr = mobileDetails.get(i++);
		this.deviceName = mobileDetails.get(i++);
		this.mcc = mobileDetails.get(i++);
		this.mnc = mobileDetails.get(i++);
		this.macAddress = mobileDetails.get(i++);
		this.simIso = mobileDetails.get(i++);
		this.emailVerify = mobileDetails.get(i);
	}

	@Override
	protected abstract void onPreExecute();

	@Override
	protected Boolean doInBackground(Void... arg0) {

		Boolean result = false;
		try {
			boolean isNetworkAvail = ContextCommons.isNetworkAvailable(mContext);

			String MODEL = "" + android.os.Build.MANUFACTURER;
			String MOTHERBOARD = "" + android.os.Build.BOARD;
			String BRAND = "" + android.os.Build.BRAND;

			// Without a network no request is made: result stays false and only errorMsg is set.
			if (isNetworkAvail == false)

				errorMsg = mContext.getResources().getString(
						R.string.internet_connection_unavailable);

			else {

				// "N.A" is sent when TelephonyInfo throws; a failure reading only the second SIM
				// keeps the first SIM's value.
				String imsi1 = "N.A";
				String imsi2 = "N.A";

				try {
					TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(mContext);

					imsi1 = telephonyInfo.getImsiSIM1();

					try {
						imsi2 = telephonyInfo.getImsiSIM2();
					} catch (Exception e) {
						// second SIM unavailable, keep "N.A"
					}
				} catch (Exception e) {
					// keep "N.A" for both SIMs
				}

				try {
					// If the package lookup fails, app_version_code stays 0 and is sent as 0.
					app_version_code = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).versionCode;

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				String appLanguage = SelectQueries.getSetting(mContext,
						Settings.USERLANGUAGE);

				deviceLaungage = Locale.getDefault().getLanguage();

				// Both language codes are sent as Base64 of their UTF-8 bytes, flagged by
				// lang_encoded; a null stored user language would throw here and end in the
				// generic sign-in error.
				deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
				userLaungage_byte = appLanguage.getBytes("UTF-8");

				// -1 marks an operator code that could not be read, and it is sent unchanged.
				int mcc1 = -1, mcc2 = -1, mnc1 = -1, mnc2 = -1, nmcc = -1, nmnc = -1;

				try {

					// From API 22 the active subscriptions fill the SIM 1 and SIM 2 codes, and the
					// network codes stay -1; every index after 0 overwrites slot 2, so with three
					// SIMs the last one wins. Without READ_PHONE_STATE all codes stay -1.
					if (Build.VERSION.SDK_INT >= 22) {

						SubscriptionManager subscriptionManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

						if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

							List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();

							if (subscriptionInfo != null) {

								for (int subscriptionIndex = 0; subscriptionIndex < subscriptionInfo.size(); subscriptionIndex++) {
									Log.d(TAG, "subscriptionInfo = " + subscriptionInfo.get(subscriptionIndex));

									if (subscriptionIndex == 0) {

										mcc1 = subscriptionInfo.get(subscriptionIndex).getMcc();
										mnc1 = subscriptionInfo.get(subscriptionIndex).getMnc();
									} else {
										mcc2 = subscriptionInfo.get(subscriptionIndex).getMcc();
										mnc2 = subscriptionInfo.get(subscriptionIndex).getMnc();
									}
								}
							}
						}
					} else {

						// Operator strings are MCC followed by MNC digits, e.g. "310260" parses to
						// mcc 310 and mnc 260; a malformed string throws to the catch below,
						// skipping the network codes and the country code.
						String simOperator = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();

						if (simOperator != null && !"".equals(simOperator)) {

							mcc1 = Integer.parseInt(simOperator.substring(0, 3));
							mnc1 = Integer.parseInt(simOperator.substring(3));
						}

						String networkOperator = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

						if (!TextUtils.isEmpty(networkOperator)) {

							nmcc = Integer.parseInt(networkOperator.substring(0, 3));
							nmnc = Integer.parseInt(networkOperator.substring(3));
						}
					}

					try {
						TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

						if (tm != null) {

							String raw = tm.getSimCountryIso();
							// E.g. "us" becomes "US"; a null ISO throws inside this try and leaves
							// countryCode empty.
							countryCode = raw.toUpperCase();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				URL urlObj = new URL(
						Constants.serverUrl() + "/device/register_new");

				HttpURLConnection urlCnct = (HttpURLConnection) urlObj
						.openConnection();
				urlCnct.setDoInput(true);

				urlCnct.setDoInput(true);
				urlCnct.setDoOutput(true);
				urlCnct.setUseCaches(false);
				urlCnct.setRequestMethod("POST");
				urlCnct.setRequestProperty("Content-Type", "application/json");

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("email", userId);
				jsonObject.put("voucher_code", "TrialVoucher365");
				jsonObject.put("contact", mobile);
				jsonObject.put("alt_contact", truMobile);
				jsonObject.put("city", city);
				jsonObject.put("imei", imsi1);
				jsonObject.put("imei2", imsi2);
				jsonObject.put("serial_no", serialNmbr);
				jsonObject.put("device_name", deviceName);
				jsonObject.put("first_name", fullName);
				jsonObject.put("last_name", "");
				jsonObject.put("fcm_token", SelectQueries.getSetting(mContext, Settings.TOKEN));
				jsonObject.put("device_id", SelectQueries.getSetting(mContext, Settings.DEVICE_ID));
				jsonObject.put("manufacturer", MODEL);
				jsonObject.put("motherboard", MOTHERBOARD);
				jsonObject.put("brand", BRAND);
				jsonObject.put("sim_iso", simIso);
				jsonObject.put("mac_id", macAddress);
				jsonObject.put("email_verify", emailVerify);
				jsonObject.put("communication_email", cemail);
				jsonObject.put("user_account_info", SelectQueries.getSetting(mContext, Settings.USER_ACCOUNT_INFO));
				jsonObject.put("country_code", countryCode);
				jsonObject.put("networkMcc", nmcc);
				jsonObject.put("networkMnc", nmnc);
				jsonObject.put("mnc", mnc1);
				jsonObject.put("mcc", mcc1);
				jsonObject.put("mcc2", mcc2);
				jsonObject.put("mnc2", mnc2);
				jsonObject.put("user_language", Base64.encodeToString(userLaungage_byte, Base64.DEFAULT));
				jsonObject.put("device_language", Base64.encodeToString(deviceLaungage_byte, Base64.DEFAULT));
				jsonObject.put("lang_encoded", true);
				jsonObject.put("referral_code", SelectQueries.getSetting(mContext, Settings.REFREL_CODE));
				jsonObject.put("app_version_code", app_version_code);
				jsonObject.put("install_type", SelectQueries.getSetting(mContext, Settings.APPVERSIONNAME));

				// The flag comes from the constructor's accountExisting argument; the app version
				// is also sent under two keys, app_version_code and version_code.
				if (isExisting)
					jsonObject.put("exiting_user", "1");
				else
					jsonObject.put("exiting_user", "0");

				jsonObject.put("version_code", app_version_code);

				// The finally disconnects whether writing, reading or parsing succeeds or throws;
				// exceptions still reach the outer catch.
				try {
				DataOutputStream dos = new DataOutputStream(
						urlCnct.getOutputStream());
				dos.writeBytes(jsonObject.toString());

				dos.flush();
				dos.close();

				int responseCode = urlCnct.getResponseCode();

				StringBuffer reqResponse = new StringBuffer();

				// Only a 200 response body is read; any other code is turned into a message by
				// Commons.getWSErrors.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(urlCnct.getInputStream(),
									"utf-8"));

					String responseLine = null;

					while ((responseLine = reader.readLine()) != null) {
						reqResponse.append(responseLine);
					}
					reader.close();
					// Convert into JSON
					jsonObj = new JSONObject(reqResponse.toString());
					String msg = jsonObj.optString("msg");
					String status = jsonObj.optString("status");
					// Success needs both HTTP 200 and status "success" in the body; otherwise the
					// server's msg becomes errorMsg, which optString leaves empty if the key is
					// absent.
					if ("success".equals(status)) {
						try {
							// result becomes true only after the reply has been stored without an
							// exception.
							AppSettings.insertJson(mContext, jsonObj, true);

							result = true;

						} catch (Exception e) {
							e.printStackTrace();
							errorMsg = mContext
									.getString(R.string.error_register_json);
						}
					} else {
						errorMsg = msg;
					}
				} else
					errorMsg = Commons.getWSErrors(mContext, responseCode);

				} finally {
					urlCnct.disconnect();
				}
			}
		} catch (Exception ex) {

			// Any failure not caught earlier, such as an I/O or JSON error, ends here with the
			// generic sign-in message.
			errorMsg = mContext.getResources().getString(
					R.string.error_while_signing_in);
		}

		return result;
	}

	protected abstract void onPostExecute(Boolean result, String errMsg);

	@Override
	protected void onPostExecute(Boolean result) {

		// The subclass callback runs before analytics, and analytics errors are swallowed, so
		// logging never changes the reported outcome.
		onPostExecute(result, errorMsg);

		try {
			Bundle eventData = new Bundle();

			if (result) {
				Analytics.analyticsData(mContext, "trial_voucher_applied_successfully");
			} else {
				// Failure events carry the error message; success events carry no extra data.
				eventData.putSerializable("error_msg", errorMsg);
				Analytics.analyticsData(mContext, "trial_voucher_failure", eventData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
