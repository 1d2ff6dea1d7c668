/*
 * Lets the user pick a machine or group and returns a launcher shortcut whose intent opens
 * ShortcutLaunchedActivity with the chosen id and a group flag. MachinePickerFragment fills its
 * list from DatabaseHelper.getDeviceList. It ends the activity with that result when a row is
 * clicked or an "addgroup" local broadcast arrives. While resumed, the activity reloads the list
 * on "REFRESH" broadcasts and runs a Timer that starts PingService, governed by the
 * "pref_auto_ping" preference and by "alarmReceiver" broadcasts; onPause undoes all of this.
 */
package co.uk.meldatec.wakeonlan.shortcut;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import co.uk.meldatec.wakeonlan.MachineListAdapter;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.PingService;
import co.uk.meldatec.wakeonlan.widget.WidgetPingService;

import java.util.Timer;
import java.util.TimerTask;

public class ShortcutConfigActivity extends BaseActivity {

	/**
	 * Ignores the broadcast when the container holds no fragment or holds a fragment of another
	 * type.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final FragmentManager fm = getSupportFragmentManager();
			Fragment machineFragment = fm.findFragmentById(R.id.container);

			if (machineFragment != null) {
				if (machineFragment instanceof MachinePickerFragment) {
					((MachinePickerFragment)machineFragment).reloadList();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPreferences.initDefaults(this);

		setContentView(R.layout.activity_widget);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment machineFragment = fm.findFragmentById(R.id.container);

			// A fragment that the FragmentManager restored after recreation is kept; adding one
			// unconditionally would stack a second picker.
			if (machineFragment == null) {
				machineFragment = MachinePickerFragment.newInstance();
				fm.beginTransaction().replace(R.id.container, machineFragment).commitAllowingStateLoss();
			}

		}
		
		setTitle(R.string.activity_pick_machine_shortcut);
	}

	/**
	 * Lists the machines and groups that a shortcut can be created for.
	 */
	public static class MachinePickerFragment extends Fragment implements AdapterView.OnItemClickListener {

		public static MachinePickerFragment newInstance() {
			return new MachinePickerFragment();
		}
		
		public MachinePickerFragment() {
		}

		View rootView;
		
		/**
		 * Builds a group shortcut from an "addgroup" local broadcast, labelled with its "hostname"
		 * extra; a missing "_id" gives id -1. It is registered only between onResume and onPause.
		 */
		BroadcastReceiver addGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				long id = intent.getLongExtra("_id", -1);
				String hostname = intent.getStringExtra("hostname");
				
				Intent si = new Intent(getActivity().getApplicationContext(), ShortcutLaunchedActivity.class);
				si.putExtra(ShortcutLaunchedActivity.idExtra, id);
				si.putExtra(ShortcutLaunchedActivity.isGroupExtra, true);

