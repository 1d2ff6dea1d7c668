/*
 * Runs as a foreground service that sends Wake-on-LAN magic packets to one saved machine, or to
 * every machine in a group, and then tells the app's screens and widgets to refresh. Callers use
 * Companion.startService, which puts groupID and machineID extras on an Intent and starts the
 * service in the foreground. onCreate and onStartCommand each post the notification built by
 * createNotification, and onStartCommand passes the Intent to a new worker thread. That thread
 * pauses, calls wakeMachines, broadcasts REFRESH, updates widgets, pauses again, removes the
 * notification and stops the service.
 */
package co.uk.meldatec.wakeonlan.network;

import util.AppDatabase;
import util.NetworkUtils;
import util.Prefs;

import J2.l_2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.uk.meldatec.wakeonlan.MainActivity;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import java.util.List;

import notification.NotificationChannels;

import model.Machine;

public final class MagicPacketService extends Service {

    /**
     * Single shared Companion through which the static helpers below are reached.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Static entry point for building the notification; the intent may be null, as it is when
         * onCreate calls this.
         */
        public static Notification notificationFor(Companion companion, Context context, Intent intent) {
            return companion.createNotification(context, intent);
        }

        private final Notification createNotification(Context context, Intent intent) {
            String title = context.getString(R.string.wol_waking_up_devices);
            // Notification channels exist only from API 26, so they are created here before the
            // channel id is used below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.ensureChannels(context);
            }
            if (intent != null) {
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    extras.getLong("machineID", 100L);
                }
            }
            // The body text fills its format argument with the fixed word Device, not with a
            // machine name.
            String text = context.getString(R.string.wol_send_packet, "Device");
            // The notification uses the magic-packet channel, and tapping it opens MainActivity
            // through an immutable PendingIntent with request code 0.
            return new androidx.core.app.l_2.d_2(context, NotificationChannels.Channel.magicPacketService.channelId).g(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).i(title).q(title).h(text).o(R.drawable.ic_sent_status).l(true).e(true).m(true).k(true).s(System.currentTimeMillis()).r(-1).n(-2).b();
        }

        /**
         * Both ids are always sent. wakeMachines uses groupId whenever it is positive, so pass a
         * value of zero or less for whichever id is not wanted. startForegroundService requires a
         * prompt startForeground call, which onCreate and onStartCommand provide.
         */
        public final void startService(Context context, long groupId, long machineId) {
            Intent intent = new Intent(context, MagicPacketService.class);
            intent.putExtra("groupID", groupId);
            intent.putExtra("machineID", machineId);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Chooses the targets: a positive groupID wins, otherwise machineID is looked up. For example,
     * groupID 3 with machineID 7 wakes only group 3's machines, and groupID -1 with machineID 7
     * wakes machine 7 alone. groupID 0 with machineID -1 passes the guard and then looks up id -1.
     */
    private final void wakeMachines(long groupID, long machineID) {
        // Both ids are negative when no target was given, since the worker thread reads missing
        // extras as -1.
        if (machineID < 0 && groupID < 0) {
            return;
        }
        Prefs.ensureDefaults(getApplicationContext());
        List machines = l_2.e();
        if (groupID > 0) {
            machines = Machine.companion.getGroupMachines(getApplicationContext(), l_2.b(groupID));
        } else {
            Machine machine = Machine.companion.getById(getApplicationContext(), machineID);
            // An unknown machine id leaves the starting list unchanged, so nothing is sent.
            if (machine != null) {
                machines = l_2.b(machine);
            }
        }
        // Each machine is sent separately. If a send throws, the error is logged and the loop
        // moves on, so only machines whose send did not throw are marked awake.
        for (Object element : machines) {
            Machine machine = (Machine) element;
            try {
                NetworkUtils.sendMagicPacket(getApplicationContext(), machine.getName(), machine.getMac(), machine.getIp(), machine.getPort(), machine.getBroadcast(), machine.getSecureOn());
                AppDatabase.getInstance(getApplicationContext()).markAwake(machine.getId());
            } catch (Exception e) {
                Log.e("MagicPacketWorker", "Couldn't send packet for machine " + machine.getName(), e);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("REFRESH"));
        // Widgets are refreshed here only when no single machine id was given (machineID of zero
        // or less).
        if (machineID <= 0) {
            WidgetProvider.companion.updateWidgets(getApplicationContext());
        }
    }

    /**
     * Worker body, run on its own thread. Its fixed order is: pause, send, notify the UI and
     * widgets, pause, drop the notification, then stop.
     */
    private static final void runInBackground(MagicPacketService service, Intent intent) {
        try {
            // An interruption during either pause is caught, and the sequence carries on.
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        // Missing extras default to -1, which wakeMachines treats as no target.
        service.wakeMachines(intent.getLongExtra("groupID", -1L), intent.getLongExtra("machineID", -1L));
        // The REFRESH broadcast and widget update run again here on every start, whatever
        // wakeMachines did.
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(new Intent("REFRESH"));
        WidgetProvider.companion.updateWidgets(service.getApplicationContext());
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        // The notification is removed before stopSelf; failures in either call are caught so the
        // thread always ends.
        service.stopForegroundNotification();
        try {
            service.stopSelf();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 34 the foreground type must be passed. This uses the short-service type with
        // notification id 256; older versions use id 1001 with no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, 256, Companion.notificationFor(companion, getApplicationContext(), null), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            return;
        }
        startForeground(1001, Companion.notificationFor(companion, getApplicationContext(), null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MagicPacket", "Sending magic packet from background..");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Each start command posts the foreground notification again, this time with the start
            // intent, so every startForegroundService call is answered.
            ServiceCompat.startForeground(this, 256, Companion.notificationFor(companion, getApplicationContext(), intent), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(1001, Companion.notificationFor(companion, getApplicationContext(), intent));
        }
        // Every start gets its own thread, so two quick starts send concurrently.
        new Thread(() -> runInBackground(this, intent)).start();
        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed, so an interrupted send is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start intents.
        return null;
    }

    private final void stopForegroundNotification() {
        try {
            // STOP_FOREGROUND_REMOVE also clears the notification. Any exception is caught so that
            // stopSelf still runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
        }
    }

}
