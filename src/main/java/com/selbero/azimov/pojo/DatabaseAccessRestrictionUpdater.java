/*
 * Keeps an Allowed table that holds one access decision per event. The constructor creates the
 * table if a database exists. resetTable, when forced or while the pref flag is unset, drops and
 * recreates the table in a transaction, reads each event that has an access_restriction, asks the
 * product's validator for a status per event and inserts one row per event. The flag is then set,
 * so later unforced calls do nothing. If the database is closed or locked or the event table is
 * missing, nothing runs and the flag stays unset, so the next call tries again.
 */
package com.selbero.azimov.pojo;

import android.content.Context;
import android.database.Cursor;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class updates the Allowed table
 * needed for Access restrictions.
 * It updates only if pref_has_run_restrictions is false
 * or a reset is forced.
 */
public class DatabaseAccessRestrictionUpdater {
    /**
     * Once true, only a forced reset rebuilds the table.
     */
    private static final String PREF_HAS_RUN_RESTRICTIONS = "pref_has_run_restrictions";
    /**
     * The three column indexes follow the SELECT order in createEventsList: serial, access_effect,
     * access_restriction.
     */
    private final int COL_ACCESS_RESTRICTION = 2;
    private final int COL_ACCESS_EFFECT = 1;
    private final int COL_SERIAL = 0;
    /**
     * Filled by createEventsList, then read by processEvents and markInvalid in that order.
     */
    private ArrayList<EventWithRestriction> mEventsList;
    private final Context mContext;

    public DatabaseAccessRestrictionUpdater() {
        this.mContext = Controller.getContext();
        // The table is created here whatever the pref flag says; only its contents depend on
        // resetTable.
        if (canRun()) {
            createAllowedTable();
        }
    }

    public SqliteDB getDatabase() {
        return Database.getDB();
    }

    private void createAllowedTable() {
        // Checks the live schema so a table dropped in this session is seen as missing.
        if (!SqliteDB.tableExistNoCache(getDatabase(), "Allowed")) {
            getDatabase().execSQL("CREATE TABLE Allowed( id TEXT PRIMARY KEY, allowed INTEGER, type TEXT  )");
        }
    }


    public void resetTable(boolean force) {
        if (force || !Prefs.getInstance().get(PREF_HAS_RUN_RESTRICTIONS, false)) {
            if (!dbIsClose() && canRun() && hasEventTable()) {
                Log.d(this, "Setting up the allowed table");
                SqliteDB db = getDatabase();
                try {
                    // Drop and create share one transaction; the inserts in updateDb run
                    // afterwards in their own transaction.
                    db.beginTransaction();
                    dropAllowedTable();
                    createAllowedTable();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                updateDb();
                // The flag is set even when no event had a restriction and the table stays empty.
                Prefs.getInstance().put(PREF_HAS_RUN_RESTRICTIONS, true);
            }
        }
    }

    private boolean hasEventTable() {
        return SqliteDB.tableExistNoCache(getDatabase(), "event");
    }

    private boolean dbIsClose() {
        SQLiteDatabase sqlLiteDB = null;
        SqliteDB db = getDatabase();
        if (db != null) {
            sqlLiteDB = db.getSQLiteDatabase();
        }
        // True when there is no database handle, it is closed, or another thread holds its lock.
        return sqlLiteDB == null ||
                sqlLiteDB.isOpen() == false ||
                db.getSQLiteDatabase().isDbLockedByOtherThreads();
    }


    private void dropAllowedTable() {
        getDatabase().execSQL("DROP TABLE IF EXISTS Allowed");
    }

    private void updateDb() {
        if (canRun()) {
            createEventsList();
            // With no restricted events nothing is validated or written.
            if (mEventsList.size() > 0) {
                processEvents();
                markInvalid();
            }
        }
    }

    private boolean canRun() {
        return getDatabase() != null;
    }

    /**
     * Inserts a row for every event in the list, whatever its status; the allowed column holds
     * each event's accessColumnValue().
     */
    private void markInvalid() {
        SqliteDB db = getDatabase();
        try {
            db.beginTransaction();
            for (EventWithRestriction event : mEventsList) {
                getDatabase().execSQL(
                        "INSERT INTO Allowed(id,allowed,type)" +
                                " VALUES (?,?,?)",
                        String.valueOf(event.getSerial()),
                        String.valueOf(event.accessColumnValue()),
                        event.getType());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createEventsList() {
        // Events with a null access_restriction are never read, so they get no row in Allowed.
        String sql = "SELECT serial, access_effect,access_restriction  FROM event " +
                "WHERE access_restriction IS NOT NULL";
        Cursor cursor = getDatabase().query(sql);
        mEventsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long serial = cursor.getLong(COL_SERIAL);
            String accessEffectValue = cursor.getString(COL_ACCESS_EFFECT);
            String accessRestriction = cursor.getString(COL_ACCESS_RESTRICTION);
            EventWithRestriction eventWithRestriction =
                    new EventWithRestriction(serial, accessRestriction, accessEffectValue);
            mEventsList.add(eventWithRestriction);
        }
        cursor.close();
    }

    private void processEvents() {
        AccessRestrictionValidator accessRestrictionValidator =
                Product.getInstance().getAccessRestrictionValidator();
        for (EventWithRestriction e : mEventsList) {
            // Each status is stored on its event, where markInvalid later reads it through
            // accessColumnValue().
            DataObjectStatus status = accessRestrictionValidator.valid(e);
            e.setDataObjectStatus(status);
        }
    }
}
