/*
 * Backs a Quick Settings tile tied to the first machine in the saved list. When the tile starts
 * listening or is added, refreshTile reads the list on a background thread and sets the label,
 * descriptions and active or inactive state. When no machine can be shown, it sets a placeholder
 * label and marks the tile unavailable. A tap sends a magic packet to that machine, asking for an
 * unlock first when the lock screen is secure, and then starts the widget ping window. Adding or
 * removing the tile stores a TileService0Enabled flag in preferences.
 */
package co.uk.meldatec.wakeonlan.tiles;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.model.Machine;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;
import co.uk.meldatec.wakeonlan.widget.WidgetPingService;

import java.util.List;

public final class Machine1TileService extends TileService {

    /**
     * Uses list position 0. An empty list gives null, which updateTileAsync shows as unavailable
     * and sendWakePacket ignores.
     */
    private final Machine getFirstMachine() {
        List<Machine> machines = Machine.getAll(getApplicationContext());
        if (machines.size() <= 0) {
            return null;
        }
        return machines.get(0);
    }

    private final void refreshTile() {
        // There is no tile object while the service is not bound to one, so there is nothing to
        // update.
        if (getQsTile() == null) {
            return;
        }
        // The machine list is read off the main thread.
        new Thread(() -> {
            updateTileAsync(this);
        }).start();
    }

    /**
     * Uses two layers of catch. The inner one catches errors while filling in the machine's
     * details and falls through to the placeholder. The outer one catches failures in the
     * placeholder path and retries it only when a tile is still present.
     */
    private static final void updateTileAsync(Machine1TileService service) {
        try {
            try {
                Machine machine = service.getFirstMachine();
                if (machine != null) {
                    service.getQsTile().setLabel(machine.getName());
                    service.getQsTile().setContentDescription(machine.getName());

                    // setStateDescription needs API 30 and setSubtitle needs API 29, so each call
                    // is guarded separately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        service.getQsTile().setStateDescription(service.getApplicationContext().getString(R.string.wol_send_packet_short));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        service.getQsTile().setSubtitle(service.getApplicationContext().getString(R.string.wol_send_packet_short));
                    }

                    // A poll time of zero or less means status polling is off, so the tile stays
                    // inactive. A positive value such as 15 makes the tile active when getStatus()
                    // is above 0. A non-numeric value throws and ends at the unavailable
                    // placeholder.
                    long widgetUpdateTime = Long.parseLong(AppPreferences.getString(service.getApplicationContext(), "pref_widget_poll_time"));
                    if (widgetUpdateTime <= 0) {
                        service.getQsTile().setState(Tile.STATE_INACTIVE);
                    } else {
                        service.getQsTile().setState(machine.getStatus() > 0 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    }
                    service.getQsTile().updateTile();
                    // Returning here skips the placeholder below.
                    return;
                }
            } catch (Exception e) {
            }
            service.getQsTile().setLabel("Wake On Lan 1");
            service.getQsTile().setContentDescription("");
            service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
            service.getQsTile().updateTile();
        } catch (Exception e) {
            if (service.getQsTile() != null) {
                service.getQsTile().setLabel("Wake On Lan 1");
                service.getQsTile().setContentDescription("");
                service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
                service.getQsTile().updateTile();
            }
        }
    }

    private final void wakeMachine() {
        // On a secure lock screen, unlockAndRun asks the user to unlock before running the action.
        if (isSecure()) {
            unlockAndRun(() -> {
                wakeAfterUnlock(this);
            });
        } else {
            // Sending runs on a new thread so the click callback returns at once.
            new Thread(() -> {
                sendWakePacket(this);
            }).start();
        }
    }

    /**
     * After unlocking, wakeMachine runs again and checks isSecure once more before sending.
     */
    private static final void wakeAfterUnlock(Machine1TileService service) {
        service.wakeMachine();
    }

    private static final void sendWakePacket(Machine1TileService service) {
        try {
            Machine machine = service.getFirstMachine();
            if (machine == null) {
                return;
            }
            // Only machines with an id above 0 are sent a packet.
            if (machine.getId() > 0) {
                NetworkUtils.wakeDevice(service.getApplicationContext(), machine.getName(), machine.mac, machine.broadcastIp, machine.ip, machine.port, machine.secureOn);
                WidgetPingService.startRepeatWindow(service.getApplicationContext());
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
        // The key suffix 0 matches this tile's list position.
        AppPreferences.saveBoolean(getApplicationContext(), "TileService0Enabled", true);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        AppPreferences.saveBoolean(getApplicationContext(), "TileService0Enabled", false);
    }
}
