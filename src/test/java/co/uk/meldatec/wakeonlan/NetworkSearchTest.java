package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.dialogs.AddDeviceDialogFragment;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Runs only in the network namespace that src/test/netns/bin/java makes (surefire's network-namespace execution):
 * the phone is 10.99.0.1/24, and a NetBIOS responder of this test answers on 10.99.0.7. Nothing answers on
 * 10.99.0.9, which the status check with a root ping probes.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSearchTest {
    /**
     * The MAC the responder reports; it comes back as 00:11:22:33:44:55 in the list row and in the
     * form.
     */
    static final byte[] MAC = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};

    /** Answers NetBIOS node status requests as a Windows host in WORKGROUP named NASBOX does. */
    static Thread startNetBiosResponder(DatagramSocket socket) {
        Thread responder = new Thread(() -> {
            // One buffer serves every request; the reply copies the transaction id from bytes 0–1
            // and the question name from bytes 12–45 of the last request received.
            byte[] buffer = new byte[576];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    // 139 bytes: a 12-byte header, the 34-byte name from the request, 10 bytes of
                    // answer fields and length, a name-count byte, two 18-byte name entries, and
                    // 46 bytes whose first 6 are the MAC and the rest zero.
                    ByteBuffer reply = ByteBuffer.allocate(12 + 34 + 10 + 1 + 2 * 18 + 46);
                    // Same transaction id; a response with one answer
                    reply.put(buffer, 0, 2).putShort((short) 0x8400).putShort((short) 0).putShort((short) 1).putInt(0);
                    reply.put(buffer, 12, 34).putShort((short) 0x21).putShort((short) 1).putInt(0);
                    // The data length is 1 + 36 + 46 = 83, everything after the length field; the
                    // count byte 2 says two name entries follow.
                    reply.putShort((short) (1 + 2 * 18 + 46)).put((byte) 2);
                    reply.put(nameEntry("WORKGROUP", (short) 0x8400)).put(nameEntry("NASBOX", (short) 0x0400));
                    reply.put(MAC);
                    // The reply goes back to the sender's address, so the search receives it on
                    // the socket it asked from.
                    socket.send(new DatagramPacket(reply.array(), reply.capacity(), request.getSocketAddress()));
                } catch (Exception e) {
                    // Any failure ends the thread, including the exception receive throws once the
                    // socket is closed.
                    return;
                }
            }
        });
        responder.start();
        return responder;
    }

    static byte[] nameEntry(String name, short flags) {
        ByteBuffer entry = ByteBuffer.allocate(18);
        // The name is padded with spaces to 15 bytes, then a zero byte and the 2-byte flags
        // follow, 18 bytes in all; a name over 15 bytes overflows the buffer and throws
        // BufferOverflowException.
        entry.put(String.format("%-15s", name).getBytes()).put((byte) 0).putShort(flags);
        return entry.array();
    }

    @Test
    public void pullDownFindsTheNetBiosHostAndTappingItFillsTheAddDialog() throws Exception {
        // Never scan a real network: this must be the test's own namespace
        assertEquals("10.99.0.1", NetworkUtils.getLocalIpAddress(true));
        DatabaseHelper db = freshDatabase();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("10.99.0.7", 137))) {
            startNetBiosResponder(socket);
            MachineSearchActivity activity = Robolectric.buildActivity(MachineSearchActivity.class,
                    new Intent(context(), MachineSearchActivity.class)).setup().get();
            MachineSearchActivity.SearchFragment search = (MachineSearchActivity.SearchFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.container);

            // Calls onRefresh directly, as the pull-down would, which starts the scan.
            search.onRefresh();
            waitForSearch(search);

            ListView list = (ListView) search.rootView.findViewById(R.id.list);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            // The row shows NASBOX, the entry with flags 0x0400 rather than WORKGROUP, followed by
            // the address the reply came from.
            assertEquals("NASBOX (10.99.0.7)", ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals("00:11:22:33:44:55", ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText().toString());

            list.performItemClick(row, 0, 0);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogfrag") != null);
            MaterialDialog dialog = (MaterialDialog) ((AddDeviceDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("dialogfrag")).getDialog();
            View form = dialog.getCustomView();
            assertEquals(Arrays.asList("NASBOX", "00:11:22:33:44:55", "10.99.0.7", "10.99.0.255"), Arrays.asList(
                    text(form, R.id.title), text(form, R.id.mac), text(form, R.id.aip), text(form, R.id.ip)));

            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            Cursor added = db.getMachines();
            assertTrue(added.moveToFirst());
            assertEquals("NASBOX", added.getString(added.getColumnIndex("hostname")));
            // Saving from the dialog stores the device and closes the search screen.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void rootPingCountsAnAddressThatDoesNotAnswerAsOffline() throws Exception {
        assertEquals("10.99.0.1", NetworkUtils.getLocalIpAddress(true));
        freshDatabase();
        // With both ping preferences on, the check uses the root ping that the class comment
        // describes.
        AppPreferences.saveBoolean(context(), "pref_auto_ping_enabled", true);
        AppPreferences.saveBoolean(context(), "pref_auto_ping_root", true);

        // -1 is the offline result, the same value OnlineStatusTest reads from the online column.
        assertEquals(-1, NetworkUtils.checkHostStatus(context(), "10.99.0.9", -1, -1, ""));
    }

    static void waitForSearch(MachineSearchActivity.SearchFragment search) throws Exception {
        // The scan gets up to a minute; the loop fails once that deadline passes while searchTask
        // still reports searching.
        long end = System.currentTimeMillis() + 60000;
        while (search.searchTask.searching) {
            assertTrue("search timed out", System.currentTimeMillis() < end);
            waitFor(() -> true);
        }
        waitFor(() -> true);
    }

    static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }
}
