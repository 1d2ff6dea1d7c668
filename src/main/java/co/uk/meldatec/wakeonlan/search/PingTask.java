/*
 * Checks whether saved machines are reachable, in the background, and records each one's online
 * state in the database. pingMachines first broadcasts to pause the periodic pinger. It then reads
 * either every device (group id -2) or one group's machines, splits the rows into up to ten index
 * slices, and starts one thread per slice, each with its own cursor. It polls once a second until
 * all threads have ended, then re-enables the pinger, broadcasts REFRESH and updates the widgets.
 * onPostExecute hands off to onPingFinished, which clears running and posts one more REFRESH from
 * the UI thread.
 */
package co.uk.meldatec.wakeonlan.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;
import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import java.util.ArrayList;

public class PingTask extends AsyncTask<Void, Void, Void> {
    /**
     * Either -2, which selects every device, or the id passed to getMachinesInGroup for a single
     * group.
     */
    private long groupId;
    /**
     * Set true when the task is built, and cleared both at the end of pingMachines and again in
     * onPingFinished.
     */
    public boolean running = false;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private Context appContext;

    @Override
    protected Void doInBackground(Void... voids) {
        return pingMachines(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onPingFinished(aVoid);
    }

    public PingTask(View rootView, long groupId) {
        this.groupId = groupId;

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        running = true;
        this.rootView = rootView;

        // The broadcasts and the widget update in pingMachines use this application context rather
        // than the view's context.
        appContext = rootView.getContext().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before pingMachines starts, so the spinner shows for the whole
        // scan.
        refreshLayout.setRefreshing(true);
    }

    protected Void pingMachines(Void... voids) {
        // An alarmReceiver broadcast with runtimer false pauses the periodic pinger while this
        // scan runs. The matching broadcast with runtimer true is sent only after every slice
        // thread has finished.
        Intent i = new Intent("alarmReceiver");
        i.putExtra("runtimer", false);
        // Stop ping service
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);

        DatabaseHelper mDb = DatabaseHelper.getInstance(appContext);
        ArrayList<Thread> threadList = new ArrayList<>();

        // A group id of -2 means all machines
        if (groupId == -2L) {
            Cursor mCursor = mDb.getDeviceListWithHint(false);
            mCursor.moveToFirst();

            int cursorCount = mCursor.getCount();
            // Slice size is a tenth of the row count, rounded down, with a floor of 1. With 25
            // rows the size is 2: threads cover 0-2, 2-4 up to 16-18, and the tenth is stretched
            // to 18-25. With 5 rows the size is 1: five single-row threads start, and the sixth
            // pass breaks because from equals the count. Zero rows start no thread.
            int intSearch = cursorCount / 10;
            if (intSearch < 1) {
                intSearch = 1;
            }

            mCursor.moveToPosition(-1);
            // Only the row count is needed here. Each thread opens its own cursor, so no cursor is
            // shared between threads.
            mCursor.close();

            int intTo = 0;
            for (int n = 0; n < 10; n++) {
                final int from = intTo;
                int rawTo = from + intSearch > cursorCount ? cursorCount : from + intSearch;
                if (from >= cursorCount) break;

                // Make sure that last thread always finishes at the last machine
                if (n == 9 && rawTo < cursorCount) {
                    rawTo = cursorCount;
                }

                final int to = rawTo;

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        DatabaseHelper mDb = DatabaseHelper.getInstance(refreshLayout.getContext());

                        // Each thread runs the same query again and relies on it returning rows in
                        // the same order, so that positions from..to match the slice computed
                        // above.
                        Cursor mCursor = mDb.getDeviceListWithHint(false);
                        for (int x = from; x < to; x++) {
                            mCursor.moveToPosition(x);

                            int mType = mCursor.getInt(mCursor.getColumnIndex("type"));

                            try {
                                // Only rows of type 1 are probed. Other rows in the slice keep
                                // their stored online value.
                                if (mType == 1) {
                                    int mAlive;

                                    String mIpAddr = mCursor.getString(mCursor.getColumnIndex("ip"));
                                    String mPingSsid = mCursor.getString(mCursor.getColumnIndex("PingSSID"));
                                    int mPingPort = mCursor.getInt(mCursor.getColumnIndex("last_port"));

                                    int mTempPort;
                                    String mRealTempPort = mCursor.getString(mCursor.getColumnIndex("ping_port"));

                                    try {
                                        // A missing or non-numeric ping_port becomes -1 before it
                                        // is passed to checkHostStatus.
                                        mTempPort = (mRealTempPort != null ? Integer.parseInt(mRealTempPort) : -1);
                                    } catch (Exception e) {
                                        mTempPort = -1;
                                    }

                                    // Check port numbers
                                    mAlive = NetworkUtils.checkHostStatus(refreshLayout.getContext(), mIpAddr, mPingPort, mTempPort, mPingSsid);

                                    // Update device
                                    mAlive = mIpAddr == null || mIpAddr.trim().length() == 0 ? -1 : mAlive;
                                    // checkHostStatus returning -1 means not alive. A null or
                                    // blank ip is forced to -1 whatever the probe returned.
                                    Log.d("PingTask", mCursor.getString(mCursor.getColumnIndex("hostname")) + (mAlive != -1 ? " is alive" : " isn't alive"));

                                    // A non-negative result is written as the online value and
                                    // also as last_port, so the next pass reads it back as
                                    // mPingPort.
                                    ContentValues cv = new ContentValues();

                                    // Update machines alive state
                                    cv.put("online", mAlive);

                                    // Update port
                                    if (mAlive > -1) {
                                        cv.put("last_port", mAlive);
                                    }

                                    mDb.updateMachine(mCursor.getLong(mCursor.getColumnIndex("_id")), cv);
                                }
                            } catch (Exception e) {
                                // Any failure while probing this row marks it offline (-1) instead
                                // of leaving its previous state.
                                Log.e("PingTask", "Couldn't ping " + mCursor.getString(mCursor.getColumnIndex("hostname")), e);

                                // Set as offline afterwards
                                ContentValues cv = new ContentValues();
                                cv.put("online", -1);

                                mDb.updateMachine(mCursor.getLong(mCursor.getColumnIndex("_id")), cv);
                            }
                        }

                        mCursor.close();
                    }
                });
                thread.start();

