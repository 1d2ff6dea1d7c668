package co.uk.meldatec.wakeonlan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.tasker.TaskerConfigActivity;
import co.uk.meldatec.wakeonlan.ui.MaterialEditTextDefaultPreference;
import co.uk.meldatec.wakeonlan.ui.SeekBarPreference;
import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.widget.WidgetPingService;
import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

/**
 * Activity that shows the application settings in a single preference
 * fragment.
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value and stores the value.
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		// Besides updating summaries, this writes every value into AppPreferences itself. List and
		// checkbox changes also set "update_main_list". Returning true lets the preference store
		// the value as well.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				AppPreferences.saveBoolean(listPreference.getContext(), "update_main_list", true);

			}
			else if (preference instanceof CheckBoxPreference) {
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

				AppPreferences.saveBoolean(checkBoxPreference.getContext(), preference.getKey(), checkBoxPreference.isChecked());
				AppPreferences.saveBoolean(checkBoxPreference.getContext(), "update_main_list", true);

			}
            else if (preference instanceof SeekBarPreference) {

                // Keys are matched ignoring case. Widget height is shown in dp and the paddings in
                // px. "pref_widget_show_text" only triggers a widget refresh and gets no summary.
                if (preference.getKey().equalsIgnoreCase("widget_height")) {
                    preference.setSummary(value.toString() + "dp");

                    // Need to update our widgets.
                    WidgetProvider.updateAllWidgets(preference.getContext());
                }
				else if (preference.getKey().equalsIgnoreCase("widget_top_padding")
					|| preference.getKey().equalsIgnoreCase("widget_text_top_padding")) {
					preference.setSummary(value.toString() + "px");

					// Need to update our widgets.
					WidgetProvider.updateAllWidgets(preference.getContext());

				} else if (preference.getKey().equalsIgnoreCase("widget_bottom_padding")) {
					preference.setSummary(value.toString() + "px");

					// Need to update our widgets.
					WidgetProvider.updateAllWidgets(preference.getContext());
				} else if (preference.getKey().equalsIgnoreCase("pref_widget_show_text")) {
					WidgetProvider.updateAllWidgets(preference.getContext());
				}

				// The value must be an Integer, or the unboxing cast throws ClassCastException.
				AppPreferences.saveInt(preference.getContext(), preference.getKey(), (int) value);
			}
			else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
				AppPreferences.saveString(preference.getContext(), preference.getKey(), stringValue);

			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 */
	private static void bindPreference(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		if (preference instanceof CheckBoxPreference) {
			// This first call runs the listener with the stored value, so binding also re-saves it
			// and may set "update_main_list" or refresh widgets.
			preferenceChangeListener.onPreferenceChange(preference, AppPreferences.getBoolean(preference.getContext(), preference.getKey()));

		}
		else if (preference instanceof SeekBarPreference) {
			preferenceChangeListener.onPreferenceChange(preference, AppPreferences.getInt(preference.getContext(), preference.getKey()));

		}
		else {
			preferenceChangeListener.onPreferenceChange(preference, AppPreferences.getString(preference.getContext(), preference.getKey()));
		}
	}

    @Override
    protected void onPause() {
        super.onPause();

        // The ping alarm is off while settings are visible and is re-armed each time they are
        // left, after any poll-time change.
        WidgetPingService.scheduleUpdate(this);

        // Need to update our widgets.
        WidgetProvider.updateAllWidgets(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        WidgetPingService.cancelAlarm(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults must exist before the fragment binds preferences, because binding reads through
		// AppPreferences.
		AppPreferences.initDefaults(this);

		setContentView(R.layout.activity_settings);

		setupActionBar();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Replace rather than add, so re-creation does not stack a second fragment.
		// commitAllowingStateLoss does not throw if state has already been saved.
		getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commitAllowingStateLoss();
	}

	/**
	 * Set up the support action bar, if the API is available.
	 */
	@SuppressLint("AppCompatMethod")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			returnValue = true;
		}

		if (!returnValue) {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10 matches the request code the Tasker preference uses. That launch goes through the
		// activity, so the result arrives here rather than in the fragment.
		if (requestCode == 10) {
			if (data != null) {
				// The plugin's blurb is stored as "tasker_default" and shown as that preference's
				// summary.
				String blurb = data.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
				AppPreferences.saveString(getApplicationContext(), "tasker_default", blurb);

				Fragment currentFrag = getFragmentManager().findFragmentById(R.id.container);
				if (currentFrag != null && currentFrag instanceof SettingsFragment) {
					((SettingsFragment) currentFrag).updateTaskerSummary();
				}
			}
		}

	}

	/**
	 * This fragment shows the application preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// This must come before addPreferencesFromResource so the preferences read and write
			// the same file as AppPreferences.
			getPreferenceManager().setSharedPreferencesName(AppPreferences.prefsFileName);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.pref_help);

			// Bind the summaries of these preferences to their values.
			bindPreference(findPreference("pref_item_height"));
			bindPreference(findPreference("pref_item_numbers"));
			bindPreference(findPreference("pref_auto_ping"));
			bindPreference(findPreference("pref_widget_poll_time"));

			bindPreference(findPreference("widget_text_top_padding"));
			bindPreference(findPreference("widget_top_padding"));
			bindPreference(findPreference("widget_bottom_padding"));
			bindPreference(findPreference("widget_height"));

			bindPreference(findPreference("search_fast"));

			// The XML must declare this key with that preference class, or the cast throws.
			final MaterialEditTextDefaultPreference autoPingPorts = (MaterialEditTextDefaultPreference) findPreference("pref_auto_ping_ports");
			EditText ed = autoPingPorts.getEditText();
			ed.setSingleLine(true);
			ed.setMaxLines(1);
			ed.setHint("20,21,22,80");

			autoPingPorts.setDefaultTextListener(new MaterialEditTextDefaultPreference.DefaultTextListener() {
				@Override
				public void onDefault() {
					// The default list is longer than the hint, which shows only a sample.
					autoPingPorts.getEditText().setText("20, 21, 22, 80, 135, 139, 143, 445, 3020, 3306, 3389, 8080");
					autoPingPorts.getEditText().setSelection(autoPingPorts.getEditText().length());
				}
			});

			Preference customPref = findPreference("reset_hints");
			customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					AppPreferences.saveBoolean(preference.getContext(), "show_main_hint", true);
					
					// A failure to clear the cache is ignored, so the hint reset and flags below
					// are still applied.
					try {
						DatabaseHelper.getInstance(preference.getContext()).clearSearchCache();
					} catch (Exception ex) {
						// Fail silently.
					}
					
					Toast.makeText(preference.getContext(), getString(R.string.pref_toast_reset_hint), Toast.LENGTH_SHORT).show();
					AppPreferences.saveBoolean(preference.getContext(), "update_main_list", true);
					AppPreferences.saveBoolean(preference.getContext(), "display_auto_ping_toast", true);
					AppPreferences.saveInt(preference.getContext(), "search_count", 0);

					return true;
				}
			});

			// Now for our Tasker settings.
			Preference taskerConfig = findPreference("tasker_default");
			taskerConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					getActivity().startActivityForResult(new Intent(getActivity(), TaskerConfigActivity.class),
							10);
					return true;
				}
			});

			updateTaskerSummary();
		}

		public void updateTaskerSummary() {
			String summaryValue = AppPreferences.getString(getActivity(), "tasker_default");

			// A null, empty or whitespace-only blurb falls back to the default summary text.
			if ((summaryValue == null) || (summaryValue.trim().length() == 0)) {
				summaryValue = getString(R.string.pref_summary_tasker_default);
			}

			Preference p = findPreference("tasker_default");
			p.setSummary(summaryValue);
		}
	}

}
