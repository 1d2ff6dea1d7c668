package co.uk.meldatec.wakeonlan.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.search.netbios.nbt.NbtEntry;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * Handles the searching of local network for WoL enabled machines.
 */
public class MachineSearchTask extends AsyncTask<Void, Integer, Void> {
    private SimpleCursorAdapter mAdapter;
    /**
     * Set true at construction. Every worker thread reads this before each address, so clearing it
     * stops the scan after the probe in progress.
     */
    public boolean searching = false;
    private SwipeRefreshLayout mRefreshLayout;
    private View mRootView;

    /**
     * Setup a new search task
     *
     * @param rootView The main view to run this task for, may not be active view
     * @param mAdapter The adapter to update when we find devices
     */
    public MachineSearchTask(View rootView, SimpleCursorAdapter mAdapter) {
        this.mAdapter = mAdapter;

        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        searching = true;
        this.mRootView = rootView;
    }

    /**
     * Stop searching for devices
     */
    public void cancelSearch() {
        // cancel(true) interrupts only the background thread, which swallows the interrupt while
        // sleeping. The workers stop through the flag cleared below. After cancelling, AsyncTask
        // calls onCancelled instead of onPostExecute, so no FINISHED broadcast is sent.
        cancel(true);
        searching = false;
    }

    /**
     * Bind this search task to another view
     *
     * @param rootView The main view to run this task for
     * @param mAdapter The adapter to update when we find devices
     */
    public void bindViews(View rootView, SimpleCursorAdapter mAdapter) {
        // Workers read mAdapter, mRefreshLayout and mRootView when they post, so results after
        // this call go to the newly bound views.
        this.mAdapter = mAdapter;

        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        this.mRootView = rootView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mRefreshLayout.setRefreshing(true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return searchNetwork(voids);
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        refreshCursor(values);
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        onSearchFinished(aVoid);
    }

    /**
     * Threads for searching the network for WOL enabled devices
     */
    protected Void searchNetwork(Void... voids) {
        // An empty broadcast address means no network, so nothing is scanned. onSearchFinished
        // then shows the no-network text.
        if (NetworkUtils.getBroadcastAddress().length() != 0) {
            // Inform the user that it may take a while...
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Do our UI thread update here
                    mRootView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mRootView.getContext() != null) {
                                ((TextView) mRootView.findViewById(R.id.no_machines)).setText(
                                        mRootView.getContext().getString(R.string.search_no_machines1)
                                );
                            }
                        }
                    });
                }
            });

            String localIpAddress = NetworkUtils.getLocalIpAddress(true);

            // Each thread scans a window of 25 addresses
            int intSearch = 1;
            // Ten threads of 25 addresses cover .1 to .250: windows [1,26), [26,51) ... [226,251).
            // The last window is widened below so .254 is reached. .0 and .255 are never probed.
            int intWindow = 25;
            ArrayList<Thread> threadList = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                final int from = intSearch;
                int rawTo = (from + intWindow > 254 ? 254 : from + intWindow);
                // Only reachable if the window or thread count changes so the start passes the
                // last host address.
                if (from >= 255) break;

                // Make sure that last thread always finishes at 254
                if (i == 9 && rawTo < 255) {
                    // The end is exclusive, so 255 makes .254 the last address probed.
                    rawTo = 255;
                }

                final int to = rawTo;

                Thread thread = new Thread(new Runnable() {
                  public void run() {
                      DatabaseHelper mDb = DatabaseHelper.getInstance(mRefreshLayout.getContext());

                      for (int x = from; x < to && searching; x++) {
                          String tmpSearch = localIpAddress.substring(0, localIpAddress.lastIndexOf(".") + 1) + String.valueOf(x);
                          if (!tmpSearch.equals(localIpAddress)) {
                              probeHost(mDb, x, tmpSearch);
                          }
                      }
                 }
                });
                thread.start();

                threadList.add(thread);

                intSearch += intWindow;
            }

            // Block this thread whilst the search threads run
            boolean threadRunning = false;
            for(Thread thread : threadList) {
                if (thread.isAlive()) {
                    threadRunning = true;
                    break;
                }
            }

            while (threadRunning) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {} // NOSONAR

                threadRunning = false;
                for(Thread thread : threadList) {
                    if (thread.isAlive()) {
                        threadRunning = true;
                        break;
                    }
                }
            }

            // Force reset here, just in case..
            searching = false;
        }

        return null;
    }

    /**
     * Stop the loading spinner on the activity & send off a finished broadcast
     */
    protected void onSearchFinished(Void aVoid) {
        super.onPostExecute(aVoid);

        // onPostExecute runs on the UI thread, after the background work and all workers have
        // ended.
        searching = false;
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (mRootView.getContext() != null) {
                    if (NetworkUtils.getBroadcastAddress().length() == 0) {
                        // Force layout update
                        ((TextView) mRootView.findViewById(R.id.no_machines)).setText(mRootView.getContext().getString(R.string.search_no_network_finished));
                    } else {
                        ((TextView) mRootView.findViewById(R.id.no_machines)).setText(mRootView.getContext().getString(R.string.search_no_machines_finished));
                    }
                }

                // Sent even when the view has no context, so listeners always learn the scan
                // ended.
                LocalBroadcastManager.getInstance(mRefreshLayout.getContext()).sendBroadcast(new Intent("FINISHED"));
                return;
            }
        });
    }

    /**
     * This gets called every now and again to update our device list
     */
    protected void refreshCursor(final Integer... values) {
        // Called directly from worker threads through probeHost rather than via publishProgress,
        // so the cursor swap must be posted to the view's thread. Each call re-queries the whole
        // search cache.
        super.onProgressUpdate(values);

        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.changeCursor(DatabaseHelper.getInstance(mRefreshLayout.getContext()).getSearchCache());
                return;
            }
        });
    }

    /**
     * Queries the given address for its NetBIOS name and mac address and caches the result,
     * falling back to the ARP table (and a ping, unless fast search is enabled)
     *
     * @param db The database instance to cache results in
     * @param lastIp The last octet of the IP address
     * @param serverAddr The IP address to probe
     *
     * @return false if the NetBIOS query failed and the host did not answer a ping
     */
    private boolean probeHost(DatabaseHelper db, int lastIp, String serverAddr) {
        // Stays -1 only if the NetBIOS query failed and no host check ran. 0 means NetBIOS
        // answered.
        int status = -1;
        boolean cached = false;

        try {
            String workgroupName = "";
            byte[] workgroupMacAddr = null;

            // Any exception from here until cached is set sends the host to the ARP fallback
            // below.
            NbtEntry[] nbEntries = NbtEntry.queryNbtStatus(serverAddr);
            // Use the first entry that isn't the workgroup
            for (NbtEntry nbEntry : nbEntries) {
                workgroupName = nbEntry.getName();
                workgroupMacAddr = nbEntry.getMacAddress();

                if (!workgroupName.equalsIgnoreCase("WORKGROUP")) {
                    break;
                }
            }

            status = 0;

            // Convert byte[] mac address to string
            StringBuilder retrievedMac = new StringBuilder();
            if (workgroupMacAddr != null) {
                for (int i = 0; i < workgroupMacAddr.length; i++) {
                    // %02X prints each byte as two unsigned hex digits, e.g. {0x00, 0x1A, 0xFF}
                    // gives "00:1A:FF".
                    retrievedMac.append(String.format("%02X%s", workgroupMacAddr[i], (i < workgroupMacAddr.length - 1) ? ":" : ""));
                }
            }

            // Try and get mac address from ARP table
            if (retrievedMac.length() == 0 || retrievedMac.toString().equals("00:00:00:00:00:00")) {
                String macAddr = NetworkUtils.lookupMacAddress(serverAddr).toUpperCase();
                retrievedMac = new StringBuilder().append(macAddr);
            }

            // Insert details into our local database
            db.upsertSearchCache(workgroupName, serverAddr, retrievedMac.toString());
            refreshCursor(0);
            cached = true;
        } catch (Exception e) {
            // Problem loading using our packet sender
        }

        // Fall back to the ARP table
        if (!cached) {
            try {
                String macAddr = NetworkUtils.lookupMacAddress(serverAddr).toUpperCase();

                // Save mac address
                if (macAddr.length() > 0 && !macAddr.equals("00:00:00:00:00:00")) {
                    // With no NetBIOS name, the IP address is stored as the name.
                    db.upsertSearchCache(serverAddr, serverAddr, macAddr);
                    refreshCursor(0);
                } else if (!AppPreferences.getBoolean(mRootView.getContext(), "search_fast")) {
                    // Run ping
                    status = NetworkUtils.checkHostStatus(mRootView.getContext(), serverAddr, -1, -1, "N/A");

                    String tmpMac = NetworkUtils.lookupMacAddress(serverAddr).toUpperCase();
                    if (tmpMac.length() > 0 && !tmpMac.equals("00:00:00:00:00:00")) {
                        db.upsertSearchCache(serverAddr, serverAddr, tmpMac);
                        refreshCursor(0);
                    }
                }
            } catch (Exception e) {
                // Do nothing..
            }
        }

        // Update main activity loading text (without exceptions ending up being thrown
        // if the main activity dies)
        try {
            // The loading text advances only on even last octets, cycling 1 → 2 → 3 → 1. Posts
            // from all threads run in order on the UI thread.
            if (lastIp % 2 == 0) {
                mRootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRootView.getContext() != null) {
                            TextView mNoMachine = (TextView) mRootView.findViewById(R.id.no_machines);
                            CharSequence mText = mNoMachine.getText();
                            if (mText != null) {
                                String mStatus = mText.toString();

                                if (mStatus.equalsIgnoreCase(mRootView.getContext().getString(R.string.search_no_machines1))) {
                                    mNoMachine.setText(mRootView.getContext().getString(R.string.search_no_machines2));
                                } else if (mStatus.endsWith(mRootView.getContext().getString(R.string.search_no_machines2))) {
                                    mNoMachine.setText(mRootView.getContext().getString(R.string.search_no_machines3));
                                } else if (mStatus.endsWith(mRootView.getContext().getString(R.string.search_no_machines3))) {
                                    mNoMachine.setText(mRootView.getContext().getString(R.string.search_no_machines1));
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("MachineSearchActivity", "Bizarre error..", e);
        }

        return status != -1;
    }
}
