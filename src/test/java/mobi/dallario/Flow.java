package mobi.dallario;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.server.VendorServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared by OnboardingTest, AccountTest, PlansTest and GatewaysTest: app, server, screens. */
final class Flow {
    static Application app;
    static VendorServer server;

    private Flow() {
    }

    /** A fresh app against the server stand-in; AsyncTasks run where they are executed. */
    static void setUp(String... permissions) throws Exception {
        ToolsTestSupport.freshStatics();
        server = TestServer.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    static void set(Settings key, String value) {
        InsertQueries.setSetting(app, key, value);
    }

    static String get(Settings key) {
        return SelectQueries.getSetting(app, key);
    }

    /** An intent for a screen with extras given as name, value pairs (String or Boolean). */
    static Intent intent(Class<?> screen, Object... extras) {
        Bundle b = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) b.putBoolean((String) extras[i], (Boolean) extras[i + 1]);
            else b.putString((String) extras[i], (String) extras[i + 1]);
        }
        return new Intent(app, screen).putExtras(b);
    }

    static <T extends Activity> T open(Class<T> screen, Object... extras) {
        T a = Robolectric.buildActivity(screen, intent(screen, extras)).setup().get();
        idle();
        return a;
    }

    /** Runs what is due on the main looper, and the delayed posts of the next few seconds. */
    static void idle() {
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Opens the screen an intent names, with its extras. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent i) throws Exception {
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        idle();
        return a;
    }

    /** The screen started last from a (asserted to be of this class). */
    static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static void type(Activity a, int id, String text) {
        ((android.widget.TextView) a.findViewById(id)).setText(text);
    }

    static Map<String, Object> lastSent(String path) {
        List<Map<String, Object>> l = server.received(path);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** POSTs a JSON body to the server stand-in (test set-up as the web site or another phone would). */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.serverUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeBytes(body.toString());
        out.close();
        return new JSONObject(new Scanner(c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** A web session for email (password set as on the web site), stored as LoginActivity does. */
    static void session(String email) throws Exception {
        server.addUser(email, "pw");
        set(Settings.SESSION_DETAILS, post("/device/login/login",
                new JSONObject().put("username", email).put("password", "pw")).toString());
    }

    /** This phone (its own serial number) registered for email with a paid voucher, its settings stored as the app does. */
    static JSONObject registered(String email, String voucher) throws Exception {
        server.markPaid(voucher);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone" + voucher);
        JSONObject reply = post("/device/register_new", new JSONObject().put("email", email)
                .put("voucher_code", voucher).put("serial_no", ContextCommons.getSerialNumber(app)));
        AppSettings.insertJson(app, reply, true);
        set(Settings.EMAIL_ID, email);
        return reply;
    }
}
