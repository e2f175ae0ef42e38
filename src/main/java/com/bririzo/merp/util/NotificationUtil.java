package com.bririzo.merp.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Helpers for the notifications the app posts.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * Removes the app's notification with the given id from the status bar, if it is shown.
     */
    public static void cancelNotification(Context context, int notificationId) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
