/*
 * Pings saved devices in the background and records whether each one is reachable. The handler
 * pauses the run timer with a local "alarmReceiver" broadcast and counts the rows for all devices
 * or for one group. It then splits the row positions into contiguous ranges across up to ten
 * threads; each thread re-runs the query and writes "online", plus "last_port" on success, for its
 * own rows. Threads share rows only by position, so the query must return rows in the same order
 * each time.
 */
package co.uk.meldatec.wakeonlan.utils;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import java.util.ArrayList;

public class PingService extends IntentService {

	public PingService(String name) {
		super(name);
	}

	public PingService() {
		// The system creates the service through this no-argument constructor; the string only
		// names the service's worker thread.
		super("co.uk.meldatec.PingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Stop the runtimer while we ping
		Intent timerIntent = new Intent("alarmReceiver");
		timerIntent.putExtra("runtimer", false);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(timerIntent);
		
		// -2 means the intent carried no "group" extra, which selects the branch that checks every
		// device rather than one group.
		final long groupID = intent.getLongExtra("group", -2l);

		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(this.getApplicationContext());
		
		final ArrayList<Thread> pingThreads = new ArrayList<Thread>();

		int startAt = 0;
		int threadCount = 10;
		
		if(groupID == -2l) {
			Cursor cc = dbHelper.getDeviceListWithHint(false);
			cc.moveToFirst();
			final int recordCount = cc.getCount();
			// At least one row per thread. With 25 rows this gives 2, so threads 0 to 8 take
			// positions 0–18 and thread 9 takes 18–25. With 3 rows it gives 1, and the loop stops
			// at i = 3. With 0 rows no thread starts.
			int workPerThread = recordCount / threadCount;
			if(workPerThread < 1) workPerThread = 1;
			cc.moveToPosition(-1);
			cc.close();
			for(int i = 0; i < threadCount; i++) {
				int endAt = startAt + workPerThread;
				if(startAt >= recordCount)
					break;
				if(endAt > recordCount)
					endAt = recordCount;
				// The last thread takes any remainder that integer division left over.
				if(i == threadCount-1) {
					if(endAt < recordCount) {
						endAt = recordCount;
					}
				}
	
				final int start = startAt;
				final int end = endAt;
				final Thread ping = new Thread(new Runnable() {
					
					@Override
					public void run() {
						final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
						// Each thread opens its own cursor and moves to absolute positions, so no
						// cursor is shared between threads.
						Cursor machines = dbHelper.getDeviceListWithHint(false);
						for(int s = start; s < end; s++) {
							machines.moveToPosition(s);
							final int type = machines.getInt(machines.getColumnIndex("type"));
							try {
								// Only rows with type 1 are checked here; other rows keep their
								// stored "online" value.
								if(type == 1) {
									final String ip = machines.getString(machines.getColumnIndex("ip"));
									final String pingWithSSID = machines.getString(machines.getColumnIndex("PingSSID"));
									final int lastPort = machines.getInt(machines.getColumnIndex("last_port"));

									final String customPort = machines.getString(machines.getColumnIndex("ping_port"));
									// The port stays -1 when "ping_port" is null or is not a
									// number.
									int port = -1;
									if(customPort != null) 
										try { port = Integer.parseInt(customPort); } catch(Exception e) { port = -1; }

									// A result of -1 means unreachable. Any other value is stored
									// as the new "last_port".
									int networkUtilsPingSuccess = NetworkUtils.checkHostStatus(getApplicationContext(), ip, lastPort, port, pingWithSSID);
									
									// A blank or null address is marked offline, overriding
									// whatever the check returned.
									if(ip == null || ip.trim().length() == 0) {
										networkUtilsPingSuccess = -1;
									}

									Log.d("AutoPing", machines.getString(machines.getColumnIndex("hostname")) + (networkUtilsPingSuccess != -1 ? " is alive" : " isn't alive"));

									ContentValues cv = new ContentValues();
									cv.put("online", networkUtilsPingSuccess);
									if (networkUtilsPingSuccess > -1) {
										cv.put("last_port", networkUtilsPingSuccess);
									}
									dbHelper.updateMachine(machines.getLong(machines.getColumnIndex("_id")), cv);	
								}
							} catch (Exception e) {
								Log.e("AutoPing", "Couldn't ping " + machines.getString(machines.getColumnIndex("hostname")), e);
								ContentValues cv = new ContentValues();
								cv.put("online", -1);	
								dbHelper.updateMachine(machines.getLong(machines.getColumnIndex("_id")), cv);
							}
						}
						machines.close();
					}
				});
				ping.start();
				pingThreads.add(ping);
				startAt += workPerThread;
			}
		} else {
			Cursor cc = dbHelper.getMachinesInGroup(groupID);
			cc.moveToFirst();
			final int recordCount = cc.getCount();
			int workPerThread = recordCount / threadCount;
			if(workPerThread < 1) workPerThread = 1;
			cc.moveToPosition(-1);
			cc.close();
			for(int i = 0; i < threadCount; i++) {
				int endAt = startAt + workPerThread;
				if(startAt >= recordCount)
					break;
				if(endAt > recordCount)
					endAt = recordCount;
				if(i == threadCount-1) {
					if(endAt < recordCount) {
						endAt = recordCount;
					}
				}
	
				final int start = startAt;
				final int end = endAt;
				final Thread ping = new Thread(new Runnable() {
					
					@Override
					public void run() {
						final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
						// Unlike the all-devices branch, every row in the group is checked,
						// whatever its type.
						Cursor machines = dbHelper.getMachinesInGroup(groupID);
						for(int s = start; s < end; s++) {
							machines.moveToPosition(s);
							try {
								final String ip = machines.getString(machines.getColumnIndex("ip"));
								final String pingWithSSID = machines.getString(machines.getColumnIndex("PingSSID"));
								final int lastPort = machines.getInt(machines.getColumnIndex("last_port"));

								final String customPort = machines.getString(machines.getColumnIndex("ping_port"));
								int port = -1;
								if(customPort != null) 
									try { port = Integer.parseInt(customPort); } catch(Exception e) { port = -1; }

								int networkUtilsPingSuccess = NetworkUtils.checkHostStatus(getApplicationContext(), ip, lastPort, port, pingWithSSID);
								
								if(ip == null || ip.trim().length() == 0) {
									networkUtilsPingSuccess = -1;
								}

								Log.d("AutoPing", machines.getString(machines.getColumnIndex("hostname")) + (networkUtilsPingSuccess != -1 ? " is alive" : " isn't alive"));

								ContentValues cv = new ContentValues();
								cv.put("online", networkUtilsPingSuccess);
								if (networkUtilsPingSuccess > -1) {
									cv.put("last_port", networkUtilsPingSuccess);
								}
								dbHelper.updateMachine(machines.getLong(machines.getColumnIndex("_id")), cv);
							} catch (Exception e) {
								Log.e("AutoPing", "Couldn't ping " + machines.getString(machines.getColumnIndex("hostname")), e);
								ContentValues cv = new ContentValues();
								cv.put("online", -1);	
								dbHelper.updateMachine(machines.getLong(machines.getColumnIndex("_id")), cv);
							}
						}
						machines.close();
					}
				});
				ping.start();
				pingThreads.add(ping);
				startAt += workPerThread;
			}
		}
		// The handler waits here until every thread has finished. This ensures the timer restart,
		// the refresh broadcast and the widget update happen only after all database writes are
		// done.
		boolean threadsAlive = false;
		for(Thread ping : pingThreads) {
			if(ping.isAlive()) {
				threadsAlive = true;
				break;
			}
		}
		while(threadsAlive) {
			try {
				// Threads are polled once a second rather than joined, so the handler can return
				// up to a second after the last thread ends.
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e("PingService", "Error sleeping thread", e);
			}
			threadsAlive = false;
			for(Thread ping : pingThreads) {
				if(ping.isAlive()) {
					threadsAlive = true;
					break;
				}
			}
		}
		
		// Finished pinging. Start the runtimer again
		timerIntent = new Intent("alarmReceiver");
		timerIntent.putExtra("runtimer", true);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(timerIntent);
		
		// Finished pinging
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("REFRESH"));
		// Widgets are redrawn from the "online" values the threads just wrote.
		WidgetProvider.updateAllWidgets(getApplicationContext());
	}
}
