/*
 * Opens the SQLite file, creates or checks its four tables, and hands out the DAOs for the
 * database declared in RoomDB. createOpenHelper wraps a RoomOpenHelper delegate for schema version
 * 62 in the configured SQLite helper. A new file gets createAllTables, while an existing one is
 * migrated and then checked column by column in onValidateSchema. createInvalidationTracker names
 * the same four tables so observers hear about changes, and each DAO getter builds its DAO on
 * first call and reuses it afterwards.
 */
package co.uk.meldatec.wakeonlan.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.GroupsDao;
import dao.GroupsDao_Impl;
import dao.MachinesDao;
import dao.MachinesDao_Impl;
import dao.SearchCacheDao;
import dao.SearchCacheDao_Impl;
import dao.WidgetDao;
import dao.WidgetDao_Impl;

/**
 * Room.databaseBuilder in RoomDB instantiates this class; the DAO fields below start null and are
 * filled by the getters at the end.
 */
public final class RoomDB_Impl extends RoomDB {
  /**
   * Each cached DAO is written while holding the lock on this object and read without it, which is
   * why these fields are volatile.
   */
  private volatile GroupsDao _groupsDao;

  private volatile MachinesDao _machinesDao;

  private volatile WidgetDao _widgetDao;

  private volatile SearchCacheDao _searchCacheDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // RoomOpenHelper compares 62 with the file's stored version to choose between creating,
    // migrating or only validating. The first string after the delegate must equal the hash that
    // createAllTables writes into room_master_table, or opening an existing file fails Room's
    // identity check.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(62) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // No column has NOT NULL or a default, matching the notNull false entries in
        // onValidateSchema; a change to any column here must be mirrored there, or validation
        // rejects the file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Machines` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `hostname` TEXT, `mac` TEXT, `broadcastip` TEXT, `ip` TEXT, `port` INTEGER, `colour` TEXT, `online` INTEGER, `last_used` TEXT, `mGroup` INTEGER, `mSort` INTEGER, `mDeleting` INTEGER, `last_port` INTEGER, `ping_port` TEXT, `SecureOn` TEXT, `PingSSID` TEXT, `wake_count` INTEGER, `latency` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Groups` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `sort` INTEGER, `wake_count` INTEGER, `mDeleting` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SearchCache` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT, `IP` TEXT, `MAC` TEXT, `IPSORT` INTEGER, `latency` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `item_id` INTEGER, `device_id` INTEGER, `show_online` INTEGER, `group_id` INTEGER)");
        // Room's bookkeeping table, kept apart from the four data tables and not removed by
        // dropAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so running this again overwrites the
        // hash rather than adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '41fa151164ab6e77f956ec5d820fb848')");
      }

      // Used when Room falls back to rebuilding the file; it drops the four data tables and then
      // tells each registered callback.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Machines`");
        _db.execSQL("DROP TABLE IF EXISTS `Groups`");
        _db.execSQL("DROP TABLE IF EXISTS `SearchCache`");
        _db.execSQL("DROP TABLE IF EXISTS `Widget`");
        // mCallbacks can be null when no callbacks were added to the builder, and getDatabase adds
        // none.
        if (RoomDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = RoomDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            RoomDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (RoomDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = RoomDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            RoomDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection first so the invalidation tracker and the callbacks after it
        // work with a usable database.
        RoomDB_Impl.this.mDatabase = _db;
        // Prepares change tracking for the four tables listed in createInvalidationTracker.
        RoomDB_Impl.this.internalInitInvalidationTracker(_db);
        if (RoomDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = RoomDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            RoomDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text-search sync triggers before any migration runs, so schema
        // changes are not blocked by them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table in turn and compares it with what
        // TableInfo.read finds in the file. The first mismatch returns an invalid result naming
        // the table with both layouts, which Room turns into an error when opening. In each
        // Column, the fourth argument is the primary key position: 1 for _id, 0 for every other
        // column.
        final HashMap<String, TableInfo.Column> _columnsMachines = new HashMap<String, TableInfo.Column>(18);
        _columnsMachines.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsMachines.put("hostname", new TableInfo.Column("hostname", "TEXT", false, 0, null, 1));
        _columnsMachines.put("mac", new TableInfo.Column("mac", "TEXT", false, 0, null, 1));
        _columnsMachines.put("broadcastip", new TableInfo.Column("broadcastip", "TEXT", false, 0, null, 1));
        _columnsMachines.put("ip", new TableInfo.Column("ip", "TEXT", false, 0, null, 1));
        _columnsMachines.put("port", new TableInfo.Column("port", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("colour", new TableInfo.Column("colour", "TEXT", false, 0, null, 1));
        _columnsMachines.put("online", new TableInfo.Column("online", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("last_used", new TableInfo.Column("last_used", "TEXT", false, 0, null, 1));
        _columnsMachines.put("mGroup", new TableInfo.Column("mGroup", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("mSort", new TableInfo.Column("mSort", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("mDeleting", new TableInfo.Column("mDeleting", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("last_port", new TableInfo.Column("last_port", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("ping_port", new TableInfo.Column("ping_port", "TEXT", false, 0, null, 1));
        _columnsMachines.put("SecureOn", new TableInfo.Column("SecureOn", "TEXT", false, 0, null, 1));
        _columnsMachines.put("PingSSID", new TableInfo.Column("PingSSID", "TEXT", false, 0, null, 1));
        _columnsMachines.put("wake_count", new TableInfo.Column("wake_count", "INTEGER", false, 0, null, 1));
        _columnsMachines.put("latency", new TableInfo.Column("latency", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMachines = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMachines = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMachines = new TableInfo("Machines", _columnsMachines, _foreignKeysMachines, _indicesMachines);
        final TableInfo _existingMachines = TableInfo.read(_db, "Machines");
        // TableInfo.equals compares column names, affinity, nullability and key position, plus
        // foreign keys and indices, which are both empty here.
        if (! _infoMachines.equals(_existingMachines)) {
          return new RoomOpenHelper.ValidationResult(false, "Machines(co.uk.meldatec.wakeonlan.model.Machine).\n"
                  + " Expected:\n" + _infoMachines + "\n"
                  + " Found:\n" + _existingMachines);
        }
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(5);
        _columnsGroups.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsGroups.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0, null, 1));
        _columnsGroups.put("wake_count", new TableInfo.Column("wake_count", "INTEGER", false, 0, null, 1));
        _columnsGroups.put("mDeleting", new TableInfo.Column("mDeleting", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroups = new TableInfo("Groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(_db, "Groups");
        if (! _infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "Groups(co.uk.meldatec.wakeonlan.model.Group).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchCache = new HashMap<String, TableInfo.Column>(6);
        _columnsSearchCache.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsSearchCache.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
        _columnsSearchCache.put("IP", new TableInfo.Column("IP", "TEXT", false, 0, null, 1));
        _columnsSearchCache.put("MAC", new TableInfo.Column("MAC", "TEXT", false, 0, null, 1));
        _columnsSearchCache.put("IPSORT", new TableInfo.Column("IPSORT", "INTEGER", false, 0, null, 1));
        _columnsSearchCache.put("latency", new TableInfo.Column("latency", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchCache = new TableInfo("SearchCache", _columnsSearchCache, _foreignKeysSearchCache, _indicesSearchCache);
        final TableInfo _existingSearchCache = TableInfo.read(_db, "SearchCache");
        if (! _infoSearchCache.equals(_existingSearchCache)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchCache(co.uk.meldatec.wakeonlan.model.SearchCache).\n"
                  + " Expected:\n" + _infoSearchCache + "\n"
                  + " Found:\n" + _existingSearchCache);
        }
        final HashMap<String, TableInfo.Column> _columnsWidget = new HashMap<String, TableInfo.Column>(5);
        _columnsWidget.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsWidget.put("item_id", new TableInfo.Column("item_id", "INTEGER", false, 0, null, 1));
        _columnsWidget.put("device_id", new TableInfo.Column("device_id", "INTEGER", false, 0, null, 1));
        _columnsWidget.put("show_online", new TableInfo.Column("show_online", "INTEGER", false, 0, null, 1));
        _columnsWidget.put("group_id", new TableInfo.Column("group_id", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidget = new TableInfo("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
        final TableInfo _existingWidget = TableInfo.read(_db, "Widget");
        if (! _infoWidget.equals(_existingWidget)) {
          return new RoomOpenHelper.ValidationResult(false, "Widget(co.uk.meldatec.wakeonlan.model.Widget).\n"
                  + " Expected:\n" + _infoWidget + "\n"
                  + " Found:\n" + _existingWidget);
        }
        // Reached only when all four tables matched their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "41fa151164ab6e77f956ec5d820fb848", "ec138533bd5bb7277a9bef5e312fac43");
    // Opens the file under the name set on the builder, wol.db in RoomDB, with the delegate above
    // as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration; getDatabase sets none, so Room's default
    // framework-backed factory is used.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no full-text shadow tables and no views, both maps are empty and only the four named
    // tables are watched.
    final HashMap<String, Set<String>> _shadowTablesMap = new HashMap<String, Set<String>>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Machines","Groups","SearchCache","Widget");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing; Room
    // checks these against converters supplied on the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GroupsDao.class, GroupsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MachinesDao.class, MachinesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WidgetDao.class, WidgetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SearchCacheDao.class, SearchCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are empty and every upgrade
    // goes through the Migration objects registered in RoomDB.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public GroupsDao getGroupsDao() {
    // The unlocked read returns at once after the first call, and the second check inside the lock
    // stops two threads from each creating a GroupsDao_Impl.
    if (_groupsDao != null) {
      return _groupsDao;
    } else {
      synchronized(this) {
        if(_groupsDao == null) {
          _groupsDao = new GroupsDao_Impl(this);
        }
        return _groupsDao;
      }
    }
  }

  @Override
  public MachinesDao getMachinesDao() {
    // Same lazy, locked creation as getGroupsDao, for the machines DAO.
    if (_machinesDao != null) {
      return _machinesDao;
    } else {
      synchronized(this) {
        if(_machinesDao == null) {
          _machinesDao = new MachinesDao_Impl(this);
        }
        return _machinesDao;
      }
    }
  }

  @Override
  public WidgetDao getWidgetDao() {
    // Same lazy, locked creation as getGroupsDao, for the widget DAO.
    if (_widgetDao != null) {
      return _widgetDao;
    } else {
      synchronized(this) {
        if(_widgetDao == null) {
          _widgetDao = new WidgetDao_Impl(this);
        }
        return _widgetDao;
      }
    }
  }

  @Override
  public SearchCacheDao getSearchCacheDao() {
    // Same lazy, locked creation as getGroupsDao, for the search cache DAO.
    if (_searchCacheDao != null) {
      return _searchCacheDao;
    } else {
      synchronized(this) {
        if(_searchCacheDao == null) {
          _searchCacheDao = new SearchCacheDao_Impl(this);
        }
        return _searchCacheDao;
      }
    }
  }
}
