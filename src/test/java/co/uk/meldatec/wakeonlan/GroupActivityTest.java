/*
 * Drives the group manager through its screens and checks that each change reaches the rest of the
 * app: a group added there appears in the add-device spinner, and a renamed or deleted group is
 * updated in the main list and the navigation drawer. openGroups builds the main screen first and
 * then the group manager from the intent it starts. The main and groups fields are set only after
 * openGroups runs, so groupDialog, drawerRows and mainRows all depend on it. Every test starts
 * from freshDatabase with automatic pinging off and the main hint hidden.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import co.uk.meldatec.wakeonlan.dialogs.AddDeviceDialogFragment;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
    MainActivity main;
    GroupActivity groups;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        // With pref_auto_ping at "0" no status service is started, as OnlineStatusTest checks.
        AppPreferences.saveString(context(), "pref_auto_ping", "0");
        // Hiding the hint keeps the hint row out of the main list, so mainRows holds only group
        // headers and devices, for example Studio then Desktop.
        AppPreferences.saveBoolean(context(), "show_main_hint", false);
    }

    /** Starts the main screen and opens the group manager with the drawer's Groups header button. */
    void openGroups() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = drawer();
        // Drawer position 2 is the Groups header (rows run "", Devices, Groups, ...), and its
        // button1 starts the group manager, which Robolectric records instead of launching.
        drawer.getAdapter().getView(2, null, drawer).findViewById(android.R.id.button1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from the captured intent gives the group manager whatever the main
        // screen put in that intent.
        groups = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    ListView drawer() {
        return (ListView) main.findViewById(R.id.navigation_drawer);
    }

    List<String> mainRows() throws Exception {
        waitFor(() -> true);
        ListView list = (ListView) main.findViewById(R.id.container).findViewById(R.id.list);
        return rowTexts(list.getAdapter(), list);
    }

    List<String> drawerRows() throws Exception {
        waitFor(() -> true);
        return rowTexts(drawer().getAdapter(), drawer());
    }

    /** Taps the group manager's row of a group and returns its dialog. */
    MaterialDialog groupDialog(String name) {
        ListView list = (ListView) groups.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor group = (Cursor) list.getAdapter().getItem(i);
            // Rows are matched on the name column and the row id is taken from column 0; a name
            // that matches no row ends in the AssertionError below.
            if (group.getString(group.getColumnIndex("name")).equals(name)) {
                list.performItemClick(null, i, group.getLong(0));
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void addedGroupIsOfferedForNewDevicesAndShownInDrawerOnceItHasOne() throws Exception {
        // On a fresh database Bookmarked is group 0 and Office, the first added group, is 1;
        // Office gets a device so that it shows in the drawer.
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) addGroup("Office"));
        openGroups();
        // Menu item 0 of the group manager opens the new-group dialog, whose custom view is the
        // name field.
        shadowOf(groups).clickMenuItem(0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView()).setText("Lab");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        MachineSearchActivity search = Robolectric.buildActivity(MachineSearchActivity.class).setup().get();
        shadowOf(search).clickMenuItem(R.id.action_add_manually);
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("frag") != null);
        // The add-device dialog's spinner is backed by a group cursor, read row by row into
        // offered.
        Spinner spinner = (Spinner) ((MaterialDialog) ((AddDeviceDialogFragment) search.getSupportFragmentManager()
                .findFragmentByTag("frag")).getDialog()).getCustomView().findViewById(R.id.spinner);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor group = (Cursor) spinner.getItemAtPosition(i);
            offered.add(group.getString(group.getColumnIndex("name")));
        }
        // Bookmarked comes first, then Office and Lab in the order they were added.
        assertEquals(Arrays.asList("Bookmarked", "Office", "Lab"), offered);

        // An empty group is not in the drawer; one with a device is
        assertFalse(drawerRows().contains("Lab"));
        // Group id 2 is Lab, the next id after Office's 1, so this gives Lab its first device.
        addDevice("Scope", "00:11:22:33:44:66", 9, "", 2);
        // The device goes straight into the database, so the main screen is sent REFRESH before
        // its drawer is read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH"));
        // Bookmarked has no device and stays out; Office and Lab sit between the Groups row and
        // the next empty row.
        assertEquals(Arrays.asList("", "Devices", "Groups", "Office", "Lab", "", "Import/Export", "Settings", "Help & Feedback"), drawerRows());
    }

    @Test
    public void renamedGroupIsShownInDrawerAndList() throws Exception {
        long office = addGroup("Office");
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        openGroups();

        MaterialDialog dialog = groupDialog("Office");
        ((EditText) dialog.getCustomView()).setText("Studio");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // No REFRESH is sent here, so the rename saved from the dialog must reach the main screen
        // by itself.
        assertTrue(drawerRows().contains("Studio"));
        assertEquals(Arrays.asList("Studio", "Desktop"), mainRows());
    }

    @Test
    public void deletedGroupAndItsDevicesLeaveDrawerAndList() throws Exception {
        long office = addGroup("Office");
        long home = addGroup("Home");
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        addDevice("TV", "00:11:22:33:44:66", 9, "", (int) home);
        openGroups();

        // The neutral button of a group's dialog deletes the group.
        groupDialog("Office").getActionButton(DialogAction.NEUTRAL).performClick();

        assertFalse(drawerRows().contains("Office"));
        // Office and Desktop are gone, leaving Home's header and TV.
        assertEquals(Arrays.asList("Home", "TV"), mainRows());
        // The count shows Desktop was removed from the stored machines too, not only from the
        // list.
        assertEquals(1, DatabaseHelper.getInstance(context()).getMachines().getCount());
    }
}
