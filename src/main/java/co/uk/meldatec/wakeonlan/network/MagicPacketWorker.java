/*
 * Sends Wake-on-LAN packets through WorkManager jobs. Companion.enqueueWake reads either every
 * stored machine (id -1) or one machine from MachineDatabase, and enqueues one unique job per
 * machine, passing the id as input data. Each job's doWork reloads that machine's row and hands
 * its hostname, MAC, broadcast address, IP, port and SecureOn value to WolPacketSender, then marks
 * the machine woken. Afterwards it broadcasts a local "REFRESH" intent, refreshes widgets in the
 * no-specific-machine case, and clears the "pinging" preference.
 */
package co.uk.meldatec.wakeonlan.network;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import util.MachineDatabase;
import util.Prefs;
import util.WolPacketSender;

public final class MagicPacketWorker extends Worker {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        /**
         * An id of -1 selects all machines; any other value queries one row, and each row becomes
         * its own job. Any exception from the database or WorkManager is logged and swallowed, so
         * the caller gets no failure signal.
         */
        public final void enqueueWake(Context context, long machineId) {
            try {
                MachineDatabase db = MachineDatabase.getInstance(context);
                Cursor cursor;
                if (machineId == -1L) cursor = db.getAllMachines();
                else                 cursor = db.getMachine(machineId);

                try {
                    // The count check makes an empty cursor a no-op; for example, an id with no
                    // matching row enqueues nothing.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            Data data = new Data.Builder()
                                    .putLong("machineID", id)
                                    .build();
                            // The job runs expedited while quota lasts; once quota runs out it
                            // runs as ordinary work instead of being rejected.
                            WorkRequest.Builder req = new OneTimeWorkRequest.Builder(MagicPacketWorker.class)
                                    .addTag("user-mp-" + id)
                                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    .setInputData(data);
                            // The unique name is per machine, and APPEND makes a second wake for
                            // machine 7 queue behind a pending "user-mp-7" job rather than replace
                            // it.
                            WorkManager.getInstance(context)
                                    .enqueueUniqueWork("user-mp-" + id, ExistingWorkPolicy.APPEND, (OneTimeWorkRequest) req.build());
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even when building or enqueueing a
                    // request throws.
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("PingWorker", "Error scheduling ping", e);
            }
        }
    }

    public MagicPacketWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        // Prefs must be initialised before the Prefs.putBoolean call at the end of this method.
        Prefs.init(getApplicationContext());

        long machineId = getInputData().getLong("machineID", -1);
        MachineDatabase db = MachineDatabase.getInstance(getApplicationContext());
        Cursor cursor = db.getMachine(machineId);

        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Each row has its own try block, so one failed send is logged and the loop
                    // moves on; markWoken runs only if the send returned without throwing.
                    try {
                        WolPacketSender.sendMagicPacket(
                                getApplicationContext(),
                                cursor.getString(cursor.getColumnIndex("hostname")),
                                cursor.getString(cursor.getColumnIndex("mac")),
                                cursor.getString(cursor.getColumnIndex("broadcastip")),
                                cursor.getString(cursor.getColumnIndex("ip")),
                                cursor.getInt(cursor.getColumnIndex("port")),
                                cursor.getString(cursor.getColumnIndex("SecureOn"))
                        );
                        MachineDatabase.getInstance(getApplicationContext()).markWoken(cursor.getLong(cursor.getColumnIndex("_id")));
                    } catch (Exception e) {
                        Log.e("WOLWidget", "Couldn't send packet for machine " + cursor.getString(cursor.getColumnIndex("hostname")), e);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // The refresh and flag reset run even when every send failed, and success is always
        // returned, so WorkManager never retries this job.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("REFRESH"));

        if (machineId <= 0) WidgetProvider.updateWidgets(getApplicationContext());
        Prefs.putBoolean(getApplicationContext(), "pinging", false);

        return Result.success();
    }
}
