/*
 * Keeps a local activity log in the LOCALLOG table. writeEntry inserts an action and message row,
 * then prunes rows whose TIMESTAMP is at or before the cutoff from retentionCutoff, which is one
 * month back. createAdapter reads every row newest first, keeps them in logRows and binds them to
 * a SimpleAdapter for the list cell layout. Each call opens its own database through
 * DatabaseHelper and closes it before returning.
 */
package com.talvero.rmappsuite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DatabaseLog {

    public List<HashMap<String, String>> logRows;
    public SimpleAdapter logAdapter;

    public DatabaseLog() {
    }

    public void log(String action, String message) {

        writeEntry(action, message);
    }

    /**
     * Static so it can be called without an instance; log simply delegates here. Any exception
     * from opening, inserting or pruning is caught inside, so a logging call never throws to its
     * caller.
     */
    public static void writeEntry(String action, String message) {
        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues nameValues = new ContentValues();
            nameValues.put("ACTION", action);
            nameValues.put("MESSAGE", message);
            db.insert("LOCALLOG", null, nameValues);

            //Now delete any entries older than one month
            String[] whereArgs = retentionCutoff();
            // Compares TIMESTAMP as text against the cutoff string, so a row is removed when its
            // stored value sorts at or before it; the same one-element array is bound to both the
            // count and the delete.
            long entries = DatabaseUtils.queryNumEntries(db, "LOCALLOG", "TIMESTAMP <= ?", whereArgs);
            if (entries > 0) {
                db.delete("LOCALLOG", "TIMESTAMP <= ?", whereArgs);
            }

            db.close();
        } catch (Exception ex) {}
    }

    public SimpleAdapter createAdapter(Context ctx) {

        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getWritableDatabase();

            String query = "";
            // datetime(TIMESTAMP, 'localtime') turns the stored value, read by SQLite as UTC, into
            // device local time, and the alias keeps the TIMESTAMP name so the column lookup below
            // still finds it.
            query = "SELECT _ID, ACTION, MESSAGE, datetime(TIMESTAMP, 'localtime') as TIMESTAMP";
            query += " FROM LOCALLOG ORDER BY _ID DESC";
            Cursor cursorLogs = db.rawQuery(query, null);

            // Replaced on every call, so each adapter gets a fresh list; the map keys used here
            // must match the from-array given to SimpleAdapter.
            logRows = new ArrayList<HashMap<String, String>>();
            if (cursorLogs.moveToFirst()) {
                do {
                    HashMap<String, String> lr = new HashMap<String, String>();
                    lr.put("systemID", cursorLogs.getString(cursorLogs.getColumnIndex("_ID")));
                    lr.put("action", cursorLogs.getString(cursorLogs.getColumnIndex("ACTION")));
                    lr.put("message", cursorLogs.getString(cursorLogs.getColumnIndex("MESSAGE")));
                    lr.put("timestamp", cursorLogs.getString(cursorLogs.getColumnIndex("TIMESTAMP")));
                    logRows.add(lr);
                } while (cursorLogs.moveToNext());
            }
            cursorLogs.close();
            db.close();

            //List View Adapter
            logAdapter = new SimpleAdapter(ctx, logRows, R.layout.database_log_cell,
                    new String[]{"timestamp", "message", "action"},
                    new int[]{R.id.txtHeader, R.id.txtDataA, R.id.txtDataB});

            // The adapter maps timestamp, message and action onto txtHeader, txtDataA and
            // txtDataB, in that order.
            return logAdapter;

        } catch (Exception ex) {
            // On any failure the trace is printed and null is returned, so callers must check for
            // null before attaching the result to a list.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Gives now minus one calendar month in the device's default time zone, formatted yyyy-MM-dd
     * HH:mm:ss. Calendar clamps the day, so the 31st of a month whose previous month has 30 days
     * gives the 30th at the same time.
     */
    private static String[] retentionCutoff() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        Date oneMonth = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedCutoff = dateFormat.format(oneMonth);
        return new String[] { formattedCutoff };
    }
}
