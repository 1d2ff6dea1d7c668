/*
 * Runs a short-lived foreground service that checks whether the saved machines respond, stores
 * each machine's status, refreshes the app, widgets and tiles, and then stops itself. The
 * companion functions start the service from a new thread, and they schedule one-shot RTC alarms
 * that fire a broadcast to WidgetUpdateReceiver. When the app is not in the foreground, each ping
 * cycle sets the next alarm itself: every 10 seconds until the "repeatuntilmillis" deadline
 * passes, then at the "pref_widget_poll_time" interval. Within a run, onStartCommand puts the
 * service in the foreground and starts a worker thread. That thread runs runPingCycle, which calls
 * pingMachines and then finishPinging.
 */
package co.uk.meldatec.wakeonlan.network

import A0.PingTask
import A0.Prefs
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.uk.meldatec.wakeonlan.MainActivity
import co.uk.meldatec.wakeonlan.R
import co.uk.meldatec.wakeonlan.WOLApplication
import co.uk.meldatec.wakeonlan.tiles.Machine1TileService
import co.uk.meldatec.wakeonlan.tiles.Machine2TileService
import co.uk.meldatec.wakeonlan.tiles.Machine3TileService
import co.uk.meldatec.wakeonlan.widget.WidgetProvider
import co.uk.meldatec.wakeonlan.widget.WidgetUpdateReceiver
import o0.NotificationChannels
import q0.Machine

/** Background service that pings machines to determine their online/offline status and sends broadcast. */
class PingService : Service() {

    companion object {

        private const val LOG_TAG = "PingService"

        /**
         * Returns at once, because the start request is made on a new thread.
         */
        fun startPingInBackground(con: Context) {
            Thread { startForegroundPing(con) }.start()
        }

        private fun startForegroundPing(con: Context) {
            val pingIntent = Intent(con, PingService::class.java)
            pingIntent.putExtra("foreground", true)
            // After this call the service must call startForeground soon, which both onCreate and
            // onStartCommand do.
            ContextCompat.startForegroundService(con, pingIntent)
            Log.d(LOG_TAG, "Started for foreground use.")
        }

        /**
         * The interval is in milliseconds. A value of zero or less schedules nothing, so a poll
         * setting of 0 turns off background checks.
         */
        fun scheduleCheck(con: Context, intervalMillis: Long) {
            if (intervalMillis <= 0) {
                return
            }
            Thread { scheduleAlarm(con, intervalMillis) }.start()
        }

        /**
         * The intent and request code are the same on every call, so FLAG_UPDATE_CURRENT returns a
         * matching PendingIntent. A new alarm then replaces the earlier one, and cancelAlarm can
         * find it.
         */
        private fun getUpdatePendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, WidgetUpdateReceiver::class.java)
            return PendingIntent.getBroadcast(
                context,
                1005,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /**
         * When no machines are loaded, no alarm is set.
         */
        private fun scheduleAlarm(con: Context, interval: Long) {
            val machines = Machine.loadMachines(con)
            if (machines.isEmpty()) {
                return
            }
            val alarmManager = con.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = getUpdatePendingIntent(con)
            try {
                // RTC is a wall-clock, non-waking alarm that fires only once, so the next alarm
                // has to be set by a later ping cycle.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pendingIntent)
                Log.d(LOG_TAG, "Scheduled background online status checks... Interval=${interval}ms")
            } catch (e: SecurityException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun cancelAlarm(con: Context) {
            val am = con.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = getUpdatePendingIntent(con)
            am.cancel(pendingIntent)
            // Cancelling the PendingIntent as well means a later getUpdatePendingIntent call
            // creates a fresh one.
            pendingIntent.cancel()
            Log.d(LOG_TAG, "Cancelled background online status checks.")
        }

        /**
         * A failure in ensureDefaults is ignored so that scheduling still runs.
         */
        fun scheduleFromSettings(con: Context) {
            try {
                Prefs.ensureDefaults(con)
            } catch (_: Exception) {
                // Ignore
            }

            try {
                val pollTimeStr = Prefs.getString(con, "pref_widget_poll_time")
                // For example, "" becomes "600", which gives 600 seconds and 600000 ms. "abc"
                // fails toLongOrNull and falls back to 600. "0" gives 0, so scheduleCheck sets no
                // alarm.
                val pollTime = pollTimeStr.ifEmpty { "600" }.toLongOrNull() ?: 600L
                scheduleCheck(con, pollTime * 1000)
            } catch (_: NumberFormatException) {
                scheduleCheck(con, 600000)
            }
        }

        /**
         * Stores a deadline one minute ahead on the elapsedRealtime clock and schedules the first
         * check in 10 seconds. Background cycles keep rescheduling at 10 seconds until that
         * deadline passes.
         */
        fun startFrequentChecks(con: Context) {
            val prefs = con
            Prefs.putLong(prefs, "repeatuntilmillis", SystemClock.elapsedRealtime() + (60 * 1000))
            scheduleCheck(con, 10000L)
            Log.d(LOG_TAG, "Started frequent online status checks.")
        }

        /**
         * Runs on the worker thread started by onStartCommand. In the foreground it uses every
         * loaded machine with a non-empty address; otherwise it uses the loadMachines list.
         */
        private fun runPingCycle(service: PingService) {
            try {
                val machines = if (WOLApplication.isInForeground) {
                    Machine.loadAllMachines(service.applicationContext)
                        .filter { it.address.isNotEmpty() }
                } else {
                    Machine.loadMachines(service.applicationContext)
                }

                // The next alarm is set before pinging, so it is already in place even if pinging
                // throws.
                if (!WOLApplication.isInForeground) {
                    val pingUntil = Prefs.getLong(service.applicationContext, "repeatuntilmillis")
                    // If the deadline was set 60000 ms after some start time, a cycle 30000 ms
                    // after that start reschedules in 10 seconds. A missing or zero value falls
                    // through to the else branch.
                    if (pingUntil > 0 && SystemClock.elapsedRealtime() < pingUntil) {
                        scheduleCheck(service.applicationContext, 10000L)
                    } else {
                        // Once the deadline has passed, the key is removed and the regular
                        // interval from settings takes over.
                        Prefs.remove(service.applicationContext, "repeatuntilmillis")
                        scheduleFromSettings(service.applicationContext)
                    }
                }

                if (machines.isEmpty()) {
                    service.finishPinging()
                    return
                }

                service.pingMachines(machines)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached after pinging finishes or after a caught exception.
            service.finishPinging()
        }

        /**
         * Called back by each PingTask. It maps isOnline to status 10 or -1, then saves the
         * machine. A null machine changes nothing.
         */
        private fun updateMachine(service: PingService, machine: Machine?) {
            machine?.let {
                if (it.isOnline) {
                    it.status = 10
                } else {
                    it.status = -1
                }
            }
            machine?.let { it.pingResult = it.pingResult }
            machine?.let { it.save(service.applicationContext) }
        }

        private fun buildNotification(context: Context): Notification {
            val title = context.getString(R.string.checking_online_status)
            // On O and later the channel is created first, because the builder refers to its id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.createChannels(context)
            }
            val message = context.getString(R.string.contacting_your_machines)

            return NotificationCompat.Builder(context, NotificationChannels.Channel.pingService.id)
                .g(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .i(title)
                .q(title)
                .h(message)
                .o(R.drawable.ic_megaphone_24)
                .l(true)
                .e(true)
                .m(true)
                .k(true)
                .s(System.currentTimeMillis())
                .r(-1)
                .n(-2)
                .b()
        }
    }

    /**
     * Entering the foreground here keeps within the deadline set by startForegroundService. The
     * newer branch also passes a service type.
     */
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                256,
                buildNotification(applicationContext),
                1 shl 11,
            )
        } else {
            startForeground(1005, buildNotification(applicationContext))
        }
    }

