/*
 * Shows saved devices in a list, wakes a device when its row is tapped, and runs multi-select edit
 * and delete through a contextual action mode on the MainActivity toolbar. loadCursor picks one of
 * four DatabaseHelper queries, depending on whether a "group" argument exists and whether a
 * non-blank search query is set, and feeds the result to a MachineListAdapter. Deleting flags the
 * rows via setMachineDeleting and sends "REFRESH" and "undo" local broadcasts; undoReceiver then
 * shows a snackbar that either restores the rows or purges them once it closes. The checked rows
 * live in the adapter, counted without header views, and are mirrored into the ListView's item
 * checks shifted by the header count. That selection is also saved and restored across recreation.
 * Pulling down to refresh starts a PingTask; whether the pull is allowed depends on the auto-ping
 * preference, the search state, the action mode and how far the list is scrolled.
 */
package co.uk.meldatec.wakeonlan;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.dialogs.EditDeviceDialog;
import co.uk.meldatec.wakeonlan.search.PingTask;
import co.uk.meldatec.wakeonlan.ui.colorpicker.ColorPickerSwatch;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.AppUtils;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;
import co.uk.meldatec.wakeonlan.utils.ParcelableBooleanArray;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

/**
 * The fragment is its own listener for swipe refresh, the action mode, list taps and long presses,
 * and adapter selection callbacks, so all of these share the fields below.
 */
public class MainListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MachineListAdapter.OnMachineActionListener {

    /**
     * Built in loadCursor the first time, or when forceNew is true; later loads only change its
     * cursor. Its checked positions are counted without the ListView's header views.
     */
    MachineListAdapter adapter;

    public View rootView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Non-null while the contextual bar is open. Taps then toggle selection instead of waking a
     * device, and swipe refresh stays disabled.
     */
    protected ActionMode actionMode;

