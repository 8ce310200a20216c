/*
 * Runs a card payment inside a WebView and then registers the device through a RegistrationTask.
 * RenderView runs first: in the background it asks the app's server for an RSA key and an order
 * id, then encrypts the card fields with that key. On the main thread it posts a form of billing,
 * delivery and card fields, plus the encrypted value, to the gateway's transaction URL. Page
 * script reports back through a JavaScript interface named "Android", which writes the status and
 * voucher fields. When a page whose URL contains payment/ResponseHandler finishes with status
 * "success", the next button reads "Finish". Clicking it logs a purchase and starts
 * RegistrationTask with whatever voucher was received.
 */
package mobi.dallario.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.Constants;
import mobi.dallario.Analytics;
import mobi.dallario.R;
import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.utility.RSAUtility;
import mobi.dallario.utility.ServiceHandler;
import mobi.dallario.utility.ServiceUtility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class CCAvenueWebViewActivity extends Activity {
	/**
	 * Launching Intent, kept so both tasks and the click handler read the amount, card, billing
	 * and delivery extras from it.
	 */
	Intent mainIntent;
	/**
	 * encVal is assigned only in RenderView.doInBackground, and only when the server response
	 * passes the non-empty and no-"ERROR" check; otherwise it stays null.
	 */
	String html, encVal;
	private String buttonText;
	Button btn_next;
	Button btn_exit;
	/**
	 * Starts empty and changes only when page script calls Android.setVoucher, so the registration
	 * gets "" if the page never reports a voucher.
	 */
	private String voucher = "";
	private Context context;
	/**
	 * Shared by RenderView and the registration task; each creates a new ProgressDialog and
	 * overwrites this field before showing it.
	 */
	private ProgressDialog dialog;
	/**
	 * Written from page script through setStatus, then compared case-insensitively with "success"
	 * in onPageFinished.
	 */
	private String status = "";
	String email;
	/**
	 * Set true only when the stored email exactly equals a device account name that matches
	 * EMAIL_PATTERN; it stays false when the stored email is null.
	 */
	boolean emailVerify;

	private static final String TAG = CCAvenueWebViewActivity.class
			.getSimpleName();

	/**
	 * Built once at class load from Constants.serverUrl(), so a later change to the server URL
	 * does not affect it.
	 */
	private static final String RSA_KEY_URL = Constants.serverUrl() + "/payment/getRSA";
	private static final String TRANS_URL = "https://secure.ccavenue.com/transaction/initTrans";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ccavenue_webview);
		mainIntent = getIntent();
		context = this;
		btn_next = (Button) findViewById(R.id.next);
		btn_exit = (Button) findViewById(R.id.exit);

		// Starts the key fetch before the listeners below are attached; its onPostExecute runs on
		// the main thread only after onCreate has returned.
		new RenderView().execute();

		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("cc Ave", "cc Ave");
		email = SelectQueries.getSetting(this, Settings.EMAIL_ID);

		// Only account names shaped like email addresses are kept; a name such as "Phone" fails
		// the pattern and is dropped.
		Account[] accounts = AccountManager.get(this).getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (EMAIL_PATTERN.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				emailSet.add(possibleEmail);
			}
		}

		// This match is case-sensitive, even though EMAIL_PATTERN itself ignores case.
		if (emailSet.contains(email)) {

			emailVerify = true;

		}

		// Declared final so the anonymous click listener below can capture them.
		final boolean justRenew = getIntent().getBooleanExtra("justRenew",
				false);
		final boolean renewVoucher = getIntent().getBooleanExtra(
				"renewVoucher", false);

		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonText = btn_next.getText().toString();
				Analytics.buttonEvent(
						CCAvenueWebViewActivity.class.getSimpleName(),
						buttonText);

				String type;
				if (renewVoucher) {
					type = "renew";
				} else {
					type = "new";
				}

				// The amount extra must parse as a long, for example "500". A value like "500.50",
				// or a missing extra, throws from the click handler. The currency extra must be a
				// code that Currency.getInstance accepts.
				Answers.getInstance().logPurchase(
						new PurchaseEvent()
								.putItemPrice(
										BigDecimal
												.valueOf(Long.parseLong(mainIntent
														.getStringExtra("amount"))))
								.putCurrency(
										Currency.getInstance(mainIntent
												.getStringExtra("currency")))
								.putItemName("CC Avenue").putItemType(type)
								.putItemId(mainIntent.getStringExtra("merchant_id"))
								.putSuccess(true));

				String fullName = mainIntent.getStringExtra("billing_name");
				String country = mainIntent.getStringExtra("billing_country");
				String telephone = mainIntent.getStringExtra("billing_tel");
				String email = mainIntent.getStringExtra("billing_email");
				Log.d(TAG, "email=" + email);

				// Falls back to the stored setting when no billing_email extra was supplied; this
				// local shadows the field of the same name.
				if (email == null) {
					email = SelectQueries.getSetting(
							CCAvenueWebViewActivity.this, Settings.EMAIL_ID);

				}

				String trumobile = getIntent().getStringExtra("truMobile");

				String communication_email = SelectQueries.getSetting(
						CCAvenueWebViewActivity.this, Settings.COMMUNICATION_EMAIL);

				// Anonymous subclass that overrides the task's hooks to drive this screen's
				// progress dialog, error text and button label.
				new RegistrationTask(context, voucher, fullName, "", email,
						telephone, trumobile, country, "", "", justRenew,
						renewVoucher, emailVerify, communication_email,
						getIntent().getBooleanExtra("isFamily", false), "") {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Hides any earlier error before the new attempt; the catch keeps a UI
						// failure from stopping the task.
						try {
							((TextView) findViewById(R.id.error))
									.setVisibility(View.INVISIBLE);
							CCAvenueWebViewActivity.this.dialog = new ProgressDialog(CCAvenueWebViewActivity.this.context);
							CCAvenueWebViewActivity.this.dialog.setMessage("Registering your device. Please wait...");
							CCAvenueWebViewActivity.this.dialog.setCancelable(false);
							CCAvenueWebViewActivity.this.dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void afterExecution(String[] result) {
						try {
							if (CCAvenueWebViewActivity.this.dialog.isShowing())
								CCAvenueWebViewActivity.this.dialog.dismiss();

							TextView e = (TextView) findViewById(R.id.error);
							TextView n = (TextView) findViewById(R.id.next);
							// Expects a two-element result, a status then a message. A non-success
							// status shows result[1]; any other shape shows a generic message.
							// Both failure paths relabel the button "Retry" so the next click runs
							// registration again.
							if (result != null && result.length == 2) {

								if ("success".equalsIgnoreCase(result[0])) {
									Intent mainIntent = new Intent(CCAvenueWebViewActivity.this.context,
											IntroductionActivity.class);
								} else {
									e.setVisibility(View.VISIBLE);
									e.setText(result[1]);
									n.setText("Retry");
								}
							} else {
								e.setVisibility(View.VISIBLE);
								e.setText("Error encountered while registering device");
								n.setText("Retry");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();

			}
		});

		btn_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonText = btn_exit.getText().toString();
				Analytics.buttonEvent(
						CCAvenueWebViewActivity.class.getSimpleName(),
						buttonText);
				// Closes the screen without registering.
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a screen event on every resume, not only the first.
		Analytics.analyticsData(context,
				CCAvenueWebViewActivity.class.getSimpleName());
	}

	/**
	 * Static, so it is set at class load before onCreate uses it. The final part needs 2 to 4
	 * letters after the last dot, so a five-letter ending is rejected.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Fetches the key and order id off the main thread, then sets up the WebView and posts the
	 * payment form. doInBackground writes encVal, rsaKey and orderId before onPostExecute reads
	 * them.
	 */
	private class RenderView extends AsyncTask<Void, Void, Void> {
		private String rsaKey;
		private String orderId;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			dialog = new ProgressDialog(CCAvenueWebViewActivity.this);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... v) {
			ServiceHandler sh = new ServiceHandler();
			// getSimOperator returns the SIM's MCC+MNC digits, which are sent as the "mnc"
			// parameter.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String operator_name = tm.getSimOperator();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("billing_email",
					getIntent().getStringExtra("billing_email")));
			params.add(new BasicNameValuePair("mnc", operator_name));
			params.add(new BasicNameValuePair("contact_no", SelectQueries
					.getSetting(CCAvenueWebViewActivity.this, Settings.CONTACT)));
			Log.d(TAG, "RSA_KEY_URL=" + RSA_KEY_URL);
			Log.d(TAG, "params=" + params);
			String vResponse = sh.makeServiceCall(RSA_KEY_URL,
					2, params);
			Log.d(TAG, "vResponse=" + vResponse);
			try {
				JSONObject json = new JSONObject(vResponse);
				// optString defaults to "error", so a response without a status counts as a
				// failure and leaves rsaKey and orderId null.
				if ("success".equalsIgnoreCase(json.optString("status", "error"))) {
					rsaKey = json.optString("RSA_key", "");
					orderId = json.optString("order_id", "");
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}

			// This gate is separate from the JSON status check. A non-empty response without
			// "ERROR" still reaches encryption even when status was not success, and rsaKey is
			// then null.
			if (!ServiceUtility.chkNull(vResponse).equals("")
					&& ServiceUtility.chkNull(vResponse).toString()
							.indexOf("ERROR") == -1) {
				StringBuffer vEncVal = new StringBuffer("");
				vEncVal.append(ServiceUtility.addToPostParams("cvv_number",
						mainIntent.getStringExtra("cvv_number")));
				vEncVal.append(ServiceUtility.addToPostParams("amount",
						mainIntent.getStringExtra("amount")));
				vEncVal.append(ServiceUtility.addToPostParams("currency",
						mainIntent.getStringExtra("currency")));
				vEncVal.append(ServiceUtility.addToPostParams("card_number",
						mainIntent.getStringExtra("card_number")));
				vEncVal.append(ServiceUtility.addToPostParams(
						"customer_identifier",
						mainIntent.getStringExtra("customer_identifier")));
				vEncVal.append(ServiceUtility.addToPostParams("expiry_year",
						mainIntent.getStringExtra("expiry_year")));
				vEncVal.append(ServiceUtility.addToPostParams("expiry_month",
						mainIntent.getStringExtra("expiry_month")));
				Log.d(TAG, "rsaKey=" + rsaKey);

				// encrypt the values with the RSA key
				encVal = RSAUtility.encrypt(
						vEncVal.substring(0, vEncVal.length() - 1), rsaKey);
				Log.d(TAG, "encVal=" + encVal);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing())
				dialog.dismiss();

			final WebView webview = (WebView) findViewById(R.id.webview);
			// JavaScript must be on for the page to call the "Android" interface and for the
			// javascript: URL loaded in onPageFinished.
			webview.getSettings().setJavaScriptEnabled(true);

			// The @JavascriptInterface methods are callable from page script as Android.setStatus
			// and Android.setVoucher. WebView invokes them on a background thread, not the main
			// thread.
			class MyJavaScriptInterface {
				@JavascriptInterface
				public void setStatus(String status) {
					Log.d(TAG, "status=" + status);
					CCAvenueWebViewActivity.this.status = status;
				}

				@JavascriptInterface
				public void setVoucher(String voucher) {
					Log.d(TAG, "voucher=" + voucher);
					CCAvenueWebViewActivity.this.voucher = voucher;
				}

			}

			webview.addJavascriptInterface(new MyJavaScriptInterface(),
					"Android");

			// MIXED_CONTENT_NEVER_ALLOW blocks http resources on https pages; it exists only from
			// API 21, so older devices keep the default behaviour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webview.getSettings().setMixedContentMode(
						WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			}

			// Most overrides only log and delegate to the default client; onPageFinished and the
			// older onReceivedError overload change what the screen shows.
			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView webView, String url,
						Bitmap favicon) {
					Log.d(TAG, "onPageStarted, url=" + url);
					super.onPageStarted(webView, url, favicon);

				}

				@Override
				public void onReceivedHttpError(WebView webView,
						WebResourceRequest request, WebResourceResponse err) {
					Log.d(TAG, "onReceivedHttpError, err=" + err);
					super.onReceivedHttpError(webView, request, err);
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler h,
						SslError e) {
					Log.d(TAG, "onReceivedSslError, error=" + e);
					super.onReceivedSslError(view, h, e);
				}

				@Override
				public void onReceivedError(WebView webView,
						WebResourceRequest request, WebResourceError error) {
					Log.d(TAG, "inside onReceivedError");
					super.onReceivedError(webView, request, error);
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(
						WebView webView, WebResourceRequest request) {
					Log.d(TAG, "request=" + request);
					return super.shouldInterceptRequest(webView, request);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(webview, url);
					Log.d(TAG, "inside onPageFinished, url=" + url);

					// Matches both success and cancel outcomes, since redirect_url and cancel_url
					// both point at ResponseHandler. If the page called
					// Android.setStatus("SUCCESS") before it finished loading, equalsIgnoreCase
					// matches and the button appears as "Finish".
					if (url.indexOf("payment/ResponseHandler") != -1) {
						Log.d(TAG, "inside onPageFinished, loading url");
						webview.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
						if ("success".equalsIgnoreCase(status)) {
							Button next = ((Button) findViewById(R.id.next));
							next.setVisibility(View.VISIBLE);
							next.setText("Finish");
						}
					}
				};

				// The deprecated int-code overload loads the bundled error page; the newer
				// WebResourceError overload above only logs.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					webview.loadUrl("file:///android_asset/Error_page.htm");
				}
			});

			// Builds the form body that is posted to TRANS_URL, one addToPostParams call per
			// field.
			StringBuffer params = new StringBuffer();
			params.append(ServiceUtility.addToPostParams("access_code",
					mainIntent.getStringExtra("access_code")));
			params.append(ServiceUtility.addToPostParams("merchant_id",
					mainIntent.getStringExtra("merchant_id")));
			// Null when the key fetch failed or returned no order_id.
			params.append(ServiceUtility.addToPostParams("order_id", orderId));
			// Both outcomes return to the server's ResponseHandler, the URL that onPageFinished
			// watches for.
			params.append(ServiceUtility.addToPostParams("redirect_url",
					Constants.serverUrl() + "/payment/ResponseHandler"));
			params.append(ServiceUtility.addToPostParams("cancel_url",
					Constants.serverUrl() + "/payment/ResponseHandler"));
			params.append(ServiceUtility.addToPostParams("language", "EN"));
			params.append(ServiceUtility.addToPostParams("billing_name",
					mainIntent.getStringExtra("billing_name")));
			params.append(ServiceUtility.addToPostParams("billing_address",
					mainIntent.getStringExtra("billing_address")));
			params.append(ServiceUtility.addToPostParams("billing_city",
					mainIntent.getStringExtra("billing_city")));
			params.append(ServiceUtility.addToPostParams("billing_state",
					mainIntent.getStringExtra("billing_state")));
			params.append(ServiceUtility.addToPostParams("billing_zip",
					mainIntent.getStringExtra("billing_zip")));
			params.append(ServiceUtility.addToPostParams("billing_country",
					mainIntent.getStringExtra("billing_country")));
			params.append(ServiceUtility.addToPostParams("billing_tel",
					mainIntent.getStringExtra("billing_tel")));
			params.append(ServiceUtility.addToPostParams("billing_email",
					mainIntent.getStringExtra("billing_email")));
			params.append(ServiceUtility.addToPostParams("delivery_name",
					mainIntent.getStringExtra("delivery_name")));
			params.append(ServiceUtility.addToPostParams("delivery_address",
					mainIntent.getStringExtra("delivery_address")));
			params.append(ServiceUtility.addToPostParams("delivery_city",
					mainIntent.getStringExtra("delivery_city")));
			params.append(ServiceUtility.addToPostParams("delivery_state",
					mainIntent.getStringExtra("delivery_state")));
			params.append(ServiceUtility.addToPostParams("delivery_zip",
					mainIntent.getStringExtra("delivery_zip")));
			params.append(ServiceUtility.addToPostParams("delivery_country",
					mainIntent.getStringExtra("delivery_country")));
			params.append(ServiceUtility.addToPostParams("delivery_tel",
					mainIntent.getStringExtra("delivery_tel")));
			params.append(ServiceUtility.addToPostParams("payment_option",
					mainIntent.getStringExtra("payment_option")));
			params.append(ServiceUtility.addToPostParams("card_type",
					mainIntent.getStringExtra("card_type")));
			params.append(ServiceUtility.addToPostParams("card_name",
					mainIntent.getStringExtra("card_name")));
			params.append(ServiceUtility.addToPostParams("data_accept",
					mainIntent.getStringExtra("data_accept")));
			params.append(ServiceUtility.addToPostParams("issuing_bank",
					mainIntent.getStringExtra("issuing_bank")));
			// The encrypted value goes through chkNull and then the one-argument
			// URLEncoder.encode, which uses the platform default charset.
			params.append(ServiceUtility.addToPostParams("enc_val",
					URLEncoder.encode(ServiceUtility.chkNull(encVal).toString())));
			params.append(ServiceUtility.addToPostParams("emi_plan_id",
					mainIntent.getStringExtra("emi_plan_id")));
			params.append(ServiceUtility.addToPostParams("emi_tenure_id",
					mainIntent.getStringExtra("emi_tenure_id")));
			params.append(ServiceUtility.addToPostParams("cvv_number",
					mainIntent.getStringExtra("cvv_number")));
			params.append(ServiceUtility.addToPostParams("amount",
					mainIntent.getStringExtra("amount")));
			params.append(ServiceUtility.addToPostParams("currency",
					mainIntent.getStringExtra("currency")));
			params.append(ServiceUtility.addToPostParams("card_number",
					mainIntent.getStringExtra("card_number")));
			params.append(ServiceUtility.addToPostParams(
					"customer_identifier",
					mainIntent.getStringExtra("customer_identifier")));
			params.append(ServiceUtility.addToPostParams("expiry_year",
					mainIntent.getStringExtra("expiry_year")));
			params.append(ServiceUtility.addToPostParams("expiry_month",
					mainIntent.getStringExtra("expiry_month")));
			// saveCard is sent only when the Intent carries that extra; the other fields are
			// appended whether or not they are present.
			if (mainIntent.getStringExtra("saveCard") != null) {
				params.append(ServiceUtility.addToPostParams("saveCard",
						mainIntent.getStringExtra("saveCard")));
			}

			// Drops the last character of the joined body before posting, the same trimming
			// applied to the encrypted fields.
			String vPostParams = params.substring(0, params.length() - 1);
			try {
				Log.d(TAG,
						"posting url:Constants.TRANS_URL=" + TRANS_URL);
				// postUrl sends the UTF-8 bytes as a POST body; any exception is printed and the
				// WebView is left without a page.
				webview.postUrl(TRANS_URL,
						EncodingUtils.getBytes(vPostParams, "UTF-8"));

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

	}

}