    /**
     * This repeats the foreground call because onStartCommand runs for every start request, while
     * onCreate does not run again for a service that already exists.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i(LOG_TAG, "Service started")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                256,
                buildNotification(applicationContext),
                1 shl 11,
            )
        } else {
            startForeground(1005, buildNotification(applicationContext))
        }

        // The cycle runs on its own thread, since onStartCommand runs on the main thread and
        // pingMachines sleeps while it waits.
        Thread { runPingCycle(this) }.start()
        // If the system kills the service, it is not restarted; only a later alarm or start
        // request runs it again.
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /** Pings all machines in order at once, waits until every ping has finished and updates their status in storage. */
    private fun pingMachines(machines: List<Machine>) {
        val context = applicationContext

        Prefs.ensureDefaults(context)

        if (machines.isEmpty()) {
            return
        }

        // In the background, a poll setting of zero or less skips pinging, which matches how
        // scheduleCheck treats that value.
        val timeoutSeconds = Prefs.getLongSetting(context, "pref_widget_poll_time")
        if (!WOLApplication.isInForeground && timeoutSeconds <= 0) {
            return
        }

        // Tasks are started in ascending order value. Sorting is stable, so machines with equal
        // order keep their list order.
        val sortedMachines = machines.sortedWith(PingOrderComparator())

        val tasks = sortedMachines.map { machine ->
            PingTask(machine) { updateMachine(this, it) }
        }
        tasks.forEach { it.start(applicationContext) }

        // This blocks the worker thread, checking every 50 ms until no task reports running.
        while (tasks.any { it.isRunning() }) {
            Thread.sleep(50)
        }
    }

    private fun stopForegroundNotification() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (all: Exception) {
            // ignore
        }
    }

    /**
     * Clears the "pinging" flag, sends a local "REFRESH" broadcast, redraws widgets and, only in
     * the background, refreshes the three tiles. It then removes the notification and stops the
     * service. A failure in the first block skips the rest of that block, but the later steps
     * still run.
     */
    private fun finishPinging() {
        try {
            Prefs.putBoolean(applicationContext, "pinging", false)

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("REFRESH"))

            WidgetProvider.updateWidgets(applicationContext)
        } catch (_: Exception) {
            // ignore
        }

        if (!WOLApplication.isInForeground) {
            try {
                Machine1TileService.refreshTileStates(applicationContext)
                Machine2TileService.refreshTileStates(applicationContext)
                Machine3TileService.refreshTileStates(applicationContext)
            } catch (_: Exception) {
                // ignore
            }
        }

        try {
            stopForegroundNotification()
        } catch (_: Exception) {
            // Ignore
        }
        try {
            stopSelf()
        } catch (please: Exception) {
            // Ignore.
        }
    }

    /**
     * Orders machines by their order field, lowest first.
     */
    private class PingOrderComparator : Comparator<Machine> {
        override fun compare(a: Machine, b: Machine): Int {
            return compareValues(a.order, b.order)
        }
    }
}
