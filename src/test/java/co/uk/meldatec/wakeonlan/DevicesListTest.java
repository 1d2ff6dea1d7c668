/*
 * Robolectric tests that drive MainActivity's device list against a fresh database built with
 * TestSupport helpers. They cover waking a device or a group over UDP to local PacketListeners,
 * adding a device through MachineSearchActivity's manual dialog, editing from a row's colour
 * circle, edit and delete of selected rows with snackbar undo, toolbar search and drawer group
 * filtering. setUp creates two groups before each test. Each test adds its devices and then calls
 * start, so the activity loads rows that already exist. Rows are compared as text, and waitFor
 * settles pending work before checks.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import co.uk.meldatec.wakeonlan.dialogs.AddDeviceDialogFragment;
import co.uk.meldatec.wakeonlan.dialogs.EditDeviceDialog;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesListTest {
    /**
     * The MAC that the "00:11:22:33:44:55" devices are expected to carry in their magic packets.
     */
    static final byte[] MAC = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    DatabaseHelper db;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    long office;
    long home;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        // Stored in setUp, before start() builds MainActivity.
        AppPreferences.saveString(context(), "pref_auto_ping", "0");
        // Group ids, passed as the last addDevice argument to put each device in a group.
        office = addGroup("Office");
        home = addGroup("Home");
    }

    void start() throws Exception {
        // setup() takes the activity through create, start and resume before the list is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // waitFor is given an always-true condition here and elsewhere as a settle step before
        // state is read.
        waitFor(() -> true);
    }

    MainListFragment fragment() {
        // Runs committed fragment transactions, such as the one after opening a group, so
        // findFragmentById returns the fragment now shown.
        activity.getFragmentManager().executePendingTransactions();
        return (MainListFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    ListView list() {
        return (ListView) fragment().rootView.findViewById(R.id.list);
    }

    /**
     * The texts include group headers, the hint row and "" spacer rows; Desktop and Laptop in
     * Office plus TV in Home read "Office", hint, "Desktop", "Laptop", "", "Home", "TV".
     */
    List<String> rows() throws Exception {
        waitFor(() -> true);
        return rowTexts(list().getAdapter(), list());
    }

    View row(int listPosition) {
        // Builds a fresh row view from the list's adapter, which includes any header views, so
        // positions count headers too.
        return list().getAdapter().getView(listPosition, null, list());
    }

    void longClick(int listPosition) {
        // Calls the long-click listener directly with id 0; the tests then expect the fragment's
        // action mode to be open.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(listPosition), listPosition, 0);
    }

    void openGroup(String name) throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        int position = rowTexts(drawer.getAdapter(), drawer).indexOf(name);
        // The drawer row is clicked at its own index, used as both position and id.
        drawer.performItemClick(null, position, position);
        // -2 is the all-devices state that Back returns to, so a different id means the group list
        // is shown.
        waitFor(() -> fragment().getGroupId() != -2);
    }

    /** Waits for this activity's undo bar, other than the one given, to show. */
    Snackbar undoBar(Snackbar previous) throws Exception {
        // SnackbarManager tracks the current bar globally. The identity check skips a bar that was
        // already seen, and the context check requires one shown by this activity.
        waitFor(() -> SnackbarManager.getCurrentSnackbar() != previous && SnackbarManager.getCurrentSnackbar().getContext() == activity
                && SnackbarManager.getCurrentSnackbar().isShowing());
        return SnackbarManager.getCurrentSnackbar();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String column(Cursor c, String name) {
        // The cursor must already be positioned on a row.
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void tappingDeviceRowSendsItsPacketsAndToasts() throws Exception {
        try (PacketListener listener = new PacketListener()) {
            // The device's port is the listener's, and "AA:BB:CC:DD" is its SecureOn value; in the
            // all-devices list it comes after the "Office" header and the hint.
            addDevice("Desktop", "00:11:22:33:44:55", listener.port(), "AA:BB:CC:DD", (int) office);
            start();
            assertEquals("Desktop", rows().get(2));

            list().performItemClick(row(2), 2, 0);

            List<byte[]> packets = listener.receive();
            // packet_count (3) times, to the broadcast address and to the IP
            assertEquals(6, packets.size());
            // Each packet must equal the magic packet for MAC with the four SecureOn bytes
            // appended.
            byte[] expected = magicPacket(MAC, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD});
            for (byte[] packet : packets) {
                assertArrayEquals(expected, packet);
            }
            // The toast is waited for, not read at once.
            waitFor(() -> "Desktop woken".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void groupHeaderButtonWakesOnlyThatGroup() throws Exception {
        try (PacketListener officePort = new PacketListener(); PacketListener homePort = new PacketListener()) {
            // Both Office devices send to one listener and TV to another, so any packet sent to
            // Home would show up separately.
            addDevice("Desktop", "00:11:22:33:44:55", officePort.port(), "", (int) office);
            addDevice("Laptop", "00:11:22:33:44:66", officePort.port(), "", (int) office);
            addDevice("TV", "00:11:22:33:44:77", homePort.port(), "", (int) home);
            start();
            assertEquals(Arrays.asList("Office", "Tap a device to wake it, tap its circle to edit it", "Desktop", "Laptop", "", "Home", "TV"), rows());

            // The group header's text2 view is its wake button; row 0 is the Office header.
            row(0).findViewById(android.R.id.text2).performClick();

            List<byte[]> packets = officePort.receive();
            // Two devices with six packets each make 12.
            assertEquals(12, packets.size());
            int desktop = 0;
            for (byte[] packet : packets) {
                // Only Desktop's packets match: Laptop's MAC ends in 0x66, and neither device has
                // a password.
                desktop += Arrays.equals(packet, magicPacket(MAC, new byte[0])) ? 1 : 0;
            }
            assertEquals(6, desktop);
            assertTrue(homePort.receive().isEmpty());
            waitFor(() -> "2 devices woken".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void addByHandRefusesBadInputThenAddsTheDevice() throws Exception {
        // Adds a saved Wi-Fi network; the test expects spinner index 1 to pick it and PingSSID to
        // be stored as the unquoted "Home".
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
        start();
        fragment().rootView.findViewById(R.id.add_button).performClick();
        // The add button starts MachineSearchActivity, and that intent is used to build the
        // activity by hand.
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MachineSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        // Pausing lets controller.resume() below resume MainActivity, after which the list is
        // expected to show the new device.
        controller.pause();
        MachineSearchActivity search = Robolectric.buildActivity(MachineSearchActivity.class, searchIntent).setup().get();
        shadowOf(search).clickMenuItem(R.id.action_add_manually);
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("frag") != null);
        MaterialDialog dialog = (MaterialDialog) ((AddDeviceDialogFragment) search.getSupportFragmentManager().findFragmentByTag("frag")).getDialog();
        View form = dialog.getCustomView();

        String[][] refusals = {
                // nickname, broadcast address, MAC, port, toast
                {"", "127.0.0.1", "00:11:22:33:44:55", "9", "Please enter a nickname"},
                {"NAS", "not an address!", "00:11:22:33:44:55", "9", "Please enter a valid broadcast address or host name"},
                {"NAS", "127.0.0.1", "00:11:22", "9", "An error occurred\r\nInvalid MAC address"},
                {"NAS", "127.0.0.1", "00:11:22:33:44:55", "port", "Please enter a valid port number"},
        };
        // Each case fills all four fields, presses Add, expects its toast and checks that the
        // Machines table is still empty; the same open dialog is reused for the next case.
        for (String[] refusal : refusals) {
            type(form, R.id.title, refusal[0]);
            type(form, R.id.ip, refusal[1]);
            type(form, R.id.mac, refusal[2]);
            type(form, R.id.port, refusal[3]);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            waitFor(() -> true);
            assertEquals(refusal[4], ShadowToast.getTextOfLatestToast());
            assertEquals(0, db.getMachines().getCount());
        }

        type(form, R.id.title, "NAS");
        type(form, R.id.ip, "127.0.0.1");
        type(form, R.id.aip, "127.0.0.1");
        type(form, R.id.mac, "00:11:22:33:44:88");
        type(form, R.id.port, "7");
        type(form, R.id.ping_port, "22");
        // The typed device id becomes the row's _id, which getMachine(12) looks up.
        type(form, R.id.deviceid, "12");
        type(form, R.id.devicepass, "01:02:03:04:05:06");
        ((Spinner) form.findViewById(R.id.devicessid)).setSelection(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);

        Cursor added = db.getMachine(12);
        assertTrue(added.moveToFirst());
        // A device added this way is stored with mGroup "0", which the list shows under
        // "Bookmarked".
        assertEquals(Arrays.asList("NAS", "00:11:22:33:44:88", "127.0.0.1", "127.0.0.1", "7", "22", "01:02:03:04:05:06", "0", "Home"),
                Arrays.asList(column(added, "hostname"), column(added, "mac"), column(added, "broadcastip"), column(added, "ip"),
                        column(added, "port"), column(added, "ping_port"), column(added, "SecureOn"), column(added, "mGroup"),
                        column(added, "PingSSID")));
        // A successful save also finishes the search activity.
        assertTrue(search.isFinishing());
        controller.resume();
        assertEquals(Arrays.asList("Bookmarked", "Tap a device to wake it, tap its circle to edit it", "NAS"), rows());
    }

    @Test
    public void colourCircleInGroupListEditsThatDeviceAndCarriesNewIdIntoWidgets() throws Exception {
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        long laptop = addDevice("Laptop", "00:11:22:33:44:66", 9, "", (int) office);
        // Widget 5 refers to Laptop's id; after the edit it must refer to the new id 7.
        db.insertWidget(5, 0, laptop, 0, -1);
        start();
        openGroup("Office");
        // The hint is the list's header view, so the adapter's second device is the list's third row
        assertEquals(1, list().getHeaderViewsCount());

        ((MachineListAdapter) fragment().adapter).getView(1, null, list()).findViewById(R.id.list_item_machine_id).performClick();
        // The edit dialog is added as a fragment, so the test waits for its "editdialog" tag.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("editdialog") != null);
        MaterialDialog dialog = (MaterialDialog) ((EditDeviceDialog) activity.getFragmentManager().findFragmentByTag("editdialog")).getDialog();
        View form = dialog.getCustomView();
        assertEquals("Laptop", ((EditText) form.findViewById(R.id.title)).getText().toString());

        type(form, R.id.title, "Laptop 2");
        // Changing the device id field moves the device to _id 7, which getMachine(7) checks
        // below.
        type(form, R.id.deviceid, "7");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);

        Cursor edited = db.getMachine(7);
        assertTrue(edited.moveToFirst());
        assertEquals("Laptop 2", column(edited, "hostname"));
        Cursor widget = db.getWidget(5);
        assertTrue(widget.moveToFirst());
        assertEquals(7, widget.getLong(widget.getColumnIndex("device_id")));
        assertTrue(rows().contains("Laptop 2"));
    }

    @Test
    public void selectedRowInGroupListIsTheOneEditedAndDeletedWithUndo() throws Exception {
        long desktop = addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        addDevice("Laptop", "00:11:22:33:44:66", 9, "", (int) office);
        start();
        openGroup("Office");

        // Select + Edit opens the selected device
        longClick(2);
        // In a group list the hint is row 0, so long-clicking row 2 selects Laptop, and the edit
        // dialog's title confirms this.
        MainListFragment fragment = fragment();
        assertNotNull(fragment.actionMode);
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_edit_selected));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("editdialog") != null);
        EditDeviceDialog edit = (EditDeviceDialog) activity.getFragmentManager().findFragmentByTag("editdialog");
        assertEquals("Laptop", ((EditText) ((MaterialDialog) edit.getDialog()).getCustomView().findViewById(R.id.title)).getText().toString());
        edit.dismiss();

        // Select + Delete hides the selected device; Undo brings it back
        longClick(1);
        // Row 1 is now Desktop, so this delete should hide Desktop and leave Laptop.
        MenuItem delete = fragment.actionMode.getMenu().findItem(R.id.action_delete_selected);
        fragment.onActionItemClicked(fragment.actionMode, delete);
        assertEquals(Arrays.asList("Tap a device to wake it, tap its circle to edit it", "Laptop"), rows());
        // The undo bar's action button brings the hidden row back.
        Snackbar undo = undoBar(null);
        undo.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        waitFor(() -> rows().equals(Arrays.asList("Tap a device to wake it, tap its circle to edit it", "Desktop", "Laptop")));

        // Deleting again and letting the snackbar go deletes it for good
        longClick(1);
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_delete_selected));
        // The bar is dismissed instead of undone, and the test then waits for Desktop to be
        // removed from the database.
        undoBar(undo).dismiss();
        waitFor(() -> db.getMachine(desktop).getCount() == 0);
        assertEquals(Arrays.asList("Tap a device to wake it, tap its circle to edit it", "Laptop"), rows());
    }

    @Test
    public void deleteWhileTheLastUndoBarShowsCanStillBeUndone() throws Exception {
        long desktop = addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        long laptop = addDevice("Laptop", "00:11:22:33:44:66", 9, "", (int) office);
        start();
        MainListFragment fragment = fragment();

        // In the all-devices list row 2 is Desktop; after it is hidden, row 2 is Laptop.
        longClick(2);
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_delete_selected));
        Snackbar first = undoBar(null);
        longClick(2);
        fragment.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_delete_selected));
        Snackbar second = undoBar(first);
        // Time for whatever the replaced bar does
        Thread.sleep(500);
        waitFor(() -> true);

        // Undoing the second bar restores only Laptop; Desktop, whose bar was replaced, stays
        // deleted.
        second.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        waitFor(() -> rows().contains("Laptop"));
        assertEquals(0, db.getMachine(desktop).getCount());
        assertEquals(1, db.getMachine(laptop).getCount());
    }

    @Test
    public void deleteInEditDialogHidesTheDeviceUntilUndo() throws Exception {
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        start();
        // Row 2 is Desktop, and tapping its colour circle opens the edit dialog.
        row(2).findViewById(R.id.list_item_machine_id).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("editdialog") != null);
        MaterialDialog dialog = (MaterialDialog) ((EditDeviceDialog) activity.getFragmentManager().findFragmentByTag("editdialog")).getDialog();

        // The neutral button deletes the device.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();

        waitFor(() -> !rows().contains("Desktop"));
        Snackbar undo = undoBar(null);
        undo.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        waitFor(() -> rows().contains("Desktop"));
    }

    @Test
    public void toolbarSearchShowsOnlyMatchingDevices() throws Exception {
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        addDevice("Laptop", "00:11:22:33:44:66", 9, "", (int) office);
        addDevice("TV", "00:11:22:33:44:77", 9, "", (int) home);
        start();

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.search_view)).setText("lap");

        // "lap" matches "Laptop" despite the case difference; Home has no match, so its header and
        // spacer are gone.
        assertEquals(Arrays.asList("Office", "Tap a device to wake it, tap its circle to edit it", "Laptop"), rows());
    }

    @Test
    public void drawerGroupShowsItsDevicesAndBackReturnsToAll() throws Exception {
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);
        addDevice("TV", "00:11:22:33:44:77", 9, "", (int) home);
        start();

        openGroup("Home");
        // A single group's list has no group header, only the hint and its devices, and the
        // toolbar title becomes the group name.
        assertEquals(Arrays.asList("Tap a device to wake it, tap its circle to edit it", "TV"), rows());
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());

        // Back returns to the all-devices list, group id -2, with headers and spacers again.
        activity.onBackPressed();
        waitFor(() -> fragment().getGroupId() == -2);
        assertEquals(Arrays.asList("Office", "Tap a device to wake it, tap its circle to edit it", "Desktop", "", "Home", "TV"), rows());
    }
}
