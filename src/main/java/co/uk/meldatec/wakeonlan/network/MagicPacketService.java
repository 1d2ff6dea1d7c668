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
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import co.uk.meldatec.wakeonlan.MainActivity;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.widget.WidgetProvider;

import java.util.List;

import notification.NotificationChannels;

import model.Machine;

public final class MagicPacketService extends Service {

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public static Notification notificationFor(Companion companion, Context context, Intent intent) {
            return companion.createNotification(context, intent);
        }

        private final Notification createNotification(Context context, Intent intent) {
            String title = context.getString(R.string.wol_waking_up_devices);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannels.ensureChannels(context);
            }
            if (intent != null) {
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    extras.getLong("machineID", 100L);
                }
            }
            String arg1 = "Device";
            String text = context.getString(R.string.wol_send_packet, arg1);
            Notification notificationBuild = new androidx.core.app.l_2.d_2(context, NotificationChannels.Channel.magicPacketService.channelId).g(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 67108864)).i(title).q(title).h(text).o(R.drawable.ic_sent_status).l(true).e(true).m(true).k(true).s(System.currentTimeMillis()).r(-1).n(-2).b();
            return notificationBuild;
        }

        public final void startService(Context context, long groupId, long machineId) {
            Intent intent = new Intent(context, MagicPacketService.class);
            intent.putExtra("groupID", groupId);
            intent.putExtra("machineID", machineId);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    private final void wakeMachines(long groupID, long machineID) {
        if (machineID < 0 && groupID < 0) {
            return;
        }
        Prefs.ensureDefaults(getApplicationContext());
        List machines = l_2.e();
        if (groupID > 0) {
            Machine.Companion companion2 = Machine.companion;
            Context applicationContext = getApplicationContext();
            machines = companion2.getGroupMachines(applicationContext, l_2.b(groupID));
        } else {
            Machine.Companion companion3 = Machine.companion;
            Context applicationContext2 = getApplicationContext();
            Machine machine = companion3.getById(applicationContext2, machineID);
            if (machine != null) {
                machines = l_2.b(machine);
            }
        }
        for (Object element : machines) {
            Machine machine2 = (Machine) element;
            try {
                NetworkUtils.sendMagicPacket(getApplicationContext(), machine2.getName(), machine2.getMac(), machine2.getIp(), machine2.getPort(), machine2.getBroadcast(), machine2.getSecureOn());
                AppDatabase instance = AppDatabase.getInstance(getApplicationContext());
                long id = machine2.getId();
                instance.markAwake(id);
            } catch (Exception e) {
                Throwable th = e;
                String name = machine2.getName();
                Log.e("MagicPacketWorker", "Couldn't send packet for machine " + name, th);
            }
        }
        b0.a_2 instance2 = b0.a_2.b(getApplicationContext());
        Intent refreshIntent = new Intent("REFRESH");
        instance2.d(refreshIntent);
        if (machineID <= 0) {
            WidgetProvider.Companion companion4 = WidgetProvider.companion;
            Context applicationContext3 = getApplicationContext();
            companion4.updateWidgets(applicationContext3);
        }
    }

    private static final void runInBackground(MagicPacketService service, Intent intent) {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        service.wakeMachines(intent.getLongExtra("groupID", -1L), intent.getLongExtra("machineID", -1L));
        b0.a_2 instance = b0.a_2.b(service.getApplicationContext());
        Intent refreshIntent = new Intent("REFRESH");
        instance.d(refreshIntent);
        WidgetProvider.Companion companion2 = WidgetProvider.companion;
        Context applicationContext = service.getApplicationContext();
        companion2.updateWidgets(applicationContext);
        try {
            Thread.sleep(500L);
        } catch (Exception e2) {
        }
        service.stopForegroundNotification();
        try {
            service.stopSelf();
        } catch (Exception e3) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 34) {
            Companion companion2 = companion;
            Context applicationContext = getApplicationContext();
            ServiceCompat.startForeground(this, 256, Companion.notificationFor(companion2, applicationContext, (Intent) null), 2048);
            return;
        }
        Companion companion3 = companion;
        Context applicationContext2 = getApplicationContext();
        startForeground(1001, Companion.notificationFor(companion3, applicationContext2, (Intent) null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MagicPacket", "Sending magic packet from background..");
        if (Build.VERSION.SDK_INT >= 34) {
            Companion companion2 = companion;
            Context applicationContext = getApplicationContext();
            ServiceCompat.startForeground(this, 256, Companion.notificationFor(companion2, applicationContext, intent), 2048);
        } else {
            Companion companion3 = companion;
            Context applicationContext2 = getApplicationContext();
            startForeground(1001, Companion.notificationFor(companion3, applicationContext2, intent));
        }
        new Thread(() -> runInBackground(this, intent)).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final void stopForegroundNotification() {
        try {
            stopForeground(1);
        } catch (Exception e) {
        }
    }

}
