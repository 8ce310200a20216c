/*
 * Fills a details screen with four two-column grids (SIM data, data connection, Wi-Fi and signal
 * strength) from the latest stored LDR message. onCreate cuts the JSON out of that message and
 * parses each section in its own try block, so a section that fails is left empty while the others
 * still show. Each section is flattened into a list of labelled DataModel cells and passed, with
 * one of the name constants, to settingAdapter. settingAdapter picks the matching RecyclerView and
 * attaches a new SignalAdapter to it. Back and Up both start SpeedTestActivity.
 */
package mobi.dallario;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.util.ArrayList;

import mobi.dallario.db.queries.SelectQueries;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedMoreDetails extends AppCompatActivity {
    private static final String TAG = "SpeedMoreDetails";


    RecyclerView recyclerViewDataConnection;
    RecyclerView recyclerViewSignalStrength;
    RecyclerView recyclerViewWifiList;
    RecyclerView recyclerViewSimDataList;

    ArrayList<DataModel> arrayListDataConneciton = new ArrayList<>();
    ArrayList<DataModel> arrayListWifi = new ArrayList<>();
    ArrayList<DataModel> arrayListSignalStrength = new ArrayList<>();
    ArrayList<DataModel> arrayListSimData = new ArrayList<>();

    SignalAdapter adapterDataConnection;
    SignalAdapter adapterWifi;
    SignalAdapter adapterSignalStrength;
    SignalAdapter adapterSimData;

    JSONObject jsonObject_ldr;

    /**
     * These four names select a grid in settingAdapter, which matches them with equals, so a
     * caller must pass one of these exact strings.
     */
    public static final String flnSimDataList = "SimDataList";
    public static final String flnDataConnection = "DataConnection";
    public static final String flnWifiList = "WifiList";
    public static final String flnSignalStrength = "SignalStrength";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_more_details_new);
        // Tints the back arrow white and colours the action bar before the grids are filled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Drawable backArrow = getResources().getDrawable(R.drawable.back_arrow);
            backArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
            Commons.setActionBar(getSupportActionBar());
        }
        recyclerViewDataConnection = findViewById(R.id.recycler_view_dataConnction);
        recyclerViewSignalStrength = findViewById(R.id.recycler_view_signalStrength);
        recyclerViewWifiList = findViewById(R.id.recycler_view_wifi);
        recyclerViewSimDataList = findViewById(R.id.recycler_view_simdata);


        // Rebuild the JSON object starting at the "dataConnectionDetails" key of the latest LDR message
       String msgLdr = "{\"dataConnectionDetails"+SelectQueries.getLatestLDRMsg(this).split("dataConnectionDetails")[1].split("@")[0];
        // The text kept is everything after the first "dataConnectionDetails" and before the next
        // "@", with the opening brace and key put back in front; for
        // "x{\"dataConnectionDetails\":{...},\"wifi\":{...}}@y" this yields
        // "{\"dataConnectionDetails\":{...},\"wifi\":{...}}". The key therefore has to occur once,
        // because a second occurrence would cut the JSON short at that point.
        try {
            JSONObject jsonObject_ldr = new JSONObject(msgLdr);

            try {
                // getInt throws when a key is missing or not a number, and optString returns an
                // empty string instead. A SIM entry without one of the int fields ends this whole
                // section in the catch below, but grids already attached for earlier SIMs stay on
                // screen.
                JSONArray array_simdata = jsonObject_ldr.getJSONArray("SimData");
                arrayListSimData.clear();
                for (int i=0; i<array_simdata.length();i++) {
                    JSONObject object_simdata = array_simdata.getJSONObject(i);
                    int simSlotIndex = object_simdata.getInt("simSlotIndex");
                    String carrierName = object_simdata.optString("carrierName");
                    String mobileNo = object_simdata.optString("mobileNo");
                    String countyIso = object_simdata.optString("countyIso");
                    int dataRoaming = object_simdata.getInt("dataRoaming");
                    int subscriptionId = object_simdata.getInt("SubscriptionId");
                    String displayName = object_simdata.optString("DisplayName");
                    int mcc = object_simdata.getInt("mcc");
                    int mnc = object_simdata.getInt("mnc");
                    String dataNetworkType = object_simdata.optString("dataNetworkType");
                    int isDataEnabled = object_simdata.getInt("isDataEnabled");
                    String networkMcc = object_simdata.optString("networkMcc");
                    String networkMnc = object_simdata.optString("networkMnc");
                    String networkOperator = object_simdata.optString("networkOperator");
                    String networkOperatorName = object_simdata.optString("networkOperatorName");
                    // Each SIM adds exactly nine cells, so with two SIMs the second SIM's "Sim
                    // Slot" cell lands at index 9, which is the right-hand column of a two-span
                    // grid.
                    arrayListSimData.add(new DataModel("Sim Slot", simSlotIndex+""));
                    arrayListSimData.add(new DataModel("Carrier", carrierName+""));
                    arrayListSimData.add(new DataModel("County Iso", countyIso+""));
                    arrayListSimData.add(new DataModel("Data Roaming", dataRoaming+""));
                    arrayListSimData.add(new DataModel("Sub. ID", subscriptionId+""));
                    arrayListSimData.add(new DataModel("Data N/W", dataNetworkType+""));
                    arrayListSimData.add(new DataModel("Data Enabled", isDataEnabled+""));
                    arrayListSimData.add(new DataModel("N/W MCC-MNC", networkOperator+""));
                    arrayListSimData.add(new DataModel("N/W Operator", networkOperatorName+""));
                    // Called once per SIM, so the grid is rebuilt after every entry and the last
                    // call shows all SIMs. A copy is passed because settingAdapter inserts a blank
                    // cell into the list it gets. Without the copy, arrayListSimData would keep
                    // that blank, and the next pass could add a second one.
                    settingAdapter(flnSimDataList, new ArrayList<>(arrayListSimData));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                // The key the message was split on is the top-level object here, which is why it
                // had to be restored in front of the cut text.
                JSONObject object_connectionDetails = jsonObject_ldr.getJSONObject("dataConnectionDetails");
                int isInternet = object_connectionDetails.getInt("isInternet");
                int isWifi = object_connectionDetails.getInt("isWifi");
                int isMobile = object_connectionDetails.getInt("isMobile");
                String connectionType = object_connectionDetails.optString("connectionType");
                String subType = object_connectionDetails.optString("subType");
                String dataType = object_connectionDetails.optString("dataType");
                String dataOperator = object_connectionDetails.optString("dataOperator");
                int dataSimSlot = object_connectionDetails.getInt("dataSimSlot");

                arrayListDataConneciton.clear();
                arrayListDataConneciton.add(new DataModel("Internet", isInternet+""));
                arrayListDataConneciton.add(new DataModel("Conn. Type", connectionType+""));
                arrayListDataConneciton.add(new DataModel("Sub Type", subType+""));
                arrayListDataConneciton.add(new DataModel("Data Type", dataType+""));
                arrayListDataConneciton.add(new DataModel("Data Operator", dataOperator+""));
                arrayListDataConneciton.add(new DataModel("Data Sim", dataSimSlot+""));

                // The field list itself is passed here, not a copy; this is safe only because
                // settingAdapter changes just the SIM list.
                settingAdapter(flnDataConnection, arrayListDataConneciton);
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                JSONObject object_wifi = jsonObject_ldr.getJSONObject("wifi");
                String enabled = object_wifi.optString("enabled");
                // rssi is read with getInt, so a Wi-Fi object without a numeric rssi shows no
                // Wi-Fi grid at all, even when enabled and ssid are present.
                int rssi = object_wifi.getInt("rssi");
                String ssid = object_wifi.optString("ssid");

                arrayListWifi.clear();
                arrayListWifi.add(new DataModel("Enabled", enabled+""));
                arrayListWifi.add(new DataModel("Rssi", rssi+""));
                arrayListWifi.add(new DataModel("Ssid", ssid));
                settingAdapter(flnWifiList, arrayListWifi);

            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                JSONArray array_signalStrength = jsonObject_ldr.getJSONArray("SignalStrength");
                arrayListSignalStrength.clear();
                // Each cell entry adds seventeen grid cells and no padding is inserted, so with
                // two cells the second one starts at index 17, in the right-hand column.
                for (int i=0;i<array_signalStrength.length();i++){
                    JSONObject object_signalStrength = array_signalStrength.getJSONObject(i);
                    String conn_status = object_signalStrength.optString("conn_status");
                    String Type = object_signalStrength.optString("Type");
                    int Dbm = object_signalStrength.getInt("Dbm");
                    int AsuLevel = object_signalStrength.getInt("AsuLevel");
                    int Level = object_signalStrength.getInt("Level");
                    int Ci = object_signalStrength.getInt("Ci");
                    int TimingAdvance = object_signalStrength.getInt("TimingAdvance");
                    int Cqi = object_signalStrength.getInt("Cqi");
                    int Rsrp = object_signalStrength.getInt("Rsrp");
                    int Earfcn = object_signalStrength.getInt("Earfcn");
                    String mcc = object_signalStrength.optString("mcc");
                    String mnc = object_signalStrength.optString("mnc");
                    String op = object_signalStrength.optString("op");
                    int Pci = object_signalStrength.getInt("Pci");
                    int Tac = object_signalStrength.getInt("Tac");
                    String Rssnr = object_signalStrength.optString("Rssnr");
                    String Rsrq = object_signalStrength.optString("Rsrq");
                    // getBoolean accepts true or false, or the strings "true" and "false"; any
                    // other value drops the rest of this section.
                    Boolean isRegistered = object_signalStrength.getBoolean("isRegistered");
                    String operator = object_signalStrength.optString("operator");

                    arrayListSignalStrength.add(new DataModel("Status", conn_status+""));
                    arrayListSignalStrength.add(new DataModel("Type", Type+""));
                    arrayListSignalStrength.add(new DataModel("Dbm", Dbm+""));
                    arrayListSignalStrength.add(new DataModel("Asu", AsuLevel+""));
                    arrayListSignalStrength.add(new DataModel("Level", Level+""));
                    arrayListSignalStrength.add(new DataModel("Ci", Ci+""));
                    arrayListSignalStrength.add(new DataModel("Timing Adv.", TimingAdvance+""));
                    arrayListSignalStrength.add(new DataModel("Cqi", Cqi+""));
                    arrayListSignalStrength.add(new DataModel("Rsrp", Rsrp+""));
                    arrayListSignalStrength.add(new DataModel("Earfcn", Earfcn+""));
                    arrayListSignalStrength.add(new DataModel("MCC-MNC", op+""));
                    arrayListSignalStrength.add(new DataModel("Pci", Pci+""));
                    arrayListSignalStrength.add(new DataModel("Tac", Tac+""));
                    arrayListSignalStrength.add(new DataModel("Rssnr", Rssnr+""));
                    arrayListSignalStrength.add(new DataModel("Rsrq", Rsrq+""));
                    arrayListSignalStrength.add(new DataModel("Registered", isRegistered+""));
                    arrayListSignalStrength.add(new DataModel("Operator", operator+""));
                    // The adapter is rebuilt for every cell entry on the same growing list, so a
                    // failure at entry n leaves the first n - 1 entries shown.
                    settingAdapter(flnSignalStrength, arrayListSignalStrength);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A name that matches none of the four constants falls through every branch and attaches
     * nothing. Each branch uses a two-span GridLayoutManager, so list positions 0, 2, 4 and so on
     * go in the left column and odd positions go in the right.
     */
    void settingAdapter(String flnAdapter, ArrayList<DataModel> list){
        if (flnAdapter.equals(flnSimDataList)){
            // Insert an empty cell before the entry of SIM slot 1
            int indexRemove = -1;
            // Only the first "Sim Slot" cell whose value is "1" is looked for. A phone that
            // reports only slot 0 gets no blank cell.
            for (int index=0;index<list.size();index++){
                DataModel dataModel = list.get(index);
                if (dataModel.getKey().equalsIgnoreCase("Sim Slot")){
                    String simSlots = dataModel.getValue();
                    if (simSlots.equalsIgnoreCase("1")){
                        indexRemove = index;
                        break;
                    }
                }
            }
            if (indexRemove>=0) {
                // This changes the caller's list in place. For two SIMs the blank goes in at index
                // 9, which moves slot 1's header to index 10 so that it starts a new row in the
                // left column.
                list.add(indexRemove, new DataModel("", ""));
            }
            adapterSimData = new SignalAdapter(list, this);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerViewSimDataList.setLayoutManager(gridLayoutManager);
            recyclerViewSimDataList.setAdapter(adapterSimData);
        }
        else if (flnAdapter.equals(flnSignalStrength)){
            adapterSignalStrength = new SignalAdapter(list, this);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerViewSignalStrength.setLayoutManager(gridLayoutManager);
            recyclerViewSignalStrength.setAdapter(adapterSignalStrength);
        }else if (flnAdapter.equals(flnDataConnection)){
            adapterDataConnection = new SignalAdapter(list, this);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerViewDataConnection.setLayoutManager(gridLayoutManager);
            recyclerViewDataConnection.setAdapter(adapterDataConnection);
        }else if(flnAdapter.equals(flnWifiList)){
            adapterWifi = new SignalAdapter(list, this);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            recyclerViewWifiList.setLayoutManager(gridLayoutManager);
            recyclerViewWifiList.setAdapter(adapterWifi);
        }

    }
    @Override
    public void onBackPressed() {
        // super finishes this activity, and SpeedTestActivity is then started as a new launch
        // instead of being returned to.
        super.onBackPressed();
        startActivity(new Intent(SpeedMoreDetails.this,SpeedTestActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow does the same as Back, but it calls finish explicitly.
        if (item.getItemId() == android.R.id.home){
            startActivity(new Intent(SpeedMoreDetails.this,SpeedTestActivity.class));
            finish();
        }
        // Returning true for every item marks all menu selections as handled, including ones other
        // than Up that are given no action here.
        return true;
    }
}
