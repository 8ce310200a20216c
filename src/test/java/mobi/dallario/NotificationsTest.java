package mobi.dallario;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.gcm.MyGcmListenerService;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.DashboardTest.app;
import static mobi.dallario.SettingsHelpTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server, OneSignal and Facebook notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private MyGcmListenerService fcm;

    @Before
    public void setUp() throws Exception {
        new DashboardTest().setUp();
        File[] images = new File(Constants.FLDR_NOTIFICATIONS_IMAGES).listFiles();
        for (File f : images == null ? new File[0] : images) {
            f.delete();
        }
        fcm = Robolectric.buildService(MyGcmListenerService.class).create().get();
    }

    private List<Notification> push(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        fcm.onMessageReceived(new RemoteMessage(data));
        shadowOf(getMainLooper()).idle();
        return shadowOf((NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A notification for this device held by the server stand-in, its big image at a server path. */
    private static void serverNotification(String device, String image) throws Exception {
        DashboardTest.set(Settings.DEVICE_ID, device);
        String base = Constants.serverUrl();
        long now = System.currentTimeMillis() / 1000;
        JSONObject text = new JSONObject()
                .put("summary", new JSONObject().put("header", "Half price").put("description", "Premium for less")
                        .put("expiry_date", "" + (now + 3600))
                        .put("icon", base + "/speedtest/icon.jpg").put("image", base + image))
                .put("details", new JSONObject().put("header", "Half price").put("description", "<p>Premium for less</p>")
                        .put("image", base + image).put("url", base + "/tos").put("url_text", "Read more")
                        .put("deeplink", "").put("deeplink_text", ""));
        TestServer.get().addNotification(device, "2", "2", text.toString(), now - 60, now + 3600);
    }

    @Test
    public void serverNotificationIsPostedListedAndOpened() throws Exception {
        serverNotification("DR-n1", "/speedtest/offer.jpg"); // the stand-in serves any file there
        List<Notification> posted = push("message", "NOTIFICATION");
        assertEquals(1, posted.size());
        assertEquals("Half price", shadowOf(posted.get(0)).getContentTitle().toString());
        assertTrue(new File(Constants.FLDR_NOTIFICATIONS_IMAGES + "offer.jpg").length() > 0);
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationFullScreenActivity.class.getName(), tap.getComponent().getClassName());

        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.notification_list);
        assertEquals(1, rows.getAdapter().getCount());
        TextView title = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
        assertEquals("Half price", title.getText().toString());
        rows.performItemClick(null, 0, 0);
        assertEquals("1", SelectQueries.getAllNotification(app).get(0).read_flag);
        NotificationFullScreenActivity full = follow(list, NotificationFullScreenActivity.class);
        assertEquals("Half price", ((TextView) full.findViewById(R.id.headerNoti)).getText().toString());
        full.openUrl(full.findViewById(R.id.urlBtn));
        assertEquals(Constants.serverUrl() + "/tos", shadowOf(full).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void notificationWithAMissingImageIsNotPosted() throws Exception {
        serverNotification("DR-n2", "/no-such-image.jpg");
        assertTrue(push("message", "NOTIFICATION").isEmpty());
        assertEquals(1, SelectQueries.getAllNotification(app).size());
    }

    @Test
    public void oneSignalPushOpensItsPageOnceFromTheTap() throws Exception {
        Intent intent = new Intent().putExtra("title", "Offer").putExtra("additionalData", "{\"url\":\"https://offer.example/x\"}");
        Robolectric.buildService(MyNotificationExtender.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ToolsTestSupport.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Webview_activity page = follow(Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get(), Webview_activity.class);
        assertEquals("https://offer.example/x", shadowOf((WebView) page.findViewById(R.id.webview_page)).getLastLoadedUrl());
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        assertEquals(DirectCustomDashboardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookPushCardShowsOnTheDashboard() throws Exception {
        List<Notification> posted = push("fb_push_card", "{\"body\":\"Welcome to dallaRio\"}");
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(DirectCustomDashboardActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(DirectCustomDashboardActivity.class, open).setup();
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown |= d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Welcome to dallaRio");
        }
        assertTrue(shown);
    }
}
