/*
 * Draws a 36 by 30 grid of circles where the last `red` cells in reading order are filled red dots
 * and the rest are hollow rings. setRed clamps the count and either applies it at once or animates
 * the float `shown` toward it, redrawing on every frame. onDraw rounds `shown` to decide how many
 * cells are red. onMeasure caps the width so the height stays within a share of the screen height.
 */
package app.solvonex;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

// Rutenett med 1080 celler (36 × 30). De siste {@code red} cellene tegnes som
// fylte røde prikker, resten som tomme ringer. Endringer kan animeres.
final class LifeGrid extends View {

    static final int COLS = 36, ROWS = 30;
    static final int TOTAL = COLS * ROWS; // 1080

    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Animert visning; hele tall for rendering, float for myk overgang. */
    float shown = 0;
    ValueAnimator anim;

    LifeGrid(Context context) {
        super(context);
        float d = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(1f, 0.9f * d));
        ring.setColor(0xFF4A423B);
        dot.setColor(0xFFDB2D27);
    }

    /** Vis {@code red} røde ruter. {@code grow}: animér overgangen fra nåværende visning. */
    void setRed(int red, boolean grow) {
        // Out-of-range counts are clamped, so 1200 becomes 1080 and -5 becomes 0.
        red = Math.max(0, Math.min(TOTAL, red));
        // Stops a running animation so two animators never write `shown` together; a new one
        // starts from wherever the old one left `shown`.
        if (anim != null) anim.cancel();
        if (!grow) {
            shown = red;
            invalidate();
            return;
        }
        anim = ValueAnimator.ofFloat(shown, red);
        anim.setDuration(350);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> { shown = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    // ---- måling -------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gridet tar aldri mer enn en brøk av skjermhøyden. I liggende format
        // får det likevel være noe større.
        DisplayMetrics m = getResources().getDisplayMetrics();
        boolean landscape = m.widthPixels > m.heightPixels;
        int maxH = Math.round(m.heightPixels * (landscape ? 0.42f : 0.32f));

        // Example: a portrait screen 2000 px tall gives maxH 640, so the width is capped at
        // 640*36/30 = 768.
        int w = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), maxH * COLS / ROWS);
        // Height is derived from width, so cells stay square.
        setMeasuredDimension(w, w * ROWS / COLS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) COLS;
        float r = cell * 0.34f;
        int red = Math.round(shown);
        for (int i = 0; i < TOTAL; i++) {
            float cx = (i % COLS + 0.5f) * cell;
            float cy = (i / COLS + 0.5f) * cell;
            // Example: red=40 fills indices 1040 to 1079, which is the whole bottom row plus the
            // last 4 cells of the row above it.
            if (i >= TOTAL - red) {
                // The radius grows by half the ring stroke, so a dot matches a ring's outer edge.
                canvas.drawCircle(cx, cy, r + ring.getStrokeWidth() / 2f, dot);
            } else {
                canvas.drawCircle(cx, cy, r, ring);
            }
        }
    }
}
