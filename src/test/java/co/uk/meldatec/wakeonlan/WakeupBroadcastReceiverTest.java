/*
 * Sends broadcasts to the app the way another app would, and checks which devices are woken by
 * counting the magic packets that arrive on a loopback UDP listener. setUp adds three devices that
 * all send to the listener's port: Desktop and Laptop in "Office", and TV in "Home". send()
 * delivers a broadcast, runs the main looper, and groups the packets it receives by the last byte
 * of the MAC. The FIRE_SETTING tests first get a bundle from TaskerConfigActivity's edit screen,
 * then fire it, and also check what happens when the extras or a stored default are missing.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.tasker.TaskerConfigActivity;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WakeupBroadcastReceiverTest {
    static final String WAKEUP = "co.uk.meldatec.wakeonlan.wakeup";
    static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    /**
     * Opened in setUp and closed at the end of each test; every device added here sends to its
     * port.
     */
    PacketListener packets;
    /**
     * The id of Desktop, which the id extra and the expected blurbs use.
     */
    long desktop;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        packets = new PacketListener();
        long office = addGroup("Office");
        desktop = addDevice("Desktop", "00:00:00:00:00:01", packets.port(), "", (int) office);
        addDevice("Laptop", "00:00:00:00:00:02", packets.port(), "", (int) office);
        addDevice("TV", "00:00:00:00:00:03", packets.port(), "", (int) addGroup("Home"));
    }

    /** Sends the broadcast as another app does, and counts the packets received for each MAC. */
    Map<String, Integer> send(Intent broadcast) throws Exception {
        context().sendBroadcast(broadcast);
        waitFor(() -> true);
        Map<String, Integer> woken = new TreeMap<>();
        for (byte[] packet : packets.receive()) {
            // A magic packet starts with six 0xff bytes followed by the MAC, so byte 11 (6 + 5) is
            // the last byte of the MAC; for 00:00:00:00:00:02 this gives "02".
            String mac = String.format("%02X", packet[11]);
            // Each packet adds one to the count for its MAC, so the result can be compared with
            // macs().
            woken.put(mac, woken.getOrDefault(mac, 0) + 1);
        }
        return woken;
    }

    /**
     * The expected result: every named device counted six times, which is the number of packets
     * these tests expect for each wake.
     */
    static Map<String, Integer> macs(String... lastBytes) {
        Map<String, Integer> woken = new TreeMap<>();
        for (String lastByte : lastBytes) {
            woken.put(lastByte, 6);
        }
        return woken;
    }

    @Test
    public void eachExtraWakesTheDeviceOrGroupItNames() throws Exception {
        assertEquals(macs("01"), send(new Intent(WAKEUP).putExtra("id", (int) desktop)));
        // The id is passed as a String here, and "2" has to be Laptop, the second device added in
        // setUp.
        assertEquals(macs("02"), send(new Intent(WAKEUP).putExtra("id", "2")));
        assertEquals(macs("03"), send(new Intent(WAKEUP).putExtra("name", "TV")));
        // The literal 1 has to be Office's id, which is also what the group blurb "group|1|Office"
        // expects; both Office devices wake and TV does not.
        assertEquals(macs("01", "02"), send(new Intent(WAKEUP).putExtra("group_id", 1)));
        assertEquals(macs("03"), send(new Intent(WAKEUP).putExtra("group_name", "Home")));
        packets.close();
    }

    /** The bundle that the plug-in's edit screen hands to its Locale host, after a tap on a row or a group's button. */
    Bundle editScreenBundle(boolean group) throws Exception {
        // Built with the edit action, so the screen returns its choice as a bundle with a blurb
        // instead of acting on it.
        TaskerConfigActivity edit = Robolectric.buildActivity(TaskerConfigActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        ListView list = (ListView) edit.findViewById(R.id.list);
        if (group) {
            // Position 0 is the group's row, and clicking its text2 view picks the whole group.
            list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2).performClick();
            // On the group path the test waits for the screen to finish before it reads the result
            // intent.
            waitFor(edit::isFinishing);
        } else {
            // Position 1 is the row that gives Desktop's blurb.
            list.performItemClick(null, 1, 0);
        }
        Intent result = shadowOf(edit).getResultIntent();
        Bundle bundle = result.getBundleExtra(TaskerConfigActivity.EXTRA_BUNDLE);
        // The blurb has to be the same in the result intent and in the bundle.
        assertEquals(result.getStringExtra(TaskerConfigActivity.EXTRA_BLURB), bundle.getString(TaskerConfigActivity.EXTRA_BLURB));
        return bundle;
    }

    @Test
    public void fireSettingWakesWhatTheEditScreenPicked() throws Exception {
        Bundle device = editScreenBundle(false);
        assertEquals("device|" + desktop + "|Desktop", device.getString(TaskerConfigActivity.EXTRA_BLURB));
        assertEquals(macs("01"), send(new Intent(FIRE_SETTING).putExtra(TaskerConfigActivity.EXTRA_BUNDLE, device)));

        Bundle group = editScreenBundle(true);
        assertEquals("group|1|Office", group.getString(TaskerConfigActivity.EXTRA_BLURB));
        assertEquals(macs("01", "02"), send(new Intent(FIRE_SETTING).putExtra(TaskerConfigActivity.EXTRA_BUNDLE, group)));
        packets.close();
    }

    @Test
    public void fireSettingWithoutDataUsesTheDefaultOrRefuses() throws Exception {
        // Without extras and without a stored default, no packet is sent and an error toast is
        // shown.
        assertTrue(send(new Intent(FIRE_SETTING)).isEmpty());
        assertEquals("Wake On Lan Tasker Plugin Error!\r\nBroadcast was missing data!", ShadowToast.getTextOfLatestToast());

        // The stored default uses the same "kind|id|name" form as a blurb; group 2 is Home, so
        // only TV wakes.
        AppPreferences.saveString(context(), "tasker_default", "group|2|Home");
        assertEquals(macs("03"), send(new Intent(FIRE_SETTING)));
        packets.close();
    }
}
