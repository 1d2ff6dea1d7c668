/*
 * Handles broadcasts that ask for wake-on-LAN packets, choosing machines from the database by
 * whichever key the intent carries: a numeric id, a plug-in fire-setting action with a
 * type|id|name blurb, a machine name, a group id or a group name. Each branch reads the matching
 * rows' hostname, mac, broadcastip, ip, port and SecureOn columns through DatabaseHelper and
 * passes them to NetworkUtils.sendWolPacket with the packet_count preference. Single-machine
 * branches query on the calling thread and start one thread per row, while group branches run the
 * query and all sends in one background thread. Every exception is caught and logged rather than
 * rethrown, so a bad row or id only drops that part of the work.
 */
package co.uk.meldatec.wakeonlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

public class WakeupBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Extra keys that select the target. onReceive tests the id extra, then the plug-in action,
	 * then name, group id and group name, so the first one present decides the branch.
	 */
	public static String idExtra = "id";
	public static String nameExtra = "name";
	public static String groupIdExtra = "group_id";
	public static String groupNameExtra = "group_name";	
	
    @Override
    public void onReceive(final Context context, Intent intent)
    {
    	if(intent.hasExtra(idExtra)) {	
    		// getIntExtra returns -1 both when the extra is absent and when it was put as a
    		// String, so -1 falls back to parsing the string form; for example a String extra "7"
    		// gives 7. A string that will not parse is logged and the id stays -1, which is still
    		// looked up as "-1".
    		int itemId = intent.getIntExtra(idExtra, -1);
    		if(itemId == -1)
    		{
				try {
					if(intent.getStringExtra(idExtra) != null) {
						itemId =  Integer.parseInt(intent.getStringExtra(idExtra));
					}
				} catch (Exception e) {
					Log.e("WakeupBroadcastReceiver", "Error parsing integer", e);
				}
    		}    		
    		
    		try
    		{
    	    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
    	    	// The id is turned back into text because getMachineByIdOrName takes a single
    	    	// string for either kind of key.
    	    	Cursor c = dbHelper.getMachineByIdOrName(String.valueOf(itemId));
    	    	while(c.moveToNext()) {
		        	// Row values are copied into final locals so the Runnable can read them after
		        	// the cursor is closed below, since the started threads may run after
		        	// c.close().
		        	final String hostname = c.getString(c.getColumnIndex("hostname"));
		        	final String mac = c.getString(c.getColumnIndex("mac"));
		        	final String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
		        	final String ip = c.getString(c.getColumnIndex("ip"));
		        	final String port = c.getString(c.getColumnIndex("port"));
		        	final String secureOn = c.getString(c.getColumnIndex("SecureOn"));
		
		        	// One thread per matched row keeps the network sends off the receiver's
		        	// thread; several rows are sent in parallel, in no fixed order.
		        	new Thread(new Runnable() {
		                public void run() {
		                    try {
		                    	// The port column is read as text, so a value that will not parse
		                    	// throws inside this thread and only this machine is skipped.
		                    	NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
		                    	Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
		                    } catch (Exception e) {
		                    	Log.e("WakeupBroadcastReceiver", "Error sending packet", e);
		                    }
		                }
		            }).start();	
    	    	}
    	    	c.close();  			
    		} catch(Exception ex) {
    			Log.e("", "Error", ex);
    		}
    	} else if("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equalsIgnoreCase(intent.getAction())) {
            // If neither the intent nor its bundle holds a blurb, the stored tasker_default
            // preference is used instead; when that is missing or blank the user sees a Toast and
            // nothing is sent.
            String blurb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
            // A Locale host sends the plug-in's bundle, which holds the blurb
            if ( blurb == null && intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE") != null ) {
                blurb = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("com.twofortyfouram.locale.intent.extra.BLURB");
            }
            if ( blurb == null ) {          	
            	Log.e("WakeupBroadcastReceiver", "Tasker intent data was null, will see if there is a default set..");
            	if(!AppPreferences.hasPref(context, "tasker_default")){
                	Log.e("WakeupBroadcastReceiver", "Tasker task data was null! Can't wake anything up!");       
                	Toast.makeText(context, "Wake On Lan Tasker Plugin Error!\r\nBroadcast was missing data!", Toast.LENGTH_LONG).show();
                	return;
            	}
            	blurb = AppPreferences.getString(context, "tasker_default");
            	if(blurb == null || blurb.trim().length() == 0) {
                	Log.e("WakeupBroadcastReceiver", "There is no defalt action set up! Bailing out!");       
                	Toast.makeText(context, "Wake On Lan Tasker Plugin Error!\r\nBroadcast was missing data!", Toast.LENGTH_LONG).show();
                	return;            		
            	}
            }
            // Tasker blurb format: type|id|name
            final String[] parts = blurb.split("\\|"); 
            if(parts.length == 3) {
    			// The type matches ignoring case; a type other than device or group also falls
    			// through without any action.
    			if(parts[0].equalsIgnoreCase("device"))
        		{
    				int pId;
    				try {
    					// A non-numeric id becomes -1 and is still looked up as "-1"; parts[2] is
    					// used only in the log message.
    					pId = Integer.parseInt(parts[1]);
    				} catch (Exception e) {
    					pId = -1;
    					Log.e("WakeupBroadcastReceiver", "Error parsing integer", e);
    				}
        			try {
        				Log.i("WakeupBroadcastReceiver", "Received wakeup broadcast for device: "+parts[2]);
    	    	    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
    	    	    	Cursor c = dbHelper.getMachineByIdOrName(String.valueOf(pId));
    	    	    	while(c.moveToNext()) {
    	    	    		final String hostname = c.getString(c.getColumnIndex("hostname"));
    	    	    		final String mac = c.getString(c.getColumnIndex("mac"));
    	    	    		final String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
    	    	    		final String ip = c.getString(c.getColumnIndex("ip"));
    	    	    		final String port = c.getString(c.getColumnIndex("port"));
    	    	    		final String secureOn = c.getString(c.getColumnIndex("SecureOn"));
    	    	    		
    	    	    		// As in the id branch, each matched row gets its own sending thread.
    	    	    		new Thread(new Runnable() {
    	    	    			@Override
    	    	    			public void run() {
    	    	    				try {
    	    	    					NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
    	    	    					Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
    	    	    				} catch (Exception e) {
    	    	    					Log.e("", "Error sending packet", e);
    	    	    				}
    	    	    			}
    	    	    		}).start();	
    	    	    	}
    	    	    	c.close();  			
        			} catch(Exception ex) {
        				Log.e("WakeupBroadcastReceiver", "Error", ex);
        			}
        		} else if(parts[0].equalsIgnoreCase("group")) {
        			try {
        				Log.i("WakeupBroadcastReceiver", "Received wakeup broadcast for group: "+parts[2]);
	    	    		// For a group the id parse, the query and every send run in one background
	    	    		// thread, so the machines are woken one after another rather than in
	    	    		// parallel.
	    	    		new Thread(new Runnable() {
	    	    			@Override
	    	    			public void run() {
	    	    				int gId;
	    	    				try {
	    	    					// parts is final so this thread can read it after onReceive
	    	    					// has returned; an unparsable id leaves -1 for
	    	    					// getMachinesInGroup.
	    	    					gId = Integer.parseInt(parts[1]);
	    	    				} catch (Exception e) {
	    	    					gId = -1;
	    	    					Log.e("WakeupBroadcastReceiver", "Error parsing integer", e);
	    	    				}
	    	    				try {
	    	    					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
	    	    					Cursor c = dbHelper.getMachinesInGroup(gId);
	    	    					while(c.moveToNext()) {
	    	    						final String hostname = c.getString(c.getColumnIndex("hostname"));
	    	    						final String mac = c.getString(c.getColumnIndex("mac"));
	    	    						final String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
	    	    						final String ip = c.getString(c.getColumnIndex("ip"));
	    	    						final String port = c.getString(c.getColumnIndex("port"));
	    	    						final String secureOn = c.getString(c.getColumnIndex("SecureOn"));
			
	    	    						// Each send has its own try, so one failing machine does
	    	    						// not stop the rest of the group.
	    	    						try {
	    	    							NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
	    	    							Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
	    	    						} catch (Exception e) {
	    	    							Log.e("", "Error sending packet", e);
			                    		}
	    	    					}
	    	    					c.close(); 	
	    	    				} catch(Exception ex) {
	    	    					Log.e("WakeupBroadcastReceiver", "Error", ex);
	    	    				} 	    					 
	    	    			}
	    	    		}).start();	
		
        			} catch(Exception ex) {
        				Log.e("WakeupBroadcastReceiver", "Error", ex);
        			}
        		}    			
            }
    	} else if(intent.hasExtra(nameExtra)) {
    		// The name goes to the same lookup used for ids, so that query alone decides how the
    		// text is matched.
    		String itemName = intent.getStringExtra(nameExtra);
    		
    		try
    		{
    	    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
    	    	Cursor c = dbHelper.getMachineByIdOrName(itemName);
    	    	while(c.moveToNext()) {
		        	final String hostname = c.getString(c.getColumnIndex("hostname"));
		        	final String mac = c.getString(c.getColumnIndex("mac"));
		        	final String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
		        	final String ip = c.getString(c.getColumnIndex("ip"));
		        	final String port = c.getString(c.getColumnIndex("port"));
		        	final String secureOn = c.getString(c.getColumnIndex("SecureOn"));		        	
		        	
		        	new Thread(new Runnable() {
		                public void run() {
		                    try {
		                    	NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
		                    	Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
		                    } catch (Exception e) {
		                    	Log.e("WakeupBroadcastReceiver", "Error sending packet", e);
		                    }
		                }
		            }).start();			        	
    	    	}
    	    	c.close();   		    		
    		} catch(Exception ex) {
    			Log.e("WakeupBroadcastReceiver", "Error", ex);
    		} 
    	} else if(intent.hasExtra(groupIdExtra)) {
    		// The outer try covers only creating and starting the thread; errors inside run are
    		// caught by the inner handlers.
    		try {
    			new Thread(new Runnable() {
    	            public void run() {
    	            	try
    	        		{
    	            		// The intent is read inside the thread, using the same int-then-string
    	            		// fallback as the id branch; an unparsable value leaves -1 for
    	            		// getMachinesInGroup.
    	            		int itemId = intent.getIntExtra(groupIdExtra, -1);
    	            		if(itemId == -1)
    	            		{
    	            			try {
    	            				if(intent.getStringExtra(groupIdExtra) != null) {
    	            					itemId =  Integer.parseInt(intent.getStringExtra(groupIdExtra));
    	            				}
    	            			} catch (Exception e) {
    	            				Log.e("WakeupBroadcastReceiver", "Error parsing integer", e);
    	            			}
    	            		}
    	        	    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
    	        	    	Cursor c = dbHelper.getMachinesInGroup(itemId);
    	        	    	while(c.moveToNext()) {
    	    		        	String hostname = c.getString(c.getColumnIndex("hostname"));
    	    		        	String mac = c.getString(c.getColumnIndex("mac"));
    	    		        	String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
    	    		        	String ip = c.getString(c.getColumnIndex("ip"));
    	    		        	String port = c.getString(c.getColumnIndex("port"));
    	    		        	String secureOn = c.getString(c.getColumnIndex("SecureOn"));
    	    		
    	    		        	try {
    	    		        		// packet_count is read from preferences on every send rather
    	    		        		// than once per group.
    	    		        		NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
    	    		        		Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
    	    		        	} catch (Exception e) {
    	    		        		Log.e("WakeupBroadcastReceiver", "Error sending packet", e);
    	                    	}
    	        	    	}
    	        	    	c.close();  				    	    		
    	        		} catch(Exception ex) {
    	        			Log.e("WakeupBroadcastReceiver", "Error", ex);
    	        		}	            	
    	            }
    	    	}).start();	    			
    		} catch(Exception ex) {
    			Log.e("WakeupBroadcastReceiver", "Error", ex);
    		} 
    	} else if(intent.hasExtra(groupNameExtra)) {
    		try {
    			new Thread(new Runnable() {
    	            public void run() {
    	            	try
    	        		{
    	            		// -1 stays as the group id when no name matches, and is still passed
    	            		// to getMachinesInGroup.
    	            		int groupId = -1;
    	        			String wakeGroup = intent.getStringExtra(groupNameExtra);
    	        			Log.i("WakeupBroadcastReceiver", "Waking up group: "+wakeGroup);
    	        	    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context); 
    	        	    	
    	        	    	// Look up the group id by its name
    	        	    	Cursor groups = dbHelper.getGroups();
    	        	    	while(groups.moveToNext()) {
    	        	    		// Names compare ignoring case and the loop stops at the first
    	        	    		// match, so duplicate names resolve to whichever row the groups
    	        	    		// cursor returns first.
    	        	    		if(groups.getString(groups.getColumnIndex("name")).equalsIgnoreCase(wakeGroup)) {
    	        	    			groupId = groups.getInt(groups.getColumnIndex("_id"));
    	        	    			break;
    	        	    		}
    	        	    	}
    	        	    	groups.close();
    	        	    	
    	        	    	Cursor c = dbHelper.getMachinesInGroup(groupId);
    	        	    	while(c.moveToNext()) {
    	    		        	final String hostname = c.getString(c.getColumnIndex("hostname"));
    	    		        	final String mac = c.getString(c.getColumnIndex("mac"));
    	    		        	final String broadcastIP = c.getString(c.getColumnIndex("broadcastip"));
    	    		        	final String ip = c.getString(c.getColumnIndex("ip"));
    	    		        	final String port = c.getString(c.getColumnIndex("port"));
    	    		        	final String secureOn = c.getString(c.getColumnIndex("SecureOn"));
    	    		        	
    	    		        	try {
    	    		        		// As in the group-id branch, a failure here is logged and the
    	    		        		// loop moves on to the next machine.
    	    		        		NetworkUtils.sendWolPacket(mac, broadcastIP, ip, Integer.parseInt(port), secureOn, AppPreferences.getInt(context, "packet_count"));
    	    		        		Log.i("WakeupBroadcastReceiver", "Sent wakeup packet to "+hostname);
    	    		        	} catch (Exception e) {
    	    		        		Log.e("", "Error sending packet", e);
    	                    	}
    	        	    	}
    	        	    	c.close();  				    	    		
    	        		} catch(Exception ex) {
    	        			Log.e("WakeupBroadcastReceiver", "Error", ex);
    	        		}
    	    	    }
    	    	}).start();	    			
    		} catch(Exception ex) {
    			Log.e("WakeupBroadcastReceiver", "Error", ex);
    		}  		
    	}
    }
}
