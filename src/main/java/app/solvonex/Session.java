/*
 * The session timer. Opening a limited app through Vakt grants minutes against its daily limit
 * (prefs "limits", "_default" for the other limited apps), and begin() starts Timer: a foreground
 * service that shows a countdown over the app and ends the session when the time runs out or the
 * user leaves the app. Minutes used count toward today's total (prefs "session"), and the summary
 * waits for Main's next resume.
 */
package app.solvonex;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Session {
    private static String summary;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** Needs Vakt Pro, AI consent, the user's wish and the three permissions. */
    static boolean enabled(Context c) {
        return wanted(c) && License.has(c) && Onboarding.aiConsent(c) && permitted(c);
    }

    static boolean wanted(Context c) { return prefs(c).getBoolean("wanted", false); }

    static void setWanted(Context c, boolean on) { prefs(c).edit().putBoolean("wanted", on).apply(); }

    static boolean permitted(Context c) {
        return canOverlay(c) && Foreground.allowed(c) && notificationsAllowed(c);
    }

    static boolean canOverlay(Context c) {
        return Build.VERSION.SDK_INT < 23 || Api23.canOverlay(c);
    }

    static boolean notificationsAllowed(Context c) {
        return Build.VERSION.SDK_INT < 33
            || c.checkSelfPermission(Api23.NOTIFY) == PackageManager.PERMISSION_GRANTED;
    }

    static int limitFor(Context c, String pkg) {
        SharedPreferences limits = c.getSharedPreferences("limits", Context.MODE_PRIVATE);
        return limits.getInt(pkg, limits.getInt("_default", 30));
    }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    static int used(Context c, String pkg) { return prefs(c).getInt(today() + "/" + pkg, 0); }

    /** The minutes the daily limit still allows, at most the asked ones; a 0 limit gives 1. */
    static int grant(Context c, String pkg, int minutes) {
        int limit = limitFor(c, pkg);
        if (limit == 0) return 1;
        return Math.max(0, Math.min(minutes, limit - used(c, pkg)));
    }

    static void begin(Context c, String pkg, String label, int minutes) {
        prefs(c).edit().putString("pkg", pkg).putString("label", label)
            .putLong("start", System.currentTimeMillis()).putInt("minutes", minutes).apply();
        Intent timer = new Intent(c, Timer.class);
        if (Build.VERSION.SDK_INT >= 26) Api26.startForeground(c, timer);
        else c.startService(timer);
    }

    /** Ends an open session (the user is back in Vakt) and returns its summary, else null. */
    static String finish(Context c) {
        String s = end(c, false);
        if (s != null) c.stopService(new Intent(c, Timer.class));
        return s;
    }

    /** The summary of a session that the timer ended, once. */
    static String takeSummary() {
        String s = summary;
        summary = null;
        return s;
    }

    static String end(Context c, boolean timeOut) {
        SharedPreferences p = prefs(c);
        String pkg = p.getString("pkg", null);
        if (pkg == null) return null;
        String label = p.getString("label", pkg);
        int granted = p.getInt("minutes", 0);
        // Whole minutes, at least one for any visit, never more than granted.
        int spent = Math.min(granted,
            (int) Math.max(1, Math.ceil((System.currentTimeMillis() - p.getLong("start", 0)) / 60_000.0)));
        int total = used(c, pkg) + spent;
        p.edit().remove("pkg").putInt(today() + "/" + pkg, total).apply();
        return (timeOut ? L.t("Time is up. ", "Время вышло. ") : "")
            + Apps.safeLabel(label) + ": " + spent + L.t(" min. Today ", " мин. Сегодня ")
            + total + L.t(" of ", " из ") + limitFor(c, pkg) + L.t(" min.", " мин.");
    }

    /** Minutes used today and the limits, one line for the assistant. */
    static String budgetLine(Context c, Apps apps) {
        StringBuilder b = new StringBuilder();
        for (Apps.App app : apps.all()) {
            if (!app.distraction) continue;
            b.append(app.label).append(' ').append(used(c, app.pkg)).append('/')
                .append(limitFor(c, app.pkg)).append(" min; ");
        }
        SharedPreferences limits = c.getSharedPreferences("limits", Context.MODE_PRIVATE);
        return b.append("other limited apps ").append(limits.getInt("_default", 30))
            .append(" min a day").toString();
    }

    /** The countdown over the app; ends the session on time out or when the user leaves. */
    public static final class Timer extends Service {
        final Handler ui = new Handler(Looper.getMainLooper());
        TextView clock;

        final Runnable tick = new Runnable() {
            @Override public void run() {
                SharedPreferences p = prefs(Timer.this);
                String pkg = p.getString("pkg", null);
                if (pkg == null) { stopSelf(); return; }
                long left = p.getLong("start", 0) + p.getInt("minutes", 0) * 60_000L
                    - System.currentTimeMillis();
                String front = Foreground.allowed(Timer.this) ? Api21.foreground(Timer.this) : null;
                boolean away = front != null && !front.equals(pkg) && !front.equals(getPackageName());
                if (left <= 0 || away) {
                    summary = end(Timer.this, left <= 0);
                    // Time out brings the user back to Vakt, where Main shows the summary.
                    if (left <= 0) startActivity(new Intent(Timer.this, Main.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    stopSelf();
                    return;
                }
                if (clock != null) clock.setText(String.format(Locale.US, "%d:%02d",
                    left / 60_000, left / 1000 % 60));
                ui.postDelayed(this, 1000);
            }
        };

        @Override public int onStartCommand(Intent intent, int flags, int id) {
            if (Build.VERSION.SDK_INT >= 26) {
                Notification n = Api26.builder(this).setSmallIcon(R.drawable.icon)
                    .setContentTitle(L.t("Session timer", "Таймер сессии"))
                    .setContentText(prefs(this).getString("label", "")).build();
                startForeground(1, n);
            }
            if (clock == null && canOverlay(this)) {
                clock = new TextView(this);
                clock.setTextColor(Onboarding.FG);
                clock.setBackgroundColor(Onboarding.RAISE);
                clock.setPadding(16, 8, 16, 8);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.END;
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(clock, lp);
            }
            ui.removeCallbacks(tick);
            tick.run();
            return START_NOT_STICKY;
        }

        @Override public void onDestroy() {
            ui.removeCallbacks(tick);
            if (clock != null) ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(clock);
            clock = null;
            super.onDestroy();
        }

        @Override public IBinder onBind(Intent intent) { return null; }
    }
}
