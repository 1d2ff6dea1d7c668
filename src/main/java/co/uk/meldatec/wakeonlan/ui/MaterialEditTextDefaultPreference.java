package co.uk.meldatec.wakeonlan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A text preference whose dialog has a Default button; the button asks the listener to fill in the default.
 */
public class MaterialEditTextDefaultPreference extends EditTextPreference {
    private DefaultTextListener defaultTextListener;

    public MaterialEditTextDefaultPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultTextListener(DefaultTextListener defaultTextListener) {
        this.defaultTextListener = defaultTextListener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The null listener is only a placeholder: a listener set through the builder would close
        // the dialog on click.
        builder.setNeutralButton("Default", null);
    }

    @Override
    protected void showDialog(Bundle state) {
        // getButton returns null until the dialog is shown, so the listener can only be set after
        // super.showDialog.
        super.showDialog(state);
        // Set the listener here so that the dialog stays open
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the button does nothing and the dialog stays open.
                if (defaultTextListener != null) {
                    defaultTextListener.onDefault();
                }
            }
        });
    }

    public interface DefaultTextListener {
        void onDefault();
    }
}
