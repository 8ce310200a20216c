/*
 * Handles each incoming Firebase data message: it reschedules an alarm through ContextCommons,
 * lets the Facebook notifications library present any push card, then acts on the payload's
 * "message" value. A device with a real id reacts to SETTINGS, FETCH, SOS or NOTIFICATION by
 * starting a background task or a service. A device whose stored id is a dummy reacts only to
 * NOTIFICATION. The NOTIFICATION path chains FetchNotificationTask and then DownloadImageTask, and
 * showNotification runs from the image task's afterExecution callback to parse the fetched array
 * and post unexpired notifications.
 */
package mobi.dallario.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mobi.dallario.AppSettings;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.Logger;
import mobi.dallario.NotificationEntity;
import mobi.dallario.PendingIncomingMsgsTask;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.internetTask.DownloadImageTask;
import mobi.dallario.internetTask.FetchNotificationTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Alarm setup has its own try block so that a failure there does not stop message
        // handling.
        try {
            Logger.d(TAG, "inside onMessageReceived calling setAlarm");
            ContextCommons.setAlarm(MyGcmListenerService.this);
            Log.d(TAG, "remoteMessage" + remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extraBundle = new Bundle();
        // Copies the string data payload into a Bundle, the form NotificationsManager accepts; an
        // empty payload gives an empty Bundle and no card.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            extraBundle.putString(entry.getKey(), entry.getValue());
        }
        String from = extraBundle.getString("fb_push_card");
        // Check if message contains a Facebook push card.
        if (from != null && !from.isEmpty()) {
            // The push card key alone is not enough: the card is presented only when the library
            // confirms it can present it, with DirectCustomDashboardActivity as the intent handed
            // to it.
            if (NotificationsManager.canPresentCard(extraBundle)) {
                // Show the notification
                Context application = getApplicationContext();
                Intent intent = new Intent(application, DirectCustomDashboardActivity.class);
                NotificationsManager.presentNotification(this, extraBundle, intent);
            }
        }

        // The same payload is read again as JSON. Without a "message" key, msg stays null and no
        // branch below matches, so only the alarm and push card steps take effect.
        JSONObject jobFet = new JSONObject(remoteMessage.getData());
        String msg = null;
        try {
            msg = jobFet.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String deviceId = SelectQueries.getSetting(MyGcmListenerService.this,
                Settings.DEVICE_ID);
        // Commons.isIdDummy decides which set of commands applies; the else branch serves a device
        // that has no real id yet.
        if (!Commons.isIdDummy(deviceId)) {
            if ("SETTINGS".equals(msg)) {
                Log.d(TAG, "msg :" + msg);
                new AppSettings(MyGcmListenerService.this).execute((String) "");
            }
            else if ("FETCH".equals(msg)) {
                Logger.d(TAG, "msg :" + msg);
                new PendingIncomingMsgsTask(MyGcmListenerService.this).execute();

            } else if ("SOS".equals(msg)) {
                Logger.d(TAG, "msg :" + msg);

                // The service is addressed by action and limited to this app's package, because
                // Android rejects implicit intents passed to startService on newer releases.
                Intent sIntent = new Intent("MY_SERVICE");
                sIntent.setPackage("mobi.dallario");
                startService(sIntent);
            } else if ("NOTIFICATION".equals(msg)) {
                Log.d(TAG, "msg :" + msg);
                // The fetched array is captured as final so the nested image task's callback can
                // pass it to showNotification once downloading finishes. A fetch with result false
                // shows nothing, and notUploaded does nothing.
                new FetchNotificationTask(MyGcmListenerService.this) {

                    @Override
                    protected void afterExecution(boolean result,
                                                  String description, final JSONArray array) {
                        if (result) {
                            new DownloadImageTask(getApplicationContext()) {

                                @Override
                                protected void notUploaded(String error) {

                                }

                                @Override
                                protected void afterExecution() {
                                    showNotification(array);
                                }
                            }.execute();

                        }
                    }
                }.execute();
            }
        } else {
            // for first time to show notifications.
            if ("NOTIFICATION".equals(msg)) {
                Log.d(TAG, "msg :" + msg);
                // This is the same fetch-then-download chain as the NOTIFICATION branch for
                // registered devices, so a change to one should be mirrored in the other.
                new FetchNotificationTask(MyGcmListenerService.this) {

                    @Override
                    protected void afterExecution(boolean result,
                                                  String description, final JSONArray array) {
                        if (result) {
                            new DownloadImageTask(getApplicationContext()) {

                                @Override
                                protected void notUploaded(String error) {

                                }

                                @Override
                                protected void afterExecution() {
                                    showNotification(array);
                                }
                            }.execute();

                        }
                    }
                }.execute();
            }
        }

    }

    /**
     * Turns each fetched element into a NotificationEntity and posts it. A JSONException, such as
     * a missing key, ends the loop, so the elements after it are not shown.
     */
    private void showNotification(final JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                NotificationEntity entity = new NotificationEntity();

                JSONObject json = array.getJSONObject(i);
                entity.serverId = json.getInt("id");
                entity.type = json.getString("type");
                entity.read_flag = json.getString("read_flag");
                entity.read_timestamp = json.getString("read_timestamp");
                // Arrival time is recorded here in Unix seconds as a string; it is not read from
                // the server data.
                entity.received_timestamp = System.currentTimeMillis() / 1000 + "";
                entity.show_flag = json.getString("show_flag");
                entity.noti_json = json.getString("notification_text");
                entity.drawerType = json.getString("drawer_type");

                String strJson = json.getString("notification_text");

                JSONObject jobFet = new JSONObject(strJson);
                JSONObject jobSum = jobFet.getJSONObject("summary");
                String content = Commons.decodeString(jobSum.getString("description"));
                String title = Commons.decodeString(jobSum.getString("header"));

                String smlShowImge = Commons.decodeString(jobSum.getString("icon"));
                String brgShowImge = Commons.decodeString(jobSum.getString("image"));
                // Keeps only the file name after the last slash and joins it to the local
                // notification image folder. For example, a decoded icon "icons/a.png" becomes
                // FLDR_NOTIFICATIONS_IMAGES + "a.png". A value with no slash is kept whole,
                // because lastIndexOf returns -1.
                String name1 = smlShowImge.substring(smlShowImge.lastIndexOf("/") + 1);
                String name2 = brgShowImge.substring(brgShowImge.lastIndexOf("/") + 1);

                smlShowImge = Constants.FLDR_NOTIFICATIONS_IMAGES + name1;
                brgShowImge = Constants.FLDR_NOTIFICATIONS_IMAGES + name2;

                // The summary object is parsed a second time to read the optional expiry_date,
                // which defaults to "0" before decoding.
                JSONObject notiJson = new JSONObject(entity.noti_json);
                String summary = notiJson.getString("summary");
                JSONObject json2 = new JSONObject(summary);
                String expiry_timestamp = Commons.decodeString(json2.optString("expiry_date", "0"));
                long expiry = Long.parseLong(expiry_timestamp);
                // Both times are in seconds, and a notification is posted while expiry is at or
                // after now. For example, expiry 1700 and current 1650 give 50, so it is shown;
                // current 1701 gives -1, so it is skipped.
                long current = System.currentTimeMillis() / 1000;
                // show notification
                if ("1".equals(entity.drawerType)) {
                    if ((expiry - current) >= 0) {
                        // Drawer type "1" gives a standard notification that uses only the icon
                        // path.
                        Commons.showNotification(MyGcmListenerService.this, title, content, smlShowImge, entity.noti_json);
                    }
                } else if ("2".equals(entity.drawerType)) {
                    if ((expiry - current) >= 0) {
                        // Drawer type "2" also uses the large image; any other drawer type posts
                        // nothing.
                        Commons.showNotificationBig(MyGcmListenerService.this, title, content, brgShowImge, smlShowImge, entity.noti_json);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
