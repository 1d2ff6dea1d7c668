/*
 * Shows a navigation drawer whose rows come from a database cursor of drawer items, with each
 * row's "level" column choosing one of five row layouts. The fragment tracks the selected position
 * and saves it across recreation. When a level-1 or level-3 row is selected, it passes that row's
 * position, "groupid" and the cursor's row count to the host activity through
 * NavigationDrawerCallbacks. selectItem does nothing until setUp has supplied the DrawerLayout.
 * While the fragment is resumed, a local "REFRESH" broadcast swaps in a fresh cursor, and the
 * adapter repaints the selected row in the theme's primary colour.
 */
package co.uk.meldatec.wakeonlan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.utils.AppUtils;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

public class NavigationDrawerFragment extends Fragment {

	private ListView listView;
	private View drawerView;
	private View contentView;

	private DrawerLayout drawerLayout;
	private NavigationDrawerCallbacks callbacks;
	/**
	 * Starts at 1 and is replaced in onCreate by the saved value when the fragment is recreated.
	 */
	private int selectedPosition = 1;

	/**
	 * Shared by onCreateView, onResume, the refresh receiver and selectItem; it is built only
	 * once, so a recreated view reuses the same adapter.
	 */
	NavigationCursorAdapter adapter;

	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// changeCursor closes the previous cursor and redraws the list from freshly queried
			// drawer rows.
			adapter.changeCursor(DatabaseHelper.getInstance(getActivity())
					.getDrawerItems());
		}

	};

	public NavigationDrawerFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mark that the user has learned the drawer exists
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit()
				.putBoolean("navigation_drawer_learned", true)
				.apply();

		if (savedInstanceState != null) {
			// Restoring here lets onCreateView check and re-select the same row after recreation.
			selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		listView = (ListView) contentView.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
				Cursor cursor = adapter.getCursor();
				// selectItem moves the shared cursor again itself, so this positioning is not what
				// the selection depends on.
				cursor.moveToPosition(position);

				selectItem(position);
			}
		});

		FragmentActivity activity = getActivity();
		// On a later onCreateView the existing adapter keeps its current cursor; onResume then
		// refreshes it.
		if (adapter == null) {
			adapter = new NavigationCursorAdapter(activity, DatabaseHelper.getInstance(activity).getDrawerItems());
		}

		if (activity != null) {
			listView.setAdapter(adapter);
		}

		// If setUp has not run yet, selectItem below returns at its drawerLayout check, so only
		// this check mark takes effect; setUp repeats the selection once the layout is known.
		listView.setItemChecked(selectedPosition, true);

		SimpleCursorAdapter listAdapter = (SimpleCursorAdapter) listView.getAdapter();
		Cursor cursor = listAdapter.getCursor();
		cursor.moveToPosition(selectedPosition);

		selectItem(selectedPosition);

		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so refreshes sent while
		// paused are lost; the direct changeCursor on the next line covers them.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(
				"REFRESH"));
		adapter.changeCursor(DatabaseHelper.getInstance(getActivity()).getDrawerItems());
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
	}

	public boolean isDrawerOpen() {
		// The parent of the view found by setUp is treated as the drawer, both here and when
		// selectItem closes it.
		return drawerLayout != null && drawerLayout.isDrawerOpen((View) drawerView.getParent());
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		if (getActivity() != null) {
			drawerView = getActivity().findViewById(fragmentId);
		}
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Re-running the selection now that drawerLayout is set applies the callback, highlight
		// and drawer close that onCreateView could not.
		selectItem(selectedPosition);
	}

	public void selectItem(int position) {

		if (drawerLayout == null) { return; }
		if (listView == null) { return; }
		if (listView.getAdapter() == null) { return; }

		// The view type is the row's "level" column. Type 1 selects a row, type 0 (header)
		// restores the previous check, type 3 (settings) only notifies the activity, and types 2
		// and 4 are ignored.
		int itemViewType = listView.getAdapter().getItemViewType(position);

		if (itemViewType == 1) {
			SimpleCursorAdapter listAdapter = (SimpleCursorAdapter) listView.getAdapter();
			Cursor mCursor = listAdapter.getCursor();
			mCursor.moveToPosition(position);

			long id = mCursor.getLong(mCursor.getColumnIndex("groupid"));
			callbacks.onDrawerItemSelected(position, id, mCursor.getCount());

			// The adapter reads this field in getView to decide which row to colour as selected.
			adapter.selectedPosition = position;

			listView.setItemChecked(position, true);

			// Closes only the drawer that holds this fragment.
			drawerLayout.closeDrawer((View) drawerView.getParent());

			// Hide our keyboard and leave search mode
			if (position != selectedPosition) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);

					FragmentActivity activity = getActivity();
					if (activity != null && activity instanceof MainActivity) {
						((MainActivity) activity).setSearchMode(false);
					}
				} catch (Exception ex) {
					// Catching here keeps a failure in the keyboard or search step from skipping
					// the selectedPosition update below.
					Log.e("NavDrawer", "Something..", ex);
				}
			}

			selectedPosition = position;
		} else if (itemViewType == 0) {
			// A header row cannot stay selected: the check mark goes back to the previously
			// selected row.
			listView.setItemChecked(selectedPosition, true);
		} else if (itemViewType == 3) {
			// This is settings
			SimpleCursorAdapter listAdapter = (SimpleCursorAdapter) listView.getAdapter();
			Cursor mCursor = listAdapter.getCursor();
			mCursor.moveToPosition(position);

			long id = mCursor.getLong(mCursor.getColumnIndex("groupid"));
			// Settings rows leave selectedPosition, the highlight and the drawer state unchanged.
			callbacks.onDrawerItemSelected(position, id, mCursor.getCount());
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the interface the host activity must implement.
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore it under the same key.
		outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void closeDrawer() {
		// Closes every drawer in the layout, so setUp must have run first.
		drawerLayout.closeDrawers();
	}

	public static interface NavigationDrawerCallbacks {

		/**
		 * Receives the selected row's position, its "groupid" and the total number of drawer rows.
		 */
		void onDrawerItemSelected(int position, long id, int numItems);
	}

	public static class NavigationCursorAdapter extends SimpleCursorAdapter {

		private Context context;

		public NavigationCursorAdapter(Context context, Cursor c) {
			// The from and to arrays are empty, so nothing is bound automatically and getView
			// fills every row itself.
			super(context, android.R.layout.simple_list_item_1, c, new String[] {}, null, 0);
			this.context = context;
		}

		@Override
		public int getItemViewType(int position) {
			return (int) getLongValue(position, "level");
		};

		@Override
		public int getViewTypeCount() {
			// ListView requires each view type to be below this count, so "level" values must stay
			// within 0 to 4.
			return 5;
		};

		/**
		 * Set by the fragment's selectItem; getView compares each position against it.
		 */
		public int selectedPosition = 0;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemViewType = getItemViewType(position);

			ViewHolder holder;
			// A new holder and layout are made only when there is no view to recycle; otherwise
			// the holder stored in the view's tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();

				switch (itemViewType) {
				case 0:
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_item_header, null);

					View actionButton = convertView.findViewById(android.R.id.button1);
					if (actionButton != null) {
						holder.actionView = actionButton;
						holder.actionView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The header's action button opens GroupActivity.
								context.startActivity(new Intent(context, GroupActivity.class));
							}
						});
					}

					View headerTextView = convertView.findViewById(android.R.id.text1);
					if (headerTextView != null && headerTextView instanceof TextView) {
						holder.title = (TextView) headerTextView;
					}

					break;
				case 1:
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_item, null);

					View textView = convertView.findViewById(android.R.id.text1);
					if (textView != null && textView instanceof TextView) {
						holder.title = (TextView) textView;
					}

					break;
				case 2:
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_top_view, null);

					TypedValue tv = new TypedValue();
					// Top view is twice the action bar height, but at least 156dp
					if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
						// Example: a 56dp action bar at density 2 gives 112px, doubled to 224px.
						// 156dp is 312px, so the height stays 312px.
						int actionBarHeight = (int) (tv.getDimension(context.getResources().getDisplayMetrics()) * 2);
						if (actionBarHeight > 0) {

							int height = AppUtils.dpToPx(context, 156);
							if (actionBarHeight >= height) {
								height = actionBarHeight;
							}

							convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
						}
					}

					break;
				case 3:
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_item_settings, null);

					// Ensure cursor is on this position.
					Cursor cursorS = getCursor();
					cursorS.moveToPosition(position);
					View textViewS = convertView.findViewById(android.R.id.text1);
					if (textViewS != null && textViewS instanceof TextView) {
						holder.title = (TextView) textViewS;
					}

					break;
				case 4:
					// This is our divider
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_item_divider, null);
					break;
				default:
					// Any level outside 0 to 4 gets the top-view layout and no title.
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_nav_top_view, null);
					break;
				}

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (itemViewType == 1) {
				// Group rows have no icon; a recycled row may have shown either kind
				View icon = convertView.findViewById(R.id.nav_icon);
				icon.setVisibility(getLongValue(position, "groupid") >= 0 ? View.GONE : View.VISIBLE);
			}

			if (itemViewType == 1 || itemViewType == 3) { // Handle standard
															// items

				int tintingColor = Color.argb(0, 0, 0, 0);
				// Rows that are not selected keep a fully transparent tint. If the selected row's
				// attribute is missing, getColor falls back to -1, which is opaque white.
				if (selectedPosition == position) {
					int[] attrs = new int[] { R.attr.colorPrimary };
					TypedValue typedValue = new TypedValue();
					TypedArray array = context.obtainStyledAttributes(typedValue.data, attrs);

					tintingColor = array.getColor(0, -1);
					array.recycle();
				}

				// Rows whose drawable column is -10 skip icon loading and tinting.
				if (getIntValue(position, "drawable") != -10) {

					// The themed getDrawable overload is used above API 22.

					Drawable newImg = null;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						newImg = context.getResources().getDrawable(getIntValue(position, "drawable"),
								context.getTheme());
					}
					else {
						newImg = context.getResources().getDrawable(getIntValue(position, "drawable"));
					}

					// The selected icon's gray pixels are painted in the primary colour. Other
					// icons are redrawn with the same gray they already have.
					if (selectedPosition == position) {
						((ImageView) convertView.findViewById(R.id.nav_icon))
								.setImageDrawable(tintDrawable(tintingColor, newImg));
					}
					else {
						((ImageView) convertView.findViewById(R.id.nav_icon))
								.setImageDrawable(tintDrawable(Color.rgb(117, 117, 117), newImg));
					}
				}

				if (selectedPosition == position) {
					// These colours are reset on every bind because recycled views keep the
					// previous row's background and text colour.
					convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
					holder.title.setTextColor(tintingColor);
				}
				else {
					convertView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					holder.title.setTextColor(Color.rgb(0, 0, 0));
				}
			}

			if (itemViewType == 0 || itemViewType == 1 || itemViewType == 3) {
				// Only these types set holder.title; top views and dividers have no title view.
				holder.title.setText(getStringValue(position, "text"));
			}

			return convertView;
		}

		private Drawable tintDrawable(int tintingColor, Drawable newImg) {
			// The icon must be a BitmapDrawable. The copy is mutable and ARGB_8888, so setPixel
			// works without changing the original resource bitmap.
			Bitmap mutableBitmap = ((BitmapDrawable) newImg).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			for (int x = 0; x < mutableBitmap.getWidth(); x++) {
				for (int y = 0; y < mutableBitmap.getHeight(); y++) {
					int pixel = mutableBitmap.getPixel(x, y);
					// Each pixel is tested one by one; alpha is not checked, so a transparent
					// pixel with matching RGB is recoloured as well.
					if (isGrayPixel(pixel)) {
						mutableBitmap.setPixel(x, y, tintingColor);
					}
				}
			}

			return new BitmapDrawable(context.getResources(), mutableBitmap);
		}

		private static final int[] grayRGB = new int[] { 117, 117, 117 };

		private boolean isGrayPixel(int pixel) {
			// A pixel matches when each channel is within 2 of 117, meaning 115 to 119 inclusive.
			return (Math.abs(Color.red(pixel) - grayRGB[0]) < 3) && (Math.abs(Color.green(pixel) - grayRGB[1]) < 3)
					&& (Math.abs(Color.blue(pixel) - grayRGB[2]) < 3);
		}

		private String getStringValue(int position, String column) {
			if (getCursor() != null) {
				// Every helper repositions the shared cursor, so after any call its position is
				// the last row read.
				getCursor().moveToPosition(position);
			}

			// When there is no cursor this returns "N/A"; the long and int helpers return 0
			// instead.
			return (getCursor() != null) ? getCursor().getString(getCursor().getColumnIndex(column)) : "N/A";
		}

		private long getLongValue(int position, String column) {
			if (getCursor() != null) {
				getCursor().moveToPosition(position);
			}

			return (getCursor() != null) ? getCursor().getLong(getCursor().getColumnIndex(column)) : 0;
		}

		private int getIntValue(int position, String column) {
			if (getCursor() != null) {
				getCursor().moveToPosition(position);
			}

			return (getCursor() != null) ? getCursor().getInt(getCursor().getColumnIndex(column)) : 0;
		}

		class ViewHolder {

			/**
			 * Null for top-view and divider rows, which never read it.
			 */
			TextView title;

			/**
			 * Set only for header rows whose layout contains the button.
			 */
			View actionView;
		}
	}

	/**
	 * Key under which the selected drawer position is saved in the instance state.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

}
