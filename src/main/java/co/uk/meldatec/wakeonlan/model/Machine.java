package co.uk.meldatec.wakeonlan.model;

import android.content.Context;
import android.database.Cursor;

import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A device of the Machines table, as the Quick Settings tiles show and wake it.
 */
public class Machine {
    private final long id;
    private final String name;
    private final int status;
    public final String mac;
    public final String broadcastIp;
    public final String ip;
    public final int port;
    public final String secureOn;

    /**
     * These column names must match the Machines table. getColumnIndex gives -1 for a missing
     * column, and reading index -1 throws.
     */
    private Machine(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("hostname"));
        status = c.getInt(c.getColumnIndex("online"));
        mac = c.getString(c.getColumnIndex("mac"));
        broadcastIp = c.getString(c.getColumnIndex("broadcastip"));
        ip = c.getString(c.getColumnIndex("ip"));
        port = c.getInt(c.getColumnIndex("port"));
        secureOn = c.getString(c.getColumnIndex("SecureOn"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the online column: the open port, 0 for an answered ping, -1 offline, -2 other Wi-Fi
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the devices that are not being deleted, in id order
     */
    public static List<Machine> getAll(Context context) {
        // mDeleting=0 leaves out devices that are hidden while their undo is pending.
        List<Machine> machines = new ArrayList<>();
        Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase()
                .query("Machines", null, "mDeleting=0", null, null, null, "_id ASC");
        while (c.moveToNext()) {
            machines.add(new Machine(c));
        }
        // Closing here is safe because every field has already been copied out of the cursor.
        c.close();
        return machines;
    }
}
