/*
 * Tests the CSV export and import of ImportActivity. contents flattens every group and device into
 * strings, so a snapshot taken before the export can be compared with the database after the data
 * is changed and the file is imported back. importFile feeds a file through the picker result that
 * the Import button waits for. setUp grants external-storage write permission before the activity
 * is built, since both the export and the error log are read back from the WakeOnLan folder on
 * external storage.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * Every device column the round trip must keep, ids and sort order included, so an import that
     * renumbered devices would fail the comparison.
     */
    static final String[] COLUMNS = {"_id", "hostname", "broadcastip", "ip", "mac", "port", "SecureOn", "colour", "mGroup", "mSort"};
    DatabaseHelper db;
    ImportActivity screen;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
    }

    /** Every device and group, one string a row, as the import and export see them. */
    List<String> contents() {
        List<String> rows = new ArrayList<>();
        // Groups are listed before devices, which is why the bad-line test finds its one device at
        // index 2.
        Cursor groups = db.getGroups();
        while (groups.moveToNext()) {
            rows.add("group " + groups.getString(0) + " " + groups.getString(1));
        }
        Cursor machines = db.getMachines();
        while (machines.moveToNext()) {
            StringBuilder row = new StringBuilder("device");
            for (String column : COLUMNS) {
                row.append(' ').append(machines.getString(machines.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Hands the file back as the system's file picker would, after a tap on Import. */
    void importFile(File file) throws Exception {
        screen.findViewById(R.id.import_csv_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The Import button must start a chooser; receiveResult then hands back a result whose
        // data is the file's Uri, the way a picker returns a pick.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> true);
    }

    @Test
    public void exportWritesGroupsWithTheirDevicesAndImportBringsThemBack() throws Exception {
        long office = addGroup("Office");
        addDevice("Desktop", "00:11:22:33:44:55", 9, "AA:BB:CC:DD", (int) office);
        addDevice("NAS", "00:11:22:33:44:66", 7, "", 0);
        // The snapshot is taken before the export and compared with the database after the import
        // at the end.
        List<String> exported = contents();

        screen.findViewById(R.id.export_csv_button).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("finisheddialog") != null);
        File[] files = new File(Environment.getExternalStorageDirectory(), "WakeOnLan").listFiles();
        assertEquals(1, files.length);
        // The name is wol- followed by a four-digit field and four two-digit fields joined by
        // hyphens, with a .csv extension; finding just one file shows the export wrote nothing
        // else there.
        assertTrue(files[0].getName().matches("wol-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.csv"));
        MaterialDialog finished = (MaterialDialog) ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("finisheddialog")).getDialog();
        assertEquals("Your devices were exported to " + files[0].getAbsolutePath(), finished.getContentView().getText().toString());
        // Each group is a row with only group_id, group_name and group_sort set, followed by its
        // devices, which repeat group_id but leave the group name and sort empty: Bookmarked (0,
        // sort -1) then NAS, Office (1, sort 1) then Desktop. The final empty string in the join
        // makes the file end with a newline.
        assertEquals(String.join("\n",
                "\"machine_id\",\"machine_name\",\"machine_broadcastip\",\"machine_mac\",\"machine_port\",\"machine_colour\",\"machine_sort\",\"group_id\",\"group_name\",\"group_sort\",\"machine_ip\",\"secure_on\"",
                "\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"0\",\"Bookmarked\",\"-1\",\"\",\"\"",
                "\"2\",\"NAS\",\"127.0.0.1\",\"00:11:22:33:44:66\",\"7\",\"#F44336\",\"2\",\"0\",\"\",\"\",\"127.0.0.1\",\"\"",
                "\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"Office\",\"1\",\"\",\"\"",
                "\"1\",\"Desktop\",\"127.0.0.1\",\"00:11:22:33:44:55\",\"9\",\"#F44336\",\"1\",\"1\",\"\",\"\",\"127.0.0.1\",\"AA:BB:CC:DD\"", ""),
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

        // Change everything, then import the export
        ContentValues renamed = new ContentValues();
        renamed.put("hostname", "Changed");
        renamed.put("port", 1);
        db.updateMachine(1, renamed);
        // Deleting takes two calls: one marks the group and the next removes marked groups.
        db.setGroupDeleting(office, true);
        db.deleteDeletedGroups();
        addGroup("Other");

        importFile(files[0]);

        assertEquals("Import finished", ShadowToast.getTextOfLatestToast());
        // Equality holds only if the import restores Desktop's name and port and the Office group
        // and drops the Other group, so the import replaces the data rather than merging with it.
        assertEquals(exported, contents());
    }

    @Test
    public void badDeviceLineAndBlankLineAreLoggedAndTheRestImported() throws Exception {
        File csv = new File(screen.getCacheDir(), "devices.csv");
        FileWriter writer = new FileWriter(csv);
        // The header here is unquoted, unlike the export's, and the file has a group row, a good
        // device, a device with a bad MAC and a blank line.
        writer.write("machine_id,machine_name,machine_broadcastip,machine_mac,machine_port,machine_colour,machine_sort,group_id,group_name,group_sort,machine_ip,secure_on\n"
                + ",,,,,,,1,Office,1,,\n"
                + "1,Desktop,127.0.0.1,00:11:22:33:44:55,9,#F44336,1,1,,,127.0.0.1,\n"
                + "2,Broken,127.0.0.1,not-a-mac,9,#F44336,2,1,,,127.0.0.1,\n"
                + "\n");
        writer.close();

        importFile(csv);

        assertEquals("Import finished with errors, see the error log", ShadowToast.getTextOfLatestToast());
        List<String> rows = contents();
        // Two groups, Bookmarked and Office, then the one good device; groups come first, so the
        // device is at index 2.
        assertEquals(3, rows.size());
        assertTrue(rows.get(2).startsWith("device 1 Desktop"));
        // The CSV sits in the cache folder, so the one file in WakeOnLan is the error log.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "WakeOnLan").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Error adding machine at line 3") && log.contains("MAC address doesn't look like a MAC address! CSV Value: not-a-mac"));
    }
}
