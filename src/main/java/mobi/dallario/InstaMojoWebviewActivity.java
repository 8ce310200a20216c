/*
 * Asks the app server for a payment request on a worker thread, opens the returned redirect page
 * in a WebView, and then registers or renews the device with whatever voucher the page reported.
 * onCreate starts RenderView at once; its background step records serviceHost and the server's
 * status and redirectUrl, and its UI step builds the WebView. While pages load, the WebView client
 * keeps pageUrl current, and the JavaScript bridge overwrites status and voucher only while
 * isServicePage accepts that URL. The next button reads those shared fields when it builds a
 * RegistrationTask, so a voucher posted by the page before the tap is the one sent. One dialog
 * field is shared by every progress dialog these steps open and close.
 */
package mobi.dallario;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.CCAvenueWebViewActivity;
import mobi.dallario.login.RegistrationTask;

import org.json.JSONObject;

public class InstaMojoWebviewActivity extends Activity {
    private static final String TAG = CCAvenueWebViewActivity.class
            .getSimpleName();
    private ProgressDialog dialog;
    private Context context;
    private boolean isRedirected;
    private String voucher = "";
    private String status = "";
    /**
     * Written by WebView callbacks on the UI thread and read by the bridge methods, which WebView
     * calls on its own thread, so it is volatile.
     */
    private volatile String pageUrl;
    /**
     * Set on RenderView's worker thread before any page loads and read from the bridge thread;
     * until it is set, isServicePage rejects every call.
     */
    private volatile String serviceHost;
    /**
     * Keeps only device account names shaped like an address, letters in any case, with a two- to
     * four-letter final label.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    String promoString, query_id, jsonStr, mnc, html, email, redirectUrl, encVal, btnText,msg;
    Button button_next, button_exit;
    boolean emailVerify = false;
    Intent mainIntent;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccavenue_webview);
        button_next = (Button) findViewById(R.id.next);
        button_exit = (Button) findViewById(R.id.exit);
        mainIntent  = getIntent();
        context = this; 

        promoString = getIntent().getStringExtra("promoCode");
        if (promoString == null) {
            promoString = "";
        }
        query_id = getIntent().getStringExtra("query_id");
        if (query_id == null) {
            query_id = "";
        }
        jsonStr = getIntent().getStringExtra("jsonObject");
        mnc = getIntent().getStringExtra("mnc");
        new RenderView().execute();
        HashMap<String, String> params = new HashMap<>();
        params.put("cc Ave", "cc Ave");
        email =  SelectQueries.getSetting(this, Settings.EMAIL_ID);
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<>();
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        if(emailSet.contains(email)){
            emailVerify = true;
        }

        boolean justRenew = getIntent().getBooleanExtra("justRenew",false);
        final boolean renewVoucher = getIntent().getBooleanExtra("renewVoucher",false);

        // Each tap builds a fresh task from the launch extras. The voucher is the value the bridge
        // last stored, or "" if the page never called setVoucher, and the password and billing
        // address are always sent empty.
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnText = button_next.getText().toString();
                Analytics.buttonEvent(InstaMojoWebviewActivity.class.getSimpleName(),btnText);
                boolean renw = renewVoucher;
                String name= mainIntent.getStringExtra("billing_name");
                String pass="";
                String bill_add = "";
                String mail = mainIntent.getStringExtra("billing_email");
                String bill_no = mainIntent.getStringExtra("billing_tel");
                String truMobileNo = getIntent().getStringExtra("truMobile");
                boolean isFamilyEnabled = getIntent().getBooleanExtra("isFamily",false);
                String countryCode= mainIntent.getStringExtra("billing_country");
                String communicationEmailId = SelectQueries.getSetting(InstaMojoWebviewActivity.this,Settings.COMMUNICATION_EMAIL);
                // A stored communication email that is null or empty is replaced by the
                // billing_email extra, so the task gets a null value only if that extra is missing
                // too.
                if(communicationEmailId == null || "".equalsIgnoreCase(communicationEmailId)){
                    communicationEmailId = mail;
                }
                RegistrationTask registrationTask = new RegistrationTask(context, voucher, name, pass, mail, bill_no, truMobileNo, countryCode,
                        bill_add, "", justRenew, renw, emailVerify, communicationEmailId, isFamilyEnabled, "") {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        try {
                            TextView error = (TextView) findViewById(R.id.error);
                            error.setVisibility(View.INVISIBLE);
                            dialog = new ProgressDialog(context);
                            // Either launch flag, justRenew or renewVoucher, selects the renewal
                            // wording; only when both are false does the dialog say it is
                            // registering.
                            if (renw || justRenew) {
                                dialog.setMessage("Renewing your subscription. Please wait...");
                            } else {
                                dialog.setMessage("Registering your device. Please wait...");
                            }
                            dialog.setCancelable(false);
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterExecution(String[] strings) {
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            TextView error = (TextView) findViewById(R.id.error);
                            TextView next = (TextView) findViewById(R.id.next);
                            // The task's result must have exactly two entries, a status and a
                            // message; null or any other length gets a generic error, and the
                            // button is relabelled Retry so a second tap runs a new task.
                            if (strings == null || strings.length != 2) {
                                error.setVisibility(View.VISIBLE);
                                error.setText("Error encountered while registering device");
                                next.setText("Retry");
                                return;
                            }
                            if ("success".equalsIgnoreCase(strings[0])) {
                                Intent i = new Intent(context, IntroductionActivity.class);
                            } else {
                                // On a non-success status the server's message in strings[1] is
                                // shown, and the same button retries the registration with the
                                // current voucher.
                                error.setVisibility(View.VISIBLE);
                                error.setText(strings[1]);
                                next.setText("Retry");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                registrationTask.execute();
            }
        });
        button_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnText = button_exit.getText().toString();
                Analytics.buttonEvent(InstaMojoWebviewActivity.class.getSimpleName(),btnText);
                finish();
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, InstaMojoWebviewActivity.class.getSimpleName());
    }

    /**
     * Fetches the payment redirect URL off the UI thread and, on success, builds and loads the
     * WebView; on failure it closes the activity.
     */
    private class RenderView extends AsyncTask<Void, Void, Boolean> {

