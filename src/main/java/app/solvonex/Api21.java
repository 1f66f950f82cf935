/*
 * Tracks which app is in the foreground through usage events, and checks or requests usage access.
 * foreground() keeps static state across calls: each query starts where the previous one ended, so
 * it scans only new events and keeps returning the last known package when nothing new has
 * arrived.
 */
package app.solvonex;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

/** Usage-stats calls available from API 21. */
final class Api21 {
    private static String last;
    private static long since;

    /** Package of the app last moved to the foreground, or null when none is known. */
    static String foreground(Context c) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm =
                (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        // with no previous query, look back an hour
        UsageEvents ev =
                usm.queryEvents(since == 0 ? now - 3_600_000L : since, now);
        UsageEvents.Event e = new UsageEvents.Event();
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            // only moves to the foreground
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Events come in time order, so the last foreground move in the window wins.
                last = e.getPackageName();
            }
        }
        // Set after scanning, so the next query begins exactly where this one ended.
        since = now;
        return last;
    }

    /** Whether usage access is granted. */
    static boolean usageAllowed(Context c) {
        AppOpsManager ops =
                (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        // Reads the app-op directly, which reflects the switch the user sets on the usage access
        // screen.
        int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName());

        // MODE_DEFAULT: fall back to the permission check
        return m == AppOpsManager.MODE_DEFAULT
                ? c.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                  == android.content.pm.PackageManager.PERMISSION_GRANTED
                : m == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * No result comes back from this screen; usageAllowed() has to be checked again after the user
     * returns.
     */
    static void askUsage(Activity a) {
        a.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
