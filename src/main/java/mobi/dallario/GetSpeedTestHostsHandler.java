package mobi.dallario;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches the speed-test hosts and this phone's position (as the server sees it) from the
 * server's /speedtest/servers list. Per host index: mapKey = its upload URL, mapValue = {lat, lon,
 * name, country, sponsor, host, download URL}. SpeedService reads the results right after
 * start(), so the getters wait for the list (at most 10 s in all).
 */
public class GetSpeedTestHostsHandler extends Thread {
    private static final String TAG = GetSpeedTestHostsHandler.class.getSimpleName();
    private static final long WAIT_MS = 10000;

    private final HashMap<Integer, String> mapKey = new HashMap<>();
    private final HashMap<Integer, List<String>> mapValue = new HashMap<>();
    private final Object lock = new Object();
    private double selfLat = 0.0;
    private double selfLon = 0.0;
    private long deadline;

    public HashMap<Integer, String> getMapKey() {
        waitForList();
        synchronized (lock) {
            return new HashMap<>(mapKey);
        }
    }

    public HashMap<Integer, List<String>> getMapValue() {
        waitForList();
        synchronized (lock) {
            return new HashMap<>(mapValue);
        }
    }

    public double getSelfLat() {
        waitForList();
        synchronized (lock) {
            return selfLat;
        }
    }

    public double getSelfLon() {
        waitForList();
        synchronized (lock) {
            return selfLon;
        }
    }

    private void waitForList() {
        if (deadline == 0)
            deadline = System.currentTimeMillis() + WAIT_MS;
        try {
            long left = deadline - System.currentTimeMillis();
            if (left > 0)
                join(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(Constants.serverUrl() + "/speedtest/servers").openConnection();
            in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Commons.copy(in, body);
            in.close();
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            JSONObject client = reply.getJSONObject("client");
            synchronized (lock) {
                // A client with no position (the server has none yet) stays at 0, 0.
                selfLat = client.optDouble("lat", 0.0);
                selfLon = client.optDouble("lon", 0.0);
                JSONArray servers = reply.getJSONArray("servers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    List<String> value = new ArrayList<>();
                    for (String field : new String[]{"lat", "lon", "name", "country", "sponsor", "host", "download"}) {
                        value.add(server.optString(field));
                    }
                    mapKey.put(i, server.getString("url"));
                    mapValue.put(i, value);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }
}
