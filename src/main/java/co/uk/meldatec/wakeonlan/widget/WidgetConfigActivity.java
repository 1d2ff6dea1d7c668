/*
 * Widget configuration screen. It reads the widget id from the launching intent, finishing when
 * that id is invalid, and lists devices in a fragment. Picking a machine, or receiving an
 * "addgroup" broadcast, opens a dialog. The dialog builds a WidgetConfig from the database row,
 * stores and draws the widget, then returns RESULT_OK with the widget id. While the screen is
 * resumed, a 30-second timer starts PingService unless "pref_auto_ping" is "0", and the widget
 * ping alarm is cancelled. onPause stops the timer and schedules that alarm again.
 */
package co.uk.meldatec.wakeonlan.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.MachineListAdapter;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.PingService;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetConfigActivity extends BaseActivity
{
    /**
     * Set in onCreate from the launch intent and read by the dialog callbacks through a cast of
     * the host activity.
     */
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before any preference read, such as "pref_auto_ping" in startPingTimer.
        AppPreferences.initDefaults(this);

        setContentView(R.layout.activity_widget);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager != null)
        {
            Fragment frag = fragmentManager.findFragmentById(R.id.container);
            // Only adds a fragment when the container is empty, so a recreated activity keeps the
            // restored fragment instead of stacking a second one.
            if (frag == null)
            {
                MachineListFragment fragment = MachineListFragment.newInstance();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            }
        }

        widgetId = WidgetProvider.getWidgetId(getIntent());

        // finish() does not return here, so the title is still set before the activity closes.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();

        setTitle(R.string.activity_pick_machine_widget);
    }

    /**
     * Reloads the list on a local "REFRESH" broadcast; registered only between onResume and
     * onPause.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
            if (frag != null && frag instanceof MachineListFragment)
            {
                ((MachineListFragment) frag).refreshList();
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag != null && frag instanceof MachineListFragment)
        {
            ((MachineListFragment) frag).refreshList();
        }

        // Both receivers are unregistered in onPause, so broadcasts are only handled while the
        // screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("alarmReceiver"));

        // Starts the timer with no initial delay, then hands pinging over from the widget alarm to
        // this screen.
        startPinging();

        WidgetPingService.cancelAlarm(getApplicationContext());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        stopPingTimer();

        // Reverses onResume: the in-activity timer stops and the widget's own ping schedule takes
        // over again.
        WidgetPingService.scheduleUpdate(getApplicationContext());
    }

    /**
     * Replaced on each start and nulled on stop. The synchronized start/stop methods guard them
     * because AlarmTask calls stopPingTimer from the timer's own thread.
     */
    Timer pingTimer = new Timer();
    AlarmTask pingTask = new AlarmTask();

    /**
     * An extra "runtimer" of true restarts the timer with a 30 s first delay; false or missing
     * stops it.
     */
    BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean runTimer = intent.getBooleanExtra("runtimer", false);
            if(runTimer)
                startPingTimer(false);
            else
                stopPingTimer();
        }
    };

    public void startPinging()
    {
        startPingTimer(true);
    }

    /**
     * If the preference is anything but "0", any running timer is cancelled and a fresh one runs
     * every 30 s. With runInstantly true, runs fall at 0, 30000, 60000 ms and so on. "0" cancels
     * the timer and clears both fields.
     */
    public synchronized void startPingTimer(boolean runInstantly)
    {
        String pingConfig = AppPreferences.getString(this, "pref_auto_ping");

        // 30 * 1000 = 30000 ms, used both as the first delay when not running at once and as the
        // fixed period.
        long startDelay = 30 * 1000L;
        if (!pingConfig.equalsIgnoreCase("0"))
        {
            try
            {
                if (pingTimer != null)
                    pingTimer.cancel();
            }
            catch (Exception ex)
            {
                Log.e("Shortcut", "Couldn't cancel timer", ex);
            }

            try
            {
                // Both objects are recreated because a cancelled Timer accepts no new tasks and a
                // TimerTask cannot be scheduled twice.
                pingTimer = new Timer();
                pingTask = new AlarmTask();

                pingTimer.scheduleAtFixedRate(pingTask, runInstantly ? 0 : startDelay, startDelay);
            }
            catch (Exception ex)
            {
                Log.e("Shortcut", "Couldn't schedule timer", ex);
            }
        }
        else
        {
            try
            {
                if (pingTimer != null)
                    pingTimer.cancel();

                pingTimer = null;
                pingTask = null;
            }
            catch (Exception ex)
            {
                Log.e("Shortcut", "Couldn't cancel timer", ex);
            }
        }
    }

    /**
     * Leaves pingTask set; the next startPingTimer replaces it anyway.
     */
    public synchronized void stopPingTimer()
    {
        try
        {
            if (pingTimer != null)
                pingTimer.cancel();
            pingTimer = null;
        }
        catch (Exception ex)
        {
            Log.e("Shortcut", "Couldn't cancel timer", ex);
        }
    }

    /**
     * Runs on the Timer thread, not the UI thread.
     */
    private class AlarmTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.i("", "Fired alarm");
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
            if (frag != null && frag instanceof MachineListFragment)
            {
                // Stops the timer before starting the service, so one tick starts at most one
                // ping; repeating needs another startPingTimer, such as through alarmReceiver.
                stopPingTimer();
                Intent intent = new Intent(WidgetConfigActivity.this, PingService.class);
                // Passes -2 as the "group" extra to PingService.
                intent.putExtra("group", -2l);
                startService(intent);
            }
        }
    }

    public static class MachineListFragment extends Fragment implements AdapterView.OnItemClickListener
    {
        public static MachineListFragment newInstance()
        {
            return new MachineListFragment();
        }

        /**
         * An "addgroup" broadcast opens the dialog in group mode for its "_id" extra, which is -1
         * when missing.
         */
        BroadcastReceiver addGroupReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                CreateWidgetDialog frag = CreateWidgetDialog.newInstance(intent.getLongExtra("_id", -1l), true);

                frag.show(getActivity().getSupportFragmentManager(), "frag");
            }
        };

        /**
         * Reloads the device cursor into the list. Fewer than two rows shows the no_machines view
         * and closes the cursor. Otherwise an existing adapter gets the new cursor through
         * changeCursor, which closes the old one, and a new adapter is made only the first time.
         */
        public void refreshList()
        {
            Cursor c = DatabaseHelper.getInstance(getActivity()).getDeviceList();

            // rootView is null until onCreateView, so earlier calls only fetch the cursor.
            if (rootView != null)
            {
                if (c.getCount() < 2)
                {
                    rootView.findViewById(R.id.list).setVisibility(View.GONE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
                    c.close();
                }
                else
                {
                    rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

                    ListView lv = (ListView) rootView.findViewById(R.id.list);
                    if (lv.getAdapter() == null)
                    {
                        MachineListAdapter adapter = new MachineListAdapter(getActivity(), c, true);
                        lv.setAdapter(adapter);
                    }
                    else
                    {
                        ((SimpleCursorAdapter) lv.getAdapter()).changeCursor(c);
                    }
                    // Reattached each time because a newly created adapter may have just been set.
                    lv.setOnItemClickListener(this);
                }
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addGroupReceiver, new IntentFilter("addgroup"));

            Cursor c = DatabaseHelper.getInstance(getActivity()).getDeviceList();

            if (rootView != null)
            {
                if (c.getCount() < 2)
                {
                    rootView.findViewById(R.id.list).setVisibility(View.GONE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
                    c.close();
                }
                else
                {
                    rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

                    // Always builds a new adapter, unlike refreshList, which reuses the existing
                    // one.
                    MachineListAdapter adapter = new MachineListAdapter(getActivity(), c, true);
                    // The adapter this one replaces leaves its cursor behind
                    if (((ListView) rootView.findViewById(R.id.list)).getAdapter() != null)
                        ((SimpleCursorAdapter) ((ListView) rootView.findViewById(R.id.list)).getAdapter()).getCursor().close();
                    ((ListView) rootView.findViewById(R.id.list)).setAdapter(adapter);
                    ((ListView) rootView.findViewById(R.id.list)).setOnItemClickListener(this);
                }
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addGroupReceiver);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The adapter returns its cursor moved to the clicked row. Only rows whose "_id" is
            // zero or more open the dialog, in machine mode; negative ids do nothing.
            Cursor c = (Cursor) parent.getAdapter().getItem(position);
            if (c.getLong(c.getColumnIndex("_id")) >= 0)
            {
                CreateWidgetDialog frag = CreateWidgetDialog.newInstance(c.getLong(c.getColumnIndex("_id")), false);

                frag.show(getActivity().getSupportFragmentManager(), "frag");
            }
        }

        View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Same fewer-than-two rule as refreshList; a list cursor stays with the adapter, while
            // the no_machines case closes it at once.
            rootView = inflater.inflate(R.layout.fragment_widget_config, container, false);

            Cursor c = DatabaseHelper.getInstance(getActivity()).getDeviceList();

            if (rootView != null)
            {
                if (c.getCount() < 2)
                {
                    rootView.findViewById(R.id.list).setVisibility(View.GONE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
                    c.close();
                }
                else
                {
                    rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

                    MachineListAdapter adapter = new MachineListAdapter(getActivity(), c, true);
                    ((ListView) rootView.findViewById(R.id.list)).setAdapter(adapter);
                    ((ListView) rootView.findViewById(R.id.list)).setOnItemClickListener(this);
                }
            }
            return rootView;
        }

        public static class CreateWidgetDialog extends DialogFragment
        {
            protected MaterialDialog dialog;

            /**
             * "pos" holds the machine or group id and "isgroup" picks the mode. Keeping them in
             * arguments lets them survive fragment recreation.
             */
            public static CreateWidgetDialog newInstance(long id, boolean isGroup)
            {
                CreateWidgetDialog dialogFragment = new CreateWidgetDialog();
                Bundle args = new Bundle();
                args.putLong("pos", id);
                args.putBoolean("isgroup", isGroup);
                dialogFragment.setArguments(args);
                return dialogFragment;
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                // Stays "" if the row is not found, so the dialog text then shows an empty name.
                String hostName = "";

                //Group
                if (getArguments().getBoolean("isgroup"))
                {
                    Cursor c = DatabaseHelper.getInstance(getActivity()).getGroup(getArguments().getLong("pos"));

                    if (c.moveToFirst())
                    {
                        hostName = c.getString(c.getColumnIndex("name"));
                    }
                    c.close();
                }
                else
                {
                    Cursor c = DatabaseHelper.getInstance(getActivity()).getMachine(getArguments().getLong("pos"));

                    if (c.moveToFirst())
                    {
                        hostName = c.getString(c.getColumnIndex("hostname"));
                    }
                    c.close();

                }
                // With autoDismiss off, buttons close the dialog only through the explicit
                // dismissAllowingStateLoss calls. A missing database row therefore leaves the
                // dialog open.
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
                        .title(R.string.dialog_widget_create_title)
                        .autoDismiss(false);
                // Group mode shows create and neutral buttons plus a custom view with the spinner.
                // Machine mode shows formatted text with positive, negative and neutral buttons.
                if (getArguments().getBoolean("isgroup"))
                {
                    dialogBuilder.positiveText(R.string.dialog_widget_create_create)
                            .neutralText(R.string.dialog_widget_create_neutral)
                            .customView(R.layout.widget_create_group_options, true);

                }
                else
                {
                    dialogBuilder.content(String.format(getString(R.string.dialog_widget_create_text), hostName))
                            .positiveText(R.string.dialog_widget_create_positive)
                            .negativeText(R.string.dialog_widget_create_negative)
                            .neutralText(R.string.dialog_widget_create_neutral);
                }
                dialogBuilder.callback(new MaterialDialog.ButtonCallback()
                {
                    // The negative button exists only in machine mode. It builds the same config
                    // as onPositive's machine branch, except the ninth argument is 0 instead of 1.
                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        Cursor c = DatabaseHelper.getInstance(getActivity()).getMachine(getArguments().getLong("pos"));

                        if (c.moveToFirst())
                        {
                            String host = c.getString(c.getColumnIndex("hostname"));
                            String mac = c.getString(c.getColumnIndex("mac"));
                            String bcAddr = c.getString(c.getColumnIndex("broadcastip"));
                            String ip = c.getString(c.getColumnIndex("ip"));
                            String pwd = c.getString(c.getColumnIndex("SecureOn"));
                            int port = c.getInt(c.getColumnIndex("port"));

                            WidgetConfig conf = new WidgetConfig((int) getArguments().getLong("pos"), getArguments().getLong("pos"), host, mac, bcAddr, ip, port, pwd, 0, -1);

                            // Stays -1 if the dialog is hosted by another activity.
                            int widgetId = -1;
                            if (getActivity() != null && getActivity() instanceof WidgetConfigActivity)
                                widgetId = ((WidgetConfigActivity) getActivity()).widgetId;

                            // Stored before updateWidget draws it; -1 as the last argument means
                            // no group, unlike the group branch.
                            WidgetProvider.storeWidget(getActivity(), conf, widgetId, -1);
                            WidgetProvider.updateWidget(widgetId, conf, getActivity());

                            dismissAllowingStateLoss();

                            Intent data = new Intent();
                            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            // A widget configuration activity must return RESULT_OK with
                            // EXTRA_APPWIDGET_ID for the host to keep the new widget.
                            getActivity().setResult(RESULT_OK, data);
                            getActivity().finish();
                        }
                        c.close();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog)
                    {
                        // Only closes the dialog: no result is set and the activity stays open, so
                        // another entry can be picked.
                        super.onNeutral(dialog);

                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        //Group
                        if (getArguments().getBoolean("isgroup"))
                        {
                            Cursor c = DatabaseHelper.getInstance(getActivity()).getGroup(getArguments().getLong("pos"));

                            if (c.moveToFirst())
                            {
                                String hostName = c.getString(c.getColumnIndex("name"));

                                Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);

                                // Position 0 to 2 of the three options added below becomes the
                                // ninth WidgetConfig argument.
                                int which = spinner.getSelectedItemPosition();

                                // A group config carries no address data: empty mac, broadcast and
                                // ip, port -1 and a null password. The group id goes in as the
                                // last argument and to storeWidget.
                                WidgetConfig conf = new WidgetConfig((int) getArguments().getLong("pos"), -1, hostName, "", "", "", -1, null, which, getArguments().getLong("pos"));

                                int widgetId = -1;
                                if (getActivity() != null && getActivity() instanceof WidgetConfigActivity)
                                    widgetId = ((WidgetConfigActivity) getActivity()).widgetId;

                                WidgetProvider.storeWidget(getActivity(), conf, widgetId, getArguments().getLong("pos"));
                                WidgetProvider.updateWidget(widgetId, conf, getActivity());

                                dismissAllowingStateLoss();

                                Intent data = new Intent();
                                data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                getActivity().setResult(RESULT_OK, data);
                                getActivity().finish();
                            }
                            c.close();
                        }
                        else
                        {

                            Cursor c = DatabaseHelper.getInstance(getActivity()).getMachine(getArguments().getLong("pos"));

                            if (c.moveToFirst())
                            {
                                String host = c.getString(c.getColumnIndex("hostname"));
                                String mac = c.getString(c.getColumnIndex("mac"));
                                String bcAddr = c.getString(c.getColumnIndex("broadcastip"));
                                String ip = c.getString(c.getColumnIndex("ip"));
                                String pwd = c.getString(c.getColumnIndex("SecureOn"));
                                int port = c.getInt(c.getColumnIndex("port"));

                                WidgetConfig conf = new WidgetConfig((int) getArguments().getLong("pos"), getArguments().getLong("pos"), host, mac, bcAddr, ip, port, pwd, 1, -1);

                                int widgetId = -1;
                                if (getActivity() != null && getActivity() instanceof WidgetConfigActivity)
                                    widgetId = ((WidgetConfigActivity) getActivity()).widgetId;

                                WidgetProvider.storeWidget(getActivity(), conf, widgetId, -1);
                                WidgetProvider.updateWidget(widgetId, conf, getActivity());

                                dismissAllowingStateLoss();

                                Intent data = new Intent();
                                data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                getActivity().setResult(RESULT_OK, data);
                                getActivity().finish();
                            }
                            c.close();
                        }
                    }
                });

                // Built first because the custom view filled below only exists after build.
                dialog = dialogBuilder.build();

                if (getArguments().getBoolean("isgroup"))
                {
                    // The view comes from the layout passed to customView, so the text and spinner
                    // are filled only in group mode and only if found.
                    View v = dialog.getCustomView();
                    TextView textView;
                    Spinner spinner;
                    if (v != null)
                    {
                        textView = (TextView) v.findViewById(R.id.textView);
                        if (textView != null)
                            textView.setText(String.format(getString(R.string.dialog_widget_group_create_text), hostName));

                        spinner = (Spinner) v.findViewById(R.id.spinner);

                        if (spinner != null)
                        {
                            // The order of these three strings decides which index onPositive
                            // stores.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, new String[]{
                                    getString(R.string.dialog_widget_group_create_option1),
                                    getString(R.string.dialog_widget_group_create_option2),
                                    getString(R.string.dialog_widget_group_create_option3)
                            });
                            spinner.setAdapter(adapter);
                        }
                    }
                }
                // Keeps the keyboard hidden when the dialog appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                return dialog;
            }
        }
    }
}
