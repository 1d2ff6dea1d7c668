/*
 * Runs when a shortcut built by ShortcutConfigActivity is tapped. It reads the id and group flag
 * from the intent and looks up the machine, or the group's machines, through DatabaseHelper. It
 * sends Wake-on-LAN packets through NetworkUtils on background threads and reports the result by
 * toast. The activity shows no UI and finishes at the end of onCreate without waiting for those
 * threads.
 */
package co.uk.meldatec.wakeonlan.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import java.util.Locale;

public class ShortcutLaunchedActivity extends Activity {

	/**
	 * These extra keys are shared with ShortcutConfigActivity, which writes them into the shortcut
	 * intent.
	 */
	public static String idExtra = "id";
	public static String isGroupExtra = "isgroup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Changing the default locale and the base context's resources before any getString call
		// makes the toast texts English.
		if(AppPreferences.getBoolean(getApplicationContext(), "force_english")) {
			Locale locale = new Locale("EN"); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
			  getBaseContext().getResources().getDisplayMetrics());
		}
		
		AppPreferences.initDefaults(this);
		final Intent intent = getIntent();
		
		// A missing flag is treated as a single machine.
		if(getIntent().getBooleanExtra(isGroupExtra, false)) {
			new Thread(new Runnable(){public void run(){
				try {
					long groupId = intent.getLongExtra(idExtra, -1);
					Cursor cur = DatabaseHelper.getInstance(getApplicationContext()).getMachinesInGroup(groupId);
					
					// count holds only the sends that did not throw, and hostname ends as the last
					// row's name. A count of one uses the single-device message with that name;
					// any other count, for example 0 or 3, uses the plural message with the
					// number.
					int count = 0;
					String hostname = "";
					while(cur.moveToNext()) {
						hostname = cur.getString(cur.getColumnIndex("hostname"));
						
						String mac = cur.getString(cur.getColumnIndex("mac"));
						String broadcastip = cur.getString(cur.getColumnIndex("broadcastip"));
						String ip = cur.getString(cur.getColumnIndex("ip"));
						String port = cur.getString(cur.getColumnIndex("port"));
						String secure = cur.getString(cur.getColumnIndex("SecureOn"));
						
						try {
							// A non-numeric port makes parseInt throw; the catch logs it and that
							// machine is not counted.
							NetworkUtils.sendWolPacket(mac, broadcastip, ip, Integer.parseInt(port), secure, AppPreferences.getInt(getApplicationContext(), "packet_count"));
							Log.i("ShortLaunchAct", "Sent wakeup packet to " + hostname);
							count++;
						} catch (Exception e) {
							Log.e("ShortLaunchAct", "Error sending packet", e);
						}
					}
					
					cur.close();
					
					final int countFinal = count;
					final String hostnameFinal = hostname;
					runOnUiThread(new Runnable() { public void run() { try {
						if(countFinal == 1) {
							//single device
							Toast.makeText(getApplicationContext(), String.format(getString(R.string.device_woken), hostnameFinal),
									Toast.LENGTH_SHORT).show();
						} else {
							//multiple devices
							Toast.makeText(getApplicationContext(), String.format(getString(R.string.devices_woken), countFinal),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) { e.printStackTrace(); } }});
					
				} catch (Exception e) {
					Log.e("ShortLaunchAct", "Error", e);
				}
			}}).start();
		} else {
			long shortcutId = intent.getLongExtra(idExtra, -1);
			
			try {
				// The lookup runs on the UI thread, and only each send gets its own thread. Row
				// values are copied into finals so the cursor can be closed without waiting for
				// the sends.
				Cursor cur = DatabaseHelper.getInstance(getApplicationContext()).getMachine(shortcutId);
				while(cur.moveToNext()) {
					final String hostname = cur.getString(cur.getColumnIndex("hostname"));
					final String mac = cur.getString(cur.getColumnIndex("mac"));
					final String broadcastip = cur.getString(cur.getColumnIndex("broadcastip"));
					final String ip = cur.getString(cur.getColumnIndex("ip"));
					final String port = cur.getString(cur.getColumnIndex("port"));
					final String secure = cur.getString(cur.getColumnIndex("SecureOn"));
					
					new Thread(new Runnable(){public void run(){
						try {
							NetworkUtils.sendWolPacket(mac, broadcastip, ip, Integer.parseInt(port), secure, AppPreferences.getInt(getApplicationContext(), "packet_count"));
							Log.i("ShortLaunchAct", "Sent wakeup packet to " + hostname);
							runOnUiThread(new Runnable() { public void run() { 
								// The application context lets the toast show after the activity
								// has finished.
								Toast.makeText(getApplicationContext(), String.format(getString(R.string.device_woken), hostname),
										Toast.LENGTH_SHORT).show();
							}});
						} catch (Exception e) {
							Log.e("ShortLaunchAct", "Error sending packet", e);
						}
					}}).start();
				}
				cur.close();
			} catch (Exception e) {
				Log.e("ShortLaunchAct", "Error", e);
			}
		}
		
		finish();
	}

}
