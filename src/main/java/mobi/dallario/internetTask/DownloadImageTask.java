package mobi.dallario.internetTask;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.Logger;
import mobi.dallario.NotificationEntity;
import mobi.dallario.db.queries.SelectQueries;

/**
 * Downloads the images of the stored notifications (summary icon and image, details image) into
 * Constants.FLDR_NOTIFICATIONS_IMAGES under the file names the screens look for. Images already
 * there are not fetched again. afterExecution runs when every image is in place, notUploaded
 * with the first error otherwise.
 */
public abstract class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "DownloadImageTask";
    private final Context context;
    private String error = "";

    public DownloadImageTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        new File(Constants.FLDR_NOTIFICATIONS_IMAGES).mkdirs();
        for (NotificationEntity entity : SelectQueries.getAllNotification(context)) {
            try {
                JSONObject json = new JSONObject(entity.noti_json);
                JSONObject summary = json.optJSONObject("summary");
                if (summary != null) {
                    fetch(Commons.decodeString(summary.optString("icon")));
                    fetch(Commons.decodeString(summary.optString("image")));
                }
                JSONObject details = json.optJSONObject("details");
                if (details != null) {
                    // The full-screen view names the file after the undecoded address.
                    String image = details.optString("image");
                    fetch(Commons.decodeString(image), fileName(image));
                }
            } catch (JSONException e) {
                Logger.e(TAG, e);
            } catch (IOException e) {
                Logger.e(TAG, e);
                error = "Could not download " + e.getMessage();
                return false;
            }
        }
        return true;
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private void fetch(String url) throws IOException {
        fetch(url, fileName(url));
    }

    private void fetch(String url, String name) throws IOException {
        if ("".equals(url) || "".equals(name)) {
            return;
        }
        File file = new File(Constants.FLDR_NOTIFICATIONS_IMAGES + name);
        if (file.exists()) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " (" + conn.getResponseCode() + ")");
            }
            File part = new File(file.getPath() + ".part");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                Commons.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            part.renameTo(file);
        } finally {
            conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            afterExecution();
        } else {
            notUploaded(error);
        }
    }

    protected abstract void notUploaded(String error);

    protected abstract void afterExecution();
}
