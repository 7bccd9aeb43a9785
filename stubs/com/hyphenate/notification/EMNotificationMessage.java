// Stand-in for the Easemob (Hyphenate) push SDK (not served by any registry): a push notification
// with its JSON extras.
package com.hyphenate.notification;

public class EMNotificationMessage {
    private String extras;
    private boolean needNotification;

    public String getExtras() {
        return extras;
    }

    public boolean isNeedNotification() {
        return needNotification;
    }
}
