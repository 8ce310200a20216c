/*
 * Collects a tech-support request (a category, remarks and a reply email), checks it in onClick,
 * then sends it to the server on a background TechSupportTask. When the launching intent carries
 * "fromPayment" the spinner is hidden, and the category sent is whatever spinnerItem holds. The
 * task deletes old .zip files, generates a fresh zip and posts everything as a multipart form. It
 * counts as a success only when the reply is a JSON array whose first element is "success".
 * showProgress hides the form during the upload, and onPostExecute restores it, then either closes
 * the screen or shows errorMsg.
 */
package mobi.dallario.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.EmailValidator;
import mobi.dallario.Logger;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTechSupport extends AppCompatActivity {
    /**
     * Category sent with the request; only the spinner listener replaces this starting value, so
     * on the payment path it may still be this default at click time.
     */
    private String spinnerItem = "Not got DALLARIO ACTIVATION KEY";
    Button button_ok;
    private EditText mRemark;
    private Spinner spinner;
    private View mProgressView;
    private View mLinearView;
    private TechSupportTask mAuthTask = null;
    /**
     * Becomes true the first time the spinner listener fires; the category path refuses to submit
     * until then.
     */
    private boolean isSelected = false;
    /**
     * Written in onClick before the task starts and read by the task on its background thread as
     * the email_id part.
     */
    private String emailString = "";
    EmailValidator emailValidator;
    /**
     * Set by the task; if zip generation throws, it keeps its previous value, and a null path
     * makes the later new File throw inside the upload try, which yields failure.
     */
    String zipFilePath;
    Context context;
    private EditText edt_email;
    private String url;
    private String isFromPayment;
    private TextView textView_need;
    private String buttonText;
    private static final String TAG = "ActivityTechSupport";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_support);
        // Base context used later by the task to load error strings and by analytics in onResume.
        context = getBaseContext();
        button_ok = (Button) findViewById(R.id.back);
        edt_email = (EditText) findViewById(R.id.email);
        textView_need = (TextView) findViewById(R.id.i_need);

        Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
        // Tints the back-arrow drawable white before it becomes the home-as-up indicator.
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());

        // Only a case-insensitive "fromPayment" selects the payment layout; a missing extra (null)
        // or any other value gives the category layout.
        isFromPayment = getIntent().getStringExtra("isFromPayment");

        mRemark = (EditText) findViewById(R.id.remarks);
        spinner = (Spinner) findViewById(R.id.spinner);
        mLinearView = findViewById(R.id.linear);
        mProgressView = findViewById(R.id.register_progress);
        emailValidator = new EmailValidator();
        try {
            String email  = SelectQueries.getSetting(this, Settings.EMAIL_ID);
            // Prefills the email field from stored settings when a non-empty value exists.
            if (email != null && !email.equals(""))
                edt_email.setText(email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("fromPayment".equalsIgnoreCase(isFromPayment)){
            textView_need.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }else{
            spinner.setVisibility(View.VISIBLE);
            textView_need.setVisibility(View.GONE);
        }
        try {
            String options = SelectQueries.getSetting(this, Settings.ASKME_OPTIONS);
            ArrayList<String> items = new ArrayList<>();
            // With null or empty options no adapter or listener is set, so isSelected stays false
            // and the category path can never pass validation.
            if(!"".equalsIgnoreCase(options) && options != null) {
                // Prepends a placeholder entry, so the contains check below always holds; e.g.
                // "A$^B" becomes "Select Category$^A$^B".
                String options_list = "Select Category" + "$^" + options;
                if (options_list.contains("$^")) {
                    // Pattern.quote is needed because $ and ^ are regex metacharacters; the
                    // example above splits into ["Select Category", "A", "B"].
                    String[] option = options_list.split(Pattern.quote("$^"));
                    for (String item : option)
                        items.add(item);
                }
                ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(ActivityTechSupport.this, android.R.layout.simple_spinner_dropdown_item, items);
                spinner.setAdapter(spinner_adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        isSelected = true;
                        // Stores the display text of the chosen row; the placeholder also lands
                        // here and is rejected in onClick.
                        spinnerItem = parent.getItemAtPosition(position).toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Commons.getLang so this screen's resources
        // resolve in that locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityTechSupport.class.getSimpleName());
    }

    public void onClick(View view) {
        buttonText = button_ok.getText().toString();
        // Logs the label of the back button rather than the clicked view's text.
        Analytics.buttonEvent(ActivityTechSupport.class.getSimpleName(), buttonText);
        String remarkStr = mRemark.getText().toString();
        emailString = edt_email.getText().toString();

        if ("fromPayment".equalsIgnoreCase(isFromPayment)) {
            // Checks run in order and stop at the first failure: remarks, then empty email, then
            // email format.
            if (remarkStr.length() == 0) {
                Toast.makeText(this, R.string.please_enter_some_remark, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(emailString)) {
                edt_email.setError(getString(R.string.error_field_required));
            } else if (!isEmailValid(emailString)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_LONG).show();
                edt_email.setError(getString(R.string.error_invalid_email));
            } else {
                showProgress(true);
                try {
                    // Trims the log to 10000 lines before the zip is built; an exception here is
                    // printed and does not block the request.
                    Logger.removeLines(10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mAuthTask = new TechSupportTask(spinnerItem, remarkStr);
                mAuthTask.execute();
            }
        }else{
            // Both checks are needed because the listener also fires for the placeholder row,
            // setting isSelected while spinnerItem is still "Select Category".
            if (!isSelected) {
                Toast.makeText(this, R.string.please_select_category,Toast.LENGTH_LONG).show();
            } else if ("Select Category".equalsIgnoreCase(spinnerItem)) {
                Toast.makeText(this, R.string.please_select_category,Toast.LENGTH_LONG).show();
            } else if (remarkStr.length() == 0) {
                Toast.makeText(this, R.string.please_enter_some_remark, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(emailString)) {
                edt_email.setError(getString(R.string.error_field_required));
            } else if (!isEmailValid(emailString)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_LONG).show();
                edt_email.setError(getString(R.string.error_invalid_email));
            } else {
                showProgress(true);
                try {
                    Logger.removeLines(10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mAuthTask = new TechSupportTask(spinnerItem, remarkStr);
                mAuthTask.execute();
            }
        }
    }

    class TechSupportTask extends AsyncTask<Void, Void, Boolean> {
        private final String mCategory;
        private final String mRemarkStr;
        /**
         * Default message; it is replaced only when there is no network or the outer try throws,
         * so a failed upload or a non-success reply keeps it.
         */
        private String errorMsg = ActivityTechSupport.this.context.getResources().getString(R.string.please_try_again_latter);
        private JSONObject jsonObj;
        String msg;

        TechSupportTask(String category, String remarkStr) {
            mCategory = category;
            mRemarkStr = remarkStr;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                // Without a network no request is made and the task returns false.
                if (!ContextCommons.isNetworkAvailable(ActivityTechSupport.this)) {
                    errorMsg = ActivityTechSupport.this.context.getResources().getString(R.string.internet_connection_unavailable);
                } else {
                    // Removes every earlier .zip in the folder so the upload uses only the zip
                    // generated next.
                    File f1 = new File(Constants.fldr);
                    File[] files = f1.listFiles();
                    if (files != null) {
                        for (File file : files)
                            if (file.getName().endsWith(".zip"))
                                file.delete();
                    }
                    String deviceName = "";
                    try {
                        zipFilePath = ContextCommons.generateZipFile(ActivityTechSupport.this);
                        deviceName = ContextCommons.getDeviceName();
                        Log.d("Device", deviceName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        // Zero retries with no retry of sent requests, so a broken connection
                        // fails at once into the catch below.
                        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                        HttpPost httpPost = new HttpPost(Constants.serverUrl() + "/wrongpattern/technical");
                        // The variable named emailID holds the DEVICE_ID setting and is sent as
                        // device_id.
                        String emailID = SelectQueries.getSetting(ActivityTechSupport.this, Settings.DEVICE_ID);
                        MultipartEntity entity = new MultipartEntity();
                        // The title is the current time in milliseconds as a decimal string, e.g.
                        // "1700000000000".
                        entity.addPart("title", new StringBody((System.currentTimeMillis() + ""), Charset.forName("UTF-8")));
                        entity.addPart("device_id", new StringBody(emailID, Charset.forName("UTF-8")));
                        entity.addPart("category", new StringBody(mCategory, Charset.forName("UTF-8")));
                        entity.addPart("remarks", new StringBody(mRemarkStr, Charset.forName("UTF-8")));
                        entity.addPart("email_id", new StringBody(emailString, Charset.forName("UTF-8")));
                        entity.addPart("device_name", new StringBody(deviceName, Charset.forName("UTF-8")));

                        File file = new File(zipFilePath);
                        // The zip is attached as the "image" part only when the file exists;
                        // otherwise the form goes without it.
                        if (file.exists()) {
                            FileBody fileBody = new FileBody(file);
                            entity.addPart("image", fileBody);
                        }
                        httpPost.setEntity(entity);
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity responseEntity = response.getEntity();
                        String responseString = EntityUtils.toString(responseEntity);
                        Commons.writeLog("After Sending WS IU : " + responseString);

                        // A reply like ["success"] or ["SUCCESS"] gives true; ["error"] or []
                        // gives false, and a non-array reply throws into the catch and gives
                        // false.
                        JSONArray jsonArray = new JSONArray(responseString);
                        if (jsonArray.length() > 0){
                            String status = "" + jsonArray.get(0);
                            success = "success".equalsIgnoreCase(status);
                        }
                    } catch (Exception ex) {
                        // Swallowed here so errorMsg keeps its default instead of the outer
                        // sign-in error.
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e1) {
                errorMsg = ActivityTechSupport.this.context.getResources().getString(R.string.error_while_signing_in);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so the form is shown again before the result is handled.
            showProgress(false);
            if (success) {
                // On success the screen closes, and the toast, built with this activity, still
                // appears after it.
                finish();
                Toast.makeText(ActivityTechSupport.this, R.string.our_tech_support_team, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivityTechSupport.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showProgress(final boolean show) {
        // From API 13 both views fade over the short animation time; each visibility is set at the
        // start and again when its animation ends. Older versions just swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLinearView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    mLinearView.setVisibility(show ? View.GONE : View.VISIBLE); } });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(
                    new AnimatorListenerAdapter() {@Override public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE); } }); } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLinearView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen, and super still runs afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isEmailValid(String email) {
        // Delegates the format check to the shared EmailValidator created in onCreate.
        return emailValidator.validate(email);
    }
}
