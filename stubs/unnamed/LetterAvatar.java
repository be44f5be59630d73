// Stand-in for the text-drawable library (TextDrawable, not served): a Drawable drawing text on a coloured
// rectangle or rounded rectangle, with the library's builder under readable names.
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class LetterAvatar extends Drawable {
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int color;
    private final float radius;
    private final int border;
    private final int fontSize;

    private LetterAvatar(Builder b, String text, int color) {
        this.text = b.toUpperCase ? text.toUpperCase() : text;
        this.color = color;
        this.radius = b.radius;
        this.border = b.border;
        this.fontSize = b.fontSize;
        shapePaint.setColor(color);
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(b.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(border);
        // the library draws the border in a darker shade of the fill
        borderPaint.setColor(android.graphics.Color.rgb((int) (0.9f * android.graphics.Color.red(color)),
                (int) (0.9f * android.graphics.Color.green(color)), (int) (0.9f * android.graphics.Color.blue(color))));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF f = new RectF(r);
        f.inset(border / 2f, border / 2f);
        canvas.drawRoundRect(f, radius, radius, shapePaint);
        if (border > 0) {
            canvas.drawRoundRect(f, radius, radius, borderPaint);
        }
        // A fontSize of 0 gets the automatic half-of-shortest-side size here, where TextDrawable
        // autosizes only below 0 and would draw at size 0.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        shapePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Config and shape in one builder: beginConfig()...endConfig() then build (rect) or buildRoundRect. */
    public static class Builder {
        private int textColor = android.graphics.Color.WHITE;
        private int border;
        private int fontSize = -1;
        private boolean bold;
        private boolean toUpperCase;
        private float radius;

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder withBorder(int thickness) {
            border = thickness;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public LetterAvatar build(String text, int color) {
            return new LetterAvatar(this, text, color);
        }

        public LetterAvatar buildRoundRect(String text, int color, int radius) {
            this.radius = radius;
            return build(text, color);
        }
    }
}
