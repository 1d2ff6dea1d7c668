/*
 * Stores an int preference and shows it as the normal preference row with a SeekBar below it. The
 * bar runs from 0 to maxValue - minValue, so values are shifted by minValue in both directions.
 * Each progress change is offered to the change listener and is either persisted or rolled back.
 * The starting value comes from storage or from the XML default.
 */
package co.uk.meldatec.wakeonlan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import co.uk.meldatec.wakeonlan.R;

/**
 * A preference holding an int, chosen with a seek bar between minValue and maxValue.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Taken from the minValue and maxValue XML attributes, 0 and 100 when absent.
     */
    private final int minValue;
    private final int maxValue;
    /**
     * Value in preference units, not bar progress.
     */
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);
        a.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The SeekBar is added second, at child index 1, where onBindView looks for it.
        layout.addView(super.onCreateView(parent));
        layout.addView(new SeekBar(getContext()));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        // Clearing the listener first stops the setProgress below from calling onProgressChanged
        // during binding. For example, min 100, max 1000 and value 400 give bar max 900 and
        // progress 300.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(value - minValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int newValue = progress + minValue;
        // A refused value puts the bar back to the last stored value; an accepted value is stored
        // at once, on each step of a drag.
        if (callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
        } else {
            seekBar.setProgress(value - minValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML default is missing, minValue is used.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On first use the XML default is stored (for example 300); on later runs the persisted
        // int is read, falling back to minValue.
        value = restorePersistedValue ? getPersistedInt(minValue) : (Integer) defaultValue;
        persistInt(value);
    }
}
