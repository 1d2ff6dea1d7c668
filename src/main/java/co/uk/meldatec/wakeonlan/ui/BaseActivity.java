package co.uk.meldatec.wakeonlan.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
