/*
 * Drives the settings screen under Robolectric and checks that each kind of preference is saved to
 * the "wolparams" shared preferences with the right type and summary. setUp gives each test a
 * fresh database and a handle on that preferences file, then builds the activity. open() builds
 * the activity again for tests that store values before the screen reads them. tap() clicks a
 * preference's row by key and then runs the main looper, so that dialogs, saves and summaries are
 * done before the asserts run. The tasker_default test also runs TaskerConfigActivity and hands
 * its result back to the settings activity.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import co.uk.meldatec.wakeonlan.tasker.TaskerConfigActivity;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Reset by freshDatabase for each test, and used here to seed and check the search cache.
     */
    DatabaseHelper db;
    SettingsActivity settings;
    /**
     * The fragment placed in R.id.container, which open() replaces each time it is called.
     */
    PreferenceFragment fragment;
    /**
     * The file that the asserts read from, so they see exactly what the screen wrote.
     */
    SharedPreferences wolparams;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        wolparams = context().getSharedPreferences("wolparams", 0);
        open();
    }

    void open() {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // list exist once this returns.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a preference's row in the settings list. */
    void tap(String key) throws Exception {
        // Only rows on the adapter can be clicked, so a key that is missing from the list fails
        // with "not listed" and is not silently skipped.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The adapter's own view for the row is passed with position i as both position
                // and id, so the preference gets a real click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // A condition that is always true lets the main looper run one 50 ms step, so
                // posted work such as showing a dialog is done before returning.
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    String summary(String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the compare
        // with a readable value.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void listCheckBoxAndSeekBarAreSavedWithTheirTypes() throws Exception {
        tap("pref_auto_ping");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the entry at position 1, which the asserts below expect to store "10".
        choices.getListView().performItemClick(null, 1, 1);
        waitFor(() -> true);
        assertEquals("10", wolparams.getString("pref_auto_ping", null));
        assertEquals("10 seconds", summary("pref_auto_ping"));

        // Reads the state before the tap, so the check holds whatever the default is.
        boolean numbers = wolparams.getBoolean("pref_item_numbers", false);
        tap("pref_item_numbers");
        assertEquals(!numbers, wolparams.getBoolean("pref_item_numbers", numbers));

        Preference height = fragment.findPreference("widget_height");
        assertEquals("60dp", summary("widget_height"));
        // Builds the row view directly and takes its second child as the seek bar; progress 50 on
        // the 40dp minimum gives the 90 stored below.
        View row = height.getView(null, (ViewGroup) fragment.getView().findViewById(android.R.id.list));
        ((SeekBar) ((ViewGroup) row).getChildAt(1)).setProgress(50);
        // The seek bar starts at the minimum, 40dp
        assertEquals(90, wolparams.getInt("widget_height", 0));
        assertEquals("90dp", summary("widget_height"));
    }

    @Test
    public void pingPortsDefaultButtonFillsTheOpenEditor() throws Exception {
        AppPreferences.saveString(context(), "pref_auto_ping_ports", "22");
        // Opens the screen again so that the preference is read back as "22" before its editor is
        // shown.
        open();
        tap("pref_auto_ping_ports");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();

        // The neutral button must only fill the editor with the default list; the dialog has to
        // stay open so that the positive button can save it.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(editor.isShowing());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        // The saved "22" is replaced by the whole default list, so the neutral button does not
        // merge with the old value.
        assertEquals("20, 21, 22, 80, 135, 139, 143, 445, 3020, 3306, 3389, 8080", wolparams.getString("pref_auto_ping_ports", null));
    }

    @Test
    public void resetHintsShowsHintsAndClearsTheSearchCache() throws Exception {
        // Sets up state that the reset has to undo: a hidden hint, a non-zero count and one cached
        // search row.
        AppPreferences.saveBoolean(context(), "show_main_hint", false);
        AppPreferences.saveInt(context(), "search_count", 3);
        db.upsertSearchCache("NASBOX", "10.99.0.7", "00:11:22:33:44:55");

        tap("reset_hints");

        assertTrue(wolparams.getBoolean("show_main_hint", false));
        assertEquals(0, wolparams.getInt("search_count", -1));
        assertEquals(0, db.getSearchCache().getCount());
    }

    @Test
    public void taskerDefaultIsPickedWithTheTaskerScreen() throws Exception {
        // Adds one device in its own group, so that the Tasker screen has a row to pick.
        long desktop = addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) addGroup("Office"));
        tap("tasker_default");
        // Robolectric records the start instead of running it; the request code is kept so the
        // result can be sent back to this activity.
        ShadowActivityIntent started = new ShadowActivityIntent(shadowOf(settings).getNextStartedActivityForResult());
        assertEquals(TaskerConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);

        TaskerConfigActivity tasker = Robolectric.buildActivity(TaskerConfigActivity.class, started.intent).setup().get();
        ListView list = (ListView) tasker.findViewById(R.id.list);
        // Position 1 is the row whose pick gives Desktop's blurb.
        list.performItemClick(null, 1, 0);
        // Hands the screen's result back as the system would, which is the only way the choice
        // reaches the preference.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(tasker).getResultIntent());

        assertEquals("device|" + desktop + "|Desktop", wolparams.getString("tasker_default", null));
        assertEquals("device|" + desktop + "|Desktop", summary("tasker_default"));
    }

    /**
     * Copies the intent and request code out of Robolectric's record, so the test can build the
     * screen and send its result.
     */
    static class ShadowActivityIntent {
        final Intent intent;
        final int requestCode;

        ShadowActivityIntent(org.robolectric.shadows.ShadowActivity.IntentForResult forResult) {
            intent = forResult.intent;
            requestCode = forResult.requestCode;
        }
    }
}
