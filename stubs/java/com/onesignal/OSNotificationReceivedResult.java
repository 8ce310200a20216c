// Stand-in for OneSignal (com.onesignal:OneSignal, not served by Maven Central with its
// dependencies): the push handed to NotificationExtenderService.onNotificationProcessing.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
