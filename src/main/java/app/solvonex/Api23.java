/*
 * Wraps runtime permission requests, notification settings, the camera torch, the overlay check
 * and the game category, all calls that need API 23 or later, so callers must guard the SDK level
 * first. Permission requests answer through the activity's permission result callback with the
 * request code given.
 */
package app.solvonex;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** Runtime-permission calls that do not exist below API 23. */
final class Api23 {
    static final String NOTIFY = android.Manifest.permission.POST_NOTIFICATIONS;

    /**
     * Requests only those contact and call permissions not yet granted, with request code 1; with
     * contacts false or everything granted, no dialog appears.
     */
    static void askPermissions(Activity a, boolean contacts) {
        List<String> needed = new ArrayList<>();
        if (contacts) {
            for (String p : new String[]{
                    android.Manifest.permission.READ_CONTACTS,
                    android.Manifest.permission.CALL_PHONE}) {
                if (a.checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    needed.add(p);
                }
            }
        }
        if (!needed.isEmpty()) {
            a.requestPermissions(needed.toArray(new String[0]), 1);
        }
    }

    /** Requests the notification permission with the given request code. */
    static void askNotifications(Activity a, int code) {
        a.requestPermissions(new String[]{NOTIFY}, code);
    }

    /** Whether the system suggests explaining the notification request. */
    static boolean notifyRationale(Activity a) {
        // True after the user has declined once without choosing not to be asked again; false
        // before the first request and after a permanent denial.
        return a.shouldShowRequestPermissionRationale(NOTIFY);
    }

    static void openNotificationSettings(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
    }

    /** Sets the torch of the first camera with a flash. False → none has one. */
    static boolean torch(Context c, boolean on) throws Exception {
        CameraManager cm = (CameraManager)
                c.getSystemService(Context.CAMERA_SERVICE);
        // The first camera that reports a flash wins; FLASH_INFO_AVAILABLE can be null, which
        // Boolean.TRUE.equals treats as no flash.
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            if (Boolean.TRUE.equals(ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                // setTorchMode can throw CameraAccessException, for example when the camera is in
                // use; it propagates to the caller.
                cm.setTorchMode(id, on);
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the app may draw overlays. On API 26 and 27 the AppOps mode is
     * checked as well.
     */
    static boolean canOverlay(Context c) {
        if (Settings.canDrawOverlays(c)) return true;
        // On all other SDK levels canDrawOverlays alone decides.
        if (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) return false;
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; a missing AppOpsManager also gives false.
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(),
                c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static void askOverlay(Activity a) {
        // The package: URI opens the overlay screen for this app instead of the full list.
        a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + a.getPackageName())));
    }

    /** Whether the app declares the game category. */
    static boolean isGame(ApplicationInfo ai) {
        // The category field exists only from API 26, which is why builtIn() checks the SDK level
        // before calling this.
        return ai.category == ApplicationInfo.CATEGORY_GAME;
    }
}
