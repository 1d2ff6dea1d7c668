/*
 * Draws the home-screen widgets and handles taps on them. loadWidget turns a widget's database
 * row, or an older widget's preferences, into a WidgetConfig. updateWidget paints the status icon,
 * title and click intent from it, using the online values WidgetPingService writes. A tap comes
 * back here as a broadcast whose action carries the widget id; it sends wake packets on a
 * background thread, then opens the ping service's repeat window. Each redraw also keeps the
 * status alarm booked and starts WidgetService.
 */
package co.uk.meldatec.wakeonlan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Returns INVALID_APPWIDGET_ID when the intent has no extras or no id extra.
	 */
	public static int getWidgetId(Intent intent) {
		int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		return widgetId;
	}
	
	/**
	 * Picks a layout from the saved height, so 72 asks for "widget_072dp". If no such layout
	 * exists, getIdentifier returns 0 and the default widget layout is used.
	 */
	public static void updateWidget(final int widgetId, final WidgetConfig config, final Context context) {
		int height = AppPreferences.getInt(context, "widget_height");
		String layoutName = String.format("widget_%03ddp", height);
		int layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
		if (layoutId == 0) { layoutId = R.layout.widget; }
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		boolean isOnline = false;
		boolean pending = false;
		
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		// A deviceId of -1 marks a group widget. For a device, an online value above 0 means
		// online and -2 means pending; any other value counts as offline.
		if (config.deviceId != -1L) {
			Cursor machine = dbh.getMachine(config.deviceId);
			machine.moveToFirst();
			
			if (machine.getCount() > 0) {
				if (machine.getInt(machine.getColumnIndex("online")) > 0) {
					isOnline = true;
				}
				
				if (machine.getInt(machine.getColumnIndex("online")) == -2) {
					pending = true;
				}
			}
			
			machine.close();
			
		} else {
			Cursor cursor = dbh.getGroup(config.groupId);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0) {
				// showOnline 1 and 2 pick the all or any rule below. An empty group stays offline,
				// and a group never reaches the pending state.
				if (config.showOnline == 1) {
					Cursor machine = dbh.getMachinesInGroup(config.groupId);
					if (machine.getCount() > 0) {
						// All machines in the group must be online
						while (machine.moveToNext()) {
							if (machine.getInt(machine.getColumnIndex("online")) > 0) {
								isOnline = true;
							} else {
								isOnline = false;
								break;
							}
						}
					}
					machine.close();
					
				} else if (config.showOnline == 2) {
					Cursor machine = dbh.getMachinesInGroup(config.groupId);
					if (machine.getCount() > 0) {
						// Only one machine required to show as online
						while (machine.moveToNext()) {
							if (machine.getInt(machine.getColumnIndex("online")) > 0) {
								isOnline = true;
								break;
							} else {
								isOnline = false;
							}
						}
					}
					machine.close();
					
				}
			}
			
			cursor.close();
		}
		
		// View padding through RemoteViews is applied only on API 16 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			views.setViewPadding(R.id.appwidget_button, 0, AppPreferences.getInt(context, "widget_top_padding"), 0, AppPreferences.getInt(context, "widget_bottom_padding"));
			views.setViewPadding(R.id.appwidget_text, 0, AppPreferences.getInt(context, "widget_text_top_padding"), 0, 0);
		}
		
		if (!AppPreferences.getBoolean(context, "pref_widget_show_text")) {
			views.setViewVisibility(R.id.appwidget_text, View.GONE);
		} else {
			views.setViewVisibility(R.id.appwidget_text, View.VISIBLE);
		}
		
		// Set image; a device status of -2 keeps the plain icon
		if (config.showOnline != 0) {
			if (pending) {
				views.setImageViewResource(R.id.appwidget_button, R.drawable.ic_launcher);
			} else {
				views.setImageViewResource(R.id.appwidget_button, isOnline ? R.drawable.ic_launcher_green : R.drawable.ic_launcher_red);
			}
		} else {
			views.setImageViewResource(R.id.appwidget_button, R.drawable.ic_launcher);
		}
		
		views.setTextViewText(R.id.appwidget_text, config.title);
		
		// Attach an on-click listener to the button
		String actionTag = "co.uk.meldatec.wakeonlan.widget.onclick" + widgetId;
		// The widget id at the end of the action keeps each widget's PendingIntent distinct.
		// Intents that differ only in extras would match and share one PendingIntent.
		views.setOnClickPendingIntent(R.id.appwidget_button, buildClickIntent(context, widgetId, actionTag));
		
		// Tell the AppWidgetManager to perform an update on the current app widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, views);
		
		// This follows the ping service's window rule, but an alarm already booked inside the
		// window is left alone so redraws don't push the next poll back. Outside the window, every
		// redraw re-books the normal interval from now.
		if (AppPreferences.hasPref(context, "repeatuntilmillis") && AppPreferences.getLong(context, "repeatuntilmillis") > 0) {
			if (SystemClock.elapsedRealtime() < AppPreferences.getLong(context, "repeatuntilmillis")) {
				if (!WidgetPingService.isAlarmScheduled(context)) {
					WidgetPingService.scheduleAlarm(context, 10 * 1000);
					
					Log.i("WidgetProvider", "Re-scheduled widget updated for 10s");
				}
				
			} else {
				AppPreferences.removePref(context, "repeatuntilmillis");
				
				WidgetPingService.scheduleUpdate(context);
				
			}
			
		} else {
			AppPreferences.removePref(context, "repeatuntilmillis");
			
			WidgetPingService.scheduleUpdate(context);
			
		}
		
		// Starts the screen listener. If it is already running, the call leaves the one instance
		// in place.
		context.startService(new Intent(context, WidgetService.class));
	}
	
	private static PendingIntent buildClickIntent(Context context, int widgetId, String actionTag) {
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(actionTag);
		
		final Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtras(extras);
				
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	/**
	 * groupId is stored next to the config's itemId, deviceId and showOnline, keyed by
	 * appWidgetId.
	 */
	public static void storeWidget(Context context, WidgetConfig config, int appWidgetId, long groupId) {
		// Store the config in the database, keyed by the app widget ID
		final DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		
		dbh.insertWidget(appWidgetId, config.itemId, config.deviceId, config.showOnline, groupId);
	}
	
	public static void deleteWidget(Context context, int widgetId) {
		DatabaseHelper dbh = DatabaseHelper.getInstance(context);
		dbh.deleteWidget(widgetId);
	}
	
	/**
	 * Returns null when the widget has no row and no legacy preference, or when its row points at
	 * no existing device or group. Callers skip such widgets.
	 */
	public static WidgetConfig loadWidget(Context context, int widgetId) {
		DatabaseHelper dbh = DatabaseHelper.getInstance(context); 
		Cursor widget = dbh.getWidget(widgetId);
		widget.moveToFirst();
		
		WidgetConfig cfg = null;
		if (widget.getCount() > 0) {
			int id = widget.getInt(widget.getColumnIndex("item_id"));
			int showOnline = widget.getInt(widget.getColumnIndex("show_online"));
			long device_id = widget.getLong(widget.getColumnIndex("device_id"));
			long group_id = widget.getLong(widget.getColumnIndex("group_id"));
			
			if (device_id != -1L) {
				Cursor machine = dbh.getMachine(device_id);
				machine.moveToFirst();
				
				if (machine.getCount() > 0) {
					String title = machine.getString(machine.getColumnIndex("hostname"));
					String mac = machine.getString(machine.getColumnIndex("mac"));
					String broadcastip = machine.getString(machine.getColumnIndex("broadcastip"));
					String available_ip = machine.getString(machine.getColumnIndex("ip"));
					String password = machine.getString(machine.getColumnIndex("SecureOn"));
					int port = machine.getInt(machine.getColumnIndex("port"));
					
					cfg = new WidgetConfig(id, device_id, title, mac, broadcastip, available_ip, port, password, showOnline, -1L);
				}
				
				machine.close();
				
			} else if (group_id != -1L) {
				Cursor group = dbh.getGroup(group_id);
				group.moveToFirst();
				
				if (group.getCount() > 0) {
					String groupName = group.getString(group.getColumnIndex("name"));
					
					// Group configs carry an empty MAC and IPs, port -1 and no password. onReceive
					// relies on exactly this mix to tell a group tap from a device tap.
					cfg = new WidgetConfig(id, -1L, groupName, "", "", "", -1, null, showOnline, group_id);
				}
				
				group.close();
			}
			
		} else {
			// Try and load old prefs
			int oldWidgetId = AppPreferences.getInt(context, "widget_" + widgetId);
			
			if (oldWidgetId != -1) {
				String title = AppPreferences.getString(context, "widget_" + widgetId + "TITLE");
				String mac = AppPreferences.getString(context, "widget_" + widgetId + "MAC");
				String broadcastip = AppPreferences.getString(context, "widget_" + widgetId + "IP");
				int port = AppPreferences.getInt(context, "widget_" + widgetId + "PORT");
				
				long device_id = -1L;
				
				// Looks for the device whose broadcast IP and MAC both match, ignoring case. If
				// one matches, the widget is moved into the database with status display off.
				// Otherwise nothing is stored, a config with deviceId -1 is still returned, and
				// the search runs again on the next load.
				Cursor machines = dbh.getMachines();
				while (machines.moveToNext()) {
					if (machines.getString(machines.getColumnIndex("broadcastip")).equalsIgnoreCase(broadcastip)) {
						if (machines.getString(machines.getColumnIndex("mac")).equalsIgnoreCase(mac)) {
							device_id = machines.getLong(machines.getColumnIndex("_id"));
							break;
						}
					}
				}
				
				machines.close();
				
				if (device_id != -1L) {
					dbh.insertWidget(widgetId, oldWidgetId, device_id, 0, -1L);
				}
				
				// The legacy broadcast IP fills both address fields.
				cfg = new WidgetConfig(oldWidgetId, device_id, title, mac, broadcastip, broadcastip, port, null, 0, -1L);
			}
		}
		widget.close();
		
		return cfg;
	}
	
	/**
	 * Redraws every placed widget of this provider; the ping service calls it after each status
	 * pass.
	 */
	public static void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		
		for (int appWidgetId : appWidgetIds) {
			WidgetConfig cfg = WidgetProvider.loadWidget(context, appWidgetId);
			
			if (cfg != null) {
				WidgetProvider.updateWidget(appWidgetId, cfg, context);
			}
		}
	}
	
	/**
	 * System-requested refresh: the same load and draw as updateAllWidgets, limited to the ids
	 * given.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		final int N = appWidgetIds.length;
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			final WidgetConfig config = WidgetProvider.loadWidget(context, appWidgetId);
			
			if (config != null) {
				WidgetProvider.updateWidget(appWidgetId, config, context);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Force the english locale?
		if (AppPreferences.getBoolean(context, "force_english")) {
			// Switching the resources to English here affects strings read later, such as the
			// toast text below.
			Locale locale = new Locale("EN");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		
		// Only click broadcasts built by buildClickIntent are handled here; super.onReceive has
		// already dispatched the standard widget actions.
		if (intent.getAction() != null && intent.getAction().startsWith("co.uk.meldatec.wakeonlan.widget.onclick")) {
			// Get the widget config
			final int appWidgetId = WidgetProvider.getWidgetId(intent);
			
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				final WidgetConfig config = WidgetProvider.loadWidget(context, appWidgetId);
				
				if (config != null) {
					// This matches the group values loadWidget builds.
					if (config.mac.equalsIgnoreCase("") && config.ip.equalsIgnoreCase("") && config.port == -1) {
						// The packets go out on a separate thread because Android rejects network
						// I/O on the main thread that delivers broadcasts.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Turn on a group of machines
								DatabaseHelper dbh = DatabaseHelper.getInstance(context);
								
								Cursor machines = dbh.getMachinesInGroup(config.groupId);
								// Placing the cursor before the first row lets the while loop
								// visit every machine, the first included.
								machines.moveToPosition(-1);
								
								while (machines.moveToNext()) {
									// A failure for one machine is logged and the loop carries on
									// with the rest.
									try {
										NetworkUtils.sendWolPacket(
												machines.getString(machines.getColumnIndex("mac")),
												machines.getString(machines.getColumnIndex("broadcastip")),
												machines.getString(machines.getColumnIndex("ip")),
												machines.getInt(machines.getColumnIndex("port")),
												machines.getString(machines.getColumnIndex("SecureOn")),
												AppPreferences.getInt(context, "packet_count"));
										
										Log.i("WIdgetProvider", "Sent packet to " + machines.getString(machines.getColumnIndex("hostname")));
										
									} catch (Exception e) {
										Log.e("WidgetProvider", "Error sending packet", e);
									}
								}
								machines.close();
								
								WidgetPingService.startRepeatWindow(context);
								
								// A Toast needs a Looper thread, so it is posted to the main
								// looper rather than shown from this worker.
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, String.format(context.getString(R.string.device_woken), config.title), Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						thread.start();
						
					} else {
						// A device tap passes the stored title and addressing to wakeDevice, then
						// starts 10-second status polling for a minute.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								NetworkUtils.wakeDevice(context, config.title, config.mac, config.broadcastIp, config.ip, config.port, config.password);
								WidgetPingService.startRepeatWindow(context);
							}
						});
						thread.start();
					}
				}
			}
		}
	}

	/**
	 * Removes the database rows of widgets taken off the home screen.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			deleteWidget(context, appWidgetIds[i]);
		}
	}
}
