package mobi.dallario.utility;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Form requests to the payment gateway and the payment server: GET (1) with the parameters in the
 * query, POST (2) with them as an url-encoded form.
 */
public class ServiceHandler {
    public static final int GET = 1;
    public static final int POST = 2;

    /** The reply body for HTTP 200, otherwise null. */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            String form = params != null ? URLEncodedUtils.format(params, "UTF-8") : "";
            if (method == GET && !form.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + form;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            if (method == POST) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                body.append(line);
            }
            br.close();
            return body.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
