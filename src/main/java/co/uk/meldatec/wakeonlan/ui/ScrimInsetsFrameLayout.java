/*
 * Frame layout that packs the system window insets it receives into a Rect (left, top, right,
 * bottom) and passes it to one optional listener. It then lets FrameLayout apply the insets as
 * usual.
 */
package co.uk.meldatec.wakeonlan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * The navigation drawer's panel: hands the window insets it receives to its listener.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private OnInsetsListener onInsetsListener;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (onInsetsListener != null) {
            // Only insets that arrive after setOnInsetsListener are reported; earlier ones are not
            // replayed.
            onInsetsListener.onInsetsChanged(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
        }
        // The insets are still passed to FrameLayout, so reporting them does not change normal
        // inset handling.
        return super.onApplyWindowInsets(insets);
    }

    public void setOnInsetsListener(OnInsetsListener onInsetsListener) {
        this.onInsetsListener = onInsetsListener;
    }

    public interface OnInsetsListener {
        void onInsetsChanged(Rect insets);
    }
}
