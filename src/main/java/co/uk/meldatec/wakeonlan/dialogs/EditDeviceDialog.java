/*
 * Shows a form for editing one stored device record and saves, deletes or discards it. newInstance
 * packs the record into the fragment arguments, and onCreateDialog builds the form from them,
 * along with a colour palette, a group spinner backed by a database cursor and an SSID spinner
 * listing the configured Wi-Fi networks. The positive button validates the nickname, address, MAC
 * and port, writes through DatabaseHelper.updateMachine and sends a local "REFRESH" broadcast. The
 * neutral button flags the record as deleting and sends an "undo" broadcast. selectedColour is
 * shared by onCreate, onCreateDialog, onColorSelected and onSaveInstanceState, so a chosen colour
 * survives recreation.
 */
package co.uk.meldatec.wakeonlan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerPalette;
import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerSwatch;
import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerSwatch.OnColorSelectedListener;
import co.uk.meldatec.wakeonlan.utils.AppUtils;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing the swatch listener lets the palette report each tap back to onColorSelected.
 */
public class EditDeviceDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener
{
	protected MaterialDialog dialog;
	protected OnColorSelectedListener colorListener;
    /**
     * Zero means no colour has been chosen yet, and onCreateDialog relies on that to decide
     * whether to take the colour from the arguments.
     */
    protected int selectedColour;
	private ColorPickerPalette colorPicker;
	
	EditText titleInput;
	EditText macInput;
	EditText broadcastIpInput;
	EditText portInput;
	EditText pingPortInput;
	EditText aipInput;
	EditText deviceIdInput;
	EditText devicePassInput;
	Spinner groupSpinner;
	Spinner ssidSpinner;
	
	View expandButton;
	View extraStuffView;

	/**
	 * Filled with the default palette in onCreate, so it is already set when the palette is
	 * redrawn on later selections.
	 */
	protected int[] colours = null;
	
