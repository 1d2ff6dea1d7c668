/*
 * Keeps the app's device data in a local SQLite file, "wol.db": machines, groups, widgets, a
 * search cache and action tables. One shared instance comes from getInstance, which opens the
 * database straight away so that onCreate or onUpgrade runs before any query. The schema version
 * is the app's version code, and onUpgrade applies cumulative steps gated on the old version.
 * Machines and groups are soft-deleted through an mDeleting flag and purged for good when the next
 * machine or group is inserted. The list builders flatten groups and their devices into
 * MatrixCursors, with a "type" column that marks each row's kind.
 */
package co.uk.meldatec.wakeonlan.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every query opens the database through getWritableDatabase or getReadableDatabase on the one
 * shared helper. Callers own and must close every Cursor returned.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static DatabaseHelper instance;
    /**
     * Application context, set by getInstance before the database is first opened. onUpgrade
     * relies on that order, because it reads and writes preferences through this field. It is also
     * used for toasts and string resources.
     */
    private Context context;
    
    
    private DatabaseHelper(Context context) {
        // The version is the app's version code, so any update that raises the code triggers
        // onUpgrade. A lower code makes SQLiteOpenHelper call onDowngrade, which throws by
        // default.
        super(context, "wol.db", null, AppUtils.getAppVersionCode(context));
    }
    
    public static DatabaseHelper getInstance(Context context) {
        if(instance == null) {
            instance = new DatabaseHelper(context);
            // Must come before the next line, because opening the database can run onUpgrade, and
            // that code reads this context.
            instance.context = context.getApplicationContext();
            // Forces the database open so that create or upgrade runs now. The query is limited to
            // one row and closed at once.
            instance.getWritableDatabase().query("Machines",null, null, null, null,null,null,"1").close();
        }
        return instance;
    }
    
    public static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> ret = new ArrayList<String>();
        
        Cursor c = db.rawQuery("pragma table_info(" + table + ");",null);
        while(c.moveToNext()) {
            ret.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        
        return ret;
    }

    /**
     * Rebuilds a table without some columns. It renames the table to "<table>_old", creates a new
     * one with createStatement, copies the surviving columns and drops the old table.
     * createStatement must create the same table name, and it must contain every surviving column.
     * Columns that exist only in the new schema get their defaults. Example: Machines with [_id,
     * hostname, isrecent, mac] and columnsToDrop {isrecent} copies "_id,hostname,mac".
     */
    private static void dropColumns(SQLiteDatabase db, String createStatement, String table, String[] columnsToDrop) {
        List<String> currentColumns = getColumnNames(db, table);
        currentColumns.removeAll(Arrays.asList(columnsToDrop));
        String newColumns = TextUtils.join(",",currentColumns);
        String oldName = table + "_old";
        db.execSQL("ALTER TABLE "+table+" RENAME TO " + table + "_old;");
        // Runs after the rename, so the original name is free and IF NOT EXISTS still creates a
        // fresh table.
        db.execSQL(createStatement);
        db.execSQL("INSERT INTO "+table+"("+newColumns+") SELECT "+newColumns+" FROM " + table + "_old;");
        db.execSQL("DROP TABLE "+oldName+";");
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        MachinesTable.createTable(db);
        WidgetTable.createTable(db);
        GroupsTable.createTable(db);
        SearchCacheTable.createTable(db);
        ActionTable.createTable(db);
        ActionConditionsTable.createTable(db);
        ActionCommandsTable.createTable(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // May return early from its own steps after rebuilding Machines with the full current
        // schema.
        MachinesTable.upgradeTable(db,oldVersion);
        // Only alters tables at versions 8 to 23. Older installs get Widget created fresh below,
        // already with group_id.
        WidgetTable.upgradeTable(db,oldVersion);
        if(oldVersion < 2) {
            // Also seeds group 0. Existing machines get mGroup 0 from the column default, so they
            // land in it.
            GroupsTable.createTable(db);
            SearchCacheTable.createTable(db);
        }
        if(oldVersion < 3) {
            ActionTable.createTable(db);
            ActionConditionsTable.createTable(db);
            ActionCommandsTable.createTable(db);
        }
        if(oldVersion < 8) {
            WidgetTable.createTable(db);
            // Inverts the stored boolean, but only when a value has been saved. Otherwise the
            // default stays in effect.
            if(AppPreferences.hasPref(context, "pref_item_height")) {
                AppPreferences.saveBoolean(context, "pref_item_height", !AppPreferences.getBoolean(context, "pref_item_height"));
            }
            if(AppPreferences.hasPref(context, "pref_auto_ping")) {
                // Set to true only when a value already exists.
                AppPreferences.saveBoolean(context, "pref_auto_ping", true);
            }
            // Uses the db passed in. Calling getWritableDatabase inside onUpgrade would make
            // SQLiteOpenHelper throw a recursive-open error.
            clearSearchCache(db);
        }
        if(oldVersion < 30) {
            try {
                // Rewrites the comma-separated port preference without port 25. Example: "80,
                // 25,443" becomes "80, 443". Any exception leaves the preference as it was.
                String storedText = AppPreferences.getString(context, "pref_auto_ping_ports");
                if(storedText != null && storedText.trim().length() > 0) {
                    ArrayList<String> ports = new ArrayList<String>();
                    // Entries are split on commas only. Whitespace is trimmed per entry below, and
                    // empty entries are kept as they are.
                    Collections.addAll(ports, storedText.split(","));
                    
                    String cleanedPorts = "";
                    for (String sPort : ports) {
                        // Remove surrounding whitespace
                        sPort = sPort.trim();
    
                        //Strip port 25
                        if (!sPort.equalsIgnoreCase("25")) {
                            // Each kept port is followed by ", ", and the trailing separator is
                            // cut below.
                            cleanedPorts += sPort + ", ";
                        }
                    }
                    // Remove the last ", "
                    if(cleanedPorts.endsWith(", ")) {
                        // If every entry was "25", cleanedPorts stays empty, and the empty string
                        // is saved.
                        cleanedPorts = cleanedPorts.substring(0, cleanedPorts.length() - 2);
                    }
    
                    AppPreferences.saveString(context, "pref_auto_ping_ports", cleanedPorts);
                }
            }catch (Exception e) {
                
            }
            
            
        }
        
    }
    
    /* Include header rows */
    public Cursor getDeviceList() {
        // Same as the hint variant, with no hint row.
        return getDeviceListWithHint(false);
    }
    /**
     * Builds one flat cursor with Machines columns plus "type". Group headers have type 0, _id =
     * -groupId and hostname = group name. An optional hint row has type 3 and _id 100000. Devices
     * have type 1. Separators between groups have type 2 and _id = -2*groupId. Example: for group
     * 5, the header gets _id -5 and its separator -10.
     */
    public Cursor getDeviceListWithHint(boolean hint) {
        List<Object> list = new ArrayList<Object>();
        // Queried only for its column names, which define the output columns. "type" is appended
        // last.
        Cursor c = getMachinesInGroup(0);
        List<String> colNames = new ArrayList<String>();
        Collections.addAll(colNames, c.getColumnNames());
        colNames.add("type");
        MatrixCursor retCursor = new MatrixCursor(colNames.toArray(new String[colNames.size()]));
        c.close();
    
        // Holds only groups that have at least one non-deleted device, in sort order.
        Cursor gRet = getGroupList(false);
        while(gRet.moveToNext()) {
            list = new ArrayList<Object>();
            
            for (int i = 0; i < retCursor.getColumnCount(); i++) {
                if(retCursor.getColumnName(i).equals("_id")) {
                    list.add(0 - gRet.getLong(gRet.getColumnIndex("_id")));
                } else if(retCursor.getColumnName(i).equals("hostname")) {
                    list.add(gRet.getString(gRet.getColumnIndex("name")));
                }else if(retCursor.getColumnName(i).equals("type")) {
                    list.add(0);
                } else {
                    list.add(null);
                }
            }
            retCursor.addRow(list.toArray(new Object[list.size()]));
            
            // Added once, directly under the first group's header, and only when the
            // show_main_hint preference is true.
            if(hint && gRet.isFirst() && AppPreferences.getBoolean(context, "show_main_hint")) {
                list = new ArrayList<Object>();
    
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("type")) {
                        list.add(3);
                    } else if(retCursor.getColumnName(i).equalsIgnoreCase("_id")) {
                        list.add(100000L);
                    } else {
                        list.add("");
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
            
            Cursor dRet = getMachinesInGroup(gRet.getLong(gRet.getColumnIndex("_id")));
            while(dRet.moveToNext()) {
                list = new ArrayList<Object>();
    
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("type")) {
                        list.add(1);
                    } else {
                        // Index i lines up with the Machines column i, because retCursor's columns
                        // are the Machines columns in the same order, with "type" after them.
                        // Every value is copied as a string.
                        list.add(dRet.getString(i));
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
            dRet.close();
    
            // No separator follows the last group.
            if(!gRet.isLast()) {
                list = new ArrayList<Object>();
    
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("_id")) {
                        list.add(0 - (gRet.getLong(gRet.getColumnIndex("_id")) * 2));
                    } else if(retCursor.getColumnName(i).equals("type")) {
                        list.add(2);
                    } else {
                        list.add(null);
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
        }
        gRet.close();
        return retCursor;
    }
    
    /* Include header rows */
    public Cursor getFilteredDeviceList(boolean hint, String constraint) {
        List<Object> list = new ArrayList<Object>();
        Cursor c = getMachinesInGroup(0);
        List<String> colNames = new ArrayList<String>();
        Collections.addAll(colNames, c.getColumnNames());
        colNames.add("type");
        MatrixCursor retCursor = new MatrixCursor(colNames.toArray(new String[colNames.size()]));
        c.close();
        
        // Holds only groups with at least one non-deleted device whose hostname contains the
        // constraint.
        Cursor gRet = getGroupsMatching(false, constraint);
        while(gRet.moveToNext()) {
            list = new ArrayList<Object>();
            
            for (int i = 0; i < retCursor.getColumnCount(); i++) {
                if(retCursor.getColumnName(i).equals("_id")) {
                    list.add(0 - gRet.getLong(gRet.getColumnIndex("_id")));
                } else if(retCursor.getColumnName(i).equals("hostname")) {
                    list.add(gRet.getString(gRet.getColumnIndex("name")));
                }else if(retCursor.getColumnName(i).equals("type")) {
                    list.add(0);
                } else {
                    list.add(null);
                }
            }
            retCursor.addRow(list.toArray(new Object[list.size()]));
        
            if(hint && gRet.isFirst() && AppPreferences.getBoolean(context, "show_main_hint")) {
                list = new ArrayList<Object>();
            
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("type")) {
                        list.add(3);
                    } else if(retCursor.getColumnName(i).equalsIgnoreCase("_id")) {
                        list.add(100000L);
                    } else {
                        list.add("");
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
        
            // Same substring filter, so each header is followed only by its matching devices.
            Cursor dRet = searchMachinesInGroup(gRet.getLong(gRet.getColumnIndex("_id")), constraint);
            while(dRet.moveToNext()) {
                list = new ArrayList<Object>();
                
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("type")) {
                        list.add(1);
                    } else {
                        list.add(dRet.getString(i));
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
            dRet.close();
        
            if(!gRet.isLast()) {
                list = new ArrayList<Object>();
            
                for (int i = 0; i < retCursor.getColumnCount(); i++) {
                    if(retCursor.getColumnName(i).equals("_id")) {
                        list.add(0 - (gRet.getLong(gRet.getColumnIndex("_id")) * 2));
                    } else if(retCursor.getColumnName(i).equals("type")) {
                        list.add(2);
                    } else {
                        list.add(null);
                    }
                }
                retCursor.addRow(list.toArray(new Object[list.size()]));
            }
        }
        gRet.close();
        return retCursor;
    }
    
    /**
     * Includes soft-deleted rows, since there is no mDeleting filter.
     */
    public Cursor getMachines() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.query("Machines", null, null, null, null, null, "_id ASC");
    }
    
    public Cursor getMachinesInGroup(long mGroup) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Excludes soft-deleted machines. Group 0 holds machines whose mGroup was left at its
        // default.
        return db.query("Machines", null, "mGroup=? AND mDeleting=0", new String[]{String.valueOf(mGroup)}, null, null, "_id ASC");
    }
    
    public Cursor getWidgetMachines() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Gives one row per widget. A widget with no matching machine yields NULL mDeleting, which
        // fails the WHERE and so is dropped. A machine shown on two widgets appears twice.
        return  db.rawQuery("SELECT Machines.* FROM Widget LEFT JOIN Machines ON Machines._id=device_id WHERE mDeleting=0", null);
    }
    
    public Cursor getWidgetMachinesOnline() {
        SQLiteDatabase db = this.getWritableDatabase();
        // show_online is in the ON clause. Widgets without show_online=1 therefore get no machine
        // columns and are dropped by the WHERE.
        return  db.rawQuery("SELECT Machines.* FROM Widget LEFT JOIN Machines ON Machines._id=device_id AND " +
            "Widget.show_online=1 WHERE mDeleting=0", null);
    }
    
    public Cursor searchMachinesInGroup(long mGroup, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Substring match via LIKE, which SQLite compares case-insensitively for ASCII. "%" or "_"
        // inside name act as wildcards, and a null name becomes the pattern "%null%".
        return db.query("Machines", null, "mGroup=? AND mDeleting=0 AND hostname LIKE ?", new String[]{String.valueOf(mGroup), "%" + name + "%"}, null, null, "_id ASC");
    }
    
    /**
     * Counts flagged groups as existing too, since mDeleting is not checked.
     */
    public boolean groupExists(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c =  db.query("Groups", null, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        c.moveToFirst();
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }
    
    public Cursor getGroups() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Ordered by _id, unlike most group queries here, which order by sort.
        return db.query("Groups", null, "mDeleting!=1", null, null, null, "_id ASC");
    }
    
    /**
     * Builds the navigation drawer rows. The level column marks the kind: 2 for the title, 1 for
     * entries, 0 for the groups header, 4 for a spacer and 3 for buttons. Fixed rows use groupid
     * -3, -2 or -1. Rows without an icon resource carry -10 in drawable.
     */
    public Cursor getDrawerItems() {
        MatrixCursor retCursor = new MatrixCursor(new String[] {
            "_id", "item", "level", "text", "groupid", "drawable"
        });
        
        retCursor.addRow(new Object[]{0, -1, 2, "Wake On Lan", -3, -10});
        retCursor.addRow(new Object[]{1, 0, 1, context.getString(R.string.activity_main_drawer_devices), -2,
            R.drawable.ic_devices_grey600_48dp});
        
        //Add header
        retCursor.addRow(new Object[]{2, 2, 0, context.getString(R.string.activity_main_drawer_groups), -1, -10});
        
        // Group rows take _id values from 3 upward.
        int i = 3;
        Cursor groups = getGroupList(false);
        while(groups.moveToNext()) {
            retCursor.addRow(new Object[]{i++, 2, 1, groups.getString(groups.getColumnIndex("name")),
                groups.getLong(groups.getColumnIndex("_id")), -10});
        }
        
        // If no group has devices, the drawer falls back to every non-deleted group, so the groups
        // section still has entries.
        if(groups.getCount() == 0) {
            groups.close();
            groups = getGroupList(true);
            while(groups.moveToNext()) {
                retCursor.addRow(new Object[]{i++, 2, 1, groups.getString(groups.getColumnIndex("name")),
                    groups.getLong(groups.getColumnIndex("_id")), -10});
            }
        }
        
        groups.close();
        
        //Footer
        int buttonId = i + 1;
        // The spacer takes the next id, and the three buttons all share buttonId. Example: two
        // groups use ids 3 and 4, the spacer gets 5 and each button gets 6.
        retCursor.addRow(new Object[]{i, 2, 4, "", -1, -10});
        retCursor.addRow(new Object[]{buttonId, 2, 3,
            context.getString(R.string.activity_main_drawer_import_export), -1, R.drawable.ic_import_export_grey600_48dp});
        retCursor.addRow(new Object[]{buttonId, 2, 3,
            context.getString(R.string.activity_main_drawer_settings), -1, R.drawable.ic_settings_grey600_48dp});
        retCursor.addRow(new Object[]{buttonId, 2, 3,
            context.getString(R.string.activity_main_drawer_help_feedback), -1, R.drawable.ic_help_grey600_48dp});
    
        return retCursor;
    }
    
    /**
     * With showall, returns every non-deleted group with all columns. Otherwise returns _id, name
     * and a count of non-deleted machines, keeping groups with a count above zero. SQLite allows
     * the count alias in the WHERE clause. Both forms order by sort.
     */
    public Cursor getGroupList(boolean showall) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        if(showall) {
            return db.query("Groups", null, "mDeleting!=1", null, null, null, "sort ASC");
        }
        return db.rawQuery("SELECT _id,name, (SELECT count(mGroup) FROM Machines where mGroup=Groups._id and mDeleting!=1) as count from Groups where count > 0 and mDeleting!=1 ORDER BY sort ASC", new String[]{});
    }
    
    public Cursor getGroup(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Flagged groups are excluded, so a soft-deleted id returns an empty cursor.
        return db.query("Groups", null, "_id=? AND mDeleting=0", new String[] {String.valueOf(id)}, null, null, "sort ASC");
    }
    
    public Cursor getGroupsMatching(boolean showall, String constraint) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        // Only groups with a matching device are returned
        return db.rawQuery("SELECT _id,name, (SELECT count(mGroup) FROM Machines where mGroup=Groups._id and mDeleting!=1 and Machines.hostname LIKE ?) as count from Groups where " +
                            "(count > 0) and mDeleting!=1 ORDER BY sort ASC", new String[]{"%" + constraint + "%"});
    }

    /**
     * fromZero excludes group 0. With showall, all non-deleted groups are returned in sort order.
     * Otherwise only groups with non-deleted machines are returned, with no ORDER BY. Example:
     * showall=false, fromZero=true gives "where _id!=0 AND count > 0 and mDeleting!=1".
     */
    public Cursor getGroupsWithMachineCounts(boolean showall, boolean fromZero) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(showall) {
            return db.query("Groups", null, (fromZero ? "_id!=0 AND " : "") + "mDeleting" + "!=1", null, null, null, "sort ASC");
        }
    
        return db.rawQuery("SELECT _id,name, " +
            "(SELECT count(mGroup) as count FROM Machines where " +
            "mGroup=Groups._id" +
            " and mDeleting!=1) as count" +
            " from Groups where " + (fromZero ? "_id!=0 AND " : "") + "count > 0 and mDeleting!=1", new String[]{});
    }
    
    public Cursor getGroupsWithCounts() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keeps empty groups. The alias here is "counts", not "count".
        return db.rawQuery("SELECT _id,name, (SELECT count(mGroup) FROM Machines where mGroup=Groups._id and mDeleting!=1) as counts from Groups where mDeleting!=1", new String[]{});
    }
    
    public Cursor getSearchCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        // IPSORT holds each octet zero-padded to three digits, so ascending order follows numeric
        // address order.
        return db.query("SearchCache", null, null, null, null, null, "IPSORT ASC");
    }
    
    public void clearSearchCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("SearchCache",null, null);
    }
    /**
     * Overload for callers that already hold the database, such as onUpgrade.
     */
    public void clearSearchCache(SQLiteDatabase db) {
        db.delete("SearchCache",null, null);
    }
    
    public void upsertSearchCache(String name, String ip, String mac) {
        upsertSearchCache(this.getWritableDatabase(), name, ip, mac);
    }
    
    public void upsertSearchCache(SQLiteDatabase db, String name, String ip, String mac) {
        // An empty column array selects all columns, so Name can be read below.
        Cursor c = db.query("SearchCache", new String[]{}, "IP=?", new String[]{ip}, null, null, null);
        
        if(c.moveToFirst()) {
            String oldName = c.getString(c.getColumnIndex("Name"));
            if(!oldName.equalsIgnoreCase(name)) {
                if(oldName.equalsIgnoreCase(ip)) {
                    ContentValues row = new ContentValues();
                    row.put("Name",name);
                    row.put("IP",ip);
                    String[] ipParts = ip.split("\\.");
                    row.put("IPSORT",String.format("%03d%03d%03d%03d", Integer.parseInt(ipParts[0]), Integer.parseInt(ipParts[1]), Integer.parseInt(ipParts[2]), Integer.parseInt(ipParts[3])));
                    row.put("MAC", mac);
                    db.update("SearchCache", row, "IP=?", new String[]{ip});
                }
            }
        } else {
            ContentValues row = new ContentValues();
            row.put("Name",name);
            row.put("IP",ip);
            String[] ipParts = ip.split("\\.");
            row.put("IPSORT",String.format("%03d%03d%03d%03d", Integer.parseInt(ipParts[0]), Integer.parseInt(ipParts[1]), Integer.parseInt(ipParts[2]), Integer.parseInt(ipParts[3])));
            row.put("MAC", mac);
            db.insert("SearchCache", null, row);
        }
        
        c.close();
    }
    
    /**
     * Returns the lowest free machine id from 1 to 499, or -1 when none is free.
     */
    public int nextMachineId() {
        return nextId("Machines");
    }
    private int nextGroupId() {
        return nextId("Groups");
    }
    
    /**
     * Probes ids 1 to 499 one query at a time and returns the first with no row. Example: with ids
     * 1, 2 and 4 taken, it returns 3. Soft-deleted rows still hold their ids, and the insert
     * methods purge them before calling this.
     */
    private int nextId(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        for(int i = 1;i < 500;i++) {
            Cursor c = db.query(table, null, "_id=?", new String[] {String.valueOf(i)}, null, null, null);
            c.moveToFirst();
            
            if(c.getCount() == 0) {
                c.close();
                return i;
            }
            c.close();
        }
        
        return -1;
    }
    
    public Cursor getMachineByIdOrName(String value) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The same string is matched against both _id and hostname, so more than one row can come
        // back.
        return db.query("Machines", null, "_id=? OR hostname=?", new String[]{value, value}, null, null, null);
    }
    
    public Cursor getMachine(long ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("Machines", null, "_id=?", new String[] {String.valueOf(ID)}, null, null, null);
    }
    
    public Cursor getWidget(long ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("Widget", null, "_id=?", new String[] {String.valueOf(ID)}, null, null, null);
    }
    
    public Cursor getWidgets() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Omits widgets with group_id -1, the default given to existing rows when that column was
        // added.
        return db.query("Widget", null, "group_id!=-1", null, null, null, null);
    }
    
    /**
     * The caller supplies the widget's _id explicitly, overriding AUTOINCREMENT.
     */
    public void insertWidget(long widgetId, long itemID, long deviceId, int showOnline, long groupID) {
        SQLiteDatabase writer = this.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("_id",widgetId);
        row.put("item_id",itemID);
        row.put("device_id",deviceId);
        row.put("show_online",showOnline);
        row.put("group_id",groupID);
    
        writer.insert("Widget", null, row);
    }
    
    public void deleteWidget(long widgetId) {
        SQLiteDatabase writer = this.getWritableDatabase();
        writer.delete("Widget", "_id=?", new String[]{String.valueOf(widgetId)});
    }

    /**
     * Purges soft-deleted machines first, freeing their ids. A requested ID already in use, or
     * outside 0 to 9999, is reported by toast and replaced with the lowest free id. -1 means pick
     * one. The existence check runs first, so a taken out-of-range ID gets the "already a device"
     * message.
     */
    public void insertMachine(long ID, String name, String ip, String broadcastIP, String mac, int port, String secureOn, String additionalPorts, int mGroup, String lastUsed, String colour, String ssid) {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        deleteDeletedMachines();
        
        ContentValues row = new ContentValues();
        
        if(ID != -1) {
            Cursor c = getMachine(ID);
            c.moveToFirst();
            int count = c.getCount();
            c.close();
            if(count > 0) {
                try {
                    // Toast.makeText throws on a thread without a Looper. The failure is only
                    // logged, and the insert continues.
                    Toast.makeText(context, "There is already a device with the ID " + ID + "\nCreating device with a new ID...", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("DB", "Error making toast.. no butter!", e);
                }
                ID = -1;
            } else if(ID < 0 || ID > 9999) {
                try {
                    Toast.makeText(context, "Device ID number should be between 0 and 9999.", Toast.LENGTH_SHORT).show();
                }catch (Exception e) {
                    Log.e("DB", "Error making toast.. no butter!", e);
                }
                ID = -1;
            }
        }
        if(ID == -1) {
            ID = nextMachineId();
        }
        // If no id from 1 to 499 was free, _id is omitted and SQLite's AUTOINCREMENT assigns one.
        if(ID != -1)
            row.put("_id",ID);
        
        row.put("hostname",name);
        // A null ip is stored as an empty string.
        if(ip == null) {
            row.put("ip", "");
        } else {
            row.put("ip", ip);
        }
        row.put("broadcastip",broadcastIP);
        row.put("mac", mac);
        row.put("port", port);
        row.put("ping_port", additionalPorts);
        row.put("last_used", lastUsed);
        row.put("colour", colour);
        // Sort order starts equal to the id. In the fallback case above, ID is still -1, so mSort
        // is -1.
        row.put("mSort", ID);
        row.put("mGroup", mGroup);
        // New machines start with online -1.
        row.put("online", -1);
        row.put("SecureOn", secureOn);
        row.put("PingSSID", ssid);
        
        writer.insert("Machines", null, row);
    }
    
    /**
     * Unlike insertMachine, there is no duplicate or range check, and ping_port and PingSSID are
     * not written, so their column defaults apply. A duplicate _id makes insert return -1 without
     * throwing, and the row is not added.
     */
    public void insertMachineWithId(int ID, String name, String ip, String broadcastIP, String mac, int port, String secureOn, int mGroup, String lastUsed, String colour, int mSort) {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        deleteDeletedMachines();
        
        ContentValues row = new ContentValues();
        
        if(ID == -1) {
            ID = nextMachineId();
        }
        if(ID != -1)
            row.put("_id",ID);
        
        row.put("hostname",name);
        if(ip == null) {
            row.put("ip", "");
        } else {
            row.put("ip", ip);
        }
        row.put("broadcastip",broadcastIP);
        row.put("mac", mac);
        row.put("port", port);
        row.put("last_used", lastUsed);
        row.put("colour", colour);
        // mSort -1 means sort by the id.
        row.put("mSort", mSort == -1 ? ID : mSort);
        row.put("mGroup", mGroup);
        row.put("online", -1);
        row.put("SecureOn", secureOn);
        
        writer.insert("Machines", null, row);
    }
    
    /**
     * Purges flagged machines, then flagged groups along with all their machines, before choosing
     * the lowest free group id. sort mirrors the id. When no id is free, _id comes from
     * AUTOINCREMENT and sort is 1.
     */
    public void insertGroup(String groupName) {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        deleteDeletedMachines();
        deleteDeletedGroups();
        
        ContentValues row = new ContentValues();
        long id = nextGroupId();
        if(id != -1) {
            row.put("_id", id);
            row.put("sort", id);
        } else {
            row.put("sort", 1);
        }
        row.put("name", groupName);
        
        writer.insert("Groups", null, row);
    }
    
    /**
     * An explicit ID of -1 means pick the lowest free one, and an mSort of -1 means use the id, or
     * 1 when no id was free.
     */
    public void insertGroupWithId(int ID, String groupName, int mSort) {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        deleteDeletedMachines();
        deleteDeletedGroups();
        
        ContentValues row = new ContentValues();
        
        if(ID == -1) {
            ID = nextGroupId();
        }
        
        if(ID != -1) {
            row.put("_id", ID);
            row.put("sort", mSort == -1 ? ID : mSort);
        } else {
            row.put("sort", mSort == -1 ? 1 : mSort);
        }
        
        
        row.put("name", groupName);
        
        writer.insert("Groups", null, row);
    }
    
    public void updateGroup(long ID, ContentValues updatedValues) {
        SQLiteDatabase writer = this.getWritableDatabase();
        writer.update("Groups", updatedValues, "_id=?", new String[] {String.valueOf(ID)});
    }
    
    public void deleteDeletedMachines() {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        // Permanent removal of every machine flagged by setMachineDeleting.
        writer.delete("Machines", "mDeleting=?", new String[] {"1"});
    }
    
    /**
     * Undoes all pending machine deletions at once. Group flags are untouched.
     */
    public void restoreMachines() {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("mDeleting", 0);
        
        writer.update("Machines", values, "mDeleting=?", new String[] {"1"});
    }
    
    /**
     * Deletes every machine in each flagged group, whatever the machine's own flag, and then the
     * groups. Widget rows that pointed at those machines are left in place.
     */
    public void deleteDeletedGroups() {
        SQLiteDatabase writer = this.getWritableDatabase();
    
        Cursor groups = writer.query("Groups", null, "mDeleting=?", new String[] {"1"}, null, null, null);
        while(groups.moveToNext()) {
            writer.delete("Machines", "mGroup=?", new String[]{groups.getString(groups.getColumnIndex("_id"))});
        }
        groups.close();
        
        writer.delete("Groups", "mDeleting=?", new String[] {"1"});
    }
    
    /**
     * Marks every machine, including soft-deleted ones, with online -2, one update per row.
     */
    public void setAllMachinesOffline() {
        SQLiteDatabase writer = this.getWritableDatabase();
        
        Cursor machines = getMachines();
        while (machines.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("online", -2);
            updateMachine(machines.getLong(machines.getColumnIndex("_id")), values);
        }
        machines.close();
    }

    /**
     * Changes the id only when newId is not -1, differs from ID, is unused and lies in 0 to 9999.
     * In that case the Widget rows' device_id follows it. Otherwise a toast is shown, the id
     * stays, and the other fields are still saved. Example: ID 4 to a free 7 writes _id 7 and
     * moves widgets from 4 to 7.
     */
    public void updateMachine(long ID, long newId, String name, String ip, String broadcast, String mac, int port, String secureOn, String ports, int mGroup, String lastUsed, String colour, String ssid) {
        ContentValues values = new ContentValues();
        if(newId != -1 && newId != ID) {
            Cursor c = getMachine(newId);
            c.moveToFirst();
            int count = c.getCount();
            c.close();
            if(count == 0) {
                if(newId < 0 || newId > 9999) {
                    try {
                        Toast.makeText(context, "Device ID number should be between 0 and 9999.", Toast.LENGTH_SHORT).show();
                    } catch (Exception ee) {Log.e("DB", "Error making toast.. no butter!", ee);}
                } else {
                    values.put("_id", newId);

                    // Must also update widget entries (these reference device ID)
                    ContentValues widgetVals = new ContentValues();
                    widgetVals.put("device_id", newId);
                    // Runs before the machine update below.
                    getWritableDatabase().update("Widget", widgetVals, "device_id=?", new String[] {String.valueOf(ID)});
                }
            } else {
                try {
                    Toast.makeText(context, "There is already a device with the ID " + newId, Toast.LENGTH_SHORT).show();
                } catch (Exception ee) {Log.e("DB", "Error making toast.. no butter!", ee);}
            }
        }
        values.put("hostname", name);
        if(ip == null) {
            values.put("ip", "");
        } else {
            values.put("ip", ip);
        }
        values.put("broadcastip", broadcast);
        values.put("mac", mac);
        values.put("port", port);
        values.put("ping_port", ports);
        values.put("last_used", lastUsed);
        values.put("colour", colour);
        values.put("mGroup", mGroup);
        values.put("SecureOn", secureOn);
        values.put("PingSSID", ssid);
        // Matched by the old ID, so the new _id is applied in the same UPDATE as the other fields.
        updateMachine(ID, values);
    }
    
    /**
     * Soft delete. The row stays until deleteDeletedMachines runs, and restoreMachines can clear
     * the flag.
     */
    public void setMachineDeleting(long ID, boolean deleting) {
        ContentValues values = new ContentValues();
        values.put("mDeleting", deleting ? 1 : 0);

        updateMachine(ID, values);
    }
    
    /**
     * Only the group is flagged. Its machines are removed later by deleteDeletedGroups.
     */
    public void setGroupDeleting(long ID, boolean deleting) {
        ContentValues values = new ContentValues();
        values.put("mDeleting", deleting ? 1 : 0);

        updateGroup(ID, values);
    }
    
    public void updateMachine(long ID, ContentValues updatedValues) {
        SQLiteDatabase writer = this.getWritableDatabase();
        writer.update("Machines", updatedValues, "_id=?", new String[] {String.valueOf(ID)});
    }
    
    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The table name is concatenated into the SQL. VACUUM then rebuilds the file, and SQLite
        // rejects it inside a transaction.
        db.execSQL("delete from "+table);
        db.execSQL("vacuum");
    }
    
    public static class MachinesTable {
        /**
         * The full current Machines schema, also used by dropColumns to rebuild the table.
         */
        private static String createStatement = "CREATE TABLE IF NOT EXISTS Machines (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " hostname TEXT," +
                "mac TEXT," +
                "ip TEXT," +
                "broadcastip TEXT," +
                "port INTEGER," +
                "last_used TEXT," +
                "colour TEXT," +
                " mGroup INTEGER DEFAULT 0," +
                " mSort INTEGER," +
                " online INTEGER DEFAULT -1," +
                " mDeleting INTEGER DEFAULT 0," +
                " last_port INTEGER DEFAULT -1," +
                "ping_port TEXT," +
                "PingSSID TEXT," +
                "SecureOn TEXT DEFAULT '')";
        
        public static void createTable(SQLiteDatabase db) {
            db.execSQL(createStatement);
        }
        
        /**
         * version is the old schema version, and the blocks apply cumulatively, like onUpgrade.
         */
        public static void upgradeTable(SQLiteDatabase db, int version) {
            if(version < 2) {
                db.execSQL("ALTER TABLE Machines ADD COLUMN mGroup INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Machines ADD COLUMN mSort INTEGER;");
                db.execSQL("ALTER TABLE Machines ADD COLUMN mDeleting INTEGER DEFAULT 0;");
                
                // Backfills mSort with each row's own _id, matching what insertMachine writes.
                Cursor machines = db.query("Machines", new String[]{"_id"}, null, null, null, null, null);
                while(machines.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put("mSort", machines.getLong(0));
                    db.update("Machines",row, "_id=?", new String[]{String.valueOf(machines.getLong(0))});
                }
                machines.close();
                
                try {
                    // Rebuilds Machines with the full current schema, dropping isrecent. The later
                    // ALTERs would then fail on existing columns, so the method returns here.
                    // Rebuilt rows get defaults for ip, online, last_port, ping_port, PingSSID and
                    // SecureOn.
                    dropColumns(db, MachinesTable.createStatement, "Machines", new String[]{"isrecent"});
                    // Machines now has every current column
                    return;
                } catch (Exception e) {
                    // On failure, the method falls through to the ADD COLUMN steps below.
                    Log.i("DB", "Failed to drop isrecent column");
                }
            }
            if(version < 7) {
                db.execSQL("ALTER TABLE Machines ADD COLUMN ip TEXT;");
                db.execSQL("ALTER TABLE Machines ADD COLUMN online INTEGER DEFAULT -1;");
            }
            if(version < 20) {
                ContentValues row = new ContentValues();
                row.put("online", -1);
                
                // Resets online to -1 on every existing row.
                db.update("Machines", row, null, null);
                db.execSQL("ALTER TABLE Machines ADD COLUMN last_port INTEGER DEFAULT -1;");
                db.execSQL("ALTER TABLE Machines ADD COLUMN ping_port TEXT;");
            }
            if(version < 25) {
                db.execSQL("ALTER TABLE Machines ADD COLUMN SecureOn TEXT DEFAULT '';");
            }
            if(version < 30) {
                db.execSQL("ALTER TABLE Machines ADD COLUMN PingSSID TEXT DEFAULT '';");
            }
        }
    }

    /**
     * Each call also inserts group 0 "Bookmarked" with sort -1, so it sorts ahead of groups
     * created by insertGroup, whose sort is 1 or more. If row 0 already exists, insert returns -1
     * without throwing.
     */
    public static class GroupsTable {
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Groups (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " name TEXT," +
                    "sort INTEGER," +
                    "mDeleting INTEGER DEFAULT 0)");

            ContentValues row = new ContentValues();
            row.put("_id",0);
            row.put("name","Bookmarked");
            row.put("sort",-1);
            db.insert("Groups",null,row);
        }
    }
    
    public static class SearchCacheTable {
        public static void createTable(SQLiteDatabase db) {
            // IPSORT has INTEGER affinity, so the zero-padded strings from upsertSearchCache are
            // stored as numbers. Their order is unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS SearchCache (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " Name TEXT," +
                    "IP TEXT," +
                    "MAC TEXT," +
                    "IPSORT INTEGER)");
        }
    }
    
    public static class ActionTable {
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Action (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " Name TEXT)");
        }
    }
    public static class ActionConditionsTable {
        public static void createTable(SQLiteDatabase db) {
            // _id is a plain INTEGER with no uniqueness, so several rows can share one value.
            db.execSQL("CREATE TABLE IF NOT EXISTS ActionConditions (_id INTEGER, cType TEXT,cTriggersOn TEXT,cParams TEXT)");
        }
    }
    public static class ActionCommandsTable {
        public static void createTable(SQLiteDatabase db) {
            // _id is not unique here either, and cOrder is TEXT, so ordering by it compares
            // strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS ActionCommands (_id INTEGER, cOrder TEXT,cType TEXT,cData TEXT)");
        }
    }
    public static class WidgetTable {
        public static void createTable(SQLiteDatabase db) {
            // The _id is AUTOINCREMENT, but insertWidget always supplies its own.
            db.execSQL("CREATE TABLE IF NOT EXISTS Widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER," +
                "device_id INTEGER," +
                "group_id INTEGER," +
                "show_online INTEGER)");
        }
        
        public static void upgradeTable(SQLiteDatabase db, int version) {
            // Below version 8 there is no Widget table yet; onUpgrade creates it with group_id
            if(version >= 8 && version < 24) {
                // Existing widgets get group_id -1, which getWidgets leaves out.
                db.execSQL("ALTER TABLE Widget ADD COLUMN group_id INTEGER DEFAULT -1;");
            }
        }
    }
}
