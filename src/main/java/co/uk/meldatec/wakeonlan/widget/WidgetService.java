/*
 * A long-lived service whose only job is to hold a receiver for screen on and off broadcasts,
 * which Android delivers only to receivers registered in code. When the screen comes on and no
 * status alarm is booked, it books one 30 seconds away, so polling resumes after
 * WidgetUpdateReceiver let it stop.
 */
package co.uk.meldatec.wakeonlan.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class WidgetService extends Service {
	BroadcastReceiver screenReceiver = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Register screen on/off receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		screenReceiver  = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					if (WidgetPingService.isAlarmScheduled(getApplicationContext())) {
						Log.i("ScreenService", "Screen On: Widget update already scheduled to happen won't re-schedule.");
						
					} else {
						WidgetPingService.scheduleAlarm(getApplicationContext(), 30 * 1000);
						Log.i("ScreenService", "Screen On: Widget update scheduled to happen in 30s if device is still interactive.");
						
					}
				}
			}
		};
		
		registerReceiver(screenReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the receiver again in onCreate.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
	}
	
}