				finishWithShortcut(hostname, R.drawable.ic_launcher, si);
			}
		};
		
		/**
		 * Finishes the picker activity after a machine or group has been
		 * picked, returning the shortcut to the launcher.
		 *
		 * @param name the label of the shortcut
		 * @param icon the icon to use on the shortcut.
		 * @param shortcutIntent the intent launched by the shortcut
		 */
		void finishWithShortcut(CharSequence name, int icon, Intent shortcutIntent) {
			// Now we return back the information to create the shortcut
			final Intent intent = new Intent();
			// These are the legacy shortcut-creation extras: the icon as a resource reference, the
			// label, and the intent the shortcut fires.
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(), icon));
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

			// Now simply finish the activity
			getActivity().setResult(Activity.RESULT_OK, intent);
			// setResult must come before finish, since the result is delivered as the activity
			// finishes.
			getActivity().finish();
		}

		/**
		 * Re-queries the device list and, when an adapter already exists, swaps the cursor in with
		 * changeCursor, which closes the previous cursor. Fewer than two rows, for example exactly
		 * one, hides the list and shows the empty view, and that cursor is closed at once because
		 * no adapter holds it.
		 */
		public void reloadList() {
			final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			final Cursor cursor = db.getDeviceList();

			if (rootView != null) {
				if (cursor.getCount() < 2) {
					//show no machines
					rootView.findViewById(R.id.list).setVisibility(View.GONE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
					cursor.close();
				} else {
					//show machine list
					rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

					ListView listView = (ListView) rootView.findViewById(R.id.list);
					if(listView.getAdapter() == null) {
						//create adapter
						MachineListAdapter adapter = new MachineListAdapter(getActivity(), cursor, true);
						listView.setAdapter(adapter);
					} else {
						//apply changed cursor
						((SimpleCursorAdapter)listView.getAdapter()).changeCursor(cursor);
					}
					listView.setOnItemClickListener(this);
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addGroupReceiver, new IntentFilter("addgroup"));
	        
			final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			final Cursor cursor = db.getDeviceList();

			if (rootView != null) {
				if (cursor.getCount() < 2) {
					//show no machines
					rootView.findViewById(R.id.list).setVisibility(View.GONE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
					cursor.close();
				} else {
					//show machine list
					rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

					// Unlike reloadList, each resume builds a new adapter. The old adapter must be
					// read and its cursor closed before setAdapter, because afterwards getAdapter
					// returns only the new one.
					MachineListAdapter adapter = new MachineListAdapter(getActivity(), cursor, true);
					// The adapter this one replaces leaves its cursor behind
					if (((ListView)rootView.findViewById(R.id.list)).getAdapter() != null)
						((SimpleCursorAdapter)((ListView)rootView.findViewById(R.id.list)).getAdapter()).getCursor().close();
					((ListView)rootView.findViewById(R.id.list)).setAdapter(adapter);
					((ListView)rootView.findViewById(R.id.list)).setOnItemClickListener(this);
				}
			}
		}
		@Override
		public void onPause() {
			super.onPause();
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addGroupReceiver);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// getItem returns the adapter's cursor positioned on the clicked row. Rows with a
			// negative "_id" do nothing and leave the picker open; an id of 5 yields a shortcut
			// with idExtra 5 and isGroupExtra false.
			Cursor cur = (Cursor)parent.getAdapter().getItem(position);

			if(cur.getLong(cur.getColumnIndex("_id")) >= 0) {
				long ID = cur.getLong(cur.getColumnIndex("_id"));
				String hostname = cur.getString(cur.getColumnIndex("hostname"));
				
				Intent si = new Intent(getActivity().getApplicationContext(), ShortcutLaunchedActivity.class);
				si.putExtra(ShortcutLaunchedActivity.idExtra, ID);
				si.putExtra(ShortcutLaunchedActivity.isGroupExtra, false);

				finishWithShortcut(hostname, R.drawable.ic_launcher, si);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_widget_config, container, false);

			final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			final Cursor cursor = db.getDeviceList();

			if (rootView != null) {
				if (cursor.getCount() < 2) {
					//show no machines
					rootView.findViewById(R.id.list).setVisibility(View.GONE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.VISIBLE);
					cursor.close();
				} else {
					//show machine list
					rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

					MachineListAdapter adapter = new MachineListAdapter(getActivity(), cursor, true);
					((ListView)rootView.findViewById(R.id.list)).setAdapter(adapter);
					((ListView)rootView.findViewById(R.id.list)).setOnItemClickListener(this);
				}
			}
			return rootView;
		}
	}
	
	/**
	 * startTimer replaces this rather than reusing it, because a cancelled java.util.Timer rejects
	 * new tasks; it is null while pinging is stopped.
	 */
	Timer timer = new Timer();
	/**
	 * A TimerTask can be scheduled only once, so startTimer makes a new one each time.
	 */
	PingTask pingTask = new PingTask();
	
	/**
	 * A true "runtimer" extra restarts pinging after a 30-second delay; false or a missing extra
	 * stops it.
	 */
	BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra("runtimer", false)) {
				startTimer(false);
			} else {
				stopTimer();
			}
		}
	};
	/**
	 * Runs on the Timer thread. It stops the timer before starting PingService with a "group"
	 * extra of -2, so each schedule fires once. The next ping waits for startTimer, for example
	 * from an "alarmReceiver" broadcast with "runtimer" true.
	 */
	private class PingTask extends TimerTask {
		@Override
		public void run() {
			Log.i("", "Fired alarm");
			final FragmentManager fm = getSupportFragmentManager();
			Fragment machineFragment = fm.findFragmentById(R.id.container);

			if (machineFragment != null) {
				if (machineFragment instanceof MachinePickerFragment) {
					stopTimer();
					Intent i = new Intent(ShortcutConfigActivity.this,PingService.class);
					i.putExtra("group", (long)-2);
					startService(i);
				}
			}
		}
	};

	public void restartTimer() {
		startTimer(true);
	}
	
	/**
	 * Any "pref_auto_ping" value other than "0" (case ignored) cancels the old timer and schedules
	 * a fresh PingTask every 30000 ms. The first run comes at once when isResuming is true, or
	 * after 30000 ms otherwise. A value of "0" cancels the timer and drops both references. The
	 * method is synchronized with stopTimer, which PingTask calls from the timer thread.
	 */
	public synchronized void startTimer(boolean isResuming) {
		if(!AppPreferences.getString(this, "pref_auto_ping").equalsIgnoreCase("0")) {
			try {
				if(timer != null) {
					timer.cancel();
				}
			} catch (Exception e) {
				Log.e("Shortcut", "Couldn't cancel timer", e);
			}
			try {
				timer = new Timer();
				pingTask = new PingTask();
				timer.scheduleAtFixedRate(pingTask, isResuming ? 0 : 30000, 30000);
			} catch (Exception e) {
				Log.e("Shortcut", "Couldn't schedule timer", e);
			}
		} else {
			try {
				if(timer != null) {
					timer.cancel();
				}
				timer = null;
				pingTask = null;
			} catch (Exception e) {
				Log.e("Shortcut", "Couldn't cancel timer", e);
			}
		}
	}
	
	/**
	 * Leaves pingTask set; the next startTimer replaces it anyway.
	 */
	public synchronized void stopTimer() {
		try {
			if(timer != null) {
				timer.cancel();
			}
			timer = null;
		} catch (Exception e) {
			Log.e("Shortcut", "Couldn't cancel timer", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Cancel the ping timer while paused
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		stopTimer();
		// Paired with cancelAlarm in onResume, so these two WidgetPingService calls bracket the
		// time this activity is resumed.
		WidgetPingService.scheduleUpdate(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final FragmentManager fm = getSupportFragmentManager();
		Fragment machineFragment = fm.findFragmentById(R.id.container);

		if (machineFragment != null) {
			if (machineFragment instanceof MachinePickerFragment) {
				((MachinePickerFragment)machineFragment).reloadList();
			}
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("REFRESH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("alarmReceiver"));
		// The first ping fires immediately, unless "pref_auto_ping" is "0".
		restartTimer();
		WidgetPingService.cancelAlarm(getApplicationContext());
	}

}
