package co.uk.meldatec.wakeonlan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.nispok.snackbar.SnackbarManager;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the tests: a fresh database per test, devices on loopback, a UDP listener for magic packets. */
public class TestSupport {
    public static final String LOOPBACK = "127.0.0.1";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the singletons that a previous test's application left behind (the database, the local broadcast
     * manager with that test's receivers, the undo bar), and sets the defaults.
     */
    public static DatabaseHelper freshDatabase() throws Exception {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(SnackbarManager.class, "snackbarReference");
        // The defaults are set after the singletons are cleared, so each test starts from them.
        AppPreferences.initDefaults(context());
        // A previous test's thread that is still finishing may make the helper again with its own context
        DatabaseHelper db;
        do {
            clearStatic(DatabaseHelper.class, "instance");
            db = DatabaseHelper.getInstance(context());
        } while (!db.getWritableDatabase().getPath().equals(context().getDatabasePath("wol.db").getPath()));
        return db;
    }

    /**
     * Sets a static field to null by reflection; a renamed field throws NoSuchFieldException.
     */
    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Adds a device at 127.0.0.1 and returns its id. */
    public static long addDevice(String name, String mac, int port, String secureOn, int group) {
        DatabaseHelper db = DatabaseHelper.getInstance(context());
        int id = db.nextMachineId();
        // Both address fields are loopback, so magic packets reach a PacketListener on the given
        // port.
        db.insertMachine(id, name, LOOPBACK, LOOPBACK, mac, port, secureOn, "", group, "", "#F44336", "");
        return id;
    }

    /** Adds a group and returns its id. */
    public static long addGroup(String name) {
        DatabaseHelper db = DatabaseHelper.getInstance(context());
        db.insertGroup(name);
        // insertGroup gives no id here, so the group is found by name. With duplicate names the
        // last row wins, and with no match the result is -1.
        android.database.Cursor c = db.getGroups();
        long id = -1;
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("name")).equals(name)) {
                id = c.getLong(c.getColumnIndex("_id"));
            }
        }
        c.close();
        return id;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds or 10 s pass. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, while each turn moves the looper's own clock 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives worker threads time to post their results.
            Thread.sleep(20);
        }
    }

    /** The texts of each row's text1 that an adapter draws. */
    public static List<String> rowTexts(ListAdapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            TextView text = (TextView) row.findViewById(android.R.id.text1);
            // A row without text1, such as a header layout, gives "".
            rows.add(text == null ? "" : text.getText().toString());
        }
        return rows;
    }

    /** Receives magic packets on a UDP port of 127.0.0.1. */
    public static class PacketListener implements AutoCloseable {
        final DatagramSocket socket;

        public PacketListener() throws Exception {
            // Port 0 lets the system pick a free port. The socket is bound to loopback only.
            socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
            // The 300 ms timeout is both the silence that ends a batch and the polling step toward
            // the 5 s limit.
            socket.setSoTimeout(300);
        }

        public int port() {
            return socket.getLocalPort();
        }

        /** Collects packets until none arrives for 300 ms after the last one, waiting up to 5 s for the first. */
        public List<byte[]> receive() throws Exception {
            List<byte[]> packets = new ArrayList<>();
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                // 256 bytes hold a 102-byte packet plus SecureOn bytes. A longer datagram would be
                // cut short.
                byte[] buffer = new byte[256];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    packets.add(data);
                } catch (SocketTimeoutException e) {
                    // Once a packet has arrived, any 300 ms gap ends the batch. The 5 s limit only
                    // applies while nothing has arrived.
                    if (!packets.isEmpty() || System.currentTimeMillis() > end) {
                        return packets;
                    }
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** The magic packet for a MAC and optional SecureOn bytes. */
    public static byte[] magicPacket(byte[] mac, byte[] secureOn) {
        // 6 bytes of 0xFF plus 16 copies of the 6-byte MAC make 6 + 96 = 102 bytes, then the
        // SecureOn bytes. mac needs at least 6 bytes.
        byte[] packet = new byte[102 + secureOn.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 0; i < 16; i++) {
            System.arraycopy(mac, 0, packet, 6 + i * 6, 6);
        }
        System.arraycopy(secureOn, 0, packet, 102, secureOn.length);
        return packet;
    }
}
