/*
 * Receives the status alarm and starts WidgetPingService only when the screen is interactive and
 * at least one device exists. Otherwise no new alarm is booked, and polling waits for
 * WidgetService to see the screen come on.
 */
package co.uk.meldatec.wakeonlan.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

public class WidgetUpdateReceiver extends BroadcastReceiver {
	public static boolean isScreenInteractive(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		// isInteractive exists from API 20; older versions fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			if (pm.isInteractive()) {
				return true;
			}
		} else {
			if (pm.isScreenOn()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cancelling first lets isAlarmScheduled report false until the ping service books the
		// next run.
		WidgetPingService.cancelAlarm(context);
		
		final DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		final Cursor devices = dbh.getDeviceList();
		if (devices != null) {
			devices.moveToFirst();
			
			if (isScreenInteractive(context) && devices.getCount() > 0) {
				// Update widgets
				context.startService(new Intent(context, WidgetPingService.class));
			} else {
				WidgetPingService.cancelAlarm(context);
				Log.i("WidgetUpdateReceiver", "Alarm triggered, but screen is off. Not running, update should get scheduled once screen comes back on.");
			}
			
			devices.close();
		}
	}
}
