/*
 * Shows a screen describing permissions whose public onClick(View) handler logs the button press,
 * stores IS_FIRSTTIME_ADMIN_ACT as "true" and opens AdminActivity in a fresh task. The ADMIN extra
 * passes through unchanged from the launching intent.
 */
package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import mobi.dallario.AdminActivity;
import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.enums.Settings;

public class PermissionDescriptionActivity extends AppCompatActivity {
    Button button_ok;
    private String buttonText;
    Context context;
    String key = "";
    String firstTimeAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_description);
        button_ok = findViewById(R.id.ok);
        context = getBaseContext();
        // Null when the launcher sends no ADMIN extra; it is forwarded as-is.
        key = getIntent().getStringExtra("ADMIN");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, PermissionDescriptionActivity.class.getSimpleName());

    }

    public void onClick(View v) {


        buttonText = button_ok.getText().toString();
        Analytics.buttonEvent(PermissionDescriptionActivity.class.getSimpleName(), buttonText);

        // Stored before AdminActivity starts, so the new screen can already read it.
        InsertQueries.setSetting(PermissionDescriptionActivity.this, Settings.IS_FIRSTTIME_ADMIN_ACT, "true");
        Intent adminIntent = new Intent(PermissionDescriptionActivity.this, AdminActivity.class);
        adminIntent.putExtra("ADMIN", key);

        // CLEAR_TASK together with NEW_TASK clears the existing task, which makes AdminActivity
        // its root and drops this screen from the back stack without a finish() call.
        adminIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(adminIntent);

    }
}
