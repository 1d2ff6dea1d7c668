/*
 * Implements PingListener for one Machine and writes each ping outcome into it, then saves it with
 * machineDao().update. A response stores the port as ping state along with the elapsed time. A
 * failure stores state -1 or -2, depending on the flag, and time -1.
 */
package co.uk.meldatec.wakeonlan.network;

import android.util.Log;

import co.uk.meldatec.wakeonlan.model.RoomDB;

import entity.Machine;

import util.PingListener;

public final class PingCallback implements PingListener {
    final Machine machine;
    final RoomDB db;

    PingCallback(Machine machine, RoomDB db) {
        this.machine = machine;
        this.db = db;
    }

    @Override
    public void onResponse(int port, long timeTaken) {
        machine.setPingState(port);
        machine.setPingTime(timeTaken);
        // Only 1 to 65535 becomes the remembered ping port; for example, port 0 is kept as the
        // state but leaves the ping port unchanged.
        if (1 <= port && port < 65536) {
            Integer portInMachine = machine.getPingPort();
            if (portInMachine == null || port != portInMachine) {
                machine.setPingPort(port);
            }
        }

        db.machineDao().update(machine);
        Log.i("Ping", "Machine#" + machine.getId() + " responded on port " + port + " in " + timeTaken + "ms");
    }

    @Override
    public void onFailure(boolean port) {
        if (port) {
            machine.setPingState(-1);
        } else {
            machine.setPingState(-2);
        }

        machine.setPingTime(-1);
        db.machineDao().update(machine);
    }
}
