package mobi.dallario;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.p2p.IncomingP2PMsgProcessor;

/**
 * Location, data and report: takes the device's location (the newest last known fix, else one
 * fresh fix, waiting at most a minute), its network and SIM details, keeps the record in
 * LDR_CAPTURED for the dashboard and reports it. Extras: locType (why: distress, locate, deep...),
 * phone (a P2P requester, answered by SMS instead of the server), msgType ("LP" answers a locate
 * command, with entityId its id; otherwise an LD report), sosFrom (which SoS trigger) and
 * isFirstTime (the first capture after set-up asks for a fresh fix).
 *
 * Report fields: 0 time, 1 locType, 2 sosFrom, 3 battery %, 4 connection, 5 operator, 6 MCC,
 * 7 MNC, 8 LAC, 9 cell id, 10 country, 11 latitude, 12 longitude, 13 accuracy (m), 14 IMEI,
 * 15 network id, 16 altitude, 17 fix time (ms), 18 provider, 19 network/SIM details (JSON).
 */
public class LDRService extends Service {
    private static final String TAG = "LDRService";
    private static final long FIX_TIMEOUT = 60000L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Log.d(TAG, "onStartCommand " + extras);
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
        Location last = null;
        String provider = null;
        try {
            if (permitted && lm != null) {
                if (!extras.getBoolean("isFirstTime", false)) {
                    for (String p : lm.getAllProviders()) {
                        Location l = lm.getLastKnownLocation(p);
                        if (l != null && (last == null || l.getTime() > last.getTime()))
                            last = l;
                    }
                }
                if (last == null) {
                    provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                            : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        if (provider == null) {
            report(extras, last);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // One fresh fix; the timeout reports without location when none comes.
        final LocationListener listener = new LocationListener() {
            boolean done;

            @Override
            public void onLocationChanged(Location location) {
                if (done)
                    return;
                done = true;
                handler.removeCallbacksAndMessages(this);
                lm.removeUpdates(this);
                report(extras, location);
                stopSelf(startId);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle b) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged((Location) null);
                }
            }, listener, android.os.SystemClock.uptimeMillis() + FIX_TIMEOUT);
        } catch (SecurityException e) {
            listener.onLocationChanged((Location) null);
        }
        return START_NOT_STICKY;
    }

