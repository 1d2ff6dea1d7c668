/*
 * Tests how device status is checked and shown on the main list. setUp opens a listener on a free
 * loopback port, makes it the status port and adds two devices to Office. Server is checked on
 * that port and reaches the listener; Desktop's own ping_port is a port just closed. Each test
 * starts a check in a different way, or none, then reads the online column and the colour of each
 * row's status dot. Native graphics mode lets the dot draw real pixels to sample.
 */
package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.PingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Status checks by TCP connects to 127.0.0.1 (pref_auto_ping_enabled off, so no ping command runs). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineStatusTest {
    /**
     * Expected centre pixels of the dot, in ARGB, for online and offline.
     */
    static final int GREEN = 0xff44ff44;
    static final int RED = 0xffff4444;
    DatabaseHelper db;
    ServerSocket listener;
    long listening;
    long closed;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        AppPreferences.saveBoolean(context(), "pref_auto_ping_enabled", false);
        listener = new ServerSocket(0, 10, InetAddress.getByName(LOOPBACK));
        AppPreferences.saveString(context(), "pref_auto_ping_ports", String.valueOf(listener.getLocalPort()));
        int group = (int) addGroup("Office");
        listening = addDevice("Server", "00:11:22:33:44:55", 9, "", group);
        closed = addDevice("Desktop", "00:11:22:33:44:66", 9, "", group);
        // The desktop's status port: a port that nothing listens on
        ServerSocket gone = new ServerSocket(0, 10, InetAddress.getByName(LOOPBACK));
        ContentValues values = new ContentValues();
        values.put("ping_port", String.valueOf(gone.getLocalPort()));
        gone.close();
        db.updateMachine(closed, values);
    }

    /**
     * The online column holds the port that answered, -1 when no port answered and -2 when no
     * check has run; for Server after a check it equals the listener's port.
     */
    int online(long id) {
        Cursor c = db.getMachine(id);
        c.moveToFirst();
        return c.getInt(c.getColumnIndex("online"));
    }

    /** The status dot of a list row: its colour, or null when hidden. */
    static Integer dot(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // An exact 480-pixel width with unspecified height, then layout, gives the dot a size; an
        // unlaid view has zero width and height, and createBitmap rejects those.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        View dot = row.findViewById(R.id.list_item_machine_online);
        if (dot.getVisibility() != View.VISIBLE) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(bitmap));
        // Only the centre pixel is compared with GREEN or RED.
        return bitmap.getPixel(dot.getWidth() / 2, dot.getHeight() / 2);
    }

    ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.container).findViewById(R.id.list);
    }

    void assertStatusShown(MainActivity activity) throws Exception {
        // Position 0 is the Office header and 1 the hint row, so Server is row 2 and Desktop row
        // 3. The wait ends only when both devices are marked and Server's dot has turned green.
        waitFor(() -> online(listening) == listener.getLocalPort() && online(closed) == -1
                && Integer.valueOf(GREEN).equals(dot(list(activity), 2)));
        Cursor c = db.getMachine(listening);
        c.moveToFirst();
        // last_port must also hold the listener's port after the check.
        assertEquals(listener.getLocalPort(), c.getInt(c.getColumnIndex("last_port")));
        assertEquals(Integer.valueOf(RED), dot(list(activity), 3));
    }

    @Test
    public void autoPingTimerStartsPingServiceWhichMarksDevices() throws Exception {
        AppPreferences.saveString(context(), "pref_auto_ping", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent ping = shadowOf(activity).getNextStartedService();
        assertEquals(PingService.class.getName(), ping.getComponent().getClassName());
        assertEquals(-2, ping.getLongExtra("group", 0));
        // Robolectric records started services without running them, so the service is created and
        // its start command run here by hand.
        Robolectric.buildService(PingService.class, ping).create().startCommand(0, 1);

        assertStatusShown(activity);
        listener.close();
    }

    @Test
    public void pullToRefreshRunsPingTask() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main list sits in the framework fragment manager, not the support one.
        MainListFragment fragment = (MainListFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        // Calls onRefresh as a pull-down would.
        fragment.onRefresh();

        assertStatusShown(activity);
        listener.close();
    }

    @Test
    public void autoPingOffChecksNothingAndHidesDots() throws Exception {
        AppPreferences.saveString(context(), "pref_auto_ping", "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pause gives any timer time to fire before the test checks that no service was
        // started.
        Thread.sleep(500);
        waitFor(() -> true);

        assertNull(shadowOf(activity).peekNextStartedService());
        // Server keeps -2 even though its port is listening, so no check ran.
        assertEquals(-2, online(listening));
        assertNull(dot(list(activity), 2));
        assertNull(dot(list(activity), 3));
        listener.close();
    }
}
