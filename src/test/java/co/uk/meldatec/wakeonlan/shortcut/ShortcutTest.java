/*
 * Checks home-screen shortcuts from start to finish. ShortcutConfigActivity is started with the
 * create-shortcut action and picks a device row or a group's button. The shortcut intent it
 * returns is then launched as ShortcutLaunchedActivity, and the magic packets arrive at a loopback
 * listener. setUp adds Desktop and Laptop in "Office" and TV in "Home", all sending to the
 * listener's port. The wake is checked by counting packets and by the toast text.
 */
package co.uk.meldatec.wakeonlan.shortcut;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.TestSupport.PacketListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    PacketListener packets;
    long office;
    long desktop;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        // Every device below sends to this socket's port, so all wakes can be counted here.
        packets = new PacketListener();
        office = addGroup("Office");
        desktop = addDevice("Desktop", "00:11:22:33:44:55", packets.port(), "", (int) office);
        addDevice("Laptop", "00:11:22:33:44:66", packets.port(), "", (int) office);
        addDevice("TV", "00:11:22:33:44:77", packets.port(), "", (int) addGroup("Home"));
    }

    /** Starts the picker as a launcher does, lets the choice happen, and returns the shortcut it hands back. */
    Intent pick(boolean group) throws Exception {
        ShortcutConfigActivity picker = Robolectric.buildActivity(ShortcutConfigActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Lets posted work run before the list is read, so the rows are in place before they are
        // clicked.
        waitFor(() -> true);
        ListView list = (ListView) picker.findViewById(R.id.list);
        if (group) {
            // Position 0 is the group's row, and clicking its text2 view picks the group instead
            // of a device.
            list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2).performClick();
        } else {
            list.performItemClick(null, 1, 0);
        }
        // The choice is only complete once the picker finishes, which is when its result intent
        // can be read.
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    void launch(Intent shortcut) throws Exception {
        // The launch intent is carried inside the shortcut's EXTRA_SHORTCUT_INTENT, as a launcher
        // would store it.
        Intent launched = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutLaunchedActivity.class.getName(), launched.getComponent().getClassName());
        // Only create() is run, so the wake has to happen in onCreate.
        Robolectric.buildActivity(ShortcutLaunchedActivity.class, launched).create();
    }

    @Test
    public void deviceShortcutWakesTheDevice() throws Exception {
        Intent shortcut = pick(false);
        assertEquals("Desktop", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("co.uk.meldatec.wakeonlan:drawable/ic_launcher", icon.resourceName);
        Intent launched = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The id and the group flag are what the launched activity needs; the flag's default of
        // true makes a missing extra fail.
        assertEquals(desktop, launched.getLongExtra(ShortcutLaunchedActivity.idExtra, -1));
        assertFalse(launched.getBooleanExtra(ShortcutLaunchedActivity.isGroupExtra, true));

        launch(shortcut);

        // One device gives six packets.
        assertEquals(6, packets.receive().size());
        waitFor(() -> "Desktop woken".equals(ShadowToast.getTextOfLatestToast()));
        packets.close();
    }

    @Test
    public void groupShortcutWakesEachDeviceOfTheGroup() throws Exception {
        Intent shortcut = pick(true);
        assertEquals("Office", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        launch(shortcut);

        // Two Office devices at six packets each give 12; TV is in Home and sends none.
        assertEquals(12, packets.receive().size());
        waitFor(() -> "2 devices woken".equals(ShadowToast.getTextOfLatestToast()));
        packets.close();
    }
}