    // Undobar BroadcastReceiver
    BroadcastReceiver undoReceiver = new BroadcastReceiver() {
        // Handles "undo" broadcasts sent by the delete action. A "count" extra selects the plural
        // message; otherwise the "hostname" extra names the single removed device. It is
        // registered only between onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent) {

            SnackbarManager.show(Snackbar.with(getActivity()).text(
                    intent.hasExtra("count") ? String.format(getString(R.string.devices_removed), String.valueOf(intent.getIntExtra("count", 0))) : String.format(getString(R.string.device_removed), intent.getStringExtra("hostname")))
                    .actionLabel(getString(R.string.device_removed_undo))
                    .actionColor(getResources().getColor(R.color.colour_primary))
                    .actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar token) {
                            // Undo puts the flagged rows back and broadcasts "REFRESH" so
                            // refreshReceiver reloads the list. Any exception is only logged.
                            try {
                                DatabaseHelper.getInstance(getActivity())
                                        .restoreMachines();
                                LocalBroadcastManager.getInstance(getActivity())
                                        .sendBroadcast(new Intent("REFRESH"));
                            } catch (Exception e) {
                                Log.e("MainListFragment", "Error undoing delete", e);
                            }
                        }
                    })
                    .eventListener(new com.nispok.snackbar.listeners.EventListener() {
                        // A bar replaced by the next delete leaves its rows to that delete, which committed them
                        boolean replaced = false;

                        @Override
                        public void onShow(Snackbar snackbar) {

                        }

                        @Override
                        public void onShowByReplace(Snackbar snackbar) {

                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }

                        // Commits the pending delete on a new thread: deleteDeletedMachines, then
                        // a "REFRESH" broadcast so the list drops the purged rows. Unlike
                        // onDismissed, this callback does not read replaced. Any exception is
                        // logged and swallowed.
                        @Override
                        public void onDismiss(Snackbar snackbar) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DatabaseHelper.getInstance(getActivity())
                                                .deleteDeletedMachines();
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent("REFRESH"));
                                    } catch (Exception err) {
                                        Log.e("MainListFragment", "Undobar commit error", err);
                                    }
                                }
                            }).start();
                        }

                        // Set here and read only by onDismissed below.
                        @Override
                        public void onDismissByReplace(Snackbar snackbar) {
                            replaced = true;
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            // When this bar was replaced, the early return skips the purge thread
                            // below.
                            if (replaced) {
                                return;
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DatabaseHelper.getInstance(getActivity())
                                                .deleteDeletedMachines();
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent("REFRESH"));
                                    } catch (Exception err) {
                                        Log.e("MainListFragment", "Undobar commit error", err);
                                    }
                                }
                            }).start();
                        }
                    }));

        }
    };

    /**
     * Checked adapter positions restored in onCreateView and reapplied by loadCursor.
     * onDestroyActionMode empties it.
     */
    SparseBooleanArray selectedItems = null;
    /**
     * The hint header row of a group list. It is kept so that onResume can remove the previous
     * header before adding a fresh one.
     */
    View hintView;
    /**
     * The latest task started by onRefresh. Its running flag drives the refresh spinner and keeps
     * swipe disabled while the list scrolls.
     */
    PingTask autoPingTask = null;

    /**
     * Null or empty means no filter. A non-blank value selects the search queries and turns off
     * pull-to-refresh.
     */
    private String searchQuery = null;

    /**
     * Has no arguments, so getGroupId returns -2 and loadCursor falls back to
     * getDeviceListWithHint.
     */
    public static MainListFragment newInstance() {
        return new MainListFragment();
    }

    /**
     * Stores the id under "group". The presence of that key, not its value, selects the group
     * layout, the group queries and the hint header.
     */
    public static MainListFragment newGroupInstance(long id) {
        MainListFragment fragment = new MainListFragment();
        Bundle args = new Bundle();
        args.putLong("group", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads through refreshList with forceNew false, so the existing adapter only swaps its
     * cursor.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
        refreshList();
    }

    /**
     * Called by the adapter when its selection changes. The first call starts the action mode on
     * MainActivity's toolbar; later calls invalidate it so onPrepareActionMode recounts the
     * checked rows and retitles the bar.
     */
    @Override
    public void onSelectionChanged() {

        if (actionMode == null) {
            if (getActivity() instanceof MainActivity) {
                actionMode = ((MainActivity) getActivity()).toolbar.startActionMode(this);
            }
        } else {
            actionMode.invalidate();
        }

    }

    /**
     * Opens the edit dialog for the row at position. It does nothing while the action mode is
     * open.
     */
    @Override
    public void onMachineClick(View view, long id, int position) {

        if (actionMode == null) {

            ListView listView = (ListView) rootView.findViewById(R.id.list);

            Cursor record = (Cursor) adapter.getItem(position);

            // If the adapter gives no item, the same position is read from the adapter wrapped
            // inside the ListView's header wrapper.
            if (record == null) {
                record = (Cursor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter().getItem(position);
            }

            // Rows whose _id is negative open no dialog; only ids of 0 or more are treated as
            // devices.
            if (record != null && record.getLong(record.getColumnIndex("_id")) >= 0) {

                String mHostname = record.getString(record.getColumnIndex("hostname"));
                String mIP = record.getString(record.getColumnIndex("ip"));
                String mMAC = record.getString(record.getColumnIndex("mac"));
                String mBroadcastIP = record.getString(record.getColumnIndex("broadcastip"));
                String mColour = record.getString(record.getColumnIndex("colour"));
                int mPort = record.getInt(record.getColumnIndex("port"));
                String mPingPort = record.getString(record.getColumnIndex("ping_port"));
                String mSecureOn = record.getString(record.getColumnIndex("SecureOn"));
                String mSSID = record.getString(record.getColumnIndex("PingSSID"));
                int mGroup = record.getInt(record.getColumnIndex("mGroup"));

                // The arguments follow the factory's order, which passes MAC before IP, unlike the
                // order in which the columns are read above.
                EditDeviceDialog editDeviceDialog = EditDeviceDialog.newInstance(record.getLong(record.getColumnIndex("_id")),
                        mHostname,
                        mMAC,
                        mIP,
                        mBroadcastIP,
                        mPort,
                        mPingPort,
                        mSecureOn,
                        mColour,
                        mGroup,
                        mSSID);

                editDeviceDialog.show(getActivity().getFragmentManager(), "editdialog");
            }
        }
    }

    /**
     * Keeps the current adapter and swaps in freshly queried data.
     */
    public void refreshList() {
        loadCursor(false);
    }

    /**
     * Queries rows, then sets spinner, swipe and visibility state and binds the cursor. For
     * example, a group fragment with query "nas" uses searchMachinesInGroup(group, "nas"), while a
     * fragment without a group and a query of "  " is blank after trim and uses
     * getDeviceListWithHint(true).
     */
    public void loadCursor(boolean forceNew) {

        Cursor machineCursor;
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());

        // Auto-ping counts as on unless the preference is exactly "0". equals is called on the
        // returned value, so it must not be null.
        boolean autoPing = !AppPreferences.getString(getActivity(), "pref_auto_ping").equals("0");

        // The spinner follows the last ping task, and stays off when no task has been started.
        if(autoPingTask != null) {
            swipeRefresh.setRefreshing(autoPingTask.running);
        } else {
            swipeRefresh.setRefreshing(false);
        }

        // The query is trimmed, so a query of only spaces counts as no search here.
        if (searchQuery != null && searchQuery.trim().length() != 0) {
            if (getArguments() != null && getArguments().containsKey("group")) {
                machineCursor = databaseHelper.searchMachinesInGroup(getArguments().getLong("group"), searchQuery);
            } else {
                machineCursor = databaseHelper.getFilteredDeviceList(true, searchQuery);
            }
        } else {
            if (getArguments() != null && getArguments().containsKey("group")) {
                machineCursor = databaseHelper.getMachinesInGroup(getArguments().getLong("group"));
            } else {
                machineCursor = databaseHelper.getDeviceListWithHint(true);
            }
        }

        // Swipe starts disabled and is turned back on below only if rows exist and auto-ping is
        // on.
        if(swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }

        // When the cursor is empty, the ptr_layout container (the SwipeRefreshLayout) is hidden.
        if (!machineCursor.moveToFirst() || machineCursor.getCount() == 0) {

            if (rootView.findViewById(R.id.ptr_layout) != null) {
                rootView.findViewById(R.id.ptr_layout).setVisibility(View.GONE);
            }

        } else {

            if(swipeRefresh != null && autoPing) {
                // Swipe stays off while the action mode is open.
                swipeRefresh.setEnabled(actionMode != null ? false : true);
            }

            if (rootView.findViewById(R.id.ptr_layout) != null) {
                rootView.findViewById(R.id.ptr_layout).setVisibility(View.VISIBLE);
            }

        }


        if (rootView != null) {

            // The list is shown and the empty view hidden here; setEmptyView below then lets the
            // ListView switch between them itself based on the adapter count.
            rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_machines).setVisibility(View.GONE);

            final ListView listView = (ListView) rootView.findViewById(R.id.list);

            // Multiple choice keeps a checked state for each row, which is kept in step with the
            // adapter's own checked set.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            listView.setEmptyView(rootView.findViewById(R.id.no_machines));

            // This amounts to auto-ping being on with a null or zero-length query. Unlike the
            // query choice above, the query is not trimmed here, so a query of spaces keeps this
            // listener off.
            if ((autoPing && searchQuery == null) || (autoPing && searchQuery != null && searchQuery.length() == 0)) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    // Allows the pull only when the first visible child's top is at 0 or below the
                    // edge, meaning the list is at its top. For example, a top of -12 after
                    // scrolling disables it, and a top of 0 enables it when no action mode is
                    // open. While a ping runs, the top is forced to -1, which keeps it disabled.
                    @Override
                    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        if (listView.getCount() > 0) {

                            View child = listView.getChildAt(0);

                            if (child != null) {

                                int topRowVerticalPosition = (listView.getChildCount() == 0) ? 0 : child.getTop();

                                if (autoPingTask != null && autoPingTask.running) {
                                    topRowVerticalPosition = -1;
                                }
                                swipeRefresh.setEnabled(topRowVerticalPosition >= 0 && actionMode == null ? true : false);

                            } else {
                                swipeRefresh.setEnabled(false);
                            }

                        }

                    }
                });
            } else {
                // Without auto-ping, or while searching, there is no scroll listener, swipe is off
                // and the spinner is stopped.
                listView.setOnScrollListener(null);
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(false);
            }

            // A new adapter is made only the first time or when forceNew is set. Otherwise
            // changeCursor replaces the data and closes the previous cursor. When headers exist,
            // the ListView wraps the adapter in a HeaderViewListAdapter, so the inner adapter is
            // unwrapped first.
            if (listView.getAdapter() == null || forceNew) {
                adapter = new MachineListAdapter(getActivity(), machineCursor);
                listView.setAdapter(adapter);
                adapter.setOnMachineActionListener(this);
            } else {
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    SimpleCursorAdapter sCA = (SimpleCursorAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                    sCA.changeCursor(machineCursor);
                } else {
                    SimpleCursorAdapter sCA = (SimpleCursorAdapter) listView.getAdapter();
                    sCA.changeCursor(machineCursor);
                }
            }

            // Reapplies the saved selection. Keys are adapter positions, and ListView positions
            // are shifted by the header count; for example, key 2 with one hint header becomes
            // list position 3.
            if (selectedItems != null) {
                adapter.setCheckedItems(selectedItems);
                for (int i = 0; i < selectedItems.size(); i++) {
                    listView.setItemChecked(selectedItems.keyAt(i) + listView.getHeaderViewsCount(), selectedItems.valueAt(i));
                    adapter.setChecked(selectedItems.keyAt(i), selectedItems.valueAt(i));
                }
            }

        }

    }

    /**
     * Returns the "group" argument, or -2 when the fragment has none. The add button passes this
     * value to MachineSearchActivity, and onRefresh passes it to PingTask.
     */
    public long getGroupId() {
        if (getArguments() != null && getArguments().containsKey("group")) {
            return getArguments().getLong("group", 0);
        } else {
            return -2;
        }
    }

    /**
     * The selection is saved only when at least one row is checked, and the query only when it is
     * non-null. onCreateView reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (adapter != null && adapter.getCheckedCount() > 0) {
            outState.putParcelable("selectedItems", new ParcelableBooleanArray(adapter.getCheckedItems()));
        }

        if (searchQuery != null) {
            outState.putString("searchQuery", searchQuery);
        }

        super.onSaveInstanceState(outState);

    }

    /**
     * Registers both receivers on the application context's LocalBroadcastManager, then reloads
     * the list. onPause unregisters the same two instances.
     */
    @Override
    public void onResume() {

        super.onResume();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(undoReceiver,
                new IntentFilter("undo"));

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(refreshReceiver,
                new IntentFilter("REFRESH"));

        refreshList();

        // A mode that survives the resume keeps the drawer locked closed.
        if (actionMode == null) {
            ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (rootView != null) {

            // Rebuilds the hint header on every resume for group lists when show_main_hint is set.
            // Any previous header is removed first, with errors ignored, so the list holds a
            // single hint.
            ListView listView = (ListView) rootView.findViewById(R.id.list);

            if (AppPreferences.getBoolean(getActivity(), "show_main_hint") && getArguments() != null && getArguments().containsKey("group")) {

                try {
                    if (hintView != null) {
                        listView.removeHeaderView(hintView);
                    }
                } catch (Exception err) {
                }

                // pref_item_circles chooses between the round and the square hint layout.
                hintView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppPreferences.getBoolean(getActivity(), "pref_item_circles") ? R.layout.list_item_machine_hint : R.layout.list_item_machine_hint_square, null);

                // The icon height is fixed to 40dp. The layout listener sets it back to that size
                // whenever a layout pass makes it taller.
                final int listItemSize = AppUtils.dpToPx(hintView.getContext(), 40);

                hintView.findViewById(R.id.list_item_machine_id).getLayoutParams().height = listItemSize;
                hintView.findViewById(R.id.list_item_machine_id).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if ((hintView.findViewById(R.id.list_item_machine_id).getHeight() > listItemSize)) {
                            hintView.findViewById(R.id.list_item_machine_id).getLayoutParams().height = listItemSize;
                        }
                    }
                });

                View iconView = hintView.findViewById(R.id.list_item_machine_id);
                // Only a ColorPickerSwatch icon is painted white.
                if (iconView instanceof ColorPickerSwatch) {
                    ((ColorPickerSwatch) hintView.findViewById(R.id.list_item_machine_id)).setColor(Color.WHITE);
                }

                listView.addHeaderView(hintView);

            }

            // When auto-ping is "0" or a query is non-empty, swipe is turned off, overriding what
            // loadCursor set.
            if (AppPreferences.getString(getActivity(), "pref_auto_ping").equalsIgnoreCase("0") || (searchQuery != null && searchQuery.length() > 0)) {
                swipeRefresh.setEnabled(false);
            }

        }

    }

    /**
     * Outside the action mode, a tap wakes the device. Inside it, the tap toggles the row's
     * selection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

        if (actionMode == null) {

            // Position i includes the header views. A header added with addHeaderView(view)
            // carries null data, so tapping the hint returns here.
            final Cursor record = (Cursor) adapterView.getAdapter().getItem(i);

            if (record == null || record.getCount() <= 0) {
                return;
            }

            if (record.getLong(record.getColumnIndex("_id")) >= 0) {

                final String hostname = record.getString(record.getColumnIndex("hostname"));
                final String mac = record.getString(record.getColumnIndex("mac"));
                final String broadcastIp = record.getString(record.getColumnIndex("broadcastip"));
                final String ip = record.getString(record.getColumnIndex("ip"));
                final String secureOn = record.getString(record.getColumnIndex("SecureOn"));

                // If reading the port throws NumberFormatException, port 9 is used instead.
                int port;
                try {
                    port = record.getInt(record.getColumnIndex("port"));
                } catch (NumberFormatException err) {
                    port = 9;
                }

                final int finalPort = port;

                // The wake call does network work, so it runs on a new thread rather than the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        NetworkUtils.wakeDevice(getActivity(), hostname, mac, broadcastIp, ip, finalPort, secureOn);

                    }
                }).start();

            }

            ((ListView) rootView.findViewById(R.id.list)).setItemChecked(i, false);

        } else {

            // The adapter counts rows without the ListView's header views
            int position = i - ((ListView) adapterView).getHeaderViewsCount();
            // Toggles the row in the adapter and highlights the view at once. The ListView check
            // below is then set to match the adapter's state.
            adapter.setChecked(position, !adapter.isChecked(position));
            view.setSelected(adapter.isChecked(position));

            ListView listView = (ListView) rootView.findViewById(R.id.list);

            if (adapter != null) {
                listView.setItemChecked(i, adapter.isChecked(position));
            }

            // Invalidating makes onPrepareActionMode recount the rows and update the title and
            // menu.
            if (actionMode == null) {
                if (getActivity() instanceof MainActivity) {
                    actionMode = ((MainActivity) getActivity()).toolbar.startActionMode(this);
                }
            } else {
                actionMode.invalidate();
            }

        }

    }

    /**
     * Matches the registrations in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(undoReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Toggles selection and opens or refreshes the action mode. Returning true consumes the press,
     * so onItemClick does not also run.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The adapter counts rows without the ListView's header views
        int position = i - ((ListView) adapterView).getHeaderViewsCount();
        adapter.setChecked(position, !adapter.isChecked(position));
        view.setSelected(adapter.isChecked(position));

        ListView listView = (ListView) rootView.findViewById(R.id.list);

        if (adapter != null) {
            listView.setItemChecked(i, adapter.isChecked(position));
        }

        if (actionMode == null) {
            if (getActivity() instanceof MainActivity) {
                actionMode = ((MainActivity) getActivity()).toolbar.startActionMode(this);
            }
        } else {
            actionMode.invalidate();
        }

        return true;
    }

    /**
     * A query of only spaces is not treated as searching.
     */
    public boolean isSearching() {

        return (searchQuery != null && searchQuery.trim().length() > 0);

    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Restores the query, picks the group or main layout, and adds the hint header. It also wires
     * swipe refresh and the add button, and keeps any saved selection for loadCursor to apply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("searchQuery")) {
                searchQuery = savedInstanceState.getString("searchQuery");
            } else {
                searchQuery = null;
            }
        } else {
            searchQuery = null;
        }

        if (getArguments() != null && getArguments().containsKey("group")) {
            rootView = inflater.inflate(R.layout.fragment_main_group, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }

        if (rootView != null) {

            // The header-count check stops a second hint header from being added if the list
            // already has one.
            if (AppPreferences.getBoolean(getActivity(), "show_main_hint") && getArguments() != null && getArguments().containsKey("group") && ((ListView) rootView.findViewById(R.id.list)).getHeaderViewsCount() == 0) {

                hintView = inflater.inflate(AppPreferences.getBoolean(getActivity(), "pref_item_circles") ? R.layout.list_item_machine_hint : R.layout.list_item_machine_hint_square, null);
                hintView.setTag("hint");

                final int listItemSize = AppUtils.dpToPx(hintView.getContext(), 40);

                hintView.findViewById(R.id.list_item_machine_id).getLayoutParams().height = listItemSize;
                hintView.findViewById(R.id.list_item_machine_id).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if ((hintView.findViewById(R.id.list_item_machine_id).getHeight() > listItemSize)) {
                            hintView.findViewById(R.id.list_item_machine_id).getLayoutParams().height = listItemSize;
                        }
                    }
                });

                View iconView = hintView.findViewById(R.id.list_item_machine_id);
                if (iconView instanceof ColorPickerSwatch) {
                    ((ColorPickerSwatch) hintView.findViewById(R.id.list_item_machine_id)).setColor(Color.WHITE);
                }

                ((ListView) rootView.findViewById(R.id.list)).addHeaderView(hintView);

            }

            // The progress spinner is offset downward by the theme's action bar size, which
            // resolveAttribute with resolveRefs gives as a dimension resource id.
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);

            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);

            swipeRefresh.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(tv.resourceId));

            swipeRefresh.setOnRefreshListener(this);

            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colour_accent));

            View addButton = rootView.findViewById(R.id.add_button);

            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Looks up whatever fragment is currently in R.id.container, not
                        // necessarily this one. Its group id goes to the search screen as "group";
                        // any other fragment gets a toast instead.
                        Fragment frag = getFragmentManager().findFragmentById(R.id.container);
                        Intent intent = new Intent(getActivity(), MachineSearchActivity.class);

                        if (frag instanceof MainListFragment) {

                            long group = ((MainListFragment) frag).getGroupId();

                            intent.putExtra("group", group);

                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "Can't add anything here yet!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                setAddButtonVisible(true);
            }

        }

        // The selection restored here is applied by loadCursor, which runs from onResume.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedItems")) {
                selectedItems = ((ParcelableBooleanArray) savedInstanceState.getParcelable("selectedItems"));
            }
        }

        return rootView;
    }

    /**
     * Every "REFRESH" broadcast, whether from delete, undo or purge, reloads the list without
     * making a new adapter.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * Hides the add button while the mode is up. With nothing checked, the mode is finished at
     * once and false is returned, so the bar is not shown.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        MenuInflater inflater = actionMode.getMenuInflater();

        menu.clear();

        inflater.inflate(R.menu.activity_main_action_mode, menu);

        setAddButtonVisible(false);

        if (adapter.getCheckedCount() == 0) {
            actionMode.finish();
            setAddButtonVisible(true);
            return false;
        }

        return true;
    }

    /**
     * Acts only when add_button is the FloatingActionButton type; show(true) and hide(true)
     * animate the change. Any other view type is left as it is.
     */
    public void setAddButtonVisible(boolean visibility) {

        View addButton = rootView.findViewById(R.id.add_button);

        if (visibility) {

            if (addButton instanceof com.melnykov.fab.FloatingActionButton) {
                ((com.melnykov.fab.FloatingActionButton) addButton).show(true);
            }

        } else {

            if (addButton instanceof com.melnykov.fab.FloatingActionButton) {
                ((com.melnykov.fab.FloatingActionButton) addButton).hide(true);
            }

        }

    }

    /**
     * Runs on every invalidate and rebuilds the menu from scratch. Edit is shown only when exactly
     * one row is checked; for example, 3 checked rows give the title "3 Selected" and hide Edit. A
     * count of zero ends the mode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        MenuInflater inflater = actionMode.getMenuInflater();

        menu.clear();
        inflater.inflate(R.menu.activity_main_action_mode, menu);

        setAddButtonVisible(false);

        int count = adapter.getCheckedCount();

        if (count == 0) {
            actionMode.finish();
            setAddButtonVisible(true);
            return false;
        } else {
            if (count == 1) {
                menu.findItem(R.id.action_edit_selected).setVisible(true);
            } else {
                menu.findItem(R.id.action_edit_selected).setVisible(false);
            }
        }

        // Tints the status bar with colorPrimaryDark, or white if the attribute cannot be
        // resolved, on Lollipop and later. The drawer is locked closed 500 ms later. Every
        // exception in this block is swallowed.
        try {

            TypedValue typedValue = new TypedValue();
            int[] colourAttr = new int[]{R.attr.colorPrimaryDark};
            int indexOfAttrColour = 0;
            TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, colourAttr);
            int primaryColour = a.getColor(indexOfAttrColour, Color.WHITE);
            a.recycle();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(primaryColour);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } catch (Exception err) {
                    }
                }
            }, 500);

            // Swipe stays off for as long as the mode is open.
            swipeRefresh.setEnabled(false);

        } catch (Exception err) {
        }

        actionMode.setTitle(count + " Selected");

        return true;
    }

    /**
     * Both actions first purge rows already flagged for deletion, which commits any earlier delete
     * whose undo bar is still showing. They then walk the adapter's cursor and compare each
     * position with the checked set.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_edit_selected: {

                if (adapter != null) {

                    DatabaseHelper.getInstance(getActivity())
                            .deleteDeletedMachines();

                    Cursor cursor = adapter.getCursor();

                    // A null or closed cursor is replaced by the same query loadCursor would run.
                    // swapCursor installs it without closing the old one.
                    if (cursor == null || cursor.isClosed()) {

                        Cursor freshCursor;
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                        if (searchQuery != null && searchQuery.trim().length() != 0) {
                            if (getArguments() != null && getArguments().containsKey("group")) {
                                freshCursor = databaseHelper.searchMachinesInGroup(getArguments().getLong("group"), searchQuery);
                            } else {
                                freshCursor = databaseHelper.getFilteredDeviceList(true, searchQuery);
                            }
                        } else {
                            if (getArguments() != null && getArguments().containsKey("group")) {
                                freshCursor = databaseHelper.getMachinesInGroup(getArguments().getLong("group"));
                            } else {
                                freshCursor = databaseHelper.getDeviceListWithHint(true);
                            }
                        }

                        if (freshCursor != null) {
                            adapter.swapCursor(freshCursor);
                            cursor = freshCursor;
                        }

                    }

                    // Resets to before the first row, so moveToNext visits row 0 first.
                    cursor.moveToPosition(-1);

                    SparseBooleanArray checked = adapter.getCheckedItems();

                    // Only the first checked row with a non-negative _id opens the dialog; the
                    // break stops the search there.
                    while (cursor.moveToNext()) {

                        if (checked.get(cursor.getPosition(), false)) {

                            if (cursor.getLong(cursor.getColumnIndex("_id")) >= 0) {

                                final String mHostname = cursor.getString(cursor.getColumnIndex("hostname"));
                                final String mMac = cursor.getString(cursor.getColumnIndex("mac"));
                                final String mIP = cursor.getString(cursor.getColumnIndex("ip"));
                                final String mBroadcast = cursor.getString(cursor.getColumnIndex("broadcastip"));
                                final String mColour = cursor.getString(cursor.getColumnIndex("colour"));
                                final int mPort = cursor.getInt(cursor.getColumnIndex("port"));
                                final String mPingPort = cursor.getString(cursor.getColumnIndex("ping_port"));
                                final String mSecureOn = cursor.getString(cursor.getColumnIndex("SecureOn"));
                                final String mSSID = cursor.getString(cursor.getColumnIndex("PingSSID"));
                                final int mGroup = cursor.getInt(cursor.getColumnIndex("mGroup"));

                                EditDeviceDialog editDeviceDialog = EditDeviceDialog.newInstance(cursor.getLong(cursor.getColumnIndex("_id")),
                                        mHostname,
                                        mMac,
                                        mIP,
                                        mBroadcast,
                                        mPort,
                                        mPingPort,
                                        mSecureOn,
                                        mColour,
                                        mGroup,
                                        mSSID);

                                editDeviceDialog.show(getActivity().getFragmentManager(), "editdialog");

                                break;

                            }

                        }

                    }

                    // This closes the adapter's current cursor. That is why onDestroyActionMode,
                    // called through the finish below, finds the cursor closed and queries again.
                    cursor.close();

                }

                actionMode.finish();
                return true;
            }
            // Flags each checked row. When the checked set holds a single entry, an "undo"
            // broadcast carries that row's _id and hostname, and false is returned after finishing
            // the mode. Otherwise the flagged rows are counted and reported with the "count"
            // extra; for example, three rows give count 3 and the plural message.
            case R.id.action_delete_selected: {

                if (adapter != null) {

                    DatabaseHelper.getInstance(getActivity())
                            .deleteDeletedMachines();

                    Cursor cursor = adapter.getCursor();

                    if (cursor == null || cursor.isClosed()) {
                        Cursor freshCursor;
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                        if (searchQuery != null && searchQuery.trim().length() != 0) {
                            if (getArguments() != null && getArguments().containsKey("group")) {
                                freshCursor = databaseHelper.searchMachinesInGroup(getArguments().getLong("group"), searchQuery);
                            } else {
                                freshCursor = databaseHelper.getFilteredDeviceList(true, searchQuery);
                            }
                        } else {
                            if (getArguments() != null && getArguments().containsKey("group")) {
                                freshCursor = databaseHelper.getMachinesInGroup(getArguments().getLong("group"));
                            } else {
                                freshCursor = databaseHelper.getDeviceListWithHint(true);
                            }
                        }

                        if (freshCursor != null) {
                            adapter.swapCursor(freshCursor);
                            cursor = freshCursor;
                        }

                    }

                    cursor.moveToPosition(-1);

                    SparseBooleanArray checked = adapter.getCheckedItems();

                    int count = 0;

                    while (cursor.moveToNext()) {


                        if (checked.get(cursor.getPosition(), false)) {

                            DatabaseHelper.getInstance(getActivity())
                                    .setMachineDeleting(cursor.getLong(cursor.getColumnIndex("_id")), true);

                            // size() counts the entries in the checked set, not only those set to
                            // true.
                            if (checked.size() == 1) {

                                LocalBroadcastManager.getInstance(getActivity())
                                        .sendBroadcast(new Intent("REFRESH"));

                                Intent undoIntent = new Intent("undo");
                                undoIntent.putExtra("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                                undoIntent.putExtra("hostname", cursor.getString(cursor.getColumnIndex("hostname")));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(undoIntent);

                                cursor.close();
                                actionMode.finish();

                                return false;
                            } else {
                                count++;
                            }

                        }

                    }

                    cursor.close();

                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("REFRESH"));

                    // The "count" extra is what makes undoReceiver choose the plural message.
                    Intent undoIntent = new Intent("undo");
                    undoIntent.putExtra("count", count);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(undoIntent);


                }

                actionMode.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Lets callers outside the fragment close the mode; it also brings back the add button.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            setAddButtonVisible(true);
        }
    }

    /**
     * Clears actionMode first so later loads and scroll events treat the mode as closed. It then
     * reloads a closed cursor, unchecks the ListView rows shifted by the header count, and empties
     * the stored selection. Afterwards it restores the status bar, unlocks the drawer after 500 ms
     * and re-enables swipe. Exceptions in each half are swallowed.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

        try {
            this.actionMode = null;

            ListView listView = (ListView) rootView.findViewById(R.id.list);

            Cursor cursor = adapter.getCursor();

            if (cursor == null || cursor.isClosed()) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                if (searchQuery != null && searchQuery.trim().length() != 0) {
                    if (getArguments() != null && getArguments().containsKey("group")) {
                        cursor = databaseHelper.searchMachinesInGroup(getArguments().getLong("group"), searchQuery);
                    } else {
                        cursor = databaseHelper.getFilteredDeviceList(true, searchQuery);
                    }
                } else {
                    if (getArguments() != null && getArguments().containsKey("group")) {
                        cursor = databaseHelper.getMachinesInGroup(getArguments().getLong("group"));
                    } else {
                        cursor = databaseHelper.getDeviceListWithHint(true);
                    }
                }

                if (cursor != null)
                    adapter.swapCursor(cursor);

            }

            // Taken from the adapter and then emptied, so the next loadCursor reapplies no
            // selection.
            selectedItems = adapter.getCheckedItems();

            if (selectedItems != null) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    listView.setItemChecked(selectedItems.keyAt(i) + listView.getHeaderViewsCount(), false);
                }
                selectedItems.clear();

                adapter.setCheckedItems(selectedItems);

            }

            setAddButtonVisible(true);

        } catch (Exception err) {
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    } catch (Exception err) {
                    }
                }
            }, 500);

            // Swipe comes back only when auto-ping is not "0" and no trimmed query is set.
            swipeRefresh.setEnabled(!AppPreferences.getString(getActivity(), "pref_auto_ping").equals("0") && !isSearching());

        } catch (Exception err) {
        }

    }

    /**
     * Stops any previous ping task by clearing its running flag and cancelling it. It then starts
     * a new PingTask for this list's group id, on the thread pool from Honeycomb on so it is not
     * queued behind other AsyncTasks.
     */
    @Override
    public void onRefresh() {

        Log.i("AutoPing", "-------------------------------");
        Log.i("AutoPing", "Refresh Ping Started");
        Log.i("AutoPing", "-------------------------------");

        if (autoPingTask != null) {
            autoPingTask.running = false;
            autoPingTask.cancel(true);
        }
        autoPingTask = new PingTask(rootView, getGroupId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            autoPingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            autoPingTask.execute();
        }

        // Invalidates the list, then asks MainActivity to cancel its own auto-ping.
        adapter.notifyDataSetInvalidated();

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).cancelAutoPing();
        }

        // The toast appears only once, because the flag is saved as false right after it is shown.
        if (AppPreferences.getBoolean(getActivity(), "display_auto_ping_toast")) {

            Toast.makeText(getActivity(), "Refreshing online status...", Toast.LENGTH_SHORT).show();
            AppPreferences.saveBoolean(getActivity(), "display_auto_ping_toast", false);

        }

    }

}
