package mobi.dallario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.internetTask.FetchDeviceDataTask;

/**
 * "View group" (GroupActivity): loads the account's family devices with their validity from the
 * web dashboard and shows them in AddDeviceActivity (extra "Json"). Without a web session, or
 * when it has expired (403), the user signs in first (LoginActivity).
 */
public class ViewGroupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("".equals(SelectQueries.getSetting(this, Settings.SESSION_DETAILS))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        new FetchDeviceDataTask(this) {
            @Override
            protected void afterExecution(boolean success, String errorMsg, String json) {
                dialog.dismiss();
                if (success) {
                    startActivity(new Intent(ViewGroupActivity.this, AddDeviceActivity.class).putExtra("Json", json));
                } else if ("403".equals(errorMsg)) {
                    startActivity(new Intent(ViewGroupActivity.this, LoginActivity.class));
                } else {
                    Toast.makeText(ViewGroupActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }.execute();
    }
}
