package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.dallario.login.PaymentWebviewActivity;

/**
 * Pay by mobile operator, from the Google and Samsung plan screens. The operator's billing page is
 * the server's web payment option (payment_options entry with method "web" in the paymentOptions
 * extra); it opens in PaymentWebviewActivity with the screen's extras (RefrelCode, user, renewal
 * flags), which registers the voucher when the page reports success.
 */
public class RobiActivationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject options = new JSONObject(getIntent().getStringExtra("paymentOptions"));
            JSONArray list = options.getJSONArray("payment_options");
            for (int i = 0; i < list.length(); i++) {
                JSONObject option = list.getJSONObject(i);
                if ("web".equalsIgnoreCase(option.optString("method"))) {
                    Intent intent = new Intent(getIntent()).setClass(this, PaymentWebviewActivity.class);
                    intent.putExtra("Url", option.getString("button_url"));
                    intent.putExtra("redirectUrl", options.optString("web_redirect", ""));
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.acc_operator_unavailable, Toast.LENGTH_LONG).show();
        finish();
    }
}
