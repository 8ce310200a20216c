/*
 * Hosts a payment page in a WebView and turns what that page reports into device registration.
 * onCreate reads the start Url, the redirectUrl marker and an analytics prefix from the launching
 * intent, then loads the page if a network is available. The page writes status, voucher,
 * transaction id and an analytics status into activity fields through a JavaScript bridge named
 * "Android". When a finished page's URL contains the redirect marker, the stored status chooses
 * one of three paths: start a RegistrationTask, allow an immediate exit, or keep asking before
 * leaving. Nearly every step sends an analytics event whose name starts with that prefix.
 * GetTransactionId is an AsyncTask that posts device and operator details to the server and, on
 * success, starts the WebView.
 */
package mobi.dallario.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.zendesk.logger.Logger;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.Constants;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.TelephonyInfo;
import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONObject;

/**
 * The lifecycle methods, the WebViewClient callbacks, the JavaScript bridge and the inner task all
 * share these fields. The bridge writes status, voucher and transactionId, and onPageFinished
 * later reads them on the UI thread.
 */
public class PaymentWebviewActivity extends AppCompatActivity {

    private static final String TAG = PaymentWebviewActivity.class.getSimpleName();
    /**
     * Matches, ignoring case, a local part, "@", a domain, a dot and a final suffix of 2 to 4
     * letters. An account name whose last label has five or more letters, or that has no dot after
     * the "@", is not collected in onCreate.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    private String url;
    private Button button_exit;
    private String buttonText;
    /**
     * Set to true by the first onPageFinished. Only that first finished page dismisses the
     * progress dialog; later pages leave it alone.
     */
    private boolean isRedirected;
    /**
     * Set by startDialog and never cleared in this class. Once it is true, neither onPageStarted
     * nor the end of startWebView opens another dialog or issues another load.
     */
    private boolean isOpen;
    private ProgressDialog dialog;
    private String transactionId;
    private String transId;
    private String redirectedUrl;
    String redirectUrl;
    String encVal;
    String html;
    String msg;
    /**
     * Filled by the page through setVoucher and passed to RegistrationTask. It stays empty if the
     * page never calls the bridge.
     */
    private String voucher = "";
    /**
     * Compared case-insensitively with "Success" and "failure" in onPageFinished. The empty
     * default, or any other value, leaves btnStatus at ShowPop.
     */
    private String status = "";
    /**
     * Drives back and home. ShowPop asks for confirmation, Exit finishes at once, and DoNothing
     * ignores the press. Any other string also ignores it, because no branch matches.
     */
    private String btnStatus = "ShowPop";
    private Context context;
    String promoString;
    private String strPromoStatus;
    String mnc;
    String countryCode = "";
    private String deviceLaungage = "";
    byte[] deviceLaungage_byte, userLaungage_byte;
    String email;
    boolean emailVerify;
    /**
     * Filled by GetTransactionId from the package's versionCode. It stays 0 when the package
     * lookup fails or the task never runs.
     */
    int app_version_code = 0;
    private String analytic_status;
    /**
     * Set in onCreate when the stored device id is not reported as dummy. It selects the
     * "renewing" rather than "registering" dialog text and is passed to RegistrationTask.
     */
    boolean renewal = false;
    /**
     * Prefix for analytics event names, taken from the start Url's "analytics" query parameter.
     * For example, analytics=pay_ yields "pay_network_available". If the parameter is absent,
     * getQueryParameter returns null, so event names start with the text "null".
     */
    String analytic = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juno_webview_activity);
        Logger.d(TAG, "inside Oncreate");
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        try {
            mainIntent = getIntent();
            context = this;
            // Url is the first page to load; redirectUrl is the substring onPageFinished searches
            // for in every finished page URL.
            url = getIntent().getStringExtra("Url");
            Logger.d(TAG, "inside onCreate getIntent().getStringExtra(\"Url\"); , url=" + url);
            redirectedUrl = getIntent().getStringExtra("redirectUrl");
            Logger.d(TAG, "inside onCreate getIntent().getStringExtra(\"redirectUrl\"); , redirectUrl=" + redirectedUrl);
            promoString = getIntent().getStringExtra("promo_code");
            mnc = getIntent().getStringExtra("mnc");
            // promo_status is read only when a "data" bundle extra exists; otherwise
            // strPromoStatus stays null.
            if (null != getIntent().getBundleExtra("data"))
                strPromoStatus = getIntent().getBundleExtra("data").getString("promo_status");

            Uri uri = Uri.parse(url);
            uri.getScheme();
            uri.getAuthority();
            uri.getPath();
            uri.getQueryParameterNames();
            analytic = uri.getQueryParameter("analytics");
            Log.d(TAG, "analytic" + analytic);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a network nothing is loaded and no dialog appears, but the account check and
        // action bar setup below still run.
        if (ContextCommons.isNetworkAvailable(this)) {
            Analytics.analyticsData(context, analytic + "network_available");
            Logger.d(TAG, "inside isNetworkAvailable");
            // startWebView runs before email, emailVerify and renewal are set. That order works
            // because those fields are read only in onPageFinished, which the WebView delivers on
            // the UI thread after onCreate has returned.
            startWebView();
        }
        email = getIntent().getStringExtra("user");

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();

        Set<String> emailSet = new HashSet<String>();

        // Only accounts whose names match EMAIL_PATTERN are collected; accounts with other kinds
        // of names are skipped.
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }

        // HashSet.contains uses equals, so the "user" extra must match an account name exactly,
        // including case. A null extra never matches, so emailVerify stays false.
        if (emailSet.contains(email)) {
            emailVerify = true;
        }
        if (!Commons.isIdDummy(SelectQueries.getSetting(context, Settings.DEVICE_ID))) {
            renewal = true;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through MyContextWrapper.wrap with the language from
        // Commons.getLang before the activity attaches it, so later resource lookups go through
        // that wrapped context.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen event on every resume, not only on first creation.
        Analytics.analyticsData(context, PaymentWebviewActivity.class.getSimpleName());
    }

    private void startWebView() {
        Logger.d(TAG, "inside startWebview");
        Analytics.analyticsData(context, analytic + "inside_startWebview"); {
            final WebView webView = (WebView) findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be enabled for the page to call the "Android" bridge registered
            // below.
            webSettings.setJavaScriptEnabled(true);
            // The page calls these methods as window.Android.setStatus(...) and so on. The WebView
            // runs bridge calls on its own background thread, not the UI thread, and each method
            // only logs and stores the value into an activity field.
            class MyJavaScriptInterface {
                @JavascriptInterface
                public void setStatus(String status) {
                    Logger.d(TAG, "status=" + status);
                    PaymentWebviewActivity.this.status = status;
                }

                @JavascriptInterface
                public void setVoucher(String voucher) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("voucher", voucher);
                    Analytics.analyticsData(context, "_set_voucher_post_payment", bundle);
                    Logger.d(TAG, "voucher=" + voucher);
                    PaymentWebviewActivity.this.voucher = voucher;
                }

                @JavascriptInterface
                public void setCPTxnId(String txnId) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("transactionId", txnId);
                    Analytics.analyticsData(context, "_set_txnid", bundle);
                    Logger.d(TAG, "transactionId=" + txnId);
                    PaymentWebviewActivity.this.transactionId = txnId;
                }
                @JavascriptInterface
                public void setAnalyticStatus(String analytic_status) {
                    // The event name is the prefix, "_payment_status_" and the value; for example,
                    // prefix "pay" and status "ok" give "pay_payment_status_ok".
                    Analytics.analyticsData(context, PaymentWebviewActivity.this.analytic+"_payment_status_"+analytic_status);
                    Logger.d(TAG, "analytic_status="+analytic_status);
                    PaymentWebviewActivity.this.analytic_status = analytic_status;
                }
            }

            webView.addJavascriptInterface(new MyJavaScriptInterface(), "Android");
            if (Build.VERSION.SDK_INT >= 21) {
                // The value 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, which lets an HTTPS page
                // load HTTP sub-resources.
                webView.getSettings().setMixedContentMode(0);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("url", url);
                    Analytics.analyticsData(context, analytic+"_page_started", bundle);
                    Logger.d(TAG, analytic+" onPageStarted, url=" + url);
                    super.onPageStarted(view, url, favicon);
                    // This reload branch runs only if both flags are still false. On the normal
                    // path startWebView has already called startDialog, which sets isOpen, so this
                    // callback then only logs.
                    if (!isRedirected && !isOpen) {
                        startDialog();
                        view.loadUrl(url);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    Bundle bundle = new Bundle();
                    if (Build.VERSION.SDK_INT >= 21) {
                        // getStatusCode is read only on API 21 and above; older levels log the
                        // event without a status code.
                        bundle.putSerializable("status_code", errorResponse.getStatusCode());
                        Analytics.analyticsData(PaymentWebviewActivity.this, analytic+"_error_http", bundle);
                    } else {
                        Analytics.analyticsData(PaymentWebviewActivity.this, analytic+"_error_http");
                    }
                    Logger.d(TAG, "onReceivedHttpError, err=" + errorResponse.getData());
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("primary_error", error.getPrimaryError());
                    Analytics.analyticsData(PaymentWebviewActivity.this, analytic+"_error_ssl", bundle);
                    Logger.d(TAG, "onReceivedSslError, error=" + error);
                    // The default WebViewClient handling cancels the load, so an SSL error stops
                    // the page after the event has been logged.
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Bundle bundle = new Bundle();
                    if (error != null) {
                        // On API 23 and above the event name ends with the error code. On lower
                        // levels, a non-null error logs nothing here.
                        if (Build.VERSION.SDK_INT >= 23) {
                            bundle.putString("error_description", String.valueOf(error.getDescription()));
                            Analytics.analyticsData(PaymentWebviewActivity.this, analytic+"_error_" + error.getErrorCode());
                        }
                    } else {
                        Analytics.analyticsData(PaymentWebviewActivity.this, analytic+"_error");
                    }
                    Logger.d(TAG, "inside onReceivedError");
                    // The default implementation forwards main-frame failures to the older
                    // four-argument onReceivedError further down, which is what shows the local
                    // error page on newer platforms.
                    super.onReceivedError(view, request, error);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Logs every resource request. The default implementation returns null, so the
                    // WebView fetches the resource normally.
                    Logger.d(TAG, "request=" + request);
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("url", url);
                    Analytics.analyticsData(context, analytic+"_override_url_loading_api24", bundle);
                    Logger.d(TAG, "For api level bellow 24  shouldOverrideUrlLoading() =" + url);

                    // Both http: and https: URLs start with "http", so every web link stays inside
                    // the WebView.
                    if (url.startsWith("http")) {
                        return false;
                    }
                    if (url.startsWith("sms:")) {
                        handleSMSLink(url);
                        return true;
                    }
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. The page is then reloaded.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                        return true;
                    }


                    // Any other scheme is handed back to the WebView to attempt loading.
                    return false;

                }

                @RequiresApi(api = 21)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Bundle bundle = new Bundle();
                    // At this point, url still resolves to the activity's Url field, because the
                    // local url is declared only on the next lines. The logged bundle therefore
                    // holds the start page, not the requested one.
                    bundle.putSerializable("url", url);
                    Analytics.analyticsData(context, analytic+"_override_url_loading_api24", bundle);
                    Logger.d(TAG, "from_api_level_24_inside_shouldOverrideUrlLoading() =" + request);
                    String url = request.getUrl().toString();

                    if (url.startsWith("http")) {
                        return false;
                    }
                    if (url.startsWith("sms:")) {
                        handleSMSLink(url);
                        return true;
                    }
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                        return true;
                    }
                    return false;
                }

                // Converts an sms: link into an ACTION_SENDTO intent. For
                // "sms:12345?body=Hi%20there", the recipient is "12345" and the message body is
                // "Hi there".
                protected void handleSMSLink(String url) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    Analytics.analyticsData(context, analytic+"_open_sms_link", bundle);

                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    // Splitting on ":" or "?" turns "sms:12345?body=x" into "sms", "12345" and
                    // "body=x". With "sms:?body=x" the middle part is empty, so the intent gets a
                    // bare "smsto:".
                    String[] parts = url.split("[:?]");
                    String phoneNumber = parts.length > 1 ? parts[1] : "";
                    if (!TextUtils.isEmpty(phoneNumber))
                        sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
                    else
                        sendIntent.setData(Uri.parse("smsto:"));

                    if (url.contains("body=")) {
                        // Everything after the first "body=" is taken; a later "body=" in the same
                        // URL would cut the text there. The part is URL-decoded as UTF-8, so "%20"
                        // becomes a space.
                        String[] bodyParts = url.split("body=");
                        String smsBody = bodyParts.length > 1 ? bodyParts[1] : "";
                        try {
                            smsBody = URLDecoder.decode(smsBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(smsBody))
                            sendIntent.putExtra("sms_body", smsBody);
                    }

                    // Checking resolveActivity first avoids starting an intent that no installed
                    // app handles; in that case a toast is shown instead.
                    if (sendIntent.resolveActivity(getPackageManager()) != null)
                        startActivity(sendIntent);
                    else
                        Toast.makeText(context, "No SMS app found.", Toast.LENGTH_SHORT).show();
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(webView, url);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("url", url);
                    Analytics.analyticsData(context, analytic+"_page_finished", bundle);
                    Logger.d(TAG, "inside onPageFinished, url=" + url);

                    // Only the first finished page dismisses the dialog, because isRedirected
                    // becomes true on the next line and stays true.
                    if (!isRedirected) {
                        stopDialog();
                    }

                    isRedirected = true;

                    // The check is a substring match, so the redirect URL with extra query
                    // parameters still matches.
                    if (url.indexOf(redirectedUrl) != -1) {
                        Log.d(TAG, "inside onPageFinished, loading url");

                        // Asks the page to pass its html element's inner markup to a processHTML
                        // function on a window.HTMLOUT object.
                        webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

                        // The page must have called setStatus before this page finishes; if it has
                        // not, status is still empty and btnStatus becomes ShowPop.
                        if ("Success".equalsIgnoreCase(status)) {
                            Logger.d(TAG, "inside onPageFinished, status=" + status);
                            getIntent().getBooleanExtra("justRenew", false);
                            boolean renewVoucher = getIntent().getBooleanExtra("renewVoucher", false);
                            Analytics.analyticsData(context, analytic+"_start_registration");
                            Logger.d(TAG, "inside calling  RegistrationTask=");
                            // Starts registration using values gathered earlier: the voucher, the
                            // "user" email passed twice, renewal, the renewVoucher and isFamily
                            // extras, emailVerify, and the transaction id the page supplied.
                            new RegistrationTask(context, voucher, "", "", email, "", "", "", "", "", renewal, renewVoucher, emailVerify, email, getIntent().getBooleanExtra("isFamily", false), transactionId) {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // Hides any earlier error text and replaces the dialog field
                                    // with a non-cancelable dialog whose message depends on
                                    // renewal. Any exception here is only printed, so the task
                                    // still runs.
                                    try {
                                        TextView text = (TextView) findViewById(R.id.error);
                                        text.setVisibility(View.INVISIBLE);
                                        PaymentWebviewActivity.this.dialog = new ProgressDialog(PaymentWebviewActivity.this.context);
                                        if (PaymentWebviewActivity.this.renewal) {
                                            PaymentWebviewActivity.this.dialog.setMessage(PaymentWebviewActivity.this.context.getResources().getString(R.string.renewing_your_subscription));
                                        } else {
                                            PaymentWebviewActivity.this.dialog.setMessage(PaymentWebviewActivity.this.context.getResources().getString(R.string.registering_your_device));
                                        }
                                        PaymentWebviewActivity.this.dialog.setCancelable(false);
                                        PaymentWebviewActivity.this.dialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void afterExecution(String[] result) {
                                    Analytics.analyticsData(PaymentWebviewActivity.this.context, PaymentWebviewActivity.this.analytic+"_registration_result_"+ result);
                                    Logger.d(PaymentWebviewActivity.TAG, "inside RegistrationTask afterExecution,result=" + result);
                                    try {
                                        if (PaymentWebviewActivity.this.dialog.isShowing()) {
                                            PaymentWebviewActivity.this.dialog.dismiss();
                                        }
                                        TextView text = (TextView) findViewById(R.id.error);

                                        // Anything other than exactly two strings shows the
                                        // generic error. With two strings, a first element of
                                        // "success" in any case takes the success branch;
                                        // otherwise, for example for {"fail", "Voucher expired"},
                                        // the second string is shown as the error.
                                        if (result == null || result.length != 2) {
                                            text.setVisibility(View.VISIBLE);
                                            text.setText(R.string.error_encountered_while);
                                        } else if ("success".equalsIgnoreCase(result[0])) {
                                            new Intent(PaymentWebviewActivity.this.context, IntroductionActivity.class);
                                        } else {
                                            text.setVisibility(View.VISIBLE);
                                            text.setText(result[1]);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                                    .execute();
                            // Set right after the task starts, so back and home are ignored while
                            // registration runs and after it finishes.
                            btnStatus = "DoNothing";
                        } else if ("failure".equalsIgnoreCase(status)) {
                            // A reported failure lets back and home close the activity without
                            // confirmation.
                            btnStatus = "Exit";
                        } else
                            btnStatus = "ShowPop";


                    }
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // Replaces the failed page with the bundled error page before logging the
                    // error code, description and failing URL.
                    webView.loadUrl("file:///android_asset/Error_page.htm");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("description", description);
                    bundle.putSerializable("failingUrl", failingUrl);
                    Analytics.analyticsData(context, analytic+"_error_" + errorCode, bundle);
                    Logger.d(TAG, "onReceivedError, errorCode=" + errorCode + "description" + description + "failingUrl" + failingUrl);
                }
            });
            // The initial load. startDialog sets isOpen first, so the onPageStarted callback for
            // this load does not reload.
            if (!isRedirected && !isOpen) {
                startDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", url);
                Analytics.analyticsData(this, analytic+"_load_url", bundle);
                webView.loadUrl(url);
            }

        }

    }

    // Asks for confirmation before leaving a transaction that is still in progress.
    @Override
    public void onBackPressed() {
        Logger.d(TAG, "inside onBackPressed");
        if ("ShowPop".equals(btnStatus)) {
            new AlertDialog.Builder(this);
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.are_you_sure_you_want_to_cancel_this_transaction)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Analytics.analyticsData(context, analytic+"_back_btn_click_yes");
                            Logger.d(TAG, "inside onBackPressed Click Yes Button");
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            Logger.d(TAG, "inside onBackPressed Click No Button");
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else if ("Exit".equals(btnStatus))
            finish();
        else if ("DoNothing".equals(btnStatus)) {
            //do Nothing
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field, so stopDialog can only dismiss the
     * most recent one.
     */
    private void startDialog() {
        isOpen = true;
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
    }

    private void stopDialog() {
        // Safe to call repeatedly or before any dialog exists; it dismisses only a dialog that is
        // still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Holds the launching intent, assigned in onCreate.
     */
    Intent mainIntent;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.d(TAG, "Click home button");
                // The same three-way choice as onBackPressed, except that a "no" click is also
                // logged here.
                if ("ShowPop".equals(btnStatus)) {
                    new AlertDialog.Builder(this);
                    new android.app.AlertDialog.Builder(this)
                            .setMessage(R.string.are_you_sure_you_want_to_cancel_this_transaction)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Analytics.analyticsData(context, analytic+"_home_btn_click_yes");
                                    Logger.d(TAG, "inside home Click Yes Button");
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    Analytics.analyticsData(context, analytic+"_home_btn_click_no");
                                    Logger.d(TAG, "inside home Click No Button");
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else if ("Exit".equals(btnStatus))
                    finish();
                else if ("DoNothing".equals(btnStatus)) {
                    //do Nothing
                }

        }
        // Every item, including home after the handling above, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from a destroy caused by a configuration change, so
        // only the former is logged.
        if (this.isFinishing()) {
            Analytics.analyticsData(this, "PaymentWebviewActivity_finish");
        }
    }

    /**
     * Collects identifiers, language and operator details, posts them as JSON to the server and
     * stores the returned trans_id in the activity's transId. On success it starts the WebView; on
     * failure it shows errMsg in a toast.
     */
    class GetTransactionId extends AsyncTask<Void, Void, Boolean> {

        private final String TAG = ActivityMyDetails.class.getSimpleName();
        JSONObject json;
        String errMsg, fullName, contact, country;

        private Context context;

        public GetTransactionId(Context context) {
            // The default message is kept unless a later step replaces it, for example on a
            // missing network or a non-403 HTTP error.
            this.errMsg = context.getResources().getString(R.string.error_while_sending_details);
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!ContextCommons.isNetworkAvailable(context)) {
                    errMsg = context.getResources().getString(R.string.no_internet_available);
                    return false;
                }
                // Both values start as "N.A" and keep it if TelephonyInfo throws. The values are
                // read through getImsiSIM1 and getImsiSIM2.
                String imei1, imei2 = imei1 = "N.A";
                try {
                    TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
                    imei1 = telephonyInfo.getImsiSIM1();
                    imei2 = telephonyInfo.getImsiSIM2();
                } catch (Exception ignore) {
                }
                // get user selected pre-defined language
                String localeTemp = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
                // Stores the device language and the saved user language as UTF-8 bytes in the
                // activity's fields. If the saved setting is null, getBytes throws and the outer
                // catch returns false.
                PaymentWebviewActivity.this.deviceLaungage = Locale.getDefault().getLanguage();
                PaymentWebviewActivity.this.deviceLaungage_byte = deviceLaungage.getBytes("UTF-8");
                PaymentWebviewActivity.this.userLaungage_byte = localeTemp.getBytes("UTF-8");


                // Any value still at -1 when sent means that source gave no operator code.
                int mcc = -1, mcc2 = -1, mnc = -1, mnc2 = -1, mcc_gen = -1, mnc_gen = -1;
                // country code and app version are only stored when the operator lookup succeeded
                try {
                    if (Build.VERSION.SDK_INT >= 22) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                            if (subscriptionInfos != null) {
                                // Index 0 fills mcc and mnc, and every later index overwrites mcc2
                                // and mnc2, so with three subscriptions the third wins. Without
                                // READ_PHONE_STATE, or with a null list, all stay -1.
                                for (int i = 0; i < subscriptionInfos.size(); i++) {
                                    Log.d(TAG, "subscriptionInfo = " + subscriptionInfos.get(i));
                                    if (i == 0) {
                                        mcc = subscriptionInfos.get(i).getMcc();
                                        mnc = subscriptionInfos.get(i).getMnc();
                                    } else {
                                        mcc2 = subscriptionInfos.get(i).getMcc();
                                        mnc2 = subscriptionInfos.get(i).getMnc();
                                    }
                                }
                            }
                        }

                    } else {
                        // Below API 22 the first three digits are the country code and the rest
                        // are the network code. For example, a SIM operator of "310260" gives mcc
                        // 310 and mnc 260. Only this branch fills the network-based mcc_gen and
                        // mnc_gen.
                        TelephonyManager tel = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE));
                        String simOperator = tel.getSimOperator();
                        if (simOperator != null && !"".equals(simOperator)) {
                            mcc = Integer.parseInt(simOperator.substring(0, 3));
                            mnc = Integer.parseInt(simOperator.substring(3));
                        }
                        String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
                        if (!TextUtils.isEmpty(networkOperator)) {
                            mcc_gen = Integer.parseInt(networkOperator.substring(0, 3));
                            mnc_gen = Integer.parseInt(networkOperator.substring(3));
                        }
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // The SIM's ISO country code, upper-cased, goes into both the activity field
                    // and the stored setting. The JSON body below reads it back from the setting.
                    String country_code = telephonyManager.getSimCountryIso().toUpperCase();
                    PaymentWebviewActivity.this.countryCode = country_code;
                    InsertQueries.setSetting(PaymentWebviewActivity.this, Settings.COUNTRY_CODE, countryCode);
                    try {
                        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        app_version_code = pinfo.versionCode;
                        InsertQueries.setSetting(PaymentWebviewActivity.this, Settings.APPVERSIONCODE, Integer.valueOf(app_version_code));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String sno = ContextCommons.getSerialNumber(context);
                URL url = new URL(Constants.serverUrl() + "/payment/JunoGetTid");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                JSONObject obj = new JSONObject();
                // Builds the request body. Putting networkMcc and networkMnc a second time
                // replaces the first entries with the same values, so each key appears once.
                obj
                        .put("device_id", SelectQueries.getSetting(context, Settings.DEVICE_ID))
                        .put("imei1", imei1)
                        .put("imei2", imei2)
                        .put("sno", sno)
                        .put("networkMcc", mcc_gen)
                        .put("networkMnc", mnc_gen)
                        .put("mnc", mnc)
                        .put("mcc", mcc)
                        .put("mcc2", mcc2)
                        .put("mnc2", mnc2)
                        .put("networkMnc", mnc_gen)
                        .put("networkMcc", mcc_gen)
                        .put("country_code", SelectQueries.getSetting(context, Settings.COUNTRY_CODE))
                        .put("app_version_code", app_version_code);
                DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                // writeBytes sends only the low byte of each char, so the body matches the JSON
                // text exactly only when that text is ASCII.
                dos.writeBytes(obj.toString());
                dos.flush();
                dos.close();

                int responseCode = con.getResponseCode();
                StringBuffer response = new StringBuffer();
                boolean success = false;

                // Only HTTP 200 is parsed. The lines are joined without separators, which is
                // enough for a JSON body.
                if (responseCode == 200) {
                    InputStream inputStream = con.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

                    String s;
                    while ((s = in.readLine()) != null) {
                        response.append(s);
                    }

                    in.close();

                    json = new JSONObject(response.toString());
                    // Only a status of exactly "success" counts. A missing trans_id makes
                    // getString throw, and the catch then returns false.
                    if ("success".equals(json.optString("status"))) {
                        transId = json.getString("trans_id");
                        success = true;
                    }
                } else {
                    // A 403 keeps the default error message; any other non-200 code shows the
                    // server's HTTP reason phrase.
                    if (responseCode != 403) {
                        errMsg = con.getResponseMessage();
                    }
                }
                con.disconnect();
                return success;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. True starts the WebView; otherwise the toast shows whatever
            // errMsg was set last.
            if (result)
                startWebView();
            else
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
        }
    }


}
