/*
 * The microphone button beside the field: a plain drawn mic (a rounded capsule on a stem).
 */
package app.solvonex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class MicView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MicView(Context c) {
        super(c);
        paint.setColor(Main.HINT);
        setContentDescription(L.t("Voice input", "Голосовой ввод"));
        setClickable(true);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawRoundRect(w * 0.38f, h * 0.2f, w * 0.62f, h * 0.6f, w * 0.12f, w * 0.12f, paint);
        canvas.drawRect(w * 0.48f, h * 0.6f, w * 0.52f, h * 0.78f, paint);
        canvas.drawRect(w * 0.36f, h * 0.76f, w * 0.64f, h * 0.8f, paint);
    }
}
