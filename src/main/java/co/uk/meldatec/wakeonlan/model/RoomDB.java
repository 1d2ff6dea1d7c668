/*
 * Holds the single Room database handle for the wake-on-LAN data and the upgrade steps used to
 * open older files. Companion.getDatabase builds the handle once under a lock. It registers every
 * Migration constant through its static getter and stores the result in INSTANCE through
 * setInstance, so later calls and getInstance return that same object. Each migration passes its
 * own start and end version to SchemaUpdater.update, which holds the SQL for every step, and the
 * 61 to 62 step also seeds the Machines sort column. The four abstract getters are the DAO entry
 * points callers use once the handle exists.
 */
package co.uk.meldatec.wakeonlan.model;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dao.GroupsDao;
import dao.MachinesDao;
import dao.SearchCacheDao;
import dao.WidgetDao;

import dbupdate.SchemaUpdater;

/**
 * Abstract because Room instantiates the concrete RoomDB_Impl subclass, which implements the DAO
 * getters and opens the file; callers obtain the handle through Companion.getDatabase.
 */
abstract public class RoomDB extends RoomDatabase {
    /**
     * volatile so a handle written inside getDatabase's lock is seen by threads that read it
     * through getInstance without taking the lock; it is null until the first getDatabase or
     * setInstance call.
     */
    private static volatile RoomDB INSTANCE;

    /**
     * The only Companion object, since its constructor is private; getDatabase locks on it, so
     * every caller building the database shares one lock.
     */
    public static final Companion Companion = new Companion();

    /**
     * Each DAO getter is implemented in RoomDB_Impl, which creates the DAO on first call and
     * returns that same DAO for the life of the handle.
     */
    public abstract GroupsDao getGroupsDao();
    public abstract MachinesDao getMachinesDao();
    public abstract WidgetDao getWidgetDao();
    public abstract SearchCacheDao getSearchCacheDao();