	/**
	 * Every value goes into the fragment arguments, so the dialog can rebuild the form after
	 * recreation. A null ping port becomes an empty string, so the field later shows nothing
	 * rather than the text "null" that String.valueOf gives for a null String.
	 */
	public static EditDeviceDialog newInstance(long id, String nicknameText, String macText, String ipText, String broadcastIpText, long port, String pingportText, String passwordText, String colourValue, int groupIdValue, String pingSsid)
	{
		EditDeviceDialog edd = new EditDeviceDialog();
		
		String pingport = "";
		if (pingportText != null)
		{
			pingport = pingportText;
		}
		
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		bundle.putString("Nickname", nicknameText);
		bundle.putString("mac", macText);
		bundle.putString("ip", ipText);
		bundle.putString("broadcastip", broadcastIpText);
		bundle.putLong("port", port);
		bundle.putString("ping_port", pingport);
		bundle.putString("colour", colourValue);
		bundle.putString("secureon", passwordText);				
		bundle.putString("ping_ssid", pingSsid);
		bundle.putInt("groupid", groupIdValue);		
		edd.setArguments(bundle);
		return edd;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		colours = AppUtils.getDefaultColors(getActivity());
		if (savedInstanceState != null)
		{
	        // The colour is saved boxed as an Integer. The instanceof check leaves selectedColour
	        // at 0 when the key is absent.
	        Serializable serializable = savedInstanceState.getSerializable("selectedcolour");
	        
	        if(serializable instanceof Integer) 
	        {
	        	selectedColour = (Integer) serializable;
	        }
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(R.string.dialog_edit_device_title);
		builder.customView(R.layout.dialog_fragment_machine, true);						
		builder.theme(Theme.LIGHT);
		builder.positiveText(R.string.dialog_edit_device_positive);
		builder.negativeText(R.string.dialog_edit_device_negative);
		builder.neutralText(R.string.dialog_edit_device_neutral);
		builder.neutralColor(Color.parseColor("#F44336"));
		// With auto-dismiss off, a failed validation keeps the dialog and the user's input open,
		// so each button callback has to dismiss the dialog itself.
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback()
		{
		    @Override
		    public void onPositive(MaterialDialog materialDialog)
		    {
		        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
		        
				// Stays -1 when the id field is empty or not a number, because the parse exception
				// is swallowed and does not block the save.
				long deviceId = -1;
				try
				{
					deviceId = deviceIdInput.getText() == null ? -1 : Long.parseLong(deviceIdInput.getText().toString());
				}
				catch (Exception ex)
				{
				}
				
		    	String title, mac, ip, password, pingPort;
				int  port, groupId;
				String ssid;
				
				try
				{
					title = titleInput.getText() == null ? "" : titleInput.getText().toString().trim();
			    	mac = macInput.getText() == null ? "" : macInput.getText().toString().toUpperCase();
			    	ip = broadcastIpInput.getText() == null ? "" : broadcastIpInput.getText().toString().trim();
			    	// An empty or non-numeric port throws NumberFormatException here, which is
			    	// caught below and shows the port-invalid message. This happens before the
			    	// nickname is checked.
			    	port = Integer.parseInt((portInput.getText() == null ? "" : portInput.getText().toString().trim()));
			    	pingPort = pingPortInput.getText() == null ? "" : pingPortInput.getText().toString().trim();
			    	password = devicePassInput.getText() == null ? "" : devicePassInput.getText().toString().trim().toUpperCase();			    	
					// For a SimpleCursorAdapter, getItem returns the group cursor moved to the
					// selected row, so _id is read from that row.
					Cursor cd = (Cursor) groupSpinner.getAdapter().getItem(groupSpinner.getSelectedItemPosition());
					groupId = cd.getInt(cd.getColumnIndex("_id"));	
					ssid = "";
					try
					{
						// If the SSID spinner has no adapter or selection, the exception leaves
						// ssid as an empty string.
						ssid = (String)ssidSpinner.getAdapter().getItem(ssidSpinner.getSelectedItemPosition());
						ssid = (ssid == null || ssid.length() == 0) ? "" : ssid;
					}
					catch (Exception ex)
					{
												
					}
										
					// validation
					boolean ok = true;
			    	
			    	// The checks run in sequence and each runs only if the previous one passed, so
			    	// at most one error toast appears per tap.
			    	if (title == null || title.trim().length() == 0)
			    	{
			    		ok = false;
			    		Toast.makeText(getActivity(), R.string.dialog_error_nick_empty, Toast.LENGTH_SHORT).show();
			    	}
			    	
			    	if (ok)
			    	{
				    	String ipRegex = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
				    	String hostRegex = "^(?=.{1,255}$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?)*\\.?$";
				    	
				    	// valid ip address or host name?
				    	if (!(ip.matches(ipRegex) || ip.matches(hostRegex)))
				    	{
				    		ok = false;
				    		Toast.makeText(getActivity(), R.string.dialog_error_ip_invalid, Toast.LENGTH_SHORT).show();
				    	}			    	
			    	}
			    	
			    	if (ok)
			    	{
			    		// The MAC counts as valid only when it parses into exactly six parts.
			    		String[] macBytes = NetworkUtils.parseMacAddress(mac);
						if (macBytes.length != 6)
						{
							ok = false;
							Toast.makeText(getActivity(), R.string.dialog_error_mac_invalid, Toast.LENGTH_SHORT).show();
						}
			    	}
			    	// The mask drops the alpha byte, so 0xFFF44336 becomes "#F44336". That is
			    	// seven characters, the same form onCreateDialog checks for when reading the
			    	// colour argument.
			    	String colourCode = String.format("#%06X", 0xFFFFFF & getSelectedColour());
						    	
					// if ok, commit to database
			    	if (ok)
			    	{
						// The title and MAC are passed as raw field text, not as the trimmed or
						// upper-cased locals, and the port is parsed again from the field. The
						// broadcast address passed here is the same text that was validated.
						dbHelper.updateMachine(
					    		getArguments().getLong("id"),
						    	deviceId,
					    		titleInput.getText().toString(),
					    		aipInput.getText().toString().trim(),
								broadcastIpInput.getText().toString().trim(),
					    		macInput.getText().toString(),
					    		Integer.parseInt(portInput.getText().toString()),
					    		password,
					    		pingPort,
					    		groupId,
					    		"",
					    		colourCode,
					    		ssid
					    		);
						
						// Receivers of "REFRESH" reload their view of the stored devices.
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REFRESH"));
						
						// it's all good - we can close the dialog					
						dismissAllowingStateLoss();
			    	}
				}
				catch (NullPointerException n)
				{
					// Specific exceptions are caught before the general Exception, so a bad port
					// still gets its own message.
					Toast.makeText(getActivity(), getString(R.string.dialog_error_general) + "\r\n" + n.getMessage(), Toast.LENGTH_SHORT).show();
				}
				catch (NumberFormatException f)
				{
					Toast.makeText(getActivity(), R.string.dialog_error_port_invalid, Toast.LENGTH_SHORT).show();					
				}
				catch (Exception e)
				{
					Toast.makeText(getActivity(), getString(R.string.dialog_error_general) + "\r\n" + e.getMessage(), Toast.LENGTH_SHORT).show();					
				}
		    }
		    
		    @Override
		    public void onNeutral(MaterialDialog materialDialog)
		    {
		    	// delete
		    	DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());
				// An earlier delete whose undo bar this one replaces is final now
				dh.deleteDeletedMachines();
				// Deletion here only sets a flag. The "undo" broadcast carries the id and nickname
				// so a receiver can offer to restore the record.
				dh.setMachineDeleting(getArguments().getLong("id"), true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REFRESH"));				
				
				Intent undo = new Intent("undo");
				undo.putExtra("_id", getArguments().getLong("id"));
				undo.putExtra("hostname", getArguments().getString("Nickname"));
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(undo);

				dismissAllowingStateLoss();
		    }

		    @Override
		    public void onNegative(MaterialDialog materialDialog)
		    {
		        dismissAllowingStateLoss();
		    }
		});

		//create the dialog
		dialog = builder.build();
		
		
		// All form setup depends on the custom view. If it is null, the fields and spinners stay
		// null.
		View view = dialog.getCustomView();
		if (view != null)
		{
			// view references
			colorPicker = (ColorPickerPalette) view.findViewById(R.id.color_picker);
			// Registers this fragment as the palette's selection listener.
			colorPicker.init(2, this);
			
	        int[] defaultColours = AppUtils.getDefaultColors(getActivity());

	        String color = getArguments().getString("colour");

		   	// A valid "#RRGGBB" argument is used only on a fresh open. After recreation the
		   	// restored non-zero selectedColour wins. If neither applies, the first default colour
		   	// is chosen. For example, the argument "#F44336" with nothing restored selects
		   	// 0xFFF44336.
		   	if (color != null && color.length() == 7 && selectedColour == 0)
		   	{
		   		selectedColour = Color.parseColor(color);
				colorPicker.drawPalette(defaultColours, selectedColour);	        		        		   		
		   	}
		   	else
		   	{
				if (selectedColour != 0)
				{
					// something selected 
					colorPicker.drawPalette(defaultColours, selectedColour);	        		        		
				}
				else 
				{
					// nothing selected - select first colour
					colorPicker.drawPalette(defaultColours, defaultColours[0]);
					selectedColour = defaultColours[0];
				}
		   	}
			
		    // colours is set in onCreate, so this redraws the palette with the current selection
		    // and makes it visible.
		    if (colours != null)
		    {
		        showColorPicker();
		    }
		    
		   
			titleInput = (EditText) view.findViewById(R.id.title);
		    macInput = (EditText) view.findViewById(R.id.mac);
		    broadcastIpInput = (EditText) view.findViewById(R.id.ip);
		    portInput = (EditText) view.findViewById(R.id.port);
		    pingPortInput = (EditText) view.findViewById(R.id.ping_port);
		    aipInput = (EditText) view.findViewById(R.id.aip);
		    deviceIdInput = (EditText) view.findViewById(R.id.deviceid);
		    devicePassInput = (EditText) view.findViewById(R.id.devicepass);
		    groupSpinner = (Spinner) view.findViewById(R.id.spinner);
		    ssidSpinner = (Spinner) view.findViewById(R.id.devicessid);

		    expandButton = view.findViewById(R.id.dialog_device_expand);
		    extraStuffView = view.findViewById(R.id.dialog_device_extrastuff);

		    // Toggles the extra settings section and swaps the arrow icon to match.
		    expandButton.setOnClickListener(
		    		new View.OnClickListener() 
		    		{
						@Override
						public void onClick(View v) 
						{
							if (extraStuffView.getVisibility() == View.GONE)
							{
								extraStuffView.setVisibility(View.VISIBLE);
							    ImageView iv = (ImageView) expandButton.findViewById(R.id.dialog_fragment_expandimage);
							    iv.setImageResource(R.drawable.ic_expand_less_grey600_36dp);							
							}
							else
							{
								extraStuffView.setVisibility(View.GONE);
							    ImageView iv = (ImageView) expandButton.findViewById(R.id.dialog_fragment_expandimage);
							    iv.setImageResource(R.drawable.ic_expand_more_grey600_36dp);							
							}
							
						}
					}
		    );

		    
		   
		    // set values
		    titleInput.setText(getArguments().getString("Nickname"));
		    macInput.setText(getArguments().getString("mac"));			
		    broadcastIpInput.setText(getArguments().getString("broadcastip"));
		    portInput.setText(String.valueOf(getArguments().getLong("port")));	
		    pingPortInput.setText(String.valueOf(getArguments().getString("ping_port")));	
		    aipInput.setText(String.valueOf(getArguments().getString("ip")));
		    devicePassInput.setText(String.valueOf(getArguments().getString("secureon")));
		    // The record id shown here is what onPositive parses back as deviceId.
		    deviceIdInput.setText(String.valueOf(getArguments().getLong("id")));
		    
		    // set defaults
		    if (broadcastIpInput.getText() == null || broadcastIpInput.getText().length() == 0)
		    {
		    	// Fills in the broadcast address from NetworkUtils only when the stored one is
		    	// empty.
		    	broadcastIpInput.setText(NetworkUtils.getBroadcastAddress());
		    }

			if (portInput.getText() == null || portInput.getText().length() == 0)
			{
				portInput.setText("9");
			}
		    
			if (pingPortInput.getText() == null || pingPortInput.getText().length() == 0)
			{
				pingPortInput.setText("");
			}
		    
		    // ssid support
			try
			{
		        // Index 0 is the "N/A" entry, and each configured network follows with its quotes
		        // removed. position records the entry matching the stored ping SSID, ignoring
		        // case. For example, networks "Home" and "Office" with the stored value "office"
		        // give position 2. If this throws, for instance because the list is null, the
		        // spinner is hidden.
		        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			    List<WifiConfiguration> wifis = wifiManager.getConfiguredNetworks();
		    	List <String> ssids = new ArrayList<String>();
		    	ssids.add("N/A");
		    	int count = 0;
		    	int position = count;
		    	for (WifiConfiguration wifi: wifis)
		    	{
		    		if (wifi.SSID != null)
		    		{
		    			count++;
		    			ssids.add(wifi.SSID.replace("\"", ""));
		    			if (wifi.SSID.replace("\"", "").equalsIgnoreCase(getArguments().getString("ping_ssid")))		    			
		    			{
		    				position = count;
		    			}
		    		}
		    	}
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.group_spinner_list_item, ssids);		    
		        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
			    ssidSpinner.setAdapter(adapter);
			    ssidSpinner.setSelection(position);		        
			}
			catch (Exception ex)
			{
				ssidSpinner.setVisibility(View.GONE);
			}
			
		    // spinner (groups)
		    DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());	        
		    // This cursor stays open for as long as the adapter uses it, and onDestroy closes it.
		    Cursor groupCursor = dh.getGroupList(true);
		    SimpleCursorAdapter adapter = new SimpleCursorAdapter(
		    		getActivity(), 
		    		R.layout.group_spinner_list_item, 
		    		groupCursor, 
		    		new String[] {"name"},
		    		new int[] {android.R.id.text1},
		    		0);
		    groupSpinner.setAdapter(adapter);
		    // selected group
		    groupCursor.moveToPosition(-1);
		    while (groupCursor.moveToNext())
		    {
		    	if (groupCursor.getInt(groupCursor.getColumnIndex("_id")) == getArguments().getInt("groupid"))
		    	{
		    		groupSpinner.setSelection(groupCursor.getPosition());
		    		break;
		    	}
		    }
		    
