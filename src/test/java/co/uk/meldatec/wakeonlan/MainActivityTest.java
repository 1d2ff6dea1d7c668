/*
 * Checks what the main screen shows on start: the group headers, hint row and devices in the list,
 * and the groups in the drawer. The first test uses data added through the helper; the second uses
 * a database left at schema version 1, which the app must upgrade on open. The hint stays on here,
 * so the list has its hint row after the first header.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        freshDatabase();
    }

    @Test
    public void startShowsGroupsAndDevicesInListAndDrawer() throws Exception {
        long office = addGroup("Office");
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(R.id.list);
        // Group header, the hint row, the device
        assertEquals(Arrays.asList("Office", "Tap a device to wake it, tap its circle to edit it", "Desktop"),
                rowTexts(list.getAdapter(), list));
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Bookmarked has no device and is left out of the drawer; the two empty strings are rows
        // with no text.
        assertEquals(Arrays.asList("", "Devices", "Groups", "Office", "", "Import/Export", "Settings", "Help & Feedback"),
                rowTexts(drawer.getAdapter(), drawer));
        assertTrue(activity.getSupportActionBar().getTitle().toString().equals("Devices"));
    }

    @Test
    public void startAfterUpgradeFromTheFirstDatabaseVersionListsTheDevices() throws Exception {
        // The helper is a singleton, so it is closed and its instance field cleared; the next
        // getInstance then opens the file rebuilt below instead of reusing the open database.
        DatabaseHelper.getInstance(context()).close();
        clearStatic(DatabaseHelper.class, "instance");
        context().deleteDatabase("wol.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("wol.db"), null);
        // The first schema has only a Machines table, with no group or sort columns.
        old.execSQL("CREATE TABLE Machines (_id INTEGER PRIMARY KEY AUTOINCREMENT, hostname TEXT, mac TEXT, broadcastip TEXT,"
                + " port INTEGER, last_used TEXT, colour TEXT, isrecent INTEGER)");
        old.execSQL("INSERT INTO Machines (hostname, mac, broadcastip, port, colour, isrecent)"
                + " VALUES ('Desktop', '00:11:22:33:44:55', '127.0.0.1', 9, '#F44336', 1)");
        // Version 1 makes the helper see an older database and run its upgrade when MainActivity
        // opens it.
        old.setVersion(1);
        old.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(R.id.list);
        // After the upgrade the old device sits under Bookmarked.
        assertEquals(Arrays.asList("Bookmarked", "Tap a device to wake it, tap its circle to edit it", "Desktop"),
                rowTexts(list.getAdapter(), list));
    }
}