    /**
     * Every Migration below has this same body: it hands its own startVersion and endVersion to
     * SchemaUpdater.update, which decides the SQL for that range. Any exception is caught and
     * discarded, so the step returns normally and Room goes on to check the tables against the
     * expected schema, where a table left in its old shape is rejected.
     */
    private static final Migration MIGRATION_46_47 = new Migration(46, 47) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception e) {
            }
        }
    };

    private static final Migration MIGRATION_46_47_Alt = new Migration(46, 47) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {
            }
        }
    };

    private static final Migration MIGRATION_47_60 = new Migration(47, 60) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {
            }
        }
    };

    /**
     * With 2_7, 7_8, 20_24, 24_30 and 30_36, this forms the chain that carries a version-2 file up
     * to 36.
     */
    private static final Migration MIGRATION_8_20 = new Migration(8, 20) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_20_24 = new Migration(20, 24) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_24_30 = new Migration(24, 30) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_30_36 = new Migration(30, 36) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Joins the early chain to 47, from where the 47 to 61 and 61 to 62 steps finish an upgrade to
     * 62.
     */
    private static final Migration MIGRATION_36_47 = new Migration(36, 47) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };
    private static final Migration MIGRATION_2_7 = new Migration(2, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Takes 47 to 61 in one step; the run of 48_61 through 60_61 below gives each version from 48
     * to 60 its own direct step to 61, so any of them needs only that step and then 61 to 62.
     */
    private static final Migration MIGRATION_47_61 = new Migration(47, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_48_61 = new Migration(48, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_49_61 = new Migration(49, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_50_61 = new Migration(50, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_51_61 = new Migration(51, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_52_61 = new Migration(52, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_53_61 = new Migration(53, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_54_61 = new Migration(54, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_55_61 = new Migration(55, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_56_61 = new Migration(56, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_57_61 = new Migration(57, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_58_61 = new Migration(58, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_59_61 = new Migration(59, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    private static final Migration MIGRATION_60_61 = new Migration(60, 61) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Takes a version-39 file straight to the current version 62 in a single SchemaUpdater call.
     */
    private static final Migration MIGRATION_39_62 = new Migration(39, 62) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Last step up to 62; after the SchemaUpdater call it runs one statement of its own on the
     * Machines table.
     */
    private static final Migration MIGRATION_61_62 = new Migration(61, 62) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            try {
                SchemaUpdater.update(db, startVersion, endVersion);
            } catch(Exception ignored) {

            }
            // In its own try block so the sort seeding still runs when the SchemaUpdater call
            // above throws; for example a machine row with _id 7 gets mSort 7, so rows sorted by
            // mSort come out in _id order.
            try {
                // Seed the sort order from the row ids
                db.execSQL("UPDATE Machines SET mSort=_id");
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Returns the stored handle without building it, so the result is null until getDatabase or
     * setInstance has run.
     */
    public static RoomDB getInstance() {
        return INSTANCE;
    }

    /**
     * Each of these getters returns the same Migration object on every call; getDatabase reads all
     * the migrations through them when building the handle.
     */
    public static Migration getMigration_46_47_Alt() {
        return MIGRATION_46_47_Alt;
    }

    public static Migration getMigration_36_47() {
        return MIGRATION_36_47;
    }

    public static Migration getMigration_46_47() {
        return MIGRATION_46_47;
    }

    public static Migration getMigration_47_60() {
        return MIGRATION_47_60;
    }

    public static Migration getMigration_30_36() {
        return MIGRATION_30_36;
    }

    public static Migration getMigration_24_30() {
        return MIGRATION_24_30;
    }

    public static Migration getMigration_20_24() {
        return MIGRATION_20_24;
    }

    public static Migration getMigration_8_20() {
        return MIGRATION_8_20;
    }

    public static Migration getMigration_7_8() {
        return MIGRATION_7_8;
    }

    public static Migration getMigration_60_61() {
        return MIGRATION_60_61;
    }

    public static Migration getMigration_59_61() {
        return MIGRATION_59_61;
    }

    public static Migration getMigration_58_61() {
        return MIGRATION_58_61;
    }

    public static Migration getMigration_57_61() {
        return MIGRATION_57_61;
    }

    public static Migration getMigration_56_61() {
        return MIGRATION_56_61;
    }

    public static Migration getMigration_55_61() {
        return MIGRATION_55_61;
    }

    public static Migration getMigration_54_61() {
        return MIGRATION_54_61;
    }

    public static Migration getMigration_53_61() {
        return MIGRATION_53_61;
    }

    public static Migration getMigration_52_61() {
        return MIGRATION_52_61;
    }

    public static Migration getMigration_51_61() {
        return MIGRATION_51_61;
    }

    public static Migration getMigration_50_61() {
        return MIGRATION_50_61;
    }

    public static Migration getMigration_49_61() {
        return MIGRATION_49_61;
    }

    public static Migration getMigration_48_61() {
        return MIGRATION_48_61;
    }

    public static Migration getMigration_47_61() {
        return MIGRATION_47_61;
    }

    public static Migration getMigration_2_7() {
        return MIGRATION_2_7;
    }

    public static Migration getMigration_39_62() {
        return MIGRATION_39_62;
    }

    public static Migration getMigration_61_62() {
        return MIGRATION_61_62;
    }

    public static final class Companion {
        private Companion() {
        }

        // Builds the shared database instance on first use
        public RoomDB getDatabase(final Context context) {
            // Locks on the single Companion so two threads calling at once cannot both build a
            // database; because the null check sits inside the lock, only the first call builds
            // and every later call just returns INSTANCE.
            synchronized(this) {
                if (RoomDB.getInstance() == null) {
                    // Uses the application context so the handle does not keep a caller's Activity
                    // alive, and opens the file wol.db. Room links these steps by version when the
                    // file is older than 62: a version-2 file runs 2 to 7, 7 to 8, 8 to 20, 20 to
                    // 24, 24 to 30, 30 to 36, 36 to 47, then 47 to 61, because from each version
                    // Room takes the step ending highest without passing 62, and finally 61 to 62.
                    RoomDB.setInstance(Room.databaseBuilder(context.getApplicationContext(), RoomDB.class, "wol.db")
                            .addMigrations(RoomDB.getMigration_2_7(), RoomDB.getMigration_7_8(), RoomDB.getMigration_8_20(), RoomDB.getMigration_20_24()
                                    , RoomDB.getMigration_24_30(), RoomDB.getMigration_30_36(), RoomDB.getMigration_39_62(), RoomDB.getMigration_36_47(), RoomDB.getMigration_46_47(), RoomDB.getMigration_47_60(), RoomDB.getMigration_48_61(), RoomDB.getMigration_49_61(), RoomDB.getMigration_50_61(), RoomDB.getMigration_51_61(), RoomDB.getMigration_52_61(), RoomDB.getMigration_53_61(), RoomDB.getMigration_54_61(), RoomDB.getMigration_55_61(), RoomDB.getMigration_56_61(), RoomDB.getMigration_57_61(), RoomDB.getMigration_58_61(), RoomDB.getMigration_59_61(), RoomDB.getMigration_46_47_Alt(), RoomDB.getMigration_47_61(), RoomDB.getMigration_60_61(), RoomDB.getMigration_61_62())
                            .build());
                }
            }
            // Read after the lock is released, so the caller gets whatever the first call stored,
            // or whatever setInstance last put there.
            return RoomDB.getInstance();
        }
    }

    /**
     * Replaces the shared handle outright: getDatabase then returns whatever was set here instead
     * of building one, and setting null makes the next getDatabase call build a new handle.
     */
    public static void setInstance(RoomDB roomDB) {
        INSTANCE = roomDB;
    }
}
