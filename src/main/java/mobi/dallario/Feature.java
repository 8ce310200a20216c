/*
 * Holds two-letter feature keys and checks a key against the feature JSON stored under
 * FEATURE_JSON. A key counts as available when it maps to a number zero or above; a missing key, a
 * negative value or unparseable non-empty text means unavailable.
 */
package mobi.dallario;

import android.content.Context;
import android.util.Log;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Feature {

    /**
     * Each code is a key in the stored feature JSON, passed to isFeatureAvailable.
     */
    public final static String genieAccess = "GA";
    public final static String micontrolAccess = "MA";
    public final static String whereaboutReports = "WR";
    public final static String miVac = "MV";
    public final static String multichannel = "MX";
    public final static String seekie = "SK";
    public final static String thiefie = "TH";
    public final static String peekie = "PK";
    public final static String wipe = "WP";
    public final static String lock = "LC";
    public final static String locate = "LO";
    public final static String siren = "SI";
    public final static String display = "DP";
    public final static String remove = "RM";
    public final static String smXUndo = "SU";
    public final static String smXWipe = "SW";
    public final static String smXLock = "SC";
    public final static String smXSiren = "SR";
    public final static String smXDisplay = "SD";
    public final static String smXLocate = "SL";
    public final static String smXSeekie = "SE";
    public final static String smXPeekie = "SP";
    public final static String smXDeeplocate = "DL";
    public final static String sendLogs = "LG";
    public final static String lowBattery = "LB";
    public final static String appInstallAlert = "AI";
    public final static String validUnlock = "VU";
    public final static String distressSosMode = "SS";
    public final static String frequencyChange = "FC";
    public final static String miBackup = "MB";
    public final static String simx = "SX";
    public final static String xFit = "XF";

    public static boolean isFeatureAvailable(String featureKey,Context context){
        Log.d("Feature", "feature :"+ featureKey);
        String jsonString = SelectQueries.getSetting(context, Settings.FEATURE_JSON);
        Log.d("Feature", "jsonString :"+ jsonString);
        // An empty feature list counts as everything being available
        boolean status = "".equals(jsonString);
        try {
            JSONObject featureJson = new JSONObject(jsonString);
            // optInt falls back to -1 when the key is missing or its value is not numeric.
            // Example: with {"GA":3}, "GA" gives 3 and true, "MA" gives -1 and false, and a value
            // of 0 still counts as available.
            int remainingDays = featureJson.optInt(featureKey, -1);
            Log.d("Feature", "remainingDays :"+ remainingDays);
            if(remainingDays >= 0) {
                status = true;
            }else
                status = false;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Feature", "JSONException :"+ e);
        }
        return status;
    }
}
