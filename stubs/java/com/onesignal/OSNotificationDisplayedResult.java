// Stand-in for OneSignal (com.onesignal:OneSignal, not served by Maven Central with its
// dependencies): the id of the notification that displayNotification posted.
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
