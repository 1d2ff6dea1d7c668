/*
 * Checks home-screen widgets through Robolectric's widget host. A test creates a widget, runs
 * WidgetConfigActivity for it and picks a device row or a group's button. It answers the create
 * dialog, which is either a status choice or a status-mode spinner, and then reads the widget's
 * database row and the views the host drew. Taps on the widget send magic packets to a loopback
 * listener. The alarm test fires WidgetPingService's alarm, starts the check service by hand, and
 * waits for the icons to turn green or red. The last test removes the row by delivering the
 * deleted broadcast.
 */
package co.uk.meldatec.wakeonlan.widget;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.TestSupport.PacketListener;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    DatabaseHelper db;
    /**
     * The shadow of the widget manager, which both creates widgets and holds the views they were
     * last drawn with.
     */
    ShadowAppWidgetManager host;
    PacketListener packets;
    long office;
    long desktop;
    long laptop;

    @Before
    public void setUp() throws Exception {
        db = freshDatabase();
        // Turned off so that only the alarm test starts status checks, and only when it chooses
        // to.
        AppPreferences.saveBoolean(context(), "pref_auto_ping_enabled", false);
        host = shadowOf(AppWidgetManager.getInstance(context()));
        packets = new PacketListener();
        office = addGroup("Office");
        desktop = addDevice("Desktop", "00:11:22:33:44:55", packets.port(), "", (int) office);
        laptop = addDevice("Laptop", "00:11:22:33:44:66", packets.port(), "", (int) office);
    }

    /** The widget host adds a widget and starts its configuration screen; returns the screen. */
    ActivityController<WidgetConfigActivity> configure(int widgetId) throws Exception {
        // The widget id goes in the standard extra, as a real host would pass it.
        Intent intent = new Intent(context(), WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
        // Lets the screen's posted work finish, so that its list is filled before it is clicked.
        waitFor(() -> true);
        return controller;
    }

    ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    MaterialDialog createDialog(WidgetConfigActivity screen) throws Exception {
        // The dialog fragment is added under the tag "frag" after the click, so the test waits
        // until it appears.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("frag") != null);
        return (MaterialDialog) ((WidgetConfigActivity.MachineListFragment.CreateWidgetDialog)
                screen.getSupportFragmentManager().findFragmentByTag("frag")).getDialog();
    }

    Cursor widgetRow(int widgetId) {
        Cursor c = db.getWidget(widgetId);
        // Fails if the widget has no row; otherwise the cursor is left on the first row for
        // column().
        assertTrue(c.moveToFirst());
        return c;
    }

    static int column(Cursor c, String name) {
        return c.getInt(c.getColumnIndex(name));
    }

    String shownText(int widgetId) {
        // Reads the text from the views that the host last drew for this widget.
        return ((TextView) host.getViewFor(widgetId).findViewById(R.id.appwidget_text)).getText().toString();
    }

    int shownIcon(int widgetId) {
        Drawable icon = ((ImageView) host.getViewFor(widgetId).findViewById(R.id.appwidget_button)).getDrawable();
        // Gives the resource id the drawable was made from, or 0 if no drawable is set, so icons
        // can be compared with R.drawable ids.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    int deviceWidget(long device, DialogAction status) throws Exception {
        int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget);
        WidgetConfigActivity screen = configure(widgetId).get();
        // Rows: the group header, then its devices
        list(screen).performItemClick(null, device == desktop ? 1 : 2, 0);
        // POSITIVE stores the widget with status shown (show_online 1) and NEGATIVE without it
        // (0), as the first test checks.
        createDialog(screen).getActionButton(status).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result has to return the same widget id, or the host would not know which widget was
        // configured.
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
        return widgetId;
    }

    int groupWidget(int statusMode) throws Exception {
        int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget);
        WidgetConfigActivity screen = configure(widgetId).get();
        // Position 0 is the group's row, and clicking its text2 view starts a group widget.
        list(screen).getAdapter().getView(0, null, list(screen)).findViewById(android.R.id.text2).performClick();
        MaterialDialog dialog = createDialog(screen);
        ((Spinner) dialog.getCustomView().findViewById(R.id.spinner)).setSelection(statusMode);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return widgetId;
    }

    /** Delivers the widget's click, as the launcher does. */
    void tap(int widgetId) throws Exception {
        host.getViewFor(widgetId).findViewById(R.id.appwidget_button).performClick();
        // Runs the main looper once, so that the click's work is started before the packets are
        // read.
        waitFor(() -> true);
    }

    @Test
    public void deviceWidgetIsStoredWithOrWithoutStatusAndDrawn() throws Exception {
        int withStatus = deviceWidget(desktop, DialogAction.POSITIVE);
        Cursor row = widgetRow(withStatus);
        assertEquals(desktop, column(row, "device_id"));
        // POSITIVE gives show_online 1 in the database, and the name is drawn as the widget's
        // text.
        assertEquals(1, column(row, "show_online"));
        assertEquals("Desktop", shownText(withStatus));

        int withoutStatus = deviceWidget(laptop, DialogAction.NEGATIVE);
        assertEquals(0, column(widgetRow(withoutStatus), "show_online"));
        assertEquals("Laptop", shownText(withoutStatus));
        // A widget that does not show status keeps the plain launcher icon.
        assertEquals(R.drawable.ic_launcher, shownIcon(withoutStatus));
    }

    @Test
    public void groupWidgetIsStoredWithItsStatusMode() throws Exception {
        int widgetId = groupWidget(2);
        Cursor row = widgetRow(widgetId);
        assertEquals(office, column(row, "group_id"));
        // A group widget stores -1 as its device id.
        assertEquals(-1, column(row, "device_id"));
        assertEquals(2, column(row, "show_online"));
        assertEquals("Office", shownText(widgetId));
        // Its status is refreshed by the alarm, as a device widget's is
        assertTrue(WidgetPingService.isAlarmScheduled(context()));
    }

    @Test
    public void tappingDeviceWidgetWakesItAndStartsTheRecheckWindow() throws Exception {
        int widgetId = deviceWidget(desktop, DialogAction.POSITIVE);
        tap(widgetId);
        // The tapped device sends six packets, and the wake opens the recheck window recorded as
        // "repeatuntilmillis".
        assertEquals(6, packets.receive().size());
        waitFor(() -> AppPreferences.hasPref(context(), "repeatuntilmillis"));
        assertTrue(WidgetPingService.isAlarmScheduled(context()));
        packets.close();
    }

    @Test
    public void tappingGroupWidgetWakesEachDeviceOfTheGroup() throws Exception {
        addDevice("TV", "00:11:22:33:44:77", packets.port(), "", (int) addGroup("Home"));
        tap(groupWidget(0));
        // Two Office devices at six packets each give 12; TV, in Home, is left out.
        assertEquals(12, packets.receive().size());
        waitFor(() -> AppPreferences.hasPref(context(), "repeatuntilmillis"));
        packets.close();
    }

    @Test
    public void alarmChecksWidgetDevicesAndRedrawsTheirIcons() throws Exception {
        // A real TCP listener on loopback; using its port as the auto-ping port lets a connection
        // to Desktop succeed.
        ServerSocket listener = new ServerSocket(0, 10, InetAddress.getByName(LOOPBACK));
        AppPreferences.saveString(context(), "pref_auto_ping_ports", String.valueOf(listener.getLocalPort()));
        ContentValues closedPort = new ContentValues();
        // Laptop is checked on port 1 instead, where the test expects the check to fail and the
        // icon to turn red.
        closedPort.put("ping_port", "1");
        db.updateMachine(laptop, closedPort);
        int up = deviceWidget(desktop, DialogAction.POSITIVE);
        int down = deviceWidget(laptop, DialogAction.POSITIVE);

        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Fires the pending intent of the scheduled alarm as the system would when it goes off.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor(() -> true);
        // The receiver starts the check service (the widget's own WidgetService was started before it)
        Intent check;
        do {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!check.getComponent().getClassName().equals(WidgetPingService.class.getName()));
        // Robolectric records started services but does not run them, so the check service is
        // built and started here.
        Robolectric.buildService(WidgetPingService.class, check).create().startCommand(0, 1);

        // Desktop's check succeeds and Laptop's fails, and each widget is drawn again with the
        // matching icon.
        waitFor(() -> shownIcon(up) == R.drawable.ic_launcher_green && shownIcon(down) == R.drawable.ic_launcher_red);
        Cursor checked = db.getMachine(desktop);
        checked.moveToFirst();
        // The online column stores the port that answered, here the listener's port.
        assertEquals(listener.getLocalPort(), column(checked, "online"));
        listener.close();
        packets.close();
    }

    @Test
    public void deletedWidgetLosesItsRow() throws Exception {
        int widgetId = deviceWidget(desktop, DialogAction.POSITIVE);
        // The provider receives the same broadcast the system sends when a widget is removed.
        new WidgetProvider().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // After the delete, the widget's row is gone from the database.
        assertEquals(0, db.getWidget(widgetId).getCount());
        packets.close();
    }
}
