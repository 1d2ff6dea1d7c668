/*
 * Shows saved machines from a database cursor as a list with four kinds of row, chosen by each
 * row's "type" column: group headers (0), machines (1), dividers (2) and a hint row (3). getView
 * inflates a layout for the row kind and the item preferences once, keeps its child views in a
 * ViewHolder tag, then fills it from the shared cursor after moving it to the row's position. A
 * header button either wakes every machine in its group on a worker thread or, in widget
 * configuration mode, broadcasts the chosen group. Machine clicks and changes to the checked rows,
 * held as a position-keyed SparseBooleanArray, are reported to one OnMachineActionListener.
 */
package co.uk.meldatec.wakeonlan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerSwatch;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.AppUtils;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

public class MachineListAdapter extends SimpleCursorAdapter{
	private SparseBooleanArray checkedItems;
	private LayoutInflater inflater;
	OnMachineActionListener listener;
	public boolean widgetConfigMode = false;
	Context context;
	
	public MachineListAdapter(Context context, Cursor cursor){
		// The from and to arrays are empty and getView never calls the superclass, so every row is
		// inflated and filled by this class instead of by SimpleCursorAdapter.
		super(context, R.layout.list_item_machine_search, cursor, new String[] {}, new int[] {}, 0);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The same as the first constructor, but with widgetConfigMode set, which changes the header
	 * layout and what the header button does.
	 */
	public MachineListAdapter(Context context, Cursor cursor, boolean widgetConfigMode){
		super(context, R.layout.list_item_machine_search, cursor, new String[] {}, new int[] {}, 0);
		this.widgetConfigMode = widgetConfigMode;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only machine rows (type 1) can be selected; header, divider and hint rows are disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		return type == 1;
	}

	/**
	 * Caches each row's child views in the row's tag so that recycled rows skip findViewById;
	 * which fields are filled depends on the row type.
	 */
	public static class ViewHolder {
	    public TextView title;
	    public TextView subtitle;
	    public TextView idText;
	    public View idView;
	    public View onlineIndicator;
	    public View idContainer;
	    public View headerButton;
	}

	/**
	 * Builds or reuses a row and binds it. A recycled convertView is only ever passed back for the
	 * same view type, so its tag's holder has the fields that type needs.
	 */
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	int type = getItemViewType(position);
        // Inflation happens only for a new row; with a null parent the layout's root params are
        // not applied, which is why InflateParams is suppressed.
        if (convertView == null) {
        	holder = new ViewHolder();
        	switch (type){
	        	case 0:
	        		if (widgetConfigMode){
	        			convertView = inflater.inflate(R.layout.list_item_widget_config_header, null);
	        		}else{
	        			convertView = inflater.inflate(R.layout.list_item_machine_header, null);
	        		}
	        		if (convertView != null){
	        			holder.title = (TextView) convertView.findViewById(android.R.id.text1);
	        			holder.headerButton = convertView.findViewById(android.R.id.text2);
	        			holder.headerButton.setMinimumHeight(0);
	        		}
	        		break;
	        		
	        	case 1:
	        		// Two boolean preferences pick one of four machine layouts: round or square
	        		// swatch, each with normal or reduced padding.
	        		if (AppPreferences.getBoolean(context, "pref_item_circles")){
	        			if (AppPreferences.getBoolean(context, "pref_item_height")){
	        				convertView = inflater.inflate(R.layout.list_item_machine_circle_nopadding, null);
	        			}else{
	        				convertView = inflater.inflate(R.layout.list_item_machine_circle, null);
	        			}
	        		}else{
	        			if (AppPreferences.getBoolean(context, "pref_item_height")){
	        				convertView = inflater.inflate(R.layout.list_item_machine_square_nopadding, null);
	        			}else{
	        				convertView = inflater.inflate(R.layout.list_item_machine_square, null);
	        			}
	        		}
	        		
	        		if (convertView != null){
	        			holder.idView = convertView.findViewById(R.id.list_item_machine_id);
	        			holder.onlineIndicator = convertView.findViewById(R.id.list_item_machine_online);
	        			holder.idText = (TextView) convertView.findViewById(R.id.list_item_machine_id_text);
	        			holder.idContainer = convertView.findViewById(R.id.list_item_machine_id_container);
	        			holder.title = (TextView) convertView.findViewById(android.R.id.text1);
	        			holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);
	        		}
	        		break;
	        		
	        	case 2:
	        		
	        		//this is the divider
	        		convertView = inflater.inflate(R.layout.list_item_machine_divider, null);
	        		break;
	        		
	        	case 3:
	        		
	        		if (AppPreferences.getBoolean(context, "pref_item_circles")){
		        		convertView = inflater.inflate(R.layout.list_item_machine_hint, null);
	        		}else{
		        		convertView = inflater.inflate(R.layout.list_item_machine_hint_square, null);
	        		}
	        		
	        		if (convertView != null){
	        			holder.idView = convertView.findViewById(R.id.list_item_machine_id);
	        			holder.onlineIndicator = convertView.findViewById(R.id.list_item_machine_online);
	        			holder.idText = (TextView) convertView.findViewById(R.id.list_item_machine_id_text);
	        			holder.title = (TextView) convertView.findViewById(android.R.id.text1);
	        			// The hint's swatch starts at 40dp high; binding later caps it again after
	        			// layout.
	        			holder.idView.getLayoutParams().height = AppUtils.dpToPx(convertView.getContext(), 40);
	        		}
	        		break;
        	}
            if (convertView != null){
            	convertView.setTag(holder);
            }
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        

		// Every row shares this one cursor, so it must be moved to the position before hostname
		// and mac are read; headers use the hostname column as their title.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final String hostname = cursor.getString(cursor.getColumnIndex("hostname"));
		final String mac = cursor.getString(cursor.getColumnIndex("mac"));
        
        switch (type){
        	case 0:
        		//Header
        		
        		holder.title.setText(hostname);
            	// Outside widget configuration mode the button wakes the group, and the break
            	// below skips the addgroup handler.
            	if (!widgetConfigMode){
            		//Wake every device in this group
		            holder.headerButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
				        	
							Cursor item = (Cursor) getItem(position);
							// The group id is the absolute value of the header's _id, and each
							// machine's mGroup is made absolute too, so a header _id of -3 matches
							// machines with mGroup 3 or -3.
							final int groupId = Math.abs(item.getInt(item.getColumnIndex("_id")));
							
							new Thread(new Runnable(){
								public void run(){
									// A cursor of its own: the list's cursor is moved and swapped on the UI thread
									Cursor c = DatabaseHelper.getInstance(MachineListAdapter.this.context).getMachinesInGroup(groupId);
									int num = 0;
									String name = "Device";
									// Each machine row is read in its own try block, so a failing
									// row is skipped and the loop goes on with the next one.
									while (c.moveToNext()){
						        		try{
							        		int machineGroup = Math.abs(c.getInt(c.getColumnIndex("mGroup")));
							        		if (machineGroup == groupId){
							        			String mac = c.getString(c.getColumnIndex("mac"));
								        		String bip = c.getString(c.getColumnIndex("broadcastip"));
								        		String ip = c.getString(c.getColumnIndex("ip"));
								        		String secureOn = c.getString(c.getColumnIndex("SecureOn"));
								        		int port = c.getInt(c.getColumnIndex("port"));
							
												// Only machines with both a MAC and an IP get a
												// packet; num counts them and name keeps the
												// hostname of the last one sent.
												if (mac != null && ip != null){
													NetworkUtils.sendWolPacket(mac, bip, ip, port, secureOn, AppPreferences.getInt(MachineListAdapter.this.context, "packet_count"));
													name = c.getString(c.getColumnIndex("hostname"));
													num++;
												}
							        		}
						        		}catch (Exception ex){
						        			
						        		}
									}
									c.close();
									
									Intent i = new Intent("toast");
									try {
										// Exactly one woken machine gives the singular message
										// with its name; any other count, zero included, gives the
										// plural message with the number.
										if (num == 1){
											i.putExtra("text", String.format(MachineListAdapter.this.context.getString(R.string.device_woken), name));
										}else{
											i.putExtra("text", String.format(MachineListAdapter.this.context.getString(R.string.devices_woken), num));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The toast is not shown from this worker thread; the "toast"
									// intent is broadcast locally for a receiver to show it.
									LocalBroadcastManager.getInstance(MachineListAdapter.this.context.getApplicationContext()).sendBroadcast(i);
								}
							}).start();
				        	
						}
		            });
		            break;
            	}
        		
        		
        		
	            // Widget configuration mode: a click reports the group to the configuring screen
	            // instead of sending packets.
	            holder.headerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			        	
						Cursor item = (Cursor) getItem(position);
						int groupId = Math.abs(item.getInt(item.getColumnIndex("_id")));
						String name = item.getString(item.getColumnIndex("hostname"));
						
			    		Intent i = new Intent("addgroup");
			    		// The id is sent as a long, so a receiver must read this extra as a long.
			    		i.putExtra("_id", (long)groupId);
			    		i.putExtra("hostname", name);
			            
			    		LocalBroadcastManager.getInstance(MachineListAdapter.this.context).sendBroadcast(i);
					}
	            });
	            
	            break;
        	case 1:
        		// Any failure while colouring the row, such as a colour string that
        		// Color.parseColor rejects, is logged and the rest of the row is still bound.
        		try{
        			cursor.moveToPosition(position);
        			String colour = "#000000";
        			if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()){
        				colour = cursor.getString(cursor.getColumnIndex("colour"));
        			}
        			
        			if (holder.idView instanceof ColorPickerSwatch){
        				((ColorPickerSwatch)holder.idView).setColor(Color.parseColor(colour));
        			}else{
        				// Builds a translucent pressed colour: "#FF112233" loses "#", is 8
        				// characters so the alpha "FF" is dropped, giving "112233", and then
        				// becomes "#88112233"; "#112233" gives the same result.
        				String pressedColour = colour.replace("#", "");
        				if (pressedColour.length() > 6){
        					pressedColour = pressedColour.substring(2);
        				}
        				
        				//Semi-transparent variant for the pressed and focused states
        				pressedColour = "#88"+pressedColour;
        				StateListDrawable d = new StateListDrawable();
        				d.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(pressedColour)));
        				d.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.parseColor(pressedColour)));
        				d.addState(new int[] {}, new ColorDrawable(Color.parseColor(colour)));
        				// View.setBackground exists only from Jelly Bean (API 16), so older
        				// versions use the deprecated setBackgroundDrawable.
        				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        					holder.idView.setBackgroundDrawable(d);
        				}else{
        					holder.idView.setBackground(d);
        				}
        			}
        			
        			// A pref_auto_ping of "0" turns the online dot off for every row.
        			if (!AppPreferences.getString(context, "pref_auto_ping").equalsIgnoreCase("0")){
            			int online = 0;
            			cursor.moveToPosition(position);
            			if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()){
            				online = cursor.getInt(cursor.getColumnIndex("online"));
            			}
	        			
	            		// The online column has three cases: -1 or above shows green, -2 hides the
	            		// dot, and any other value, such as -3, shows red.
	            		if (online > -1){
	            			if (holder.onlineIndicator instanceof ColorPickerSwatch){
	            				((ColorPickerSwatch)holder.onlineIndicator).setColor(Color.parseColor("#44ff44"));
	            			}else{
	            				holder.onlineIndicator.setBackgroundColor(Color.parseColor("#44ff44"));
	            			}
	            			holder.onlineIndicator.setVisibility(View.VISIBLE);
	            		}else if (online == -2){
	            			holder.onlineIndicator.setVisibility(View.GONE);
	            		}else{
	            			if (holder.onlineIndicator instanceof ColorPickerSwatch){
	            				((ColorPickerSwatch)holder.onlineIndicator).setColor(Color.parseColor("#ff4444"));
	            			}else{
	            				holder.onlineIndicator.setBackgroundColor(Color.parseColor("#ff4444"));
	            			}
	            			holder.onlineIndicator.setVisibility(View.VISIBLE);
	            		}
	            		
        			}else{
        				holder.onlineIndicator.setVisibility(View.GONE);
        			}
            		
	        	}catch (Exception e){
	        		Log.e("MainListFragment", "Failed to set row colour!", e);
	        	}

    			// With the numbering preference on, the machine's _id is shown on its swatch, for
    			// example "7".
    			if (AppPreferences.getBoolean(context, "pref_item_numbers")){
        			cursor.moveToPosition(position);
					if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()){
						holder.idText.setText(cursor.getString(cursor.getColumnIndex("_id")));
						holder.idText.setVisibility(View.VISIBLE);
					}else{
						holder.idText.setVisibility(View.GONE);
					}
					
					
    			}else{
    				holder.idText.setVisibility(View.GONE);
    			}
	            holder.title.setText(hostname);
	            holder.subtitle.setText(mac);
	            
	            // The swatch and its container report the same click: the parent view, the row's
	            // _id and its position, read from the shared cursor at click time. Nothing happens
	            // without a listener.
	            holder.idView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						if (listener != null){
							Cursor c = getCursor();
							c.moveToPosition(position);
							listener.onMachineClick((View)v.getParent(), c.getLong(c.getColumnIndex("_id")), position);
							// The first machine click while the main hint is shown clears the flag
							// and broadcasts REFRESH.
							if (AppPreferences.getBoolean(v.getContext(), "show_main_hint")){
								LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("REFRESH"));
								AppPreferences.saveBoolean(v.getContext(), "show_main_hint", false);
							}
						}
						
					}
	            });
	            
	            // Same handler as on the swatch, so tapping anywhere in the container acts the
	            // same.
	            holder.idContainer.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						if (listener != null){
							Cursor c = getCursor();
							c.moveToPosition(position);
							listener.onMachineClick((View)v.getParent(), c.getLong(c.getColumnIndex("_id")), position);
							if (AppPreferences.getBoolean(v.getContext(), "show_main_hint")){
								LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("REFRESH"));
								AppPreferences.saveBoolean(v.getContext(), "show_main_hint", false);
							}
						}
						
					}
	            	
	            });
	            break;
        	case 2:
        		//Divider
        		break;
        	case 3:
        		
        		//Hint
        		if (holder.idView instanceof ColorPickerSwatch){
        			((ColorPickerSwatch)holder.idView).setColor(Color.WHITE);
        		}
        		
        		// After layout the hint swatch is capped at 40dp. The listener removes itself
        		// after one pass, so rebinding a recycled row does not pile up listeners.
        		holder.idView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

					@Override
					public void onGlobalLayout() {
						
						if (holder.idView.getHeight() > AppUtils.dpToPx(holder.idView.getContext(), 40)){
							holder.idView.getLayoutParams().height = AppUtils.dpToPx(holder.idView.getContext(), 40);
						}
						// Each bind adds this listener again
						holder.idView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
        			
        		});
        		
	        	break;
        }
        
        return convertView;
    }
    
	/**
	 * Only checked positions are stored, because unchecking deletes the entry, so the array's size
	 * is the number of checked rows.
	 */
	public void setChecked(int position, boolean value) {
		if (checkedItems == null){
			checkedItems = new SparseBooleanArray();
		}
		if (value){
			checkedItems.put(position, true);
		}else{
			checkedItems.delete(position);
		}
	}


	/**
	 * Creates the array on first use, so asking before any setChecked call gives false instead of
	 * failing.
	 */
	public boolean isChecked(int position) {
		
		if (checkedItems == null){
			checkedItems = new SparseBooleanArray();
		}
		return checkedItems.get(position, false);
	}

	/**
	 * Treats an array that was never created as no checked rows.
	 */
	public int getCheckedCount() {
		return checkedItems == null ? 0 : checkedItems.size();
	}
	
	/**
	 * Returns the live array, not a copy, and null if no checked-item method has run yet.
	 */
	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}
	

	/**
	 * A null argument is ignored and the current selection stays. A non-empty set triggers
	 * onSelectionChanged; an empty one only redraws the list.
	 */
	public void setCheckedItems(SparseBooleanArray checkedItems) {
		if (checkedItems != null){
			this.checkedItems = checkedItems;
			notifyDataSetInvalidated();
			if (listener != null && checkedItems.size() > 0){
				listener.onSelectionChanged();
			}
		}
	}

	/**
	 * Four view types, so every row's "type" value must be in the range 0 to 3 for views to be
	 * recycled correctly.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	/**
	 * Reads the row's "type" column and falls back to a machine row (1) when there is no cursor
	 * item or no such column.
	 */
	@Override
	public int getItemViewType(int position){
		Cursor c = (Cursor) getItem(position);
		if (c != null){
			int type = 1;
			if (c.getColumnIndex("type") != -1){
				type = c.getInt(c.getColumnIndex("type"));
			}
			return type;
		}else{
			return 1;
		}
	}
	
	/**
	 * The {@link OnMachineActionListener} interface receives clicks on
	 * machine rows and changes of the checked selection.
	 */
	public static interface OnMachineActionListener {

		/**
		 * This method is called when a machine row has been clicked.
		 * 
		 * @param view
		 *            The row containing the clicked view.
		 * @param id
		 *            The ID of the corresponding data item.
		 * @param position
		 *            The position of the row in the list.
		 */
		void onMachineClick(View view, long id, int position);
		
		/**
		 * Called by setCheckedItems after a non-empty set of checked rows is applied.
		 */
		void onSelectionChanged();

	}


	
	/**
	 * Only one listener is kept; a later call replaces the earlier one, and null turns the
	 * machine-click handlers off.
	 */
	public void setOnMachineActionListener(OnMachineActionListener l) {
		listener = l;
	}
	
}
