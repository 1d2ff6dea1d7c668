/*
 * Shows a form dialog for entering a device that can be woken over the network, and saves it as a
 * new machine row through DatabaseHelper. A newInstance factory packs the starting values into the
 * arguments, and onCreateDialog builds the dialog, fills the fields from those arguments or from
 * defaults, and loads the group and Wi-Fi network choices. The positive button reads the fields,
 * checks the name, address and MAC, and on success inserts the row and finishes the host activity.
 * The chosen colour lives in selectedColour, which the palette callback updates and
 * onSaveInstanceState keeps across recreation.
 */
package co.uk.meldatec.wakeonlan.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import co.uk.meldatec.wakeonlan.utils.AppUtils;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddDeviceDialogFragment extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
	/**
	 * Starts a mostly blank form: the text arguments other than the nickname are empty strings, so
	 * onCreateDialog falls back to the broadcast address, port 9, the next machine ID and the
	 * first palette colour. A true expanded value opens the extra-options section at once.
	 */
	public static AddDeviceDialogFragment newInstance(Context context, String nickname, long defaultGroup, boolean expanded) {
		AddDeviceDialogFragment fragment = new AddDeviceDialogFragment();
		Bundle args = new Bundle();
		args.putString("Nickname", nickname);
		args.putString("mac", "");
		args.putString("broadcastip", "");
		args.putString("port", "");
		args.putString("ping_port", "");
		args.putString("colour", "");
		args.putString("ip", "");
		args.putBoolean("expanded", expanded);
		args.putString("secureon", "");
		args.putLong("defaultgroup", defaultGroup);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Prefills the form from known values but sets no "expanded" key, which is why onCreateDialog
	 * checks containsKey and leaves the extra section collapsed. The colour is accepted as six hex
	 * digits, with or without a leading "#".
	 */
	public static AddDeviceDialogFragment newInstance(String nickname, String mac, String ip, String broadcastip, String port, String colour, long defaultGroup) {
		AddDeviceDialogFragment fragment = new AddDeviceDialogFragment();
		Bundle args = new Bundle();
		args.putString("Nickname", nickname);
		args.putString("mac", mac);
		args.putString("ip", ip);
		args.putString("broadcastip", broadcastip);
		args.putString("port", port);
		args.putString("ping_port", "");
		args.putString("colour", colour);
		args.putString("secureon", "");
		args.putLong("defaultgroup", defaultGroup);
		fragment.setArguments(args);
		return fragment;
	}

	private ColorPickerPalette colorPicker;
	protected ColorPickerSwatch.OnColorSelectedListener colorListener;
	/**
	 * Zero means no colour has been chosen yet; onCreateDialog uses that to decide between a
	 * restored pick, the argument colour and the palette's first colour.
	 */
	protected int selectedColour;
	protected int[] colors = null;
	protected MaterialDialog dialog;

	EditText titleField;
	EditText macField;
	EditText ipField;
	EditText portField;
	EditText pingPortField;
	EditText aipField;
	EditText deviceIdField;
	EditText devicePassField;
	Spinner groupSpinner;
	Spinner ssidSpinner;
	View expandView;
	View extraStuffView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colors = AppUtils.getDefaultColors(getActivity());
		// Restores a colour picked before recreation; it is set here, before onCreateDialog runs,
		// so it wins over the colour passed in the arguments.
		if (savedInstanceState != null) {
			Serializable savedColour = savedInstanceState.getSerializable("selectedcolour");
			if (savedColour instanceof Integer) {
				selectedColour = (Integer) savedColour;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// autoDismiss is off so a failed check leaves the dialog open with the user's input, and
		// each button dismisses it itself.
		dialog = new MaterialDialog.Builder(getActivity()).title(R.string.dialog_create_device_title).customView(R.layout.dialog_fragment_machine, true).theme(Theme.LIGHT).positiveText(R.string.dialog_create_device_positive).negativeText(R.string.dialog_create_device_negative).autoDismiss(false).callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {
				DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
				// The ID field is prefilled from nextMachineId; if it is cleared or not a number,
				// parsing throws and -1 is passed on to insertMachine.
				long deviceId = -1;
				try {
					deviceId = deviceIdField.getText() == null ? -1 : Long.parseLong(deviceIdField.getText().toString());
				} catch (Exception ignored) {
					// Keep -1 when no valid ID was entered
				}
				try {
					String nick = titleField.getText() == null ? "" : titleField.getText().toString();
					String mac = macField.getText() == null ? "" : macField.getText().toString().toUpperCase();
					String ip = ipField.getText() == null ? "" : ipField.getText().toString().trim();
					// An empty or non-numeric port throws NumberFormatException here, before any
					// other check runs, and is reported by the port-invalid toast below.
					int port = Integer.parseInt(portField.getText() == null ? "" : portField.getText().toString().trim());
					String ping_port = pingPortField.getText() == null ? "" : pingPortField.getText().toString().trim();
					String pw = devicePassField.getText() == null ? "" : devicePassField.getText().toString().trim().toUpperCase();
					String ssid = ssidSpinner.getSelectedItem() == null ? "" : ssidSpinner.getSelectedItem().toString();
					// The spinner's cursor adapter hands back its cursor moved to the selected
					// row, so the group's _id is read straight from that row.
					Cursor groupCursor = (Cursor) groupSpinner.getAdapter().getItem(groupSpinner.getSelectedItemPosition());
					int group_id = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
					boolean isValid = true;
					if (nick == null || nick.trim().length() == 0) {
						Toast.makeText(getActivity(), R.string.dialog_error_nick_empty, Toast.LENGTH_SHORT).show();
						isValid = false;
					}
					if (isValid && !(ip.matches("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})")) && !(ip.matches("^(?=.{1,255}$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?)*\\.?$"))) {
						Toast.makeText(getActivity(), R.string.dialog_error_ip_invalid, Toast.LENGTH_SHORT).show();
						isValid = false;
					}
					// The MAC was upper-cased above and must parse to exactly six bytes.
					if (isValid && NetworkUtils.parseMacAddress(mac).length != 6) {
						Toast.makeText(getActivity(), R.string.dialog_error_mac_invalid, Toast.LENGTH_SHORT).show();
						isValid = false;
					}
					// Drops the alpha byte and writes six hex digits, so 0xFF3F51B5 is stored as
					// "#3F51B5".
					String colorString = String.format("#%06X", 0xFFFFFF & getSelectedColour());
					if (isValid) {
						// aipField holds the "ip" argument and ipField the "broadcastip" argument,
						// and they are passed in that order, with an empty string just before the
						// colour.
						db.insertMachine(deviceId, nick, aipField.getText().toString().trim(), ipField.getText().toString().trim(), mac, port, pw, ping_port, group_id, "", colorString, ssid);
						// Closes the host activity along with the dialog once the row is saved.
						getActivity().finish();
						dismissAllowingStateLoss();
					}
				} catch (NullPointerException npe) {
					// Failures are shown as toasts instead of being thrown, so the dialog stays
					// open for the user to correct the input.
					Toast.makeText(getActivity(), getString(R.string.dialog_error_general) + "\r\n" + npe.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (NumberFormatException nfe) {
					Toast.makeText(getActivity(), R.string.dialog_error_port_invalid, Toast.LENGTH_SHORT).show();
				} catch (Exception exp) {
					Toast.makeText(getActivity(), getString(R.string.dialog_error_general) + "\r\n" + exp.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNegative(MaterialDialog materialDialog) {
				dismissAllowingStateLoss();
			}
		}).build();

		// Keeps the keyboard closed when the dialog first appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View v = dialog.getCustomView();
		// Without the custom layout there are no fields to wire up, so the bare dialog is
		// returned.
		if (v == null) {
			return dialog;
		}

		colorPicker = (ColorPickerPalette) v.findViewById(R.id.color_picker);
		colorPicker.init(2, this);

		int[] tempcolors = AppUtils.getDefaultColors(getActivity());

		// For example "#3F51B5" becomes "3F51B5", has six characters and is parsed unless a
		// restored colour is already set; an empty or wrong-length value falls back to the
		// restored colour or to tempcolors[0].
		String colour = getArguments().getString("colour");
		if (colour != null) {
			colour = colour.replace("#", "");
		}
		if (colour == null || colour.length() != 6) {
			if (selectedColour != 0) {
				colorPicker.drawPalette(tempcolors, selectedColour);
			} else {
				colorPicker.drawPalette(tempcolors, tempcolors[0]);
				selectedColour = tempcolors[0];
			}
		} else {
			if (selectedColour == 0) {
				selectedColour = Color.parseColor("#" + colour);
			}
			colorPicker.drawPalette(tempcolors, selectedColour);
		}

		// colors is loaded in onCreate, so this redraws the palette with selectedColour marked and
		// makes it visible.
		if (colors != null) {
			showColorPalette();
		}

		titleField = (EditText) v.findViewById(R.id.title);
		macField = (EditText) v.findViewById(R.id.mac);
		ipField = (EditText) v.findViewById(R.id.ip);
		portField = (EditText) v.findViewById(R.id.port);
		pingPortField = (EditText) v.findViewById(R.id.ping_port);
		aipField = (EditText) v.findViewById(R.id.aip);
		deviceIdField = (EditText) v.findViewById(R.id.deviceid);
		devicePassField = (EditText) v.findViewById(R.id.devicepass);
		groupSpinner = (Spinner) v.findViewById(R.id.spinner);
		ssidSpinner = (Spinner) v.findViewById(R.id.devicessid);

		expandView = v.findViewById(R.id.dialog_device_expand);
		extraStuffView = v.findViewById(R.id.dialog_device_extrastuff);

		if (getArguments().containsKey("expanded") && getArguments().getBoolean("expanded")) {
			expandView.setVisibility(View.GONE);
			extraStuffView.setVisibility(View.VISIBLE);
		}

		expandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap toggles the extra section and swaps the arrow icon to match the new
				// state.
				if (extraStuffView.getVisibility() == View.GONE) {
					extraStuffView.setVisibility(View.VISIBLE);
					((ImageView) expandView.findViewById(R.id.dialog_fragment_expandimage)).setImageResource(R.drawable.ic_expand_less_grey600_36dp);
				} else {
					extraStuffView.setVisibility(View.GONE);
					((ImageView) expandView.findViewById(R.id.dialog_fragment_expandimage)).setImageResource(R.drawable.ic_expand_more_grey600_36dp);
				}
			}
		});

		titleField.setText(getArguments().getString("Nickname"));
		macField.setText(getArguments().getString("mac"));
		// The main address field shows the broadcast address, while aipField below shows the
		// device's own ip argument; empty values get defaults further down.
		ipField.setText(getArguments().getString("broadcastip"));
		portField.setText(getArguments().getString("port"));
		pingPortField.setText(getArguments().getString("ping_port"));
		devicePassField.setText(String.valueOf(getArguments().getString("secureon")));
		aipField.setText(getArguments().getString("ip"));
		deviceIdField.setText(String.valueOf(DatabaseHelper.getInstance(getActivity()).nextMachineId()));

		if (ipField.getText() == null || ipField.getText().length() == 0) {
			ipField.setText(NetworkUtils.getBroadcastAddress());
		}
		if (portField.getText() == null || portField.getText().length() == 0) {
			portField.setText("9");
		}
		if (pingPortField.getText() == null || pingPortField.getText().length() == 0) {
			pingPortField.setText("");
		}
		try {
			// Builds the choices with "N/A" at index 0, then each configured network that has an
			// SSID, with quotes removed. counter only advances when an entry is added, so
			// defaultPos is the list index of the connected network: with networks A and B while
			// connected to "B", the list is N/A, A, B and defaultPos is 2. With no match, N/A
			// stays selected.
			List<WifiConfiguration> myNetworks = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
			String cossid = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
			List<String> ssids = new ArrayList<String>();
			ssids.add("N/A");
			Iterator<WifiConfiguration> iterator = myNetworks.iterator();
			int counter = 0;
			int defaultPos = 0;
			while (iterator.hasNext()) {
				WifiConfiguration config = iterator.next();
				if (config.SSID != null) {
					counter += 1;
					ssids.add(config.SSID.replace("\"", ""));
					if (config.SSID.replace("\"", "").equalsIgnoreCase(cossid.replace("\"", ""))) {
						defaultPos = counter;
					}
				}
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.group_spinner_list_item, ssids);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
			ssidSpinner.setAdapter(spinnerArrayAdapter);
			ssidSpinner.setSelection(defaultPos);
		} catch (Exception ignored) {
			// If reading the Wi-Fi lists fails before the adapter is set, the spinner has no
			// selected item, so the save path stores an empty SSID.
			ssidSpinner.setVisibility(View.GONE);
		}
		// This cursor stays open for as long as the spinner shows it and is closed in onDestroy.
		Cursor tempCursor = DatabaseHelper.getInstance(getActivity()).getGroupList(true);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.group_spinner_list_item, tempCursor, new String[]{"name"}, new int[]{android.R.id.text1,}, 0);
		groupSpinner.setAdapter(adapter);
		if (getArguments().getLong("defaultgroup") > 0) {
			// Rewinds to before the first row so the loop checks every group, and selects the one
			// whose _id equals defaultgroup. A value of zero or less keeps the first row selected.
			tempCursor.moveToPosition(-1);
			while (tempCursor.moveToNext()) {
				if (tempCursor.getInt(tempCursor.getColumnIndex("_id")) == getArguments().getLong("defaultgroup")) {
					groupSpinner.setSelection(tempCursor.getPosition());
					break;
				}
			}
		}
		// The password field gets the same filter as the MAC, which is why it is also upper-cased
		// when saved.
		AppUtils.applyMacFilter(macField);
		AppUtils.applyMacFilter(devicePassField);
		return dialog;
	}

	@Override
	public void onColorSelected(int color) {
		// Passes the pick on to the listener field and to the target fragment, then redraws only
		// when the colour actually changed.
		if (colorListener != null)
			colorListener.onColorSelected(color);

		if (getTargetFragment() instanceof ColorPickerSwatch.OnColorSelectedListener) {
			final ColorPickerSwatch.OnColorSelectedListener listener = (ColorPickerSwatch.OnColorSelectedListener) getTargetFragment();
			listener.onColorSelected(color);
		}

		if (color != selectedColour) {
			selectedColour = color;
			colorPicker.drawPalette(colors, selectedColour);
		}
	}

	public void showColorPalette() {
		// Does nothing until onCreateDialog has found the palette view.
		if (colorPicker != null) {
			refreshColorPalette();
			colorPicker.setVisibility(View.VISIBLE);
		}
	}

	private void refreshColorPalette() {
		if (colorPicker == null || colors == null) {
			return;
		}
		colorPicker.drawPalette(colors, selectedColour);
	}

	/**
	 * Read on save and formatted to six hex digits.
	 */
	public int getSelectedColour() {
		return selectedColour;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The group spinner reads its cursor until the dialog goes
		if (groupSpinner != null) {
			((SimpleCursorAdapter) groupSpinner.getAdapter()).getCursor().close();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so that onCreate can restore the pick after recreation.
		outState.putSerializable("selectedcolour", selectedColour);
	}
}
