/*
 * Builds Room's open helper and invalidation tracker from two lists that each subclass supplies:
 * its table names and its CREATE statements. RoomOpenHelper's delegate runs the statements to
 * create the tables, drops the listed tables when they are recreated, and on open records the
 * database and starts invalidation tracking. The tracker, the drop and clearAllTables all use only
 * tableNames, so that list must name every table the statements create.
 */
package app.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;

/**
 * The part of a Room database that Room's annotation processor would generate, written by hand:
 * the database's _Impl class (which Room.databaseBuilder loads by name) only names its tables and
 * their CREATE statements. Version 1; the identity hash follows the statements.
 */
public abstract class HandWrittenDatabase extends RoomDatabase {

    protected abstract String[] tableNames();

    /**
     * Run in array order; reordering them or changing any character of them changes the hash
     * passed to RoomOpenHelper.
     */
    protected abstract String[] createStatements();

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (String sql : createStatements()) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String table : tableNames()) {
                    // IF EXISTS lets this run when some listed tables were never created.
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored before tracking starts because the tracker works through
                // that database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, Integer.toHexString(Arrays.hashCode(createStatements())));
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, tableNames());
    }

    @Override
    public void clearAllTables() {
        assertNotMainThread();
        // All DELETEs run in one transaction, so either every listed table is emptied or, if one
        // fails, none is.
        beginTransaction();
        try {
            for (String table : tableNames()) {
                getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
