/*
 * Draws a filled circle in its colour, plus a white ring when checked, and a click passes that
 * colour to its listener. The XML constructor leaves the colour at 0, unchecked, with no listener
 * and no click handler. setColor changes the colour and redraws.
 */
package co.uk.meldatec.wakeonlan.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour circle; when made by the palette it is tappable and may be marked as selected.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {
    /**
     * One paint serves both the fill and the ring, so onDraw resets its style and colour before
     * each shape.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private boolean checked;
    private OnColorSelectedListener onColorSelectedListener;

    public ColorPickerSwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.onColorSelectedListener = listener;
        setOnClickListener(this);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the shorter side and is centred; a 64×48 view gets radius 24.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        if (checked) {
            // Mark the selected colour with a white ring
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on a circle of half the radius. With radius 32, the ring
            // circle has radius 16 and width 8, covering 12 to 20 from the centre.
            paint.setStrokeWidth(radius / 4);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2, paint);
        }
    }

    @Override
    public void onClick(View v) {
        // Only swatches made by the four-argument constructor register this as their click
        // handler.
        if (onColorSelectedListener != null) {
            onColorSelectedListener.onColorSelected(color);
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
