/*
 * Whether Vakt may see which app is in front (usage access), which the session timer needs to
 * notice that the user left the app.
 */
package app.solvonex;

import android.content.Context;
import android.os.Build;

final class Foreground {
    static boolean allowed(Context c) {
        return Build.VERSION.SDK_INT >= 21 && Api21.usageAllowed(c);
    }
}
