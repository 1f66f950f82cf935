/*
 * Registers back callbacks with the API 33 dispatcher and pads a view by the system bar, cutout
 * and keyboard insets.
 */
package app.solvonex;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Back-callback and window-insets calls of newer APIs. */
final class Api33 {
    static void onBack(final Activity a, final Runnable r) {
        // The Runnable is adapted to OnBackInvokedCallback by method reference and runs each time
        // back is invoked while registered.
        a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, r::run);
    }

    /** Pad the content around the bars, so edge-to-edge never buries our content. */
    static void edgeToEdge(View v) {
        // The starting padding is captured once, so each insets pass adds to it instead of
        // stacking: 16 px top plus a 48 px status bar gives 64 px on every pass.
        final int pl = v.getPaddingLeft(), pt = v.getPaddingTop();
        final int pr = v.getPaddingRight(), pb = v.getPaddingBottom();
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets i = insets.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            view.setPadding(pl + i.left, pt + i.top, pr + i.right, pb + i.bottom);
            // Consuming the insets keeps them from reaching child views, which would otherwise pad
            // a second time.
            return WindowInsets.CONSUMED;
        });
    }
}
