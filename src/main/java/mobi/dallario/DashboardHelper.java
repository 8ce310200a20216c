package mobi.dallario;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.dallario.db.queries.SelectQueries;

/**
 * The miVac and xFit lines of the dashboard header, read from the report files their queued
 * messages point to.
 */
public class DashboardHelper {
    private static final String TAG = "DashboardHelper";

    /**
     * "AVSCAN": [start ms, end ms, scan type, risks found, files scanned], from the latest
     * ANTIVIRUSSCAN report; "XFIT": [start ms, end ms, type, bytes cleaned], from the latest
     * CLEANER report. A key is missing when there is no such report or it cannot be read.
     */
    public static HashMap<String, ArrayList<String>> getDashboardHeader(Context context) {
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        JSONObject scan = readReport(SelectQueries.getLatestAVScan(context));
        if (scan != null) {
            ArrayList<String> list = times(scan);
            list.add(scan.optJSONArray("resultScan") == null ? "0" : scan.optJSONArray("resultScan").length() + "");
            list.add(scan.optString("sonBackcanCount", "0"));
            result.put("AVSCAN", list);
        }
        JSONObject clean = readReport(SelectQueries.getLatestXFitScan(context));
        if (clean != null) {
            ArrayList<String> list = times(clean);
            list.add(clean.optString("cleanedBytes", "0"));
            result.put("XFIT", list);
        }
        return result;
    }

    private static ArrayList<String> times(JSONObject report) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(report.optString("startTime"));
        list.add(report.optString("endTime"));
        list.add(report.optString("scanType", report.optString("type")));
        return list;
    }

    /** The message content is [report file path, time]; the report is a JSON object. */
    private static JSONObject readReport(ArrayList<String> message) {
        if (message == null || message.isEmpty()) {
            return null;
        }
        File file = new File(message.get(0));
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }
}
