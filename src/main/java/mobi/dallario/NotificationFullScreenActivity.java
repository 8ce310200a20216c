/*
 * Shows one notification full screen. onCreate parses the JSON from the intent's notification
 * extra into a header, an HTML body, a locally cached image and one action button. The button's
 * target is kept in url and deeplinkUrl, which openUrl later reads: a web url opens an in-app web
 * view, while a subscribe or plans deep link first runs NewStartTask. That task posts the stored
 * email and device identifiers to the login endpoint in the background, then starts a settings
 * download and routes to the deep link. The mAuthTask field lets only one task run at a time.
 */
package mobi.dallario;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Deeplinks;
import mobi.dallario.enums.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationFullScreenActivity.java: Open the notification in fullScreen
 */

public class NotificationFullScreenActivity extends AppCompatActivity {
    private static final String TAG = NotificationFullScreenActivity.class.getSimpleName();
    private TextView headerTxt;
    private Button urlTxtBtn;
    WebView descriptionTxt;
    private ImageView fullImage;
    /**
     * onCreate sets url and deeplinkUrl and openUrl reads them. A non-empty url always takes
     * precedence over the deep link.
     */
    private String url, notiJson, deeplinkUrl;
    private Context context;
    String subtxt1, subtxt2, subtxt3, btn1, btn2, btn3, possibleEmail, btnText;

