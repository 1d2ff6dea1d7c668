/*
 * Lays out colour swatches five to a row, as horizontal rows stacked vertically. init must run
 * before drawPalette, because it sets the swatch size and the listener that each swatch receives.
 * Each drawPalette call rebuilds all rows from scratch.
 */
package co.uk.meldatec.wakeonlan.ui.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import co.uk.meldatec.wakeonlan.utils.AppUtils;

/**
 * Rows of colour swatches; a tap on one is reported to the listener.
 */
public class ColorPickerPalette extends LinearLayout {
    private static final int SWATCHES_PER_ROW = 5;
    private int swatchSize;
    private ColorPickerSwatch.OnColorSelectedListener onColorSelectedListener;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * @param size 2 for small swatches, otherwise large ones
     */
    public void init(int size, ColorPickerSwatch.OnColorSelectedListener listener) {
        // dp are converted to pixels: size 2 gives 40dp, and any other value gives 64dp.
        swatchSize = AppUtils.dpToPx(getContext(), size == 2 ? 40 : 64);
        onColorSelectedListener = listener;
    }

    public void drawPalette(int[] colors, int selectedColor) {
        // Old swatches are removed first, so a null array leaves an empty palette.
        removeAllViews();
        if (colors == null) {
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // Index 0 always starts a row, so row is never null when used; 12 colours give rows of
            // 5, 5 and 2.
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            LayoutParams params = new LayoutParams(swatchSize, swatchSize);
            // Each margin is an eighth of the swatch side, for example 8 px around a 64 px swatch.
            params.setMargins(swatchSize / 8, swatchSize / 8, swatchSize / 8, swatchSize / 8);
            // Every swatch equal to selectedColor is marked, so duplicates of that colour are all
            // checked.
            row.addView(new ColorPickerSwatch(getContext(), colors[i], colors[i] == selectedColor, onColorSelectedListener), params);
        }
    }
}
