// Stand-in for OneSignal (com.onesignal:OneSignal, not served by Maven Central with its
// dependencies): the content of one push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