                threadList.add(thread);

                intTo += intSearch;
            }
        } else {
            // Uses the same slicing as the all-devices branch, but over the group's machines and
            // with no type check, so every row in the group is probed.
            Cursor mCursor = mDb.getMachinesInGroup(groupId);
            mCursor.moveToFirst();

            int cursorCount = mCursor.getCount();
            int intSearch = cursorCount / 10;
            if (intSearch < 1) {
                intSearch = 1;
            }

            mCursor.moveToPosition(-1);
            mCursor.close();

            int intTo = 0;
            for (int n = 0; n < 10; n++) {
                final int from = intTo;
                int rawTo = from + intSearch > cursorCount ? cursorCount : from + intSearch;
                if (from >= cursorCount) break;

                // Make sure that last thread always finishes at the last machine
                if (n == 9 && rawTo < cursorCount) {
                    rawTo = cursorCount;
                }

                final int to = rawTo;

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        DatabaseHelper mDb = DatabaseHelper.getInstance(refreshLayout.getContext());

                        // Like the all-devices branch, this re-runs the group query per thread and
                        // depends on a stable row order for its slice positions.
                        Cursor mCursor = mDb.getMachinesInGroup(groupId);
                        for (int x = from; x < to; x++) {
                            mCursor.moveToPosition(x);

                            try {
                                int mAlive;

                                String mIpAddr = mCursor.getString(mCursor.getColumnIndex("ip"));
                                String mPingSsid = mCursor.getString(mCursor.getColumnIndex("PingSSID"));
                                int mPingPort = mCursor.getInt(mCursor.getColumnIndex("last_port"));

                                int mTempPort;
                                String mRealTempPort = mCursor.getString(mCursor.getColumnIndex("ping_port"));

                                try {
                                    mTempPort = (mRealTempPort != null ? Integer.parseInt(mRealTempPort) : -1);
                                } catch (Exception e) {
                                    mTempPort = -1;
                                }

                                // Check port numbers
                                mAlive = NetworkUtils.checkHostStatus(refreshLayout.getContext(), mIpAddr, mPingPort, mTempPort, mPingSsid);

                                // Update device
                                mAlive = mIpAddr == null || mIpAddr.trim().length() == 0 ? -1 : mAlive;
                                Log.d("PingTask", mCursor.getString(mCursor.getColumnIndex("hostname")) + (mAlive != -1 ? " is alive" : " isn't alive"));

                                ContentValues cv = new ContentValues();

                                // Update machines alive state
                                cv.put("online", mAlive);

                                // Update port
                                if (mAlive > -1) {
                                    cv.put("last_port", mAlive);
                                }

                                mDb.updateMachine(mCursor.getLong(mCursor.getColumnIndex("_id")), cv);
                            } catch (Exception e) {
                                Log.e("PingTask", "Couldn't ping " + mCursor.getString(mCursor.getColumnIndex("hostname")), e);

                                // Set as offline afterwards
                                ContentValues cv = new ContentValues();
                                cv.put("online", -1);

                                mDb.updateMachine(mCursor.getLong(mCursor.getColumnIndex("_id")), cv);
                            }
                        }

                        mCursor.close();
                    }
                });
                thread.start();

                threadList.add(thread);

                intTo += intSearch;
            }
        }

        // Threads are not joined. This thread checks isAlive once, then sleeps a second between
        // checks, so the resume and refresh broadcasts follow the last thread by up to a second.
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
            } catch (Exception e) {
                Log.e("PingService", "Error sleeping thread", e);
            }

            threadRunning = false;
            for(Thread thread : threadList) {
                if (thread.isAlive()) {
                    threadRunning = true;
                    break;
                }
            }
        }

        // Resume pinger
        i = new Intent("alarmReceiver");
        // Re-enables the pinger that was paused at the start, now that no slice thread is still
        // updating rows.
        i.putExtra("runtimer", true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);

        // Refresh main activity
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("REFRESH"));

        // Send refresh broadcast to widgets
        WidgetProvider.updateAllWidgets(appContext);

        // Cleared here on the background thread before returning; onPingFinished clears it again
        // on the UI thread.
        running = false;

        return null;
    }

    /**
     * Stop the loading spinner on the activity & send off a refresh broadcast
     */
    protected void onPingFinished(Void aVoid) {
        // Runs on the UI thread after pingMachines returns. The REFRESH posted here through the
        // refresh layout is a second one, following the REFRESH already sent from the background
        // thread.
        super.onPostExecute(aVoid);

        running = false;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(refreshLayout.getContext()).sendBroadcast(new Intent("REFRESH"));
                return;
            }
        });
    }
}