        private String orderId, rsaKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(InstaMojoWebviewActivity.this);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                URL obj = new URL(Constants.serverUrl() + "/payment/getInstamojoPaymentRequest");
                // Recorded before the request is sent so the bridge can compare later page hosts
                // against the server's host, even if the request then fails.
                serviceHost = obj.getHost();
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("promo_code", promoString);
                jsonObject.put("query_id", query_id);
                Log.d(TAG,"email="+email);
                // If no email was stored when onCreate ran, it is read again here. A value that is
                // still null goes into the body as the text "null", because of the string
                // concatenation below.
                if(email == null){
                    email = SelectQueries.getSetting(InstaMojoWebviewActivity.this, Settings.EMAIL_ID);
                }
                jsonObject.put("billing_email", ""+email);
                jsonObject.put("mnc", mnc);
                jsonObject.put("contact_no", SelectQueries.getSetting(InstaMojoWebviewActivity.this, Settings.CONTACT));
                jsonObject.put("billing_name", SelectQueries.getSetting(InstaMojoWebviewActivity.this, Settings.FIRST_NAME));
                jsonObject.put("jsonObject",jsonStr);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                int responseCode = conn.getResponseCode();
                StringBuffer response = new StringBuffer();
                // Only a 200 reply is parsed. Its lines are joined without separators, and a
                // missing status or msg key reads as "". Any other code sets status to error and
                // takes its message from Commons.getWSErrors. An exception in this block leaves
                // result false.
                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String decodedString;

                    while ((decodedString = br.readLine()) != null) {
                        response.append(decodedString);
                    }
                    br.close();

