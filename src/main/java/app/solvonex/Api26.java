/*
 * Creates the low-importance "timer" notification channel and a builder bound to it, and starts
 * foreground services; both need API 26.
 */
package app.solvonex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Calls that do not exist below API 26. */
final class Api26 {
    static Notification.Builder builder(Context c) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name, so calling builder() again
        // each time keeps one channel.
        nm.createNotificationChannel(new NotificationChannel("timer",
                L.t("App timer", "Таймер приложений"),
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(c, "timer");
    }

    static void startForeground(Context c, Intent i) {
        // The started service has to call startForeground shortly after, or the system stops it.
        c.startForegroundService(i);
    }
}
