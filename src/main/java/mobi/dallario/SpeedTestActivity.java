package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * The speed-test results: every result SpeedService stored (SPEED_DATA, month to its list),
 * newest first, with links to the network details (SpeedMoreDetails) and the description.
 */
public class SpeedTestActivity extends AppCompatActivity {
    private static final String TAG = SpeedTestActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Commons.setActionBar(getSupportActionBar());

        List<SpeedTest> results = readResults();
        RecyclerView list = findViewById(R.id.speed_test_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SpeedTestAdapter(results, this));
        findViewById(R.id.speed_test_empty).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        // The details read the latest whereabouts (LD) report, so they are offered once there is one.
        findViewById(R.id.speed_more_details).setVisibility("".equals(SelectQueries.getLatestLDRMsg(this)) ? View.GONE : View.VISIBLE);

        findViewById(R.id.speed_more_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SpeedMoreDetails opens a new results screen when it is left.
                startActivity(new Intent(SpeedTestActivity.this, SpeedMoreDetails.class));
                finish();
            }
        });
        findViewById(R.id.speed_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SpeedTestActivity.this, SpeedTestDescription.class));
            }
        });
    }

    private List<SpeedTest> readResults() {
        List<JSONObject> stored = new ArrayList<>();
        try {
            String data = SelectQueries.getSetting(this, Settings.SPEED_DATA);
            JSONObject months = new JSONObject("".equals(data) ? "{}" : data);
            for (Iterator<String> it = months.keys(); it.hasNext(); ) {
                JSONArray month = months.getJSONArray(it.next());
                for (int i = 0; i < month.length(); i++) {
                    stored.add(month.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        Collections.sort(stored, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble("time", 0), a.optDouble("time", 0));
            }
        });
        List<SpeedTest> results = new ArrayList<>();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        for (JSONObject r : stored) {
            results.add(new SpeedTest(r.optString("strDate"), clock.format(new Date((long) r.optDouble("time", 0))),
                    r.optString("Connection_Type"),
                    getString(R.string.speed_mbps, r.optString("finalDownloadRate", "0")),
                    getString(R.string.speed_mbps, r.optString("finaluploadRate", "0")),
                    getString(R.string.speed_ms, r.optString("avgPingRate", "0"))));
        }
        return results;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }
}