    /*
     * Assign values to the object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_fullscreen);

        // This context is kept for the analytics call in onResume and for the error-message lookup
        // in the background task.
        context = getBaseContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fullImage = (ImageView) findViewById(R.id.image_view);
        descriptionTxt = (WebView) findViewById(R.id.descriptionNoti);
        headerTxt = (TextView) findViewById(R.id.headerNoti);
        urlTxtBtn = (Button) findViewById(R.id.urlBtn);
        // The extra is expected to be a JSON string with a details object holding header,
        // description, image, url, url_text, deeplink and deeplink_text.
        notiJson = getIntent().getStringExtra("notification");
        Log.d(TAG, " notiJson = " + notiJson);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle("Brightline");
        Typeface collapsedAndExpandedTitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/handgotn.ttf");


        collapsingToolbarLayout.setCollapsedTitleTypeface(collapsedAndExpandedTitleTypeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(collapsedAndExpandedTitleTypeface);
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor("#69BD45"));
        collapsingToolbarLayout.setExpandedTitleColor(Color.parseColor("#69BD45"));


        // getString throws JSONException when any of these keys is missing. The catch below then
        // skips all remaining view setup, leaving the layout's defaults.
        try {
            JSONObject jsonObject = new JSONObject(notiJson);
            jsonObject = jsonObject.getJSONObject("details");
            String description = jsonObject.getString("description");
            description = Commons.decodeString(description);
            String header = jsonObject.getString("header");
            header = Commons.decodeString(header);
            String image = jsonObject.getString("image");
            // Only the name after the last slash is kept. For "a/b/pic.png", lastIndexOf gives 3,
            // so imgUrl is "pic.png"; with no slash it gives -1, so the whole string is used.
            String imgUrl = image.substring(image.lastIndexOf("/") + 1);
            String path = Constants.FLDR_NOTIFICATIONS_IMAGES + imgUrl;
            url = jsonObject.getString("url");
            url = Commons.decodeString(url);
            String url_text = Commons.decodeString(jsonObject.getString("url_text"));
            deeplinkUrl = jsonObject.getString("deeplink");
            deeplinkUrl = Commons.decodeString(deeplinkUrl);
            String deeplink_text = Commons.decodeString(jsonObject.getString("deeplink_text"));

            final File imgFile = new File(path);
            // The image is shown only if it already exists in the local notifications folder;
            // nothing is downloaded here.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                fullImage.setImageBitmap(myBitmap);
            }

            // With a url, the button shows url_text. With no url but a deep link, it shows
            // deeplink_text. With neither, it stays invisible.
            if ("".equals(url)) {
                urlTxtBtn.setVisibility(View.INVISIBLE);
                if ("".equals(deeplinkUrl)) {
                    urlTxtBtn.setVisibility(View.INVISIBLE);
                } else {


                    urlTxtBtn.setVisibility(View.VISIBLE);
                    urlTxtBtn.setText(deeplink_text);
                    // url is already empty in this branch, and keeping it empty is what sends
                    // openUrl down the deep-link path.
                    url = "";
                }

            } else {

                urlTxtBtn.setVisibility(View.VISIBLE);
                urlTxtBtn.setText(url_text);
            }

            headerTxt.setText(Html.fromHtml(header));
            descriptionTxt.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before the activity's resources are used, makes the layout and strings
        // follow the language from Commons.getLang.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    /*
     * Capture analytics data
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, NotificationFullScreenActivity.class.getSimpleName());
    }

    public void replaceParams(String params) {

    }

    /**
     * To open the url of the screen
     *
     * @param view
     */
    public void openUrl(View view) {
        // A non-empty url opens Webview_activity. Otherwise a deep link matching SUBSCRIBE or
        // PLANS, ignoring case, starts the login task if an email is stored, or opens
        // SplashScreenActivity if not. Any other deep link only logs the button event.
        try {
            btnText = urlTxtBtn.getText().toString();
            Analytics.buttonEvent(NotificationFullScreenActivity.class.getSimpleName(), btnText);
            if (url != null && !"".equals(url)) {
                Intent intent = new Intent(this, Webview_activity.class);
                intent.putExtra("url", url);
                startActivity(intent);

            } else if (Deeplinks.SUBSCRIBE.toString().equalsIgnoreCase(deeplinkUrl) || Deeplinks.PLANS.toString().equalsIgnoreCase(deeplinkUrl)) {
                String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
                if (!"".equals(email)) {
                    // A running task keeps its place, and mAuthTask returns to null in
                    // onPostExecute or onCancelled. So repeated taps start at most one request.
                    if (mAuthTask != null) {
                        return;
                    }
                    mAuthTask = new NewStartTask(email, deeplinkUrl);
                    mAuthTask.execute((Void) null);
                } else {
                    startActivity(new Intent(this, SplashScreenActivity.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
	 * Handle back press
	 */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Represents an asynchronous startApp task
     * <p>
     * Used to validate the email
     */
    private NewStartTask mAuthTask = null;

    /**
     * AsyncTask to verify Start
     */
    public class NewStartTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The dialog is shown in onPreExecute and dismissed in onPostExecute, so onPostExecute
         * relies on onPreExecute having run first.
         */
        public ProgressDialog progressDialog;
        private final String mEmail;
        private final String screen;
        String statusCode = "";
        private String errorMsg = "";

        NewStartTask(String email, String deeplinkUrl) {
            screen = deeplinkUrl;
            mEmail = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result stays false unless the server answers 200 with a body the check below
            // accepts.
            boolean result = false;
            try {
                // When offline, no request is made and the task returns false.
                if (!ContextCommons.isNetworkAvailable(NotificationFullScreenActivity.this))
                    errorMsg = "Internet connection unavailable. Please enable WiFi or mobile data.";
                else {
                    String imei1, imei2;
                    // Each SIM identifier falls back to "N.A" on its own. A failure reading SIM 2
                    // keeps SIM 1's value, while a failure getting the instance or SIM 1 sets
                    // both.
                    try {
                        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(NotificationFullScreenActivity.this);
                        imei1 = telephonyInfo.getImsiSIM1();
                        try {
                            imei2 = telephonyInfo.getImsiSIM2();
                        } catch (Exception e) {
                            imei2 = "N.A";
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        imei1 = "N.A";
                        imei2 = "N.A";
                        e.printStackTrace();
                    }
                    URL url = new URL(Constants.serverUrl() + "/device/login");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                    boolean validated = true;
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");

                    JSONObject jsonParam = new JSONObject();
                    // The body carries the stored email, the stored device id, both SIM
                    // identifiers and the action validate.
                    jsonParam.put("username", mEmail).put("device_id", SelectQueries.getSetting(NotificationFullScreenActivity.this, Settings.DEVICE_ID)).put("imei", imei1).put("imei2", imei2).put("action", "validate");

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(jsonParam.toString());
                    wr.flush();
                    wr.close();
                    int responseCode = connection.getResponseCode();

                    BufferedReader bufferedReader;
                    StringBuffer buffer = new StringBuffer();
                    if (responseCode == 200) {
                        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            buffer.append(line);
                        }
                        bufferedReader.close();
                        JSONObject jsonObject = new JSONObject(buffer.toString());
                        String status = jsonObject.optString("status");
                        String message = jsonObject.optString("message");
                        btn1 = jsonObject.optString("buttontxt1");
                        btn2 = jsonObject.optString("buttontxt2");
                        btn3 = jsonObject.optString("buttontxt3");
                        subtxt1 = jsonObject.optString("buttontxt1_sub");
                        subtxt2 = jsonObject.optString("buttontxt2_sub");
                        subtxt3 = jsonObject.optString("buttontxt3_sub");
                        statusCode = status;
                        // Validation fails only if the message is not "Not a valid user" and the
                        // status is not exactly "success". Status "failed" with message "Expired"
                        // gives false and errorMsg "Expired"; status "failed" with message "Not a
                        // valid user" leaves it true.
                        if (!"Not a valid user".equalsIgnoreCase(message) && !"success".equals(status)) {
                            errorMsg = message;
                            validated = false;
                        }
                    } else {
                        // Any code other than 200 is turned into a message by Commons.getWSErrors
                        // and counts as a failure.
                        errorMsg = Commons.getWSErrors(context, responseCode);
                        validated = false;
                    }
                    result = validated;
                    } finally {
                        connection.disconnect();
                    }

                }
            } catch (Exception e) {
                // Any exception, including a malformed response body, ends with result false and
                // this generic message.
                errorMsg = "Error while signing in. Please try after sometime.";
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // This is cleared first so a later tap in openUrl can start a new task.
            mAuthTask = null;

            // success only feeds this logged login event; the steps below run the same way whether
            // validation passed or not.
            Answers.getInstance().logLogin(new LoginEvent().putMethod("Activity start = " + SelectQueries.getSetting(NotificationFullScreenActivity.this, Settings.DEVICE_ID)).putSuccess(success));
            // The network is checked again here. When online, an AppSettings task is started and
            // ContextCommons.sendToDeepLink is called with the deep link.
            if (!ContextCommons.isNetworkAvailable(NotificationFullScreenActivity.this)) {
                Toast.makeText(NotificationFullScreenActivity.this, "Internet unavailable!", Toast.LENGTH_LONG).show();
            } else {
                AppSettings downloadAppSettings = new AppSettings(NotificationFullScreenActivity.this);
                downloadAppSettings.execute("");
                ContextCommons.sendToDeepLink(getApplicationContext(), screen);
            }

            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This show overload with the indeterminate flag gives a spinner the user cannot
            // cancel while the request runs.
            progressDialog = ProgressDialog.show(NotificationFullScreenActivity.this, "", "Please Wait...", true);


        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;

        }


    }

}
