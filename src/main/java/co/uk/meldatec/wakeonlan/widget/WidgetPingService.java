/*
 * Refreshes the online status of every device shown by a widget, either directly or through a
 * group, then redraws the widgets and books the next run. All scheduling goes through one alarm
 * that broadcasts to WidgetUpdateReceiver, which starts this service. scheduleAlarm, cancelAlarm
 * and isAlarmScheduled find that alarm by the same receiver intent and request code 587, so these
 * must stay in step. A repeat window, stored as the elapsed-realtime deadline "repeatuntilmillis",
 * switches polling from the configured interval to every 10 seconds for one minute.
 */
package co.uk.meldatec.wakeonlan.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetPingService extends IntentService {
	
	public WidgetPingService() {
		super(WidgetPingService.class.getSimpleName());
	}
	
	public WidgetPingService(String name) {
		super(name);
		
	}
	
	/**
	 * Turns the poll interval preference, in seconds, into milliseconds, so "90" books the alarm
	 * 90000 ms away. Both an empty setting and text that doesn't parse fall back to 10 minutes.
	 */
	public static void scheduleUpdate(Context context) {
		AppPreferences.initDefaults(context);
		String interString = AppPreferences.getString(context, "pref_widget_poll_time");
		
		if (interString == null || interString.trim().length() == 0) {
			interString = "600";
			
		}
		
		try {
			scheduleAlarm(context, Integer.parseInt(interString) * 1000);
			
		} catch (NumberFormatException e) {
			scheduleAlarm(context, 10 * 60 * 1000);
			
		}
	}
	
	/**
	 * Books a one-shot alarm interval milliseconds from now, but only when at least one widget row
	 * exists; with none, an alarm already set is left alone. ELAPSED_REALTIME doesn't wake the
	 * device, so a due alarm may wait until it is awake.
	 */
	public static void scheduleAlarm(Context context, long interval) {		
		final Cursor widgets = DatabaseHelper.getInstance(context).getWidgetMachines();
		if (widgets != null) {
			widgets.moveToFirst();
			
			// Group widgets join no device row, so they are counted on their own
			final Cursor groupWidgets = DatabaseHelper.getInstance(context).getWidgets();
			int count = widgets.getCount() + groupWidgets.getCount();
			groupWidgets.close();
			
			if (count > 0) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				Intent receiverIntent = new Intent(context, WidgetUpdateReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 587, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Cancelling first makes each call replace the pending run instead of adding a
				// second one.
				alarmManager.cancel(pendingIntent);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pendingIntent);
			}
			
			widgets.close();
		}
	}
	
	/**
	 * Opens a one-minute window in which each finished run books the next one 10 seconds later,
	 * and starts the first of these.
	 */
	public static void startRepeatWindow(Context context) {
		AppPreferences.saveLong(context, "repeatuntilmillis", SystemClock.elapsedRealtime() + (60 * 1000));
		
		scheduleAlarm(context, 10 * 1000);
	}
	
	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent receiverIntent = new Intent(context, WidgetUpdateReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 587, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
		// Cancelling the PendingIntent itself, not only the alarm, is what makes isAlarmScheduled
		// return false afterwards.
		pendingIntent.cancel();
	}
	
	public static boolean isAlarmScheduled(Context context) {
		Intent receiverIntent = new Intent(context, WidgetUpdateReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating the PendingIntent, so the result tells
		// whether a matching one still exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 587, receiverIntent, PendingIntent.FLAG_NO_CREATE);
		
		if (pendingIntent != null) {
			return true;
			
		} else {
			return false;
			
		}
	}
	
	/**
	 * Runs on the IntentService worker thread. It gathers device ids, pings them in up to ten
	 * threads, waits for all of them, then reschedules and redraws. With no ids it returns without
	 * rescheduling or redrawing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("WOLWidget", "Widget update service started");
		
		DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
		ArrayList<Thread> threads = new ArrayList<Thread>();
		List<Long> machineIds = new ArrayList<Long>();
		
		// Load widgets set up to show online status for specific devices
		final Cursor machines = dbh.getWidgetMachines();
		while (machines.moveToNext()) {
			machineIds.add(machines.getLong(machines.getColumnIndex("_id")));
		}
		machines.close();
		
		// Add in the devices from groups
		final Cursor widgets = dbh.getWidgets();
		while (widgets.moveToNext()) {
			// Get machines in each group, add to iteration
			final Cursor grpMachines = dbh.getMachinesInGroup(widgets.getLong(widgets.getColumnIndex("group_id")));
			while (grpMachines.moveToNext()) {
				long id = grpMachines.getLong(grpMachines.getColumnIndex("_id"));
				// Keeps a group member that is already listed from being pinged twice.
				if (!machineIds.contains(id)) { machineIds.add(id); };
			}
			grpMachines.close();
		}
		widgets.close();
		
		final int numMachines = machineIds.size();
		if (numMachines > 0) {
			final int splitNum = 10;
			// Slices hold numMachines / 10 ids, at least one. For example, 25 ids give slices of 2
			// to the first nine threads, and the tenth takes ids 18 to 24. With 3 ids, three
			// threads get one each and the loop then stops.
			int perThread = numMachines / splitNum;
			if (perThread < 1) { perThread = 1; }
			int start = 0;
			
			for (int i = 0; i < splitNum; i++) {
				int end = (start + perThread > numMachines) ? numMachines : start + perThread;
				
				if (start >= numMachines) { break; }
				
				// The last thread runs to the end so the remainder of the division isn't dropped.
				if (i == (splitNum - 1)) {
					if (end < numMachines) {
						end = numMachines;
					}
				}
				
				// The threads only read the shared machineIds list, each within its own bounds.
				final int from = start;
				final int to = end;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
						
						for (int j = from; j < to; j++) {
							Cursor machine = dbh.getMachine(machineIds.get(j));
							
							if (machine.getCount() > 0 && machine.moveToFirst()) {
								try {
									String ip = machine.getString(machine.getColumnIndex("ip"));
									String ssid = machine.getString(machine.getColumnIndex("PingSSID"));
									int port = machine.getInt(machine.getColumnIndex("last_port"));
									String pingPort = machine.getString(machine.getColumnIndex("ping_port"));
									
									int checkPort = -1;
									try {
										if (pingPort != null) {
											checkPort = Integer.parseInt(pingPort);
											
										}
									} catch (Exception ex) {
										
									}
									
									int status = NetworkUtils.checkHostStatus(getApplicationContext(), ip, port, checkPort, ssid);
									// A device with no IP is stored as -1 whatever the check
									// returned.
									if (ip == null || ip.trim().length() == 0) {
										status = -1;
									}
									
									ContentValues cv = new ContentValues();
									cv.put("online", status);
									// Only a non-negative result also replaces last_port, so a
									// failed check keeps the previously stored value.
									if (status > -1) {
										cv.put("last_port", status);
									}
									dbh.updateMachine(machine.getLong(machine.getColumnIndex("_id")), cv);
									
								} catch (Exception e) {
									// Any failure marks the device -1 rather than leaving a stale
									// status.
									Log.e("WOLWidget", "Couldn't ping " + machine.getString(machine.getColumnIndex("hostname")), e);
									
									ContentValues cv = new ContentValues();
									cv.put("online", -1);
									dbh.updateMachine(machine.getLong(machine.getColumnIndex("_id")), cv);
									
								}
							}
							
							machine.close();
							
						}
					}
				});
				thread.start();
				threads.add(thread);
				
				start += perThread;
			}
			
			// Polls every 100 ms until no worker is alive, so the redraw below sees every status
			// written.
			boolean isAlive = false;
			for (Thread t : threads) {
				if (t.isAlive()) {
					isAlive = true;
					break;
				}
			}
			
			while (isAlive) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Log.e("Error", "Couldn't sleep thread", e);
				}
				
				isAlive = false;
				for (Thread t : threads) {
					if (t.isAlive()) {
						isAlive = true;
						break;
					}
				}
			}
			
			// While the window is open, the next run is 10 seconds away. Once it has passed, or if
			// it was never set, the preference is cleared and the normal interval resumes.
			if (AppPreferences.hasPref(getApplicationContext(), "repeatuntilmillis") && AppPreferences.getLong(getApplicationContext(), "repeatuntilmillis") > 0) {
				if (SystemClock.elapsedRealtime() < AppPreferences.getLong(getApplicationContext(), "repeatuntilmillis")) {
					scheduleAlarm(getApplicationContext(), 10 * 1000);
					Log.i("WOLWidget", "Widget update service re-scheduled to run in 10s");
					
				} else {
					AppPreferences.removePref(getApplicationContext(), "repeatuntilmillis");
					
					scheduleUpdate(getApplicationContext());
					Log.i("WOLWidget", "Widget update service re-scheduled to run normally");
					
				}
				
			} else {
				AppPreferences.removePref(getApplicationContext(), "repeatuntilmillis");
				
				scheduleUpdate(getApplicationContext());
				Log.i("WOLWidget", "Widget update service re-scheduled to run normally");
				
			}
			
			WidgetProvider.updateAllWidgets(getApplicationContext());
		}
	}
}
