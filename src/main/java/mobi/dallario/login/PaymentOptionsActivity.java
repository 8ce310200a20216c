/*
 * Shows a checkout screen that lists payment methods grouped by option and lets the user apply a
 * promo code before picking a card type. onCreate reads intent extras, settings and, when
 * permitted, device identifiers, then wires the listeners. It starts PromoCode if a promo code was
 * passed in and PaymentOptions otherwise; a successful PromoCode chains into PaymentOptions.
 * PaymentOptions posts purchase details to the app server, keeps the returned amount, currency,
 * access code and merchant id in activity fields, then fetches options and card types from an
 * external transaction endpoint. The results are swapped into the lists shared with the adapter on
 * the UI thread, and tapping a card type opens CCAvenueWebViewActivity with those fields as
 * extras.
 */
package mobi.dallario.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.dallario.Constants;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.dto.CardTypeDTO;
import mobi.dallario.dto.PaymentOptionDTO;
import mobi.dallario.enums.Settings;
import mobi.dallario.utility.AnimatedExpandableListView;
import mobi.dallario.utility.PaymentExpandableListAdapter;
import mobi.dallario.utility.ServiceHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionsActivity extends AppCompatActivity {

	private static final String TAG = PaymentOptionsActivity.class.getSimpleName();
	/**
	 * Stays a single space when no contact setting is stored, and is then sent as the billing_tel
	 * extra unchanged.
	 */
	String phone = " ";
	/**
	 * Keyed by each option's payOpt id, in the order the options arrived. Only options that
	 * returned at least one card type get an entry.
	 */
	Map<String, ArrayList<CardTypeDTO>> cardsList = new LinkedHashMap<String, ArrayList<CardTypeDTO>>();

	/**
	 * Replaced on the UI thread in PaymentOptions.onPostExecute, which then tells the adapter
	 * about the change.
	 */
	ArrayList<PaymentOptionDTO> payOptionList = new ArrayList<PaymentOptionDTO>();

	/**
	 * Built over payOptionList and cardsList. PaymentOptions.onPostExecute refills those same
	 * objects in place and then notifies it, so neither field is reassigned.
	 */
	PaymentExpandableListAdapter listAdapter;
	private Map<String, String> paymentOptions = new LinkedHashMap<String, String>();

	/**
	 * amount, currency, access_code, merchant_id and query_id are set from the getPurchaseDetails
	 * response and later copied into the payment intent. query_id starts as the intent extra and
	 * is replaced by the server's value once a fetch succeeds.
	 */
	private String email = "", imei = "", networkOperator = "", serialNo="", voucher_txt="", amount="",currency="", access_code="", merchant_id="", query_id="";
	private String promoCode = "";

	private AnimatedExpandableListView list;
	private LinearLayout hdr, error_holder,layoutInitial,layoutDiscount,layoutFinal,layoutProgress,layoutApplied, promoQue;
	private Button retry;
	private ProgressBar progressBar;
	private TextView payment_hdr_msg,payment_msg,error_msg,initialTxt,discountTxt,finalTxt, progress_txt;
	private LinearLayout layoutVoucher;
	private EditText code;
	/**
	 * These three flags mirror intent extras. The child click handler rereads the extras directly
	 * rather than these fields.
	 */
	private boolean isExisting = false;
	boolean isRenewVoucher = false;
	boolean justRenew = false;
	private Context context;
    /**
     * Holds the retry button's label at click time so it can be sent as an analytics button event.
     */
    private String buttonText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_methods);
		context = getBaseContext();
		context = PaymentOptionsActivity.this;
		hdr = (LinearLayout) findViewById(R.id.hdr);
		error_holder = (LinearLayout) findViewById(R.id.error_holder);

		list = (AnimatedExpandableListView) findViewById(R.id.list);
		retry = (Button) findViewById(R.id.retry);
		error_msg = (TextView) findViewById(R.id.error_msg);
		payment_msg = (TextView) findViewById(R.id.payment_msg);
		payment_hdr_msg = (TextView) findViewById(R.id.payment_hdr_msg);
		progress_txt = (TextView) findViewById(R.id.progress_txt);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		initialTxt=(TextView)findViewById(R.id.initial_txt);
		discountTxt=(TextView)findViewById(R.id.discount_txt);
		finalTxt=(TextView)findViewById(R.id.final_txt);
		layoutInitial=(LinearLayout)findViewById(R.id.layout_initial);
		layoutDiscount=(LinearLayout)findViewById(R.id.layout_discount);
		layoutFinal=(LinearLayout)findViewById(R.id.layout_final);
		layoutProgress=(LinearLayout)findViewById(R.id.layout_progress);
		layoutApplied=(LinearLayout)findViewById(R.id.layout_applied);
		promoQue=(LinearLayout)findViewById(R.id.promo_que);
		code = (EditText) findViewById(R.id.voucher);
		// promo_code and query_id may be absent, leaving null; the check before the first request
		// treats null and "" alike.
		isRenewVoucher = getIntent().getBooleanExtra("renewVoucher",false);
		justRenew = getIntent().getBooleanExtra("justRenew", false);
		promoCode = getIntent().getStringExtra("promo_code");
		query_id = getIntent().getStringExtra("query_id");
		email = getIntent().getStringExtra("user");
		isExisting = getIntent().getBooleanExtra("isExisting", false);
		layoutVoucher = (LinearLayout)findViewById(R.id.layout_voucher);
		String mobileNumber = SelectQueries.getSetting(this, Settings.CONTACT);
		if(!TextUtils.isEmpty(mobileNumber)){
			// the stored contact has a prefix before "-"; keep only the part after it
			phone = mobileNumber.substring(mobileNumber.indexOf("-")+ "-".length() ) ;
			Log.d(TAG, "mobile :"+ mobileNumber + "  " + phone);
		}

		// Device identifiers are only read with READ_PHONE_STATE granted. Otherwise imei,
		// networkOperator and serialNo stay "" and are posted as empty strings.
		if (ContextCompat.checkSelfPermission(PaymentOptionsActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A TelephonyInfo failure only leaves imei empty; the operator and serial number are
			// still read.
			try {
				TelephonyInfo telephonyInfo=TelephonyInfo.getInstance(this);
				imei = telephonyInfo.getImsiSIM1();
			} catch (Exception e) {
				e.printStackTrace();
			}
			networkOperator = telephonyManager.getSimOperator();
			serialNo = ContextCommons.getSerialNumber(context);
		}

		listAdapter = new PaymentExpandableListAdapter(this,payOptionList, cardsList);

		((CheckBox)findViewById(R.id.promo_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Toggles are ignored while a promo request is running (progress row visible), so
				// the voucher and amount rows are not shown or hidden mid-request.
				if(layoutProgress.getVisibility()==View.GONE){
					if(isChecked){
						layoutVoucher.setVisibility(View.VISIBLE);
						// Amount rows come back only if a discount was displayed earlier, which is
						// when initialTxt holds text.
						if(initialTxt.getText().toString()!=null && !initialTxt.getText().toString().equals("")){
							layoutInitial.setVisibility(View.VISIBLE);
							layoutDiscount.setVisibility(View.VISIBLE);
							layoutFinal.setVisibility(View.VISIBLE);
						}
					}else{
						layoutVoucher.setVisibility(View.GONE);
						layoutInitial.setVisibility(View.GONE);
						layoutDiscount.setVisibility(View.GONE);
						layoutFinal.setVisibility(View.GONE);
					}
				}
			}
		});

		findViewById(R.id.ok_voucher).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local shadows the promoCode field; only the typed text is validated and
				// sent.
				String promoCode = code.getText().toString();
				// Requires more than two characters, so "AB" gets the field error and "ABC" starts
				// a PromoCode request.
				if(!"".equals(promoCode) && promoCode.length() > 2 ){
					// Hides the soft keyboard from whichever view has focus before the request
					// starts.
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					new PromoCode(promoCode,query_id).execute();
				}else{
					code.setError("Enter valid promocode");
				}

			}
		});

		findViewById(R.id.edit_promo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens code entry without clearing the displayed amounts, so a new code can
				// replace the applied one.
				layoutApplied.setVisibility(View.GONE);
				promoQue.setVisibility(View.VISIBLE);
				layoutVoucher.setVisibility(View.VISIBLE);
			}
		});

		list.setAdapter(listAdapter);


		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				try {
					// Maps group position to the option's payOpt id, then to its card list and the
					// child index. An option without cards has no map entry, so get returns null
					// and the exception is caught without starting anything.
					CardTypeDTO cardType = cardsList.get(payOptionList.get(groupPosition).getPayOptId()).get(childPosition);
					if(cardType != null ) {
						Log.d(TAG, cardType.toString());
						Intent intent;
						if("OPTCRDC".equalsIgnoreCase(cardType.getPayOptType())){
							intent = new Intent(context, CCAvenueWebViewActivity.class);
						}else{
							intent = new Intent(context, CCAvenueWebViewActivity.class);
						}
						// All payment details come from fields filled by the last successful
						// PaymentOptions run, plus stored settings and the intent extras passed on
						// as they were received.
						intent.putExtra("payment_option", cardType.getPayOptType());
						intent.putExtra("card_type", cardType.getCardType());
						intent.putExtra("card_name", cardType.getCardName());
						intent.putExtra("billing_name", SelectQueries.getSetting(PaymentOptionsActivity.this, Settings.FIRST_NAME));
						intent.putExtra("billing_tel", phone);
						intent.putExtra("billing_country", SelectQueries.getSetting(PaymentOptionsActivity.this, Settings.CITY_COUNTRY));
						intent.putExtra("billing_email", email);
						intent.putExtra("amount", amount);
						intent.putExtra("currency", currency);
						intent.putExtra("customer_identifier", email);
						intent.putExtra("access_code", access_code);
						intent.putExtra("merchant_id", merchant_id);
						intent.putExtra("justRenew", getIntent().getBooleanExtra("justRenew", false));
						intent.putExtra("renewVoucher", getIntent().getBooleanExtra("renewVoucher", false));
						intent.putExtra("isExisting", getIntent().getBooleanExtra("isExisting", false));
						intent.putExtra("isFamily", getIntent().getBooleanExtra("isFamily", false));
						intent.putExtra("truMobile", SelectQueries.getSetting(PaymentOptionsActivity.this, Settings.ALTERNATE_CONTACT));
						intent.putExtra("communication_email", SelectQueries.getSetting(PaymentOptionsActivity.this, Settings.COMMUNICATION_EMAIL));
						startActivity(intent);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				// Returning false reports the click as not consumed.
				return false;
			}
		});

		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {

				// Expansion is driven here with animation; returning true stops the list's default
				// toggle from running as well.
				if (list.isGroupExpanded(groupPosition)) {
					list.collapseGroupWithAnimation(groupPosition);

				} else {
					list.expandGroupWithAnimation(groupPosition);
				}

				return true;
			}
		});
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

			}
		});

		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

			}
		});

		// Chooses the first request: with a promo code, PromoCode runs and its success chains into
		// PaymentOptions; without one, options are fetched directly.
		if (promoCode!=null && !"".equals(promoCode))
			new PromoCode(promoCode,query_id).execute();
		else new PaymentOptions().execute(email);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the language from Commons.getLang before the activity uses
		// it.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a screen event on each resume, not just on first creation.
		Analytics.analyticsData(context,PaymentOptionsActivity.class.getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(menuItem);
	}


	/**
	 * Validates a promo code against the app server off the UI thread. The result amounts are kept
	 * in task fields until onPostExecute applies them.
	 */
	class PromoCode extends AsyncTask<Void, String, Boolean> {

		String promoCode,queryId;
		/**
		 * Stays the shown message when the request throws or returns 200 without a success status;
		 * only non-200 codes replace it.
		 */
		String msg = "Error applying promo code.";
		String initial_amt="",discount="",final_amount="";

		PromoCode(String promoCode,String queryId){
			this.promoCode = promoCode;
			this.queryId = queryId;
		}

		@Override
		protected void onPreExecute() {
			// Showing the progress row also makes the promo checkbox listener ignore toggles until
			// it is hidden again.
			layoutVoucher.setVisibility(View.GONE);
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			URL url;
			// Stays false on any exception, a non-200 code or a status other than "success" (case
			// ignored).
			Boolean status=false;
			try {
				url = new URL(Constants.serverUrl() + "/payment/validatePromoCodeWebService");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/json");

				JSONObject jsonInput= new JSONObject();
				jsonInput.put("promo_code",promoCode);
				jsonInput.put("query_id",queryId);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(jsonInput.toString());
				wr.flush();
				wr.close();

				int responseCode = conn.getResponseCode();
				StringBuffer response = new StringBuffer();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					JSONObject jsonOutput= new JSONObject(response.toString());
					// optString yields "" for missing keys, so a success reply lacking amounts
					// shows empty amount fields rather than failing.
					String strStatus = jsonOutput.optString("status");
					if ("success".equalsIgnoreCase(strStatus)) {
						initial_amt = jsonOutput.optString("amount");
						discount = jsonOutput.optString("discount");
						final_amount = jsonOutput.optString("final_amount");
						status = true;
					}
				}else{
					// Commons.getWSErrors turns the HTTP code into the message shown in the toast
					// and the field error.
					msg = Commons.getWSErrors(context, responseCode);
				}
			}catch (Exception e) {
				e.printStackTrace();

			}
			return status;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			try {
				if (progress != null && progress[0] != null) {
					progress_txt.setText(progress[0]);
				}
			} catch (Exception e) {
			   	e.printStackTrace();
			}
		}
		@Override
		protected void onPostExecute(Boolean success) {

			// On success the discount summary is shown and options are refetched. That run
			// overwrites amount with the server's getPurchaseDetails value after displayDiscount
			// has set it.
			if(success){
				displayDiscount(initial_amt, discount, final_amount);
				Toast.makeText(PaymentOptionsActivity.this, "Promocode applied successfully.", Toast.LENGTH_LONG).show();
				new PaymentOptions().execute(email);
			} else{
				layoutProgress.setVisibility(View.GONE);
				layoutVoucher.setVisibility(View.VISIBLE);
				code.clearFocus();
				code.setError(msg +" Please try valid promocode");
				Toast.makeText(PaymentOptionsActivity.this, msg, Toast.LENGTH_LONG).show();
				// A failed promo check keeps this screen open so another code can be entered.
			}
		}

	}

	/**
	 * Replaces the progress and question rows with the applied summary. It stores the final amount
	 * in the amount field that the payment intent reads.
	 */
	private void displayDiscount(String initialAmount,String discountAmount,String amount){
		layoutProgress.setVisibility(View.GONE);
		layoutApplied.setVisibility(View.VISIBLE);
		promoQue.setVisibility(View.GONE);
		code.clearFocus();
		list.requestFocus();
		this.amount=amount;
		initialTxt.setText(initialAmount);
		discountTxt.setText(discountAmount);
		finalTxt.setText(amount);
		layoutInitial.setVisibility(View.VISIBLE);
		layoutDiscount.setVisibility(View.VISIBLE);
		layoutFinal.setVisibility(View.VISIBLE);
	}

	/**
	 * showProgress, showList and showError each set every view's visibility and text, so calling
	 * any one fully replaces whatever state came before.
	 */
	private void showProgress(String msg){
		hdr.setVisibility(View.GONE);
		payment_msg.setVisibility(View.GONE);
		payment_hdr_msg.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		error_holder.setVisibility(View.GONE);
		error_msg.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
		progress_txt.setText(msg);
		payment_hdr_msg.setText("");
		payment_msg.setText("");
		error_msg.setText("");
	}

	private void showList(String hMsg,String pMsg){
		hdr.setVisibility(View.VISIBLE);
		payment_msg.setVisibility(View.VISIBLE);
		payment_hdr_msg.setVisibility(View.VISIBLE);
		list.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		error_holder.setVisibility(View.GONE);
		error_msg.setVisibility(View.GONE);;
		retry.setVisibility(View.GONE);
		progress_txt.setText("");
		payment_hdr_msg.setText(hMsg);
		payment_msg.setText(pMsg);
		error_msg.setText("");
	}

	private void showError(String msg){
		hdr.setVisibility(View.GONE);
		payment_msg.setVisibility(View.GONE);
		payment_hdr_msg.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		error_holder.setVisibility(View.VISIBLE);
		error_msg.setVisibility(View.VISIBLE);
		retry.setVisibility(View.VISIBLE);
		// A new listener is set on each error, replacing the previous one; each tap starts a fresh
		// PaymentOptions task.
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                buttonText = retry.getText().toString();
                Analytics.buttonEvent(PaymentOptionsActivity.class.getSimpleName(),buttonText);
				new PaymentOptions().execute(email);
			}
		});
		progress_txt.setText("");
		payment_hdr_msg.setText("");
		payment_msg.setText("");
		error_msg.setText(msg);
	}

	/**
	 * Fetches purchase details, then payment options, on one background thread. Parsed results are
	 * staged in fetchedOptions and fetchedCards and only reach the shared lists in onPostExecute.
	 * status begins as "error" with a connectivity message, so an exception before any reply shows
	 * that text.
	 */
	class PaymentOptions extends AsyncTask<String, String, Void> {
		private String status = "error", msg = "Please check internet connectivity";
		private ArrayList<PaymentOptionDTO> fetchedOptions = new ArrayList<PaymentOptionDTO>();
		private Map<String, ArrayList<CardTypeDTO>> fetchedCards = new LinkedHashMap<String, ArrayList<CardTypeDTO>>();
		@Override
		protected Void doInBackground(String[] arg0) {
			try {
				// Each publishProgress value is shown in progress_txt by onProgressUpdate on the
				// UI thread.
				publishProgress("Initialising...");
				URL url = new URL(Constants.serverUrl() + "/payment/getPurchaseDetails");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/json");

				JSONObject input = new JSONObject();
				input.put("email",email);
				input.put("mnc",networkOperator);
				input.put("imei",imei);
				input.put("serial_no",serialNo);

				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(input.toString());
				wr.flush();
				wr.close();
				int responseCode = conn.getResponseCode();
				StringBuffer response = new StringBuffer();
				if(responseCode == 200){
					BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					JSONObject output= new JSONObject(response.toString());
					// The server's msg becomes the list header text when the fetch succeeds.
					status = output.optString("status");
					msg = output.optString("msg");
					if ("success".equalsIgnoreCase(status)) {
						voucher_txt = output.optString("voucher_text");
						amount = output.optString("amount");
						currency = output.optString("currency");
						access_code = output.optString("access_code");
						merchant_id = output.optString("merchant_id");
						query_id = output.optString("query_id");
						publishProgress("Fetching payment options...");
						// The option fetch only runs after a successful purchase-details reply,
						// using the values just stored.
						getPaymentOptions(access_code,currency,amount,email);
					}
				}else{
					status= "error";
					msg = Commons.getWSErrors(context, responseCode);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
		private void getPaymentOptions(String access_code,String currency,String amount,String customer_id){
			JSONArray contacts = null;
			// Resetting status makes the final result depend on this second request alone, even
			// though the first one succeeded.
			status = "error";
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			List<NameValuePair> postParams= new ArrayList<NameValuePair>();
			// The request is built as form name/value pairs, not JSON, with the customer
			// identifier taken from the email.
			postParams.add(new BasicNameValuePair("command","getJsonDataVault"));
			postParams.add(new BasicNameValuePair("access_code",access_code));
			postParams.add(new BasicNameValuePair("currency",currency));
			postParams.add(new BasicNameValuePair("amount",amount));
			postParams.add(new BasicNameValuePair("customer_identifier",customer_id));
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall("https://secure.ccavenue.com/transaction/transaction.do", 2,postParams);

			Log.d("Response: ", "> " + jsonStr);

			// A null or empty reply leaves status "error" and sets the message from the
			// cc_payment_options_json_error resource.
			if (jsonStr != null && !jsonStr.equals("")) {
				try {
					JSONObject payments = new JSONObject(jsonStr);

					// Getting JSON Array node
					if (payments.getString("payOptions") != null) {
						// payOptions holds a JSON array encoded as a string, so it is parsed a
						// second time. A missing key throws JSONException and ends in the error
						// path below.
						contacts = new JSONArray(payments
								.getString("payOptions"));

						// looping through all payment options, skipping OPTIVRS
						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);
							if(!c.getString("payOpt").equals("OPTIVRS")) {
								// The option is added before its cards are parsed, so an option
								// whose cardsList fails to parse still appears as a group with no
								// children.
								fetchedOptions.add(new PaymentOptionDTO(c.getString("payOpt"),c.getString("payOptDesc").toString()));
								paymentOptions.put(c.getString("payOpt"), c.getString("payOptDesc"));
								try {
									// cardsList is also a string-encoded array; a failure here is
									// logged and the loop moves on to the next option.
									JSONArray cardTypes = new JSONArray(c.getString("cardsList"));
									if (cardTypes.length() > 0) {
										fetchedCards.put(c.getString("payOpt"), new ArrayList<CardTypeDTO>());
										for (int cardIdx = 0; cardIdx < cardTypes.length(); ++cardIdx) {
											JSONObject cardJson = cardTypes.getJSONObject(cardIdx);
											// A card missing any required field is logged and
											// skipped; the option's other cards are kept.
											try {
												CardTypeDTO cardTypeDto = new CardTypeDTO();
												cardTypeDto.setCardName(cardJson.getString("cardName"));
												cardTypeDto.setCardType(cardJson.getString("cardType"));
												cardTypeDto.setPayOptType(cardJson.getString("payOptType"));
												cardTypeDto.setDataAcceptedAt(cardJson.getString("dataAcceptedAt"));
												cardTypeDto.setStatus(cardJson.getString("status"));

												fetchedCards.get(c.getString("payOpt")).add(cardTypeDto);
											} catch (Exception e) {
												Log.e(ServiceHandler.class.getSimpleName(), "Error parsing cardType", e);
											}
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "Error parsing payment option", e);
								}
							}
						}
					}
					// Reached whenever the outer JSON parses, even if no option survived the loop,
					// which leads to an empty list rather than an error.
					status = "success";
				} catch (final JSONException e) {
					msg = getString(R.string.cc_payment_options_json_error);
					Log.e(TAG,"Error fetching data from server", e);
				}
			} else {
				msg = getString(R.string.cc_payment_options_json_error);
				Log.e(TAG, "Couldn't get any data from the url");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("Please wait...");
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			try {
				if (progress != null && progress[0] != null) {
					progress_txt.setText(progress[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPostExecute(Void result) {

			// Only the value "error" (case ignored) shows the error view. Any other value,
			// including a non-success status from getPurchaseDetails such as "failed", takes the
			// list branch with empty fetched data.
			if ("error".equalsIgnoreCase(status)) {
				showError(msg);
			} else {
				showList(msg, voucher_txt);
				// Clearing and refilling in place keeps the adapter on the same objects;
				// notifyDataSetChanged then redraws the groups and children.
				payOptionList.clear();
				payOptionList.addAll(fetchedOptions);
				cardsList.clear();
				cardsList.putAll(fetchedCards);
				Log.d(TAG, "paymentOptions="+ paymentOptions);
				Log.d(TAG, "payOptionList="+ payOptionList);
				Log.d(TAG, "cardsList="+ cardsList);
				listAdapter.notifyDataSetChanged();
			}

		}
	}
}