    private void report(Bundle extras, Location loc) {
        try {
            String locType = extras.getString("locType", "LDR");
            String phone = extras.getString("phone", "");
            ArrayList<String> content = capture(extras, loc);
            if (loc != null) {
                JSONArray captured = new JSONArray();
                for (int i = 0; i < content.size(); i++) {
                    if (i >= 11 && i <= 13)
                        captured.put(Double.parseDouble(content.get(i)));
                    else
                        captured.put(content.get(i));
                }
                InsertQueries.setSetting(this, Settings.LDR_CAPTURED, captured.toString());
                sendBroadcast(new Intent("mobi.dallario.intent.action.TEST").setPackage(getPackageName()));
            }
            String where = loc == null ? "NA" : content.get(11) + "," + content.get(12);
            if ("distress".equals(locType)) {
                String name = SelectQueries.getSetting(this, Settings.FIRST_NAME);
                String sos = ("".equals(name) ? "Your contact" : name) + " has activated SoS at location https://sos.example/?q="
                        + where + " Accuracy: " + content.get(13) + " m";
                for (Settings s : new Settings[]{Settings.EMERGENCY_CONTACT1, Settings.EMERGENCY_CONTACT2, Settings.EMERGENCY_CONTACT3}) {
                    String number = SelectQueries.getSetting(this, s);
                    if (!"".equals(number))
                        IncomingP2PMsgProcessor.sendSMS(this, number, sos);
                }
            }
            if (!"".equals(phone)) {
                String text = loc == null
                        ? "dallaRio: location not available now. Network " + content.get(5) + " cell " + content.get(8) + "/" + content.get(9)
                        : "dallaRio: device at https://maps.google.com/?q=" + where + " Accuracy: " + content.get(13) + " m, " + new Date(loc.getTime());
                IncomingP2PMsgProcessor.sendSMS(this, phone, text);
                return;
            }
            MessageEntity entity = new MessageEntity();
            entity.type = "LP".equals(extras.getString("msgType")) ? MsgType.LOCATION_PROUNED : MsgType.LDR;
            entity.id = extras.getLong("entityId", 0);
            entity.content = content;
            OutgoingMsgProcessor.processOutgoingMessage(this, entity);
            // Measures the network with this report (SpeedService keeps to its own hours and pace).
            startService(new Intent(this, SpeedService.class));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e);
        }
    }

    private ArrayList<String> capture(Bundle extras, Location loc) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = orEmpty(tm.getNetworkOperator());
        String lac = "NA", cid = "NA";
        try {
            GsmCellLocation cell = (GsmCellLocation) tm.getCellLocation();
            if (cell != null) {
                lac = "" + cell.getLac();
                cid = "" + cell.getCid();
            }
        } catch (Exception e) {
            Log.d(TAG, "cell: " + e);
        }
        String imei = "NA";
        try {
            imei = TelephonyInfo.getInstance(this).getImsiSIM1();
        } catch (Exception e) {
            Log.d(TAG, "imei: " + e);
        }
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();

        ArrayList<String> c = new ArrayList<>();
        c.add(Commons.getDateNTimeString(new Date()));
        c.add(extras.getString("locType", "LDR"));
        c.add(extras.getString("sosFrom", ""));
        c.add(level >= 0 && scale > 0 ? "" + (level * 100 / scale) : "NA");
        c.add(net != null && net.isConnected() ? net.getTypeName() : "NONE");
        c.add(orEmpty(tm.getNetworkOperatorName()));
        c.add(operator.length() > 3 ? operator.substring(0, 3) : "NA");
        c.add(operator.length() > 3 ? operator.substring(3) : "NA");
        c.add(lac);
        c.add(cid);
        c.add(orEmpty(tm.getNetworkCountryIso()));
        c.add(loc == null ? "NA" : "" + loc.getLatitude());
        c.add(loc == null ? "NA" : "" + loc.getLongitude());
        c.add(loc == null ? "NA" : "" + loc.getAccuracy());
        c.add(orEmpty(imei));
        c.add("".equals(operator) ? "NA" : operator);
        c.add(loc == null ? "NA" : "" + loc.getAltitude());
        c.add(loc == null ? "NA" : "" + loc.getTime());
        c.add(loc == null ? "NA" : orEmpty(loc.getProvider()));
        c.add(details(tm, net));
        return c;
    }

    /**
     * The network and SIM details in the JSON shape SpeedMoreDetails reads (its first key must be
     * dataConnectionDetails).
     */
    private String details(TelephonyManager tm, NetworkInfo net) {
        JSONObject json = new JSONObject();
        try {
            List<SubscriptionInfo> sims = null;
            try {
                if (Build.VERSION.SDK_INT >= 22)
                    sims = SubscriptionManager.from(this).getActiveSubscriptionInfoList();
            } catch (SecurityException e) {
                Log.d(TAG, "sims: " + e);
            }
            int dataSlot = 0;
            JSONArray simData = new JSONArray();
            if (sims != null) {
                for (SubscriptionInfo s : sims) {
                    TelephonyManager st = Build.VERSION.SDK_INT >= 24 ? tm.createForSubscriptionId(s.getSubscriptionId()) : tm;
                    if (Build.VERSION.SDK_INT >= 24 && s.getSubscriptionId() == SubscriptionManager.getDefaultDataSubscriptionId())
                        dataSlot = s.getSimSlotIndex();
                    String op = orEmpty(st.getNetworkOperator());
                    JSONObject o = new JSONObject();
                    o.put("simSlotIndex", s.getSimSlotIndex());
                    o.put("carrierName", orEmpty(s.getCarrierName()));
                    o.put("mobileNo", orEmpty(s.getNumber()));
                    o.put("countyIso", orEmpty(s.getCountryIso()));
                    o.put("dataRoaming", s.getDataRoaming());
                    o.put("SubscriptionId", s.getSubscriptionId());
                    o.put("DisplayName", orEmpty(s.getDisplayName()));
                    o.put("mcc", s.getMcc());
                    o.put("mnc", s.getMnc());
                    try {
                        o.put("dataNetworkType", Build.VERSION.SDK_INT >= 24 ? "" + st.getDataNetworkType() : "");
                        o.put("isDataEnabled", Build.VERSION.SDK_INT >= 26 && st.isDataEnabled() ? 1 : -1);
                    } catch (SecurityException e) {
                        o.put("isDataEnabled", -1);
                    }
                    o.put("networkMcc", op.length() > 3 ? op.substring(0, 3) : "");
                    o.put("networkMnc", op.length() > 3 ? op.substring(3) : "");
                    o.put("networkOperator", op);
                    o.put("networkOperatorName", orEmpty(st.getNetworkOperatorName()));
                    simData.put(o);
                }
            }
            boolean connected = net != null && net.isConnected();
            JSONObject conn = new JSONObject();
            conn.put("isInternet", connected ? 1 : 0);
            conn.put("isWifi", connected && net.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0);
            conn.put("isMobile", connected && net.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0);
            conn.put("connectionType", connected ? net.getTypeName() : "NONE");
            conn.put("subType", connected ? orEmpty(net.getSubtypeName()) : "");
            conn.put("dataType", connected ? orEmpty(net.getExtraInfo()) : "");
            conn.put("dataOperator", orEmpty(tm.getNetworkOperatorName()));
            conn.put("dataSimSlot", dataSlot);
            json.put("dataConnectionDetails", conn);

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            JSONObject wifi = new JSONObject();
            wifi.put("enabled", "" + (wm != null && wm.isWifiEnabled()));
            wifi.put("rssi", wi == null ? 0 : wi.getRssi());
            wifi.put("ssid", wi == null ? "" : orEmpty(wi.getSSID()).replace("\"", ""));
            json.put("wifi", wifi);
            json.put("SimData", simData);

            JSONArray cells = new JSONArray();
            try {
                List<CellInfo> infos = tm.getAllCellInfo();
                if (infos != null && Build.VERSION.SDK_INT >= 28) {
                    for (CellInfo ci : infos) {
                        if (!(ci instanceof CellInfoLte))
                            continue;
                        CellIdentityLte id = ((CellInfoLte) ci).getCellIdentity();
                        CellSignalStrengthLte ss = ((CellInfoLte) ci).getCellSignalStrength();
                        JSONObject o = new JSONObject();
                        o.put("conn_status", ci.isRegistered() ? "Serving" : "Neighbour");
                        o.put("Type", "LTE");
                        o.put("Dbm", ss.getDbm());
                        o.put("AsuLevel", ss.getAsuLevel());
                        o.put("Level", ss.getLevel());
                        o.put("Ci", id.getCi());
                        o.put("TimingAdvance", ss.getTimingAdvance());
                        o.put("Cqi", ss.getCqi());
                        o.put("Rsrp", ss.getRsrp());
                        o.put("Earfcn", id.getEarfcn());
                        o.put("mcc", orEmpty(id.getMccString()));
                        o.put("mnc", orEmpty(id.getMncString()));
                        o.put("op", orEmpty(id.getMobileNetworkOperator()));
                        o.put("Pci", id.getPci());
                        o.put("Tac", id.getTac());
                        o.put("Rssnr", "" + ss.getRssnr());
                        o.put("Rsrq", "" + ss.getRsrq());
                        o.put("isRegistered", ci.isRegistered());
                        o.put("operator", orEmpty(id.getOperatorAlphaLong()));
                        cells.put(o);
                    }
                }
            } catch (SecurityException e) {
                Log.d(TAG, "cells: " + e);
            }
            json.put("SignalStrength", cells);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        // "@" would end the JSON for its reader, which splits the stored message at "@".
        return json.toString().replace("@", "");
    }

    private static String orEmpty(Object o) {
        return o == null ? "" : o.toString();
    }
}
