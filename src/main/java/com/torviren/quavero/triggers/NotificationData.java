/*
 * Plain holder for the text and images of one trigger notification, read by
 * TriggerNotifications.showNotification.
 */
package com.torviren.quavero.triggers;

import android.graphics.Bitmap;

public class NotificationData {

    public String title;
    public String text;
    public String bigText;
    public Bitmap bigPicture;
    public int largeIconRes;
    public Bitmap largeIcon;

    /**
     * Each constructor sets only one large-icon form, leaving the other at 0 or null;
     * showNotification reads largeIconRes.
     */
    public NotificationData(Bitmap bigPicture, String title, String text, String bigText, int largeIconRes) {
        this.bigPicture = bigPicture;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.largeIconRes = largeIconRes;
    }

    public NotificationData(Bitmap bigPicture, String title, String text, String bigText, Bitmap largeIcon) {
        this.bigPicture = bigPicture;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.largeIcon = largeIcon;
    }
}
