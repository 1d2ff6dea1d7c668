package co.uk.meldatec.wakeonlan.tiles;

import util.Prefs;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.WOLApplication;
import co.uk.meldatec.wakeonlan.network.MagicPacketService;
import co.uk.meldatec.wakeonlan.network.PingService;

import java.util.List;

import model.Machine;

public final class Machine2TileService extends TileService {

    public static final Companion Companion = new Companion();



    public static final class Companion{

        private Companion(){
        }

        private static final void updateComponentState(Context con){
            Machine machine;
            try{
                List machines = Machine.companion.getAll(con);
                if (machines.size() <= 1) {
                    machine = null;
                } else {
                    machine = (Machine) machines.get(1);
                }
                ComponentName componentName = new ComponentName(con, Machine2TileService.class);
                boolean disable = Prefs.getBoolean(con, "disable_quick_tiles");
                boolean isEnabled = machine != null && !disable;
                if (!WOLApplication.Companion.isForeground()) {
                    try {
                        con.getPackageManager().setComponentEnabledSetting(componentName, isEnabled ? 1 : 2, 1);
                    } catch (Exception e) {
                    }
                }
                if (isEnabled) {
                    TileService.requestListeningState(con, componentName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        public final void refreshTileStates(Context con) {
            try {
                new Thread(() -> updateComponentState(con)).start();
            } catch (Exception e) {
            }
        }
    }

    private final Machine getSecondMachine() {
        Machine.Companion companion = Machine.companion;
        Context applicationContext = getApplicationContext();
        List machines = companion.getAll(applicationContext);
        if (machines.size() <= 1) {
            return null;
        }
        Object obj = machines.get(1);
        return (Machine) obj;
    }

    private final void refreshTile() {
        if (getQsTile() == null) {
            return;
        }
        new Thread(() -> {
            updateTileAsync(this);
        }).start();
    }

    private static final void updateTileAsync(Machine2TileService service) {
        try {
            try{
                Machine s = service.getSecondMachine();

                if(s  != null){
                    //if its not null

                    //Set the labels for the qs tile
                    service.getQsTile().setLabel(s.getName());
                    service.getQsTile().setContentDescription(s.getName());

                    if(Build.VERSION.SDK_INT >= 30){
                        Tile qsTile = service.getQsTile();
                        Context applicationContext = service.getApplicationContext();
                        qsTile.setStateDescription(applicationContext.getString(R.string.wol_send_packet_short));
                    }
                    if(Build.VERSION.SDK_INT >= 29){
                        Tile qsTile2 = service.getQsTile();
                        Context applicationContext2 = service.getApplicationContext();
                        qsTile2.setSubtitle(applicationContext2.getString(R.string.wol_send_packet_short));
                    }

                    //Set the tile state
                    long pingTime = Prefs.getLong(service.getApplicationContext(), "pref_widget_poll_time");
                    if(pingTime <= 0){
                        service.getQsTile().setState(Tile.STATE_INACTIVE);
                    } else {
                        service.getQsTile().setState((s.getStatus() > 0)? Tile.STATE_ACTIVE: Tile.STATE_INACTIVE);
                    }

                    service.getQsTile().updateTile();
                    return;
                }
            }catch(Exception e){
            }

            //Set the labels for the qs tile
            service.getQsTile().setLabel("Wake On Lan 2");
            service.getQsTile().setContentDescription("");

            service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
            service.getQsTile().updateTile();
        }catch (Exception e){
            if(service.getQsTile() != null) {
                //Set the labels for the qs tile
                service.getQsTile().setLabel("Wake On Lan 2");
                service.getQsTile().setContentDescription("");

                service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
                service.getQsTile().updateTile();
            }
        }
    }

    private final void wakeMachine() {
        if (isSecure()) {
            unlockAndRun(() -> {
                wakeAfterUnlock(this);
            });
        } else {
            new Thread(() -> {
                sendWakePacket(this);
            }).start();
        }
    }

    private static final void wakeAfterUnlock(Machine2TileService service) {
        service.wakeMachine();
    }

    private static final void sendWakePacket(Machine2TileService service) {
        try {
            Machine firstMachine = service.getSecondMachine();
            if (firstMachine == null) {
                return;
            }
            Machine machine = firstMachine;
            long machineID = machine.getId();
            if (machineID > 0) {
                MagicPacketService.Companion companion = MagicPacketService.companion;
                Context applicationContext = service.getApplicationContext();
                companion.startService(applicationContext, -1, machineID);
                PingService.Companion companion2 = PingService.Companion;
                Context applicationContext2 = service.getApplicationContext();
                companion2.startFrequentChecks(applicationContext2);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        wakeMachine();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
        Prefs.putBoolean(getApplicationContext(), "TileService1Enabled", true);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Prefs.putBoolean(getApplicationContext(), "TileService1Enabled", false);
    }
}
