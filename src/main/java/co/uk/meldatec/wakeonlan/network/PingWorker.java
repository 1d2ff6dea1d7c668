/*
 * Checks whether stored machines are reachable and saves the results in RoomDB.
 * Companion.startPing runs pingMachines on a new thread. pingMachines enqueues one unique one-time
 * job per machine, or marks each machine unreachable at once when no network is available.
 * schedulePeriodicPing registers a single "background-ping" periodic job based on the poll
 * preference. doWork starts a PingTask with a PingCallback for the requested machine, or for every
 * machine when polling is enabled. It waits until every task stops running, then clears "pinging",
 * broadcasts "REFRESH" and, for all-machine runs, refreshes widgets and quick-settings tiles.
 */
package co.uk.meldatec.wakeonlan.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.service.quicksettings.TileServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.uk.meldatec.wakeonlan.model.RoomDB;
import co.uk.meldatec.wakeonlan.tiles.Machine1TileService;
import co.uk.meldatec.wakeonlan.tiles.Machine2TileService;
import co.uk.meldatec.wakeonlan.tiles.Machine3TileService;
import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import entity.Machine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.PingTask;
import util.Prefs;

import v5.m_2;

public final class PingWorker extends Worker {

    public static final Companion Companion = new Companion();

    public PingWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        Prefs.init(getApplicationContext());

        // The periodic request built in schedulePeriodicPing sets no input data, so it arrives
        // here as -1, the all-machines case.
        long machineId = getInputData().getLong("machineID", -1);

        RoomDB db = RoomDB.Companion.getInstance(getApplicationContext());
        Collection<Machine> machines = db.machineDao().getAll();

        // With a positive id the full list is filtered down to the matching machine; a machine
        // whose id is null is never selected.
        if (machineId > 0) {
            Collection<Machine> all = machines;
            machines = new ArrayList<>();
            for (Machine machine : all) {
                Long idOfMachine = machine.getId();
                if (idOfMachine != null && idOfMachine == machineId) {
                    machines.add(machine);
                }
            }
        }
        List<PingTask> tasks = new ArrayList();
        Iterator<Machine> it = machines.iterator();

        // In the all-machines case tasks start only if this poll time is positive; for example, id
        // -1 with poll 0 starts nothing, and the worker just refreshes the UI.
        long poll = Prefs.getLong(getApplicationContext(), "pref_widget_poll_time");

        while(it.hasNext()) {
            Machine machine = it.next();
            if (machineId > 0 || poll > 0) {
                PingTask task = new PingTask(machine, new PingCallback(machine, db));
                tasks.add(task);
                task.start(getApplicationContext());
            }
        }

        // wait while any ping task is still running
        boolean anyRunning;
        // Checks every 50 ms whether any task's isRunning is true. The loop has no limit of its
        // own and ends only when all tasks report not running.
        do {
            Iterator<PingTask> taskIterator;
            anyRunning = false;
            if (!tasks.isEmpty()) {
                taskIterator = tasks.iterator();

                while(true) {
                    if (!taskIterator.hasNext()) {
                        break;
                    }

                    PingTask task = taskIterator.next();
                    if (task.isRunning()) {
                        anyRunning = true;
                        break;
                    }
                }
            }
            if (!anyRunning) {
                break;
            }

            try {
                Thread.sleep(50);
                continue;
            } catch (InterruptedException ex) {
                // An interrupt during the sleep is rethrown unchecked, so doWork ends with an
                // exception instead of returning success.
                throw new RuntimeException(ex);
            }
        } while(anyRunning);

