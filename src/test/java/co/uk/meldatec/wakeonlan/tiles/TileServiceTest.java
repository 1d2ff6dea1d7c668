/*
 * Checks the quick-settings tiles, each of which shows and wakes one device. setUp adds Server and
 * Desktop to "Office" and marks Server as online. bound() gives a service a fake tile host that
 * reports the device as unlocked. assertTileShows waits for the label and state, which the service
 * sets on a thread of its own. assertTileWakes clicks the tile, checks the single device's six
 * packets by their MAC byte, and removes the "repeatuntilmillis" preference that the wake leaves,
 * so that the next tile's wait starts clean.
 */
package co.uk.meldatec.wakeonlan.tiles;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import co.uk.meldatec.wakeonlan.TestSupport.PacketListener;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TileServiceTest {
    DatabaseHelper db;
    PacketListener packets;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        packets = new PacketListener();
        int group = (int) addGroup("Office");
        // The first device has an open port, the others are offline
        long server = addDevice("Server", "00:00:00:00:00:01", packets.port(), "", group);
        ContentValues online = new ContentValues();
        // A non-zero online value is what makes Server's tile show as active.
        online.put("online", 22);
        db.updateMachine(server, online);
        addDevice("Desktop", "00:00:00:00:00:02", packets.port(), "", group);
    }

    /** The system's tile host starts listening to the tile, which the service draws on a thread of its own. */
    static void assertTileShows(TileService service, String label, int state) throws Exception {
        service.onStartListening();
        Tile tile = service.getQsTile();
        // The tile is set off the main thread, so the test polls until the label and the state
        // both match.
        waitFor(() -> tile.getLabel() != null && tile.getLabel().toString().equals(label) && tile.getState() == state);
    }

    /** Binds the service to a tile host whose device is not locked (Robolectric has none). */
    static TileService bound(TileService service) throws Exception {
        // The interface is loaded by name, because it is a hidden platform type that cannot be
        // written in source.
        Class<?> host = Class.forName("android.service.quicksettings.IQSService");
        Object unlocked = Proxy.newProxyInstance(host.getClassLoader(), new Class<?>[]{host},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        // Puts the fake host into TileService's private field, where the service looks for its
        // host.
        Field field = TileService.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(service, unlocked);
        return service;
    }

    void assertTileWakes(TileService service, String name, int state, int macByte) throws Exception {
        bound(service);
        assertTileShows(service, name, state);
        assertEquals("Tap to wake", service.getQsTile().getSubtitle().toString());

        service.onClick();
        List<byte[]> received = packets.receive();
        assertEquals(6, received.size());
        // Byte 11 is the last byte of the first MAC copy, so a 1 means Server was woken.
        assertEquals(macByte, received.get(0)[11]);
        waitFor(() -> AppPreferences.hasPref(context(), "repeatuntilmillis"));
        // Removing the key means the next tile's waitFor cannot pass on an old value.
        AppPreferences.removePref(context(), "repeatuntilmillis");
    }

    @Test
    public void eachTileShowsAndWakesItsDevice() throws Exception {
        // NAS uses group id 0, so the third tile also covers a device that has no group.
        addDevice("NAS", "00:00:00:00:00:03", packets.port(), "", 0);
        // Each numbered service shows the device added in that position: Server, then Desktop,
        // then NAS.
        assertTileWakes(Robolectric.setupService(Machine1TileService.class), "Server", Tile.STATE_ACTIVE, 1);
        assertTileWakes(Robolectric.setupService(Machine2TileService.class), "Desktop", Tile.STATE_INACTIVE, 2);
        assertTileWakes(Robolectric.setupService(Machine3TileService.class), "NAS", Tile.STATE_INACTIVE, 3);
        packets.close();
    }

    @Test
    public void tileWithoutItsDeviceIsUnavailable() throws Exception {
        // With only two devices there is none for the third tile, so it shows its fallback label
        // and is unavailable.
        assertTileShows(Robolectric.setupService(Machine3TileService.class), "Wake On Lan 3", Tile.STATE_UNAVAILABLE);
        packets.close();
    }
}
