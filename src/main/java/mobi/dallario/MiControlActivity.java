package mobi.dallario;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinonex.extra.IOSTaoBaoDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.ServerCmds;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.DeviceInfoTask;

/**
 * miControls: the devices of my account (DEVICE_INFO_JSON, as login.DeviceInfoTask last stored
 * it). Tapping one offers the remote commands; the chosen one is confirmed and sent in
 * IOSTaoBaoDialog. Refresh reloads the list from the web dashboard; an expired session (403)
 * goes back to login.
 */
public class MiControlActivity extends AppCompatActivity {
    /** True while a reload of the list runs; a second one is not started meanwhile. */
    public static boolean isRefreshOn;

    private static final ServerCmds[] COMMANDS = {ServerCmds.CMD_LOCK, ServerCmds.CMD_RINGER, ServerCmds.CMD_PLDR,
            ServerCmds.CMD_SOS, ServerCmds.CMD_UNDO, ServerCmds.CMD_SNEAKIE, ServerCmds.CMD_HELP, ServerCmds.CMD_WIPE};

    private Context context;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_control);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
        list = findViewById(R.id.micontrol_devices);
        list.setEmptyView(findViewById(R.id.micontrol_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseCommand((JSONObject) parent.getItemAtPosition(position));
            }
        });
        findViewById(R.id.micontrol_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        findViewById(R.id.micontrol_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new IOSTaoBaoDialog(MiControlActivity.this, list).showCommand(true, ServerCmds.CMD_SHARE, "", "", "", "");
            }
        });
        showDevices();
    }

    private void showDevices() {
        ArrayList<JSONObject> devices = new ArrayList<JSONObject>();
        try {
            JSONArray array = new JSONObject(SelectQueries.getSetting(this, Settings.DEVICE_INFO_JSON)).getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                devices.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            Logger.e("MiControlActivity", e);
        }
        list.setAdapter(new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject device = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getString(R.string.micontrol_device,
                        device.optString("first_name"), device.optString("device_name")));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.micontrol_valid_till,
                        Commons.millisecToDate(device.optString("expiry_date"))));
                return row;
            }
        });
    }

    private void chooseCommand(final JSONObject device) {
        String[] names = new String[COMMANDS.length];
        for (int i = 0; i < COMMANDS.length; i++) {
            names[i] = COMMANDS[i].toString();
        }
        new AlertDialog.Builder(this)
                .setTitle(device.optString("device_name"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = device.optString("first_name");
                        new IOSTaoBaoDialog(MiControlActivity.this, list).showCommand(true, COMMANDS[which], name,
                                device.optString("device_id"), name, device.optString("device_name"));
                    }
                })
                .show();
    }

    private void refresh() {
        if (isRefreshOn) {
            return;
        }
        isRefreshOn = true;
        new DeviceInfoTask(this) {
            @Override
            protected void afterExecution() {
                isRefreshOn = false;
                showDevices();
            }

            @Override
            protected void notUploaded(String errCode, String errMsg) {
                isRefreshOn = false;
                Toast.makeText(MiControlActivity.this, "".equals(errMsg) ? getString(R.string.micontrol_try_again) : errMsg,
                        Toast.LENGTH_LONG).show();
                if ("403".equals(errCode)) {
                    Intent intent = new Intent(MiControlActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, MiControlActivity.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
