/*
 * Asks RoleManager whether this app holds the home role and builds the request to become the
 * default launcher; both return a negative answer when the role service is missing.
 */
package app.solvonex;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;

/** RoleManager calls that do not exist below API 29. */
final class Api29 {
    /** Whether this app is currently the default launcher. */
    static boolean holdsHome(Context c) {
        RoleManager rm = c.getSystemService(RoleManager.class);
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_HOME);
    }

    /** Intent for the system "set default launcher" dialog, or null when unavailable. */
    static Intent homeRole(Activity a) {
        RoleManager rm = a.getSystemService(RoleManager.class);
        // The caller must handle null before starting the intent, since the role may be
        // unavailable on the device.
        return rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                ? rm.createRequestRoleIntent(RoleManager.ROLE_HOME) : null;
    }
}