        // These steps run only after every task has stopped, so listeners that refresh on
        // "REFRESH" see the results PingCallback saved.
        Prefs.putBoolean(getApplicationContext(), "pinging", false);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("REFRESH"));
        if (machineId <= 0) {
            WidgetProvider.updateWidgets(getApplicationContext());

            try {
                // Quick-settings tiles exist from API 24 (N); any exception from these requests is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TileServiceCompat.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), Machine1TileService.class));
                    TileServiceCompat.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), Machine2TileService.class));
                    TileServiceCompat.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), Machine3TileService.class));
                }
            } catch (Exception e) {
                // tile refresh failures are ignored
            }
        }

        return Result.success();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * A positive id loads one machine; any other value loads all. The poll value is part of
         * the unique name, so an immediate request (poll 0) and a delayed one for the same machine
         * are separate jobs. KEEP ignores a repeat request while a job with that name still
         * exists.
         */
        private static final void pingMachines(Context con, long machineID, long poll) {
            try {
                RoomDB db = RoomDB.Companion.getInstance(con);
                List<Machine> machines;

                if (machineID > 0L) machines = m_2.c(db.machineDao().get(machineID));
                else                machines = db.machineDao().getAll();

                // Network availability is checked once before the loop, so every machine takes the
                // same branch.
                boolean canPing = Prefs.Network.isAvailable(con);
                for (Machine machine : machines) {
                    if (canPing) {
                        WorkRequest.Builder req = new OneTimeWorkRequest.Builder(PingWorker.class)
                                .addTag("user-ping-" + machine.getId() + "-" + poll);

                        Data data = new Data.Builder()
                                .putLong("machineID", machine.getId() != null ? machine.getId() : -1L)
                                .build();
                        req.setInputData(data);

                        // A positive poll delays the job by that many seconds; otherwise it is
                        // expedited while quota lasts and runs as ordinary work after that.
                        if (poll > 0) req.setInitialDelay(poll, TimeUnit.SECONDS);
                        else          req.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

                        WorkManager.getInstance(con).enqueueUniqueWork(
                                "user-ping-" + machine.getId() + "-" + poll,
                                ExistingWorkPolicy.KEEP,
                                (OneTimeWorkRequest) req.build());
                    } else {
                        WorkManager.getInstance(con).a("user-ping-" + machine.getId() + "-" + poll);
                        // With no network the machine is marked directly, using the same state -2
                        // and time -1 that PingCallback.onFailure(false) writes. The flag is
                        // cleared and REFRESH broadcast once for each machine.
                        machine.setPingState(-2);
                        machine.setPingTime(-1);
                        db.machineDao().update(machine);
                        Prefs.putBoolean(con, "pinging", false);
                        LocalBroadcastManager.getInstance(con).sendBroadcast(new Intent("REFRESH"));
                    }
                }

            } catch (Exception e) {
                Log.e("PingWorker", "Error scheduling ping", e);
            }
        }

        public final void startPing(Context con, long machineID, long poll) {
            // Database reads and enqueueing run off the caller's thread, so this returns at once;
            // errors are only logged inside pingMachines.
            new Thread(() -> pingMachines(con, machineID, poll)).start();
        }

        public final void schedulePeriodicPing(Context con) {
            try {
                WorkManager.getInstance(con).a("background-ping");

                long poll = Prefs.getLong(con, "pref_widget_poll_time");

                // Poll values from 1 to 899 seconds are raised to 900, WorkManager's 15-minute
                // minimum period, and saved back as a string; for example, 300 becomes 900. Zero
                // or negative schedules nothing here.
                if (1L <= poll && poll < 900L) {
                    Prefs.putString(con, "pref_widget_poll_time", "900");
                    poll = 900;
                }

                if (poll > 0) {
                    Constraints constraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .c(true)
                            .build();

                    // The job repeats every poll seconds with a 15-minute flex window and waits
                    // one full period before its first run. It needs a connected network, and
                    // UPDATE applies the new settings to any existing "background-ping" job.
                    PeriodicWorkRequest request =
                            new PeriodicWorkRequest.Builder(
                                            PingWorker.class, poll, TimeUnit.SECONDS,
                                            15L, TimeUnit.MINUTES)
                                    .addTag("background-ping")
                                    .setInitialDelay(poll, TimeUnit.SECONDS)
                                    .setConstraints(constraints)
                                    .build();
                    WorkManager.getInstance(con)
                            .enqueueUniquePeriodicWork("background-ping", ExistingPeriodicWorkPolicy.UPDATE, request);
                }
            } catch (Exception e) {
                // scheduling failures are ignored
            }
        }
    }
}