                    JSONObject respJson = new JSONObject(response.toString());
                    status = respJson.optString("status");
                    msg = respJson.optString("msg");
                    // result becomes true only when the server's status is success, in any letter
                    // case, and only then is redirectUrl read; success with no redirect_url key
                    // gives "".
                    if ("success".equalsIgnoreCase(status)) {
                        redirectUrl = respJson.optString("redirect_url");
                        result = true;
                    }
                } else {
                    status = "error";
                    msg = Commons.getWSErrors(context, responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Any failure shows the server or error message as a toast and closes the activity, so
            // no WebView is ever set up.
            if (!res) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            WebView instaWebView = (WebView) findViewById(R.id.webview);
            // Bridge methods ignore calls unless the current page has the server's scheme and
            // host; see isServicePage.
            instaWebView.getSettings().setJavaScriptEnabled(true);
            instaWebView.addJavascriptInterface(new MyJavaScriptInterface(), "Android");
            // The mixed-content setting exists only from Lollipop on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instaWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            instaWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {
                    Log.d(TAG,"onPageStarted, url="+urlNewString);
                    // pageUrl tracks the page now loading, so bridge calls made from that page are
                    // checked against its address.
                    pageUrl = urlNewString;
                    super.onPageStarted(view, urlNewString, bitmap);
                    // Until the first page finishes, each page start opens a new progress dialog
                    // and loads the same URL again. The dialog field keeps only the latest one, so
                    // stopDialog dismisses only that dialog.
                    if (!isRedirected) {
                        startDialog();
                        view.loadUrl(urlNewString);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    Log.d(TAG,"onReceivedHttpError, err="+errorResponse);
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Log.d(TAG,"onReceivedSslError, error="+error);
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.d(TAG,"inside onReceivedError");
                    super.onReceivedError(view, request, error);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    Log.d(TAG,"request="+request);
                    return super.shouldInterceptRequest(view, request);
                }
                @Override
                public void onPageFinished(final WebView view, String url) {
                    super.onPageFinished(instaWebView, url);
                    pageUrl = url;
                    Log.d(TAG,"inside onPageFinished, url="+url);
                    // The dialog is closed only on the first finished page; setting isRedirected
                    // afterwards makes later starts and finishes skip the dialog and the reload.
                    if (!isRedirected) {
                        stopDialog();
                    }
                    isRedirected = true;
                    // Applies to any URL that contains the server's response-handler path. The
                    // script wraps the page's html inner markup in head tags and passes it to
                    // window.HTMLOUT.processHTML.
                    if (url.indexOf("payment/InstamojoResponseHandler") != -1) {
                        Log.d(TAG,"inside onPageFinished, loading url");
                        instaWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        // status here is the server's value unless the bridge has since replaced
                        // it. Only success shows the next button, labelled Finish, which starts
                        // registration.
                        if("success".equalsIgnoreCase(status)){
                            Button next = (Button) findViewById(R.id.next);
                            next.setVisibility(View.VISIBLE);
                            next.setText("Finish");
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    instaWebView.loadUrl("file:///android_asset/Error_page.htm");
                }

            });
            try {
                String urlStr = redirectUrl;
                Log.d(TAG, "posting url:Constants.TRANS_URL=https://secure.ccavenue.com/transaction/initTrans");
                instaWebView.loadUrl(urlStr);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposed to page script as the object Android. Each setter drops the call unless the page now
     * loaded is on the server's scheme and host.
     */
    private class MyJavaScriptInterface {
        @JavascriptInterface
        public void setStatus(String s) {
            Log.d(TAG, "status=" + s);
            if (!isServicePage()) {
                return;
            }
            // Replaces the server's status, which onPageFinished checks before it offers the
            // Finish button.
            status = s;
        }

        @JavascriptInterface
        public void setVoucher(String v) {
            Log.d(TAG, "voucher=" + v);
            if (!isServicePage()) {
                return;
            }
            // Stored for the next tap of the next button, which hands it to RegistrationTask.
            voucher = v;
        }
    }
    /**
     * Returns false until both pageUrl and serviceHost are set. The scheme must be that of the
     * configured server address, and the host is compared case-insensitively without the port.
     */
    private boolean isServicePage() {
        String url = pageUrl;
        String host = serviceHost;
        if (url == null || host == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The scheme is read from Constants.serverUrl() on each call, while the host is the one
        // saved in doInBackground.
        return Uri.parse(Constants.serverUrl()).getScheme().equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }
    /**
     * Replaces the shared dialog field, so any dialog opened earlier stays up unless it was
     * already dismissed.
     */
    private void startDialog() {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
    }
    private void stopDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
