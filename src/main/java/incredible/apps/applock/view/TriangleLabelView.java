package incredible.apps.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import incredible.apps.applock.R;

/**
 * A label in the top right corner of a theme card: a triangle filling the upper right half of the
 * view, with its text written along the diagonal. setTag(String) sets the text; a null or empty
 * text hides the label.
 */
public class TriangleLabelView extends View {

    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    private float textSize;
    private String text;

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trianglePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics());
        setVisibility(INVISIBLE);
    }

    /**
     * Sets the label text (also kept as the view's tag) and redraws.
     */
    public void setTag(String text) {
        super.setTag(text);
        this.text = text;
        setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (TextUtils.isEmpty(text) || w <= 0 || h <= 0) {
            return;
        }
        trianglePath.reset();
        trianglePath.moveTo(0, 0);
        trianglePath.lineTo(w, 0);
        trianglePath.lineTo(w, h);
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);

        // The text runs through the centroid, parallel to the diagonal, shrunk to fit its chord.
        float cx = w * 2 / 3;
        float cy = h / 3;
        float chord = (float) Math.hypot(w, h) * 2 / 3;
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        if (textWidth > chord * 0.8f) {
            textPaint.setTextSize(textSize * chord * 0.8f / textWidth);
        }
        canvas.save();
        canvas.rotate((float) Math.toDegrees(Math.atan2(h, w)), cx, cy);
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }
}