		    // apply mac address input filters to the mac and device password fields
		    AppUtils.applyMacFilter(macInput);
		    // The same MAC input filter is applied to the device password field.
		    AppUtils.applyMacFilter(devicePassInput);
		}

	    // Keeps the soft keyboard hidden when the dialog opens.
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dialog;
	}

	/**
	 * Forwards the colour to the optional listener and to the target fragment if it implements the
	 * interface. The palette is redrawn only when the colour actually changes.
	 */
	@Override
	public void onColorSelected(int color)
	{
        if (colorListener != null) 
        {
        	colorListener.onColorSelected(color);
        }

        if (getTargetFragment() instanceof OnColorSelectedListener) 
        {
            final OnColorSelectedListener listener = (OnColorSelectedListener) getTargetFragment();
            listener.onColorSelected(color);
        }

        if (color != this.selectedColour)
        {
            this.selectedColour = color;
            colorPicker.drawPalette(colours, this.selectedColour);
        } 
	}
    
    public void showColorPicker()
    {
		// Does nothing until onCreateDialog has assigned the palette.
		if (colorPicker != null)
		{
			updatePalette();
			colorPicker.setVisibility(View.VISIBLE);		
		}
    }
    
    private void updatePalette()
    {
        // Guards against running before the palette or the colour list exists.
        if (colorPicker == null || colours == null) 
        {
            return;
        }
        colorPicker.drawPalette(colours, selectedColour);        

    }

    /**
     * Read by onPositive to build the stored colour code.
     */
    public int getSelectedColour()
    {
    	return this.selectedColour;
    }

    /**
     * groupSpinner stays null if the custom view was missing, in which case there is no cursor to
     * close.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The group spinner reads its cursor until the dialog goes
    	if (groupSpinner != null)
    	{
    		((SimpleCursorAdapter) groupSpinner.getAdapter()).getCursor().close();
    	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Stored as a boxed Integer, which onCreate reads back through getSerializable.
    	outState.putSerializable("selectedcolour", selectedColour);
    }     
}
