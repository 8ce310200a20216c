package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.DeviceInfoTask;
import mobi.dallario.login.LoginSessionFetchTask;

/**
 * Sign-in to the web account (miControls). LoginSessionFetchTask stores the session; then
 * DeviceInfoTask loads my devices and miControls opens. Opened from the remote-wipe sheet (extras
 * wipe, devid, name, deviceName), the sign-in confirms the wipe, which is then sent for that
 * device. A refused sign-in shows the server's message.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText email, password;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_web);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        email.setText(SelectQueries.getSetting(this, Settings.EMAIL_ID));
        if (getIntent().getBooleanExtra("wipe", false)) {
            ((TextView) findViewById(R.id.login_header)).setText(getString(R.string.acc_login_to_wipe,
                    getIntent().getStringExtra("name"), getIntent().getStringExtra("deviceName")));
        }
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, LoginActivity.class.getSimpleName());
    }

    private void login() {
        String user = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty()) {
            email.setError(getString(R.string.acc_enter_email));
            return;
        }
        if (pass.isEmpty()) {
            password.setError(getString(R.string.acc_enter_password));
            return;
        }
        new LoginSessionFetchTask(this, user, pass, true) {
            @Override
            protected void afterExecution() {
                // The task keeps any JSON reply; a reply without a session is a refusal.
                JSONObject session = new JSONObject();
                try {
                    session = new JSONObject(SelectQueries.getSetting(LoginActivity.this, Settings.SESSION_DETAILS));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ("".equals(session.optString("sessid"))) {
                    InsertQueries.setSetting(LoginActivity.this, Settings.SESSION_DETAILS, "");
                    password.setError(session.optString("msg", session.optString("message")));
                } else if (getIntent().getBooleanExtra("wipe", false)) {
                    new WipeTask().execute();
                } else {
                    openMiControls();
                }
            }

            @Override
            protected void notUploaded(String errCode, String errMsg) {
                password.setError(errMsg);
            }
        }.execute();
    }

    private void openMiControls() {
        new DeviceInfoTask(this) {
            @Override
            protected void afterExecution() {
                startActivity(new Intent(LoginActivity.this, MiControlActivity.class));
                finish();
            }

            @Override
            protected void notUploaded(String errCode, String errMsg) {
                Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back from a login the dashboard sent here (its task cleared) returns to the dashboard. */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("fromDashboard", false) && isTaskRoot()) {
            startActivity(new Intent(this, DirectCustomDashboardActivity.class));
        }
        finish();
    }

    /** Sends the WIPE command for the device named in the extras, with the new session. */
    private class WipeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                JSONObject session = new JSONObject(SelectQueries.getSetting(context, Settings.SESSION_DETAILS));
                conn = (HttpURLConnection) new URL(Constants.serverUrl() + "/appdashboard/micontrols").openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-CSRF-Token", session.getString("token"));
                conn.setRequestProperty("Cookie", session.getString("session_name") + "=" + session.getString("sessid"));
                JSONObject command = new JSONObject().put("command", "WIPE").put("command_data", "");
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(new JSONObject().put("device_id", getIntent().getStringExtra("devid"))
                        .put("commands", new JSONArray().put(command)).toString());
                wr.close();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return Commons.getWSErrors(context, code);
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    body.append(line);
                }
                br.close();
                return new JSONObject(body.toString()).optString("msg");
            } catch (Exception e) {
                e.printStackTrace();
                return "Internet Connection Error";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
