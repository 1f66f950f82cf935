/*
 * A horizontal slider over a range of values in fixed steps, reporting each new value to its
 * listener. The short form is the hours-per-day slider of onboarding (0.5 to 12 hours).
 */
package app.solvonex;

import android.content.Context;
import android.widget.SeekBar;

final class TimeSlider extends SeekBar {
    interface Listener { void changed(float value); }

    TimeSlider(Context c, float value, Listener listener) {
        this(c, 0.5f, 12f, 0.5f, 3.5f, value, listener);
    }

    /** A value outside min..max starts the slider at def. */
    TimeSlider(Context c, float min, float max, float step, float def, float value, Listener listener) {
        super(c);
        setMax(Math.round((max - min) / step));
        setProgress(Math.round(((value < min || value > max ? def : value) - min) / step));
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (user) listener.changed(min + p * step);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
    }
}
