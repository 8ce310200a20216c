package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;

/**
 * The alerts box: every stored server notification, newest first, unread ones in bold. A tap
 * marks it read and opens it full screen.
 */
public class NotificationListActivity extends AppCompatActivity {
    private Context context;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        context = getBaseContext();
        Commons.setActionBar(getSupportActionBar());
        list = findViewById(R.id.notification_list);
        list.setEmptyView(findViewById(R.id.notification_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationEntity entity = (NotificationEntity) parent.getItemAtPosition(position);
                UpdateQueries.updateNotificationReadFlag(NotificationListActivity.this, entity.serverId);
                Intent intent = new Intent(NotificationListActivity.this, NotificationFullScreenActivity.class);
                intent.putExtra("notification", entity.noti_json);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, NotificationListActivity.class.getSimpleName());
        ArrayList<NotificationEntity> notifications = SelectQueries.getAllNotification(this);
        list.setAdapter(new ArrayAdapter<NotificationEntity>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                NotificationEntity entity = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView text = row.findViewById(android.R.id.text2);
                JSONObject shown = texts(entity.noti_json);
                title.setText(Html.fromHtml(Commons.decodeString(shown.optString("header"))));
                text.setText(Html.fromHtml(Commons.decodeString(shown.optString("description"))));
                title.setTypeface(null, "1".equals(entity.read_flag) ? Typeface.NORMAL : Typeface.BOLD);
                return row;
            }
        });
    }

    /** The summary of a notification, or its details when it has no summary. */
    private static JSONObject texts(String notiJson) {
        try {
            JSONObject json = new JSONObject(notiJson);
            JSONObject summary = json.optJSONObject("summary");
            return summary != null ? summary : json.getJSONObject("details");
        } catch (Exception e) {
            return new JSONObject();
        }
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
