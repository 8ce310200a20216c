package mobi.dallario;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;

import static mobi.dallario.ToolsTestSupport.await;
import static mobi.dallario.ToolsTestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speed test against the server stand-in, results and network details. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        ToolsTestSupport.freshStatics();
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Puts the local time of day near the given hour by choosing the time zone. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
    }

    @Test
    public void whereaboutsReportMeasuresTheNetworkAndSettingsShowsTheResult() throws Exception {
        localHour(16);
        SpeedTestActivity none = settingsSpeedTest();
        assertEquals(View.VISIBLE, none.findViewById(R.id.speed_test_empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.speed_more_details).getVisibility());
        // The phone's location report, from which the server answers the speed test's client position.
        Location here = new Location("gps");
        here.setLatitude(61.5);
        here.setLongitude(8.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", here);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int sent = TestServer.get().received("/device/message").size();
        Robolectric.buildService(LDRService.class).create().startCommand(0, 1);
        await(() -> TestServer.get().received("/device/message").size() > sent);
        Intent start = ToolsTestSupport.startedService(app, SpeedService.class);
        assertNotNull(start);
        SpeedService service = Robolectric.buildService(SpeedService.class, start).create().get();
        await(() -> shadowOf(service).isStoppedBySelf());

        JSONObject stored = new JSONObject(SelectQueries.getSetting(app, Settings.SPEED_DATA));
        JSONObject result = stored.getJSONArray(stored.keys().next()).getJSONObject(0);
        assertTrue(result.getDouble("finalDownloadRate") > 0);
        assertTrue(result.getDouble("finaluploadRate") > 0);
        assertTrue(result.getDouble("avgPingRate") > 0);
        List<String> reports = queued(app, MsgType.NETWORK_SPEED);
        assertEquals(1, reports.size());
        String[] fields = reports.get(0).split("@\\^");
        assertEquals("127.0.0.1", fields[16]);
        assertEquals("61.5", fields[3]);

        SpeedTestActivity results = settingsSpeedTest();
        assertEquals(1, ((RecyclerView) results.findViewById(R.id.speed_test_list)).getAdapter().getItemCount());
        results.findViewById(R.id.speed_more_details).performClick();
        SpeedMoreDetails more = SettingsHelpTest.follow(results, SpeedMoreDetails.class);
        assertTrue(((RecyclerView) more.findViewById(R.id.recycler_view_dataConnction)).getAdapter().getItemCount() > 0);
    }

    /** Settings > Speed test, from the dashboard's side menu. */
    private static SpeedTestActivity settingsSpeedTest() {
        return SettingsHelpTest.follow(SettingsHelpTest.fromSideMenu(R.id.setting_group, SettingsListActivity.class,
                R.id.speed_test_group), SpeedTestActivity.class);
    }

    @Test
    public void serviceSkipsTheTestAtNight() {
        localHour(3);
        SpeedService service = Robolectric.buildService(SpeedService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("-1", SelectQueries.getSetting(app, Settings.SPEED_LAST_RUN_TIME));
    }

    @Test
    public void resultsScreenListsResultsAndOpensNetworkDetails() throws Exception {
        SpeedJsonDetails details = new SpeedJsonDetails();
        details.strMonth = "6";
        details.strDate = "01-Jun-2024";
        details.time = 1717236000000d;
        details.finalDownloadRate = 42.5;
        details.finaluploadRate = 8.25;
        details.avgPingRate = 12.0;
        ContextCommons.CreateOrEditJsonForSpeed(app, details);
        String ldr = "{\"dataConnectionDetails\":{\"isInternet\":1,\"isWifi\":0,\"isMobile\":1,\"connectionType\":\"MOBILE\","
                + "\"subType\":\"LTE\",\"dataType\":\"4G\",\"dataOperator\":\"Telenor\",\"dataSimSlot\":0},"
                + "\"SimData\":[{\"simSlotIndex\":0,\"carrierName\":\"Telenor\",\"dataRoaming\":0,\"SubscriptionId\":1,"
                + "\"mcc\":242,\"mnc\":1,\"isDataEnabled\":1,\"networkOperator\":\"24201\"}]}";
        InsertQueries.insertMsg(app, new MessageEntity(MsgType.LDR, new ArrayList<>(Arrays.asList(ldr)), "", -1));

        SpeedTestActivity results = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        RecyclerView list = results.findViewById(R.id.speed_test_list);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("42.5 Mbps", ((TextView) row.itemView.findViewById(R.id.txt_download)).getText().toString());

        results.findViewById(R.id.speed_more_details).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        SpeedMoreDetails details2 = Robolectric.buildActivity(SpeedMoreDetails.class, more).setup().get();
        RecyclerView connection = details2.findViewById(R.id.recycler_view_dataConnction);
        RecyclerView sims = details2.findViewById(R.id.recycler_view_simdata);
        assertEquals(6, connection.getAdapter().getItemCount());
        RecyclerView.ViewHolder sim = sims.getAdapter().createViewHolder(sims, 0);
        sims.getAdapter().bindViewHolder(sim, 0);
        assertEquals("SIM1", ((TextView) sim.itemView.findViewById(R.id.txtsimData)).getText().toString());

        details2.onBackPressed();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A CDMA phone's signal with this CDMA dBm and Ec/Io, and an EVDO reading of -75 dBm. */
    private static SignalStrength cdmaSignal(int cdmaDbm, int cdmaEcio) throws Exception {
        Constructor<SignalStrength> make = SignalStrength.class.getDeclaredConstructor(CellSignalStrengthCdma.class,
                CellSignalStrengthGsm.class, CellSignalStrengthWcdma.class, CellSignalStrengthTdscdma.class,
                CellSignalStrengthLte.class, CellSignalStrengthNr.class);
        Constructor<CellSignalStrengthCdma> cdma = CellSignalStrengthCdma.class.getDeclaredConstructor(
                int.class, int.class, int.class, int.class, int.class);
        return make.newInstance(cdma.newInstance(cdmaDbm, cdmaEcio, -75, -90, 6), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    @Test
    public void evdoReadingIsKeptApartFromCdmaEcio() throws Exception {
        SignalStrengthListener.details = new SignalStrengthDetails();

        new SignalStrengthListener().onSignalStrengthsChanged(cdmaSignal(CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE));

        assertEquals(-75, SignalStrengthListener.details.mEvdoDbm);
        assertEquals(0, SignalStrengthListener.details.mCdmaEcio);

        new SignalStrengthListener().onSignalStrengthsChanged(cdmaSignal(-100, -160));

        assertEquals(-100, SignalStrengthListener.details.mCdmaDbm);
        assertEquals(-160, SignalStrengthListener.details.mCdmaEcio);
    }
}
