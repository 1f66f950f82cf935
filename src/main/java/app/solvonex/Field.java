/*
 * The request field: an EditText that draws a "ghost" suffix (the rest of a matching app name)
 * right after the typed text.
 */
package app.solvonex;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EditText;

final class Field extends EditText {
    private String ghost = "";
    private int ghostColor;

    Field(Context c) { super(c); }

    void setGhost(String text, int color) {
        ghost = text == null ? "" : text;
        ghostColor = color;
        invalidate();
    }

    /** Width in pixels of the ghost suffix, 0 when there is none. */
    int ghostWidth() {
        return ghost.isEmpty() ? 0 : Math.round(getPaint().measureText(ghost));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ghost.isEmpty() || getLayout() == null) return;
        int saved = getPaint().getColor();
        getPaint().setColor(ghostColor);
        float x = getCompoundPaddingLeft() + getLayout().getLineRight(0);
        canvas.drawText(ghost, x, getExtendedPaddingTop() + getLayout().getLineBaseline(0), getPaint());
        getPaint().setColor(saved);
    }
}
