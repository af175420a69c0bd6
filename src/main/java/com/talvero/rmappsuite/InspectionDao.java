/*
 * Stores and reads inspection data in a local SQLite database: inspections with their utilities,
 * rooms, room items, item media, issues and item statuses, plus lookup lists of statuses, types
 * and saved search filters. Most methods open their own connection through DatabaseHelper, run one
 * query or write, and close it; the overloads that take an SQLiteDatabase leave opening and
 * closing to the caller. The single-record savers update by local _ID when the object's id is
 * above 0 and insert otherwise, returning that id or the insert's result. The bulk savers build
 * INSERT ... SELECT ... UNION ALL statements and chain through id maps: saveInspections returns
 * the server-to-local inspection map that saveInspectionUtilities and saveRooms take, saveRooms
 * returns the room map saveRoomItems takes, and saveRoomItems returns the item map
 * saveRoomItemStatuses takes. Several inspection and filter methods of an instance are scoped to
 * the location preference read when that instance was built.
 */
package com.talvero.rmappsuite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.UploadRecord;
import app.util.DateFormatter;
import app.util.SqlEscaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InspectionDao {

    /**
     * Location key read from the default shared preferences entry "location" when the instance is
     * built, or "" when unset. It stays fixed for the object's life, so a changed preference is
     * seen only by a new InspectionDao. It scopes counting, searching, deleting and listing
     * filters to one location, and it is written into bulk-saved inspections and saved filters.
     */
    private String location = "";

    public InspectionDao(){

        // rmAppSuite.getAppContext() must already return a context when any InspectionDao is
        // constructed, since the preference read happens here.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(rmAppSuite.getAppContext());
        location = sharedPref.getString("location", "");
    }


    /**
     * Opens its own writable database and closes it in finally, so the connection is released even
     * when the save throws; the result is whatever the two-argument overload returns.
     */
    public static long saveInspection(UploadRecord objInspection){


        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            return saveInspection(objInspection, db);
        } finally {
            db.close();
        }
    }


    /**
     * Writes one inspection row by mapping UploadRecord fields onto INSPECTIONS columns;
     * readInspection reads these columns back, so a column added here needs a matching read there.
     * The two signature blobs come from thumbnail and payload, and the three boolean fields pass
     * through DateFormatter.boolToInt. The caller owns db and must close it.
     */
    public static long saveInspection(UploadRecord objInspection, SQLiteDatabase db){

        // category is logged as the inspection id and localId as the local row id.
        Log.d("DB SAVE INSPECTION", "Saving Inspection - inspID: " + Integer.toString(objInspection.category) + " systemID: " + Integer.toString(objInspection.localId));

        ContentValues values = new ContentValues();
        values.put("INSPECTIONID", Integer.toString(objInspection.category));
        values.put("INSPECTIONNAME", objInspection.address);
        values.put("INSPECTIONNOTES", objInspection.postcode);
        values.put("ACCNO", objInspection.pageCount);
        values.put("ACCNONAME", objInspection.comment);
        values.put("GROUPISSUES", objInspection.rating);
        values.put("INSPECTIONDATE", objInspection.description);
        values.put("INSPECTIONSTATUS", objInspection.notes);
        values.put("INSPECTIONSTATUSID", objInspection.status);
        values.put("INSPECTIONTYPE", objInspection.signature);
        values.put("INSPECTIONTYPEID", objInspection.retryCount);
        values.put("INSPECTORID", objInspection.lastErrorCode);
        values.put("INSPECTORNAME", objInspection.reference);
        values.put("ISMODIFIED", objInspection.photoCount);
        values.put("ISREQUIREALL", objInspection.priority);
        // LOCATION is taken from rmAppSuite.getLocation() here, not from the preference value that
        // InspectionDao instances hold.
        values.put("LOCATION", rmAppSuite.getLocation());
        values.put("PROPID", objInspection.sequence);
        values.put("PROPNAME", objInspection.createdAt);
        values.put("UNITCITY", objInspection.ownerName);
        values.put("UNITID", objInspection.version);
        values.put("UNITNAME", objInspection.serverId);
        values.put("UNITSTATE", objInspection.ownerEmail);
        values.put("UNITSTREET", objInspection.ownerPhone);
        values.put("UNITZIP", objInspection.ownerAddress);
        values.put("LATITUDE", objInspection.token);
        values.put("LONGITUDE", objInspection.checksum);
        values.put("PHONE", objInspection.location);
        values.put("EMAIL", objInspection.uploadUrl);
        values.put("INSPSIG", objInspection.thumbnail);
        values.put("CUSTSIG", objInspection.payload);
        values.put("EMAILOWNER", DateFormatter.boolToInt(objInspection.uploaded));
        values.put("EMAILTENANT", DateFormatter.boolToInt(objInspection.verified));
        values.put("EMAILOTHER", objInspection.tag);
        values.put("HASBEENUPLOADED", DateFormatter.boolToInt(objInspection.deleted));


        // Starts at -1; the insert path replaces it with the rowid or with -1 again when
        // SQLiteDatabase.insert fails.
        long new_db_id = -1;
        // localId above 0 means the record already has a row: it is updated by _ID and localId is
        // returned whether or not the update matched a row. Otherwise a new row is inserted.
        // Example: a record with localId 0 is inserted and gets, say, 57; saving it again with
        // localId 57 updates row 57 and returns 57.
        if (objInspection.localId > 0) {

            db.update("INSPECTIONS", values, "_ID = " + objInspection.localId, null);
            new_db_id = objInspection.localId;

        } else {

            new_db_id = db.insert("INSPECTIONS", null, values);
        }
        return new_db_id;
    }

    /**
     * Bulk-inserts inspections and returns a map from each INSPECTIONID (record.category) to its
     * local _ID, or null when the list is empty or anything throws. Unlike saveInspection it only
     * inserts, writes this instance's location into LOCATION, passes the date through
     * DateFormatter.formatDate with the "MM/dd/yyyy" pattern, and leaves out the two signature
     * blob columns. The caller owns db.
     */
    public HashMap<Integer, Integer> saveInspections(List<UploadRecord> inspections, SQLiteDatabase db){

        String sql = "";
        Boolean bFirst = true;

        try {
            // Server ids of every row handled, used after the inserts to look up the _IDs SQLite
            // assigned.
            List<Integer> categoryIDs = new ArrayList<Integer>();
            for (int i = 0; i < inspections.size(); i++)
            {
                UploadRecord record =  inspections.get(i);
                // bFirst true means no statement is being built: this row opens a new INSERT whose
                // SELECT names each value with an AS alias; later rows are appended as UNION ALL
                // SELECT terms.
                if (bFirst) {
                    // The 32 INSERT columns, the 32 format arguments and the 32 values of each
                    // appended row must stay in the same order, because INSERT ... SELECT fills
                    // columns by position, not by the AS aliases. Strings go through
                    // SqlEscaper.escapeString and numbers through escapeInt before being placed in
                    // the SQL text.
                    sql = "INSERT INTO 'INSPECTIONS' (INSPECTIONID, INSPECTIONNAME, INSPECTIONNOTES, ACCNO, ACCNONAME, " +
                            "GROUPISSUES, INSPECTIONDATE, INSPECTIONSTATUS, INSPECTIONSTATUSID, INSPECTIONTYPE, INSPECTIONTYPEID, INSPECTORID, " +
                            "INSPECTORNAME, ISMODIFIED, ISREQUIREALL, LOCATION, PROPID, PROPNAME, UNITCITY, UNITID, UNITNAME, " +
                            "UNITSTATE, UNITSTREET, UNITZIP, LATITUDE, LONGITUDE, PHONE, EMAIL, EMAILOWNER, " +
                            "EMAILTENANT, EMAILOTHER, HASBEENUPLOADED) " +
                            String.format("SELECT %1$s AS INSPECTIONID, %2$s AS INSPECTIONNAME, %3$s AS INSPECTIONNOTES, %4$s AS ACCNO, %5$s AS ACCNONAME, " +
                            "%6$s AS GROUPISSUES, %7$s AS INSPECTIONDATE, %8$s AS INSPECTIONSTATUS, %9$s AS INSPECTIONSTATUSID, %10$s AS INSPECTIONTYPE, %11$s AS INSPECTIONTYPEID, %12$s AS INSPECTORID, " +
                            "%13$s AS INSPECTORNAME, %14$s AS ISMODIFIED, %15$s AS ISREQUIREALL, %16$s AS LOCATION, %17$s AS PROPID, %18$s AS PROPNAME, %19$s AS UNITCITY, %20$s AS UNITID, %21$s AS UNITNAME, " +
                            "%22$s AS UNITSTATE, %23$s AS UNITSTREET, %24$s AS UNITZIP, %25$s AS LATITUDE, %26$s AS LONGITUDE, %27$s AS PHONE, %28$s AS EMAIL, %29$s AS EMAILOWNER, " +
                            "%30$s AS EMAILTENANT, %31$s AS EMAILOTHER, %32$s AS HASBEENUPLOADED ",
                            SqlEscaper.escapeInt(record.category), SqlEscaper.escapeString(record.address), SqlEscaper.escapeString(record.postcode), SqlEscaper.escapeInt(record.pageCount), SqlEscaper.escapeString(record.comment),
                            SqlEscaper.escapeInt(record.rating), SqlEscaper.escapeString(DateFormatter.formatDate(record.description, "MM/dd/yyyy")), SqlEscaper.escapeString(record.notes), SqlEscaper.escapeInt(record.status), SqlEscaper.escapeString(record.signature),
                            SqlEscaper.escapeInt(record.retryCount), SqlEscaper.escapeInt(record.lastErrorCode), SqlEscaper.escapeString(record.reference), SqlEscaper.escapeInt(record.photoCount), SqlEscaper.escapeInt(record.priority),
                            SqlEscaper.escapeString(location), SqlEscaper.escapeInt(record.sequence), SqlEscaper.escapeString(record.createdAt), SqlEscaper.escapeString(record.ownerName), SqlEscaper.escapeInt(record.version),SqlEscaper.escapeString(record.serverId),
                            SqlEscaper.escapeString(record.ownerEmail), SqlEscaper.escapeString(record.ownerPhone), SqlEscaper.escapeString(record.ownerAddress), SqlEscaper.escapeString(record.token), SqlEscaper.escapeString(record.checksum),
                            SqlEscaper.escapeString(record.location), SqlEscaper.escapeString(record.uploadUrl), SqlEscaper.escapeInt(DateFormatter.boolToInt(record.uploaded)), SqlEscaper.escapeInt(DateFormatter.boolToInt(record.verified)), SqlEscaper.escapeString(record.tag),
                            SqlEscaper.escapeInt(DateFormatter.boolToInt(record.deleted)));
                    bFirst = false;
                }
                else {
                    // Appended SELECT terms carry no aliases; a compound SELECT takes its column
                    // names from its first term, so only the order of the values matters here.
                    sql = sql + " UNION ALL SELECT ";


                    sql = sql + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s, " +
                            "%6$s, %7$s, %8$s, %9$s, %10$s, %11$s, %12$s, " +
                            "%13$s, %14$s, %15$s, %16$s, %17$s, %18$s, %19$s, %20$s, %21$s, " +
                            "%22$s, %23$s, %24$s, %25$s, %26$s, %27$s, %28$s, %29$s, %30$s, " +
                            "%31$s, %32$s ",
                            SqlEscaper.escapeInt(record.category), SqlEscaper.escapeString(record.address), SqlEscaper.escapeString(record.postcode), SqlEscaper.escapeInt(record.pageCount), SqlEscaper.escapeString(record.comment),
                            SqlEscaper.escapeInt(record.rating), SqlEscaper.escapeString(DateFormatter.formatDate(record.description, "MM/dd/yyyy")), SqlEscaper.escapeString(record.notes), SqlEscaper.escapeInt(record.status), SqlEscaper.escapeString(record.signature),
                            SqlEscaper.escapeInt(record.retryCount), SqlEscaper.escapeInt(record.lastErrorCode), SqlEscaper.escapeString(record.reference), SqlEscaper.escapeInt(record.photoCount), SqlEscaper.escapeInt(record.priority),
                            SqlEscaper.escapeString(location), SqlEscaper.escapeInt(record.sequence), SqlEscaper.escapeString(record.createdAt), SqlEscaper.escapeString(record.ownerName), SqlEscaper.escapeInt(record.version),SqlEscaper.escapeString(record.serverId),
                            SqlEscaper.escapeString(record.ownerEmail), SqlEscaper.escapeString(record.ownerPhone), SqlEscaper.escapeString(record.ownerAddress), SqlEscaper.escapeString(record.token), SqlEscaper.escapeString(record.checksum),
                            SqlEscaper.escapeString(record.location), SqlEscaper.escapeString(record.uploadUrl), SqlEscaper.escapeInt(DateFormatter.boolToInt(record.uploaded)), SqlEscaper.escapeInt(DateFormatter.boolToInt(record.verified)), SqlEscaper.escapeString(record.tag),
                            SqlEscaper.escapeInt(DateFormatter.boolToInt(record.deleted)));

                }
                // A repeated category is listed twice in the IN clause; the returned map still
                // holds one _ID for it, the one from the last matching row the cursor returns.
                categoryIDs.add(record.category);

                // run the statement in batches; the next row then starts a new INSERT
                if (i % 400 == 0){
                    // The test is on the list index, so the statement runs at indexes 0, 400, 800
                    // and so on; this caps how many UNION ALL terms one statement carries.
                    db.execSQL(sql);
                    bFirst = true;
                }
            }

            // Rows added since the last run are still only in sql; bFirst false means that
            // statement has not been executed. An empty list leaves bFirst true and runs nothing.
            if (!bFirst)
                db.execSQL(sql);


            // Stays null when no rows were handled, so callers must treat null as no mapping.
            HashMap<Integer, Integer> map = null;

            // execSQL returns nothing, so the assigned _IDs are read back by querying
            // INSPECTIONID; the lookup matches every row holding those ids, including rows present
            // before this call. "Inspections" reaches the INSPECTIONS table because SQLite matches
            // table names without regard to case.
            if (categoryIDs.size() > 0)
                map = loadIdMap(categoryIDs, "INSPECTIONID", "_ID", "Inspections", db);

        return map;

        } catch (Exception e) {

            // Any exception, including a failed statement, is logged and turns into null; batches
            // already executed stay in the table unless the caller wrapped the call in a
            // transaction.
            Log.w("appSuite", e.getMessage());
            return null;

        }
    }

    /**
     * Reads key_field and value_field from every row of TABLENAME whose key is in keys and returns
     * them as key to value. Example: keys [12, 15] with INSPECTIONID and _ID build "SELECT
     * INSPECTIONID, _ID FROM Inspections WHERE INSPECTIONID IN (12,15)", and rows (12, 4) and (15,
     * 5) give {12=4, 15=5}. Keys without a row are absent; when two rows share a key, the later
     * row's value replaces the earlier one.
     */
    public HashMap<Integer,Integer> loadIdMap(List<Integer>keys, String key_field, String value_field, String TABLENAME, SQLiteDatabase db) {

        String sql = "";
        HashMap<Integer, Integer> map = new HashMap<Integer,Integer>();
        try {
            // The field and table names are pasted in as SQL text, so they must be plain
            // identifiers; the keys are Integers, joined as bare numbers.
            sql = "SELECT " + key_field + ", " + value_field + " FROM " + TABLENAME + " WHERE " + key_field + " IN (" + TextUtils.join(",", keys) + ") ";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    int iKeyColumn = cursor.getColumnIndex(key_field.toUpperCase());
                    int iValueColumn = cursor.getColumnIndex(value_field.toUpperCase());

                    // Reads the two columns of the current row as ints, so both fields must hold
                    // integer values.
                    int from = cursor.getInt(cursor.getColumnIndex(key_field.toUpperCase()));
                    int to = cursor.getInt(cursor.getColumnIndex(value_field.toUpperCase()));

                    map.put(from, to);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e) {

            // On failure the error is logged and the map is returned with whatever rows were read
            // before it, possibly none, so callers cannot tell a failure from no matches.
            Log.v("appSuite", e.getMessage());

        }
        return map;
    }

    /**
     * Counts the inspections stored for this instance's location; count(*) always yields exactly
     * one row, so moveToFirst and getInt(0) need no empty check.
     */
    public int countInspections () {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int returnVal = 0;
        // sqlEscapeString wraps location in single quotes and doubles any quote inside it, so the
        // value is compared as a text literal.
        String sql = "select count(*) from INSPECTIONS WHERE LOCATION = " + DatabaseUtils.sqlEscapeString(location);
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        returnVal = cursor.getInt(0);
        cursor.close();
        db.close();
        return returnVal;
    }

    /**
     * Lists this location's inspections that have no upload record or whose inspection upload is
     * done, narrowed either by the modified flag or by exact coordinates, then by the optional
     * filter, and ordered by the optional sort. Rows are read through queryInspections.
     */
    public List<UploadRecord> searchInspections (int uploaded, String sort, InspectionFilter filter, Double latitude, Double longitude) {

        // The LEFT JOIN keeps inspections with no matching UPLOADS row, which then have a NULL
        // UPLOADID; the WHERE passes those and ones whose upload has STATUSID equal to
        // TaskStatus.Done, dropping inspections with an upload in any other status. The TYPEID
        // test sits in the ON clause, so uploads of other types never attach and never exclude an
        // inspection.
        String sql = "SELECT  * FROM INSPECTIONS "
                + "LEFT JOIN UPLOADS ON (INSPECTIONS._ID = UPLOADS.SYSTEMID AND UPLOADS.TYPEID = " + RmType.rmInspection.getValue() + ") "
                + " WHERE LOCATION = " + DatabaseUtils.sqlEscapeString(location) + " AND (UPLOADS.UPLOADID IS NULL OR UPLOADS.STATUSID = " + TaskStatus.Done.getValue() + ") " ;

        // Both coordinates 0.0 mean no position: the list is then filtered on ISMODIFIED equal to
        // uploaded. Otherwise ISMODIFIED is not tested and only rows at exactly that position
        // match. Both values must be non-null, since equals is called on them.
        if (latitude.equals(0.0) && longitude.equals(0.0)) {
            sql += " AND ISMODIFIED = " + Integer.toString(uploaded);
        } else {
            // Locale.US keeps a dot as decimal separator whatever the device locale, and each
            // value is written with six decimals, so 51.5 becomes 51.500000.
            sql += " AND LATITUDE = " + String.format(Locale.US, "%.6f",latitude) + " and LONGITUDE = " + String.format(Locale.US, "%.6f", longitude) + " ";
        }

        if (filter != null) {

            // Empty searchText skips the text search; otherwise the text must occur anywhere in at
            // least one of six columns. All six LIKE tests sit in one parenthesis so the OR does
            // not escape the surrounding AND conditions; "oak" yields PROPNAME LIKE with the
            // pattern %oak% and the same for the other five. searchText must be non-null when a
            // filter is passed.
            if (!filter.searchText.equalsIgnoreCase("")) {
                sql += " AND (PROPNAME LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%");
                sql += " OR UNITNAME LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%");
                sql += " OR UNITCITY LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%");
                sql += " OR UNITSTREET LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%");
                sql += " OR ACCNONAME LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%");
                sql += " OR INSPECTIONNAME LIKE " + SqlEscaper.escapeString("%" + filter.searchText + "%") + ") ";
            }

            // Status and type ids of 0 or less mean any; positive ids add an equality test on
            // INSPECTIONSTATUSID or INSPECTIONTYPEID.
            if (filter.statusId > 0) {
                sql += " AND INSPECTIONSTATUSID = " + filter.statusId + " ";
            }

            if (filter.typeId > 0) {
                sql += " AND INSPECTIONTYPEID = " + filter.typeId + " ";
            }

            // propertyIds is a comma-separated list turned into quoted literals by toSqlInList, so
            // "3,7" becomes PROPID IN ('3','7'). It must be non-null when a filter is passed;
            // empty skips the test.
            if (!filter.propertyIds.equalsIgnoreCase("")) {
                sql += " AND PROPID IN (" + toSqlInList(filter.propertyIds) + ")";
            }
        }

        // sort is appended as SQL text, so it must be a valid ORDER BY list such as "PROPNAME
        // DESC"; an empty string leaves the row order to SQLite. It must not be null.
        if (!sort.equalsIgnoreCase("")) {
            sql += " ORDER BY " + sort;
        }

        return queryInspections(sql);
    }

    /**
     * Splits on commas, trims each piece, quotes it with sqlEscapeString and rejoins with commas.
     * Example: " 12, 15 " gives '12','15'; "12,,15" keeps an empty '' literal between them, while
     * String.split drops trailing empty pieces, so "12,15," gives '12','15'.
     */
    private static String toSqlInList(String commaSeparated) {
        List<String> literals = new ArrayList<String>();
        for (String value : commaSeparated.split(",")) {
            literals.add(DatabaseUtils.sqlEscapeString(value.trim()));
        }
        return TextUtils.join(",", literals);
    }

    /**
     * Runs a SELECT over INSPECTIONS and maps each row with readInspection; no match gives an
     * empty list. The SQL must return every column readInspection looks up, as SELECT * does.
     */
    private static List<UploadRecord> queryInspections(String sql) {

        List<UploadRecord> inspectiontList = new ArrayList<UploadRecord>();

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            do {
                UploadRecord inspection = readInspection(cursor);

                inspectiontList.add(inspection);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return inspectiontList;
    }

    /**
     * Looks up by server inspection id (INSPECTIONID) with no location test and returns the first
     * row SQLite yields, or null when none matches.
     */
    public UploadRecord getInspectionByInspectionId(int inspectionId) {

        String sql = "SELECT  * FROM INSPECTIONS where inspectionID = " + Integer.toString(inspectionId);
        List<UploadRecord> records = queryInspections(sql);
        UploadRecord inspection;
        if (records.size() > 0) {
            inspection = records.get(0);
        } else {
            inspection = null;
        }

        return inspection;
    }

    /**
     * Looks up by local _ID through queryInspections; null when no row has that id.
     */
    public static UploadRecord getInspectionById(int id) {

        String sql = "SELECT  * FROM INSPECTIONS where _ID = " + Integer.toString(id);
        List<UploadRecord> records = queryInspections(sql);
        UploadRecord inspection;
        if (records.size() > 0) {
            inspection = records.get(0);
        } else {
            inspection = null;
        }

        return inspection;
    }

    /**
     * Mirrors the column-to-field mapping of saveInspection, except that LOCATION is read into
     * name while PHONE fills location. _ID goes into localId, so saving the returned object
     * updates this row instead of inserting a new one. The three integer flag columns become
     * booleans through DateFormatter.intToBool.
     */
    private static  UploadRecord readInspection(Cursor cursor) {

        UploadRecord objInspection = new UploadRecord();

        objInspection.address = cursor.getString(cursor.getColumnIndex("INSPECTIONNAME"));
        objInspection.postcode = cursor.getString(cursor.getColumnIndex("INSPECTIONNOTES"));
        objInspection.pageCount = cursor.getInt(cursor.getColumnIndex("ACCNO"));
        objInspection.comment = cursor.getString(cursor.getColumnIndex("ACCNONAME"));
        objInspection.description = cursor.getString(cursor.getColumnIndex("INSPECTIONDATE"));
        objInspection.rating = cursor.getInt(cursor.getColumnIndex("GROUPISSUES"));
        objInspection.notes = cursor.getString(cursor.getColumnIndex("INSPECTIONSTATUS"));
        objInspection.status = cursor.getInt(cursor.getColumnIndex("INSPECTIONSTATUSID"));
        objInspection.signature = cursor.getString(cursor.getColumnIndex("INSPECTIONTYPE"));
        objInspection.retryCount = cursor.getInt(cursor.getColumnIndex("INSPECTIONTYPEID"));
        objInspection.lastErrorCode = cursor.getInt(cursor.getColumnIndex("INSPECTORID"));
        objInspection.reference = cursor.getString(cursor.getColumnIndex("INSPECTORNAME"));
        objInspection.photoCount = cursor.getInt(cursor.getColumnIndex("ISMODIFIED"));
        objInspection.priority = cursor.getInt(cursor.getColumnIndex("ISREQUIREALL"));
        objInspection.name = cursor.getString(cursor.getColumnIndex("LOCATION"));
        objInspection.sequence = cursor.getInt(cursor.getColumnIndex("PROPID"));
        objInspection.createdAt = cursor.getString(cursor.getColumnIndex("PROPNAME"));
        objInspection.ownerName = cursor.getString(cursor.getColumnIndex("UNITCITY"));
        objInspection.version = cursor.getInt(cursor.getColumnIndex("UNITID"));
        objInspection.serverId = cursor.getString(cursor.getColumnIndex("UNITNAME"));
        objInspection.ownerEmail = cursor.getString(cursor.getColumnIndex("UNITSTATE"));
        objInspection.ownerPhone = cursor.getString(cursor.getColumnIndex("UNITSTREET"));
        objInspection.ownerAddress = cursor.getString(cursor.getColumnIndex("UNITZIP"));
        objInspection.localId = cursor.getInt(cursor.getColumnIndex("_ID"));
        objInspection.category = cursor.getInt(cursor.getColumnIndex("INSPECTIONID"));
        objInspection.location = cursor.getString(cursor.getColumnIndex("PHONE"));
        objInspection.uploadUrl = cursor.getString(cursor.getColumnIndex("EMAIL"));
        objInspection.token = cursor.getString(cursor.getColumnIndex("LATITUDE"));
        objInspection.checksum = cursor.getString(cursor.getColumnIndex("LONGITUDE"));
        objInspection.thumbnail = cursor.getBlob(cursor.getColumnIndex("INSPSIG"));
        objInspection.payload = cursor.getBlob(cursor.getColumnIndex("CUSTSIG"));
        objInspection.uploaded = DateFormatter.intToBool(cursor.getInt(cursor.getColumnIndex("EMAILOWNER")));
        objInspection.verified = DateFormatter.intToBool(cursor.getInt(cursor.getColumnIndex("EMAILTENANT")));
        objInspection.tag = cursor.getString(cursor.getColumnIndex("EMAILOTHER"));
        objInspection.deleted = DateFormatter.intToBool(cursor.getInt(cursor.getColumnIndex("HASBEENUPLOADED")));

        return objInspection;
    }

    /**
     * Removes this location's inspections whose ISMODIFIED is 0; rows with any other value, and
     * rows of other locations, are kept.
     */
    public void deleteUnmodifiedInspections() {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONS", "LOCATION = " + DatabaseUtils.sqlEscapeString(location) + " AND ISMODIFIED = 0", null);

        db.close();

    }

    /**
     * Deletes one inspection by local _ID; an id with no row deletes nothing.
     */
    public static void deleteInspection(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONS", "_ID = " + Integer.toString(id), null);

        db.close();

    }


    /**
     * Row of INSPECTIONROOMITEMMEDIA as written by saveMedia and read by queryMedia.
     */
    public static  class InspectionMedia {
        /**
         * Local _ID; above 0 makes saveMedia update that row, 0 makes it insert.
         */
        public int id;

        public int inspectionId;

        public int dbItemId;

        /**
         * ITEMID column; getMediaForItem selects media by this value.
         */
        public int itemId;

        public int mediaId;

        public String dateAdded;

        public String mediaType;

        public String note;

        /**
         * File contents stored as a blob; rows where it is null are never offered by
         * getUploadableMediaIds.
         */
        public byte[] fileData;

        /**
         * Stored in HASBEENUPLOADED; only false rows, or rows where the column is NULL, count as
         * still to upload.
         */
        public boolean hasBeenUploaded;

        public String fileName;
    }

    /**
     * Row of INSPECTIONROOMITEMISSUES; id above 0 makes saveIssue update instead of insert.
     */
    static class  ItemIssue {
        public int id;

        public int itemId;

        /**
         * Stored in the DESCR column.
         */
        public String description;

        public String title;

        public String linkImages;
    }

    /**
     * Row of INSPECTIONTYPES; id is the local _ID and typeId the value searchInspections compares
     * with INSPECTIONTYPEID.
     */
    static class InspectionType {
        public int id;

        public int typeId;

        public String typeName;
    }

    /**
     * One selectable status for room items, held either as a general or default status or as a
     * status tied to a single item.
     */
    static class RoomItemStatus {
        public int id;

        public int itemStatusId;

        public String name;

        /**
         * Written and read as a plain int, with no conversion to boolean.
         */
        public int isSevere;

        public int isActionItem;

        public int statusOrder;

        /**
         * Above 0 sends the status to INSPECTIONRM12ITEMSTATUSES with this value as ITEMID; 0
         * sends it to INSPECTIONROOMITEMSTATUSES. The readers here never fill it, so loaded
         * objects carry 0.
         */
        public int itemId;
    }

    /**
     * Row of INSPECTIONSTATUSES; getStatuses orders by statusOrder.
     */
    static class InspectionStatus {
        public int id;

        public int statusId;

        public String statusName;

        public int statusOrder;
    }

    /**
     * Saved search criteria for searchInspections, stored per location in INSPECTIONFILTERS.
     */
    static class InspectionFilter {
        public int id;

        public String filterName;

        /**
         * Comma-separated property ids expanded by toSqlInList; empty means no property test.
         */
        public String propertyIds;

        public String propertyNames;

        public String searchText;

        /**
         * 0 or less means any status; the same rule holds for typeId.
         */
        public int statusId;

        public String statusName;

        public int typeId;

        public String typeName;

        /**
         * Filled from the row by getFilters and getFilter; saveFilter writes this DAO's location
         * instead of this value.
         */
        public String location;
    }

    static class InspectionOption {
        public int id;

        public String code;

        public String value;

        public String description;

        public String label;

        public String notes;

    }

    // Room items

    public static  class InspectionRoom {
        /**
         * Local _ID of the room row; above 0 makes saveRoom update.
         */
        public int id;

        public int inspectionId;

        /**
         * Server room id kept as text in INSPECTIONROOMID; saveRooms parses it with
         * DateFormatter.toInt to build its id map.
         */
        public String roomId;

        public String roomName;

        public String roomItemInfo;

        /**
         * getRooms sorts on the ROOMORDER column holding this value.
         */
        public String roomOrder;
    }

    public static  class RoomItem {

        /**
         * Local _ID of the item row; above 0 makes saveRoomItem update.
         */
        public int id;

        /**
         * In the list given to saveRoomItems this is the server room id used as a key of
         * roomIdMap; the stored value is the local room _ID, which getRoomItems queries by.
         */
        public int inspectionRoomId;

        /**
         * Server item id; the map saveRoomItems returns is keyed by it.
         */
        public int inspectionRoomItemId;

        public String itemName;

        public String itemNote;

        public String itemStatus;

        public int statusId;

        public int itemOrder;

    }

    /**
     * Meter reading row of INSPECTIONUTILS, tied to an inspection by its local id.
     */
    static class InspectionUtility {
        public int id;

        /**
         * In the list given to saveInspectionUtilities this is the server inspection id,
         * translated through inspectionIdMap; saveInspectionUtility writes it unchanged.
         */
        public int inspectionId;

        public int unitId;

        public String utilityName;

        public int utilityId;

        public String meterName;

        public int meterId;

        public String previousDate;

        public String previousReading;

        public String currentDate;

        public String currentReading;
    }

    /**
     * Opens its own database and closes it in finally, even when the save throws.
     */
    public long saveInspectionUtility(InspectionUtility objUtility){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return saveInspectionUtility(objUtility, db);
        } finally {
            db.close();
        }

    }

    /**
     * Updates the INSPECTIONUTILS row with _ID equal to objUtility.id when that id is above 0 and
     * returns it; otherwise inserts and returns the new rowid, or -1 if the insert fails. The
     * caller owns db.
     */
    public long saveInspectionUtility(InspectionUtility objUtility, SQLiteDatabase db){

        Log.d("DB SAVE UTIL", "Saving Inspection Util - inspID: " + Integer.toString(objUtility.inspectionId) + " systemID: " + Integer.toString(objUtility.id) + " read: " + objUtility.currentReading);

        ContentValues values = new ContentValues();
        values.put("INSPECTIONID", objUtility.inspectionId);
        values.put("CURRDATE", objUtility.currentDate);
        values.put("CURRREAD", objUtility.currentReading);
        values.put("METERID", objUtility.meterId);
        values.put("METERNAME", objUtility.meterName);
        values.put("PREVDATE", objUtility.previousDate);
        values.put("PREVREAD", objUtility.previousReading);
        values.put("UNITID", objUtility.unitId);
        values.put("UTILID", objUtility.utilityId);
        values.put("UTILNAME", objUtility.utilityName);


        long new_db_id = -1;
        if (objUtility.id > 0) {

            db.update("INSPECTIONUTILS", values, "_ID = " + objUtility.id, null);
            new_db_id = objUtility.id;

        } else {

            new_db_id = db.insert("INSPECTIONUTILS", null, values);
        }
        return  new_db_id;

    }

    /**
     * Bulk-inserts utilities with INSERT ... SELECT ... UNION ALL, storing each under its local
     * inspection id; no id map is returned. Failures are logged, and statements already executed
     * stay in the table.
     */
    public void saveInspectionUtilities(List<InspectionUtility> utilities, HashMap<Integer,Integer> inspectionIdMap, SQLiteDatabase db){

        String sql = "";
        Boolean bFirst = true;
        try {

            for (int i = 0; i < utilities.size(); i++)
            {
                InspectionUtility  utility =  utilities.get(i);
                // Unboxing the map lookup throws NullPointerException when a utility's inspection
                // is not in the map; the catch logs it and ends the loop, so that utility, later
                // ones and the batch being built are not saved.
                int inspectionId = inspectionIdMap.get(utility.inspectionId);
                if (bFirst) {
                    // The template's positional %n$s slots are filled by String.format on the next
                    // line, so the ten arguments must keep the order of the column list.
                    sql = "INSERT INTO 'INSPECTIONUTILS' (INSPECTIONID, CURRDATE, CURRREAD, METERID, METERNAME, PREVDATE, PREVREAD, UNITID, UTILID, UTILNAME) " +
                            " SELECT %1$s AS INSPECTIONID, %2$s AS CURRDATE, %3$s AS CURRREAD, %4$s AS METERID, %5$s AS METERNAME, %6$s AS PREVDATE, %7$s AS PREVREAD, %8$s AS UNITID, %9$s AS UTILID, %10$s AS UTILNAME ";
                    sql = String.format(sql, SqlEscaper.escapeInt(inspectionId), SqlEscaper.escapeString(utility.currentDate), SqlEscaper.escapeString(utility.currentReading), SqlEscaper.escapeInt(utility.meterId), SqlEscaper.escapeString(utility.meterName),
                            SqlEscaper.escapeString(utility.previousDate), SqlEscaper.escapeString(utility.previousReading), SqlEscaper.escapeInt(utility.unitId), SqlEscaper.escapeInt(utility.utilityId), SqlEscaper.escapeString(utility.utilityName));
                    bFirst = false;
                }
                else {
                    sql = sql + " UNION ALL SELECT ";
                    // Appended rows carry no aliases; the values take their columns from the
                    // position they share with the first SELECT.
                    sql = sql  + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s "
                            , SqlEscaper.escapeInt(inspectionId), SqlEscaper.escapeString(utility.currentDate), SqlEscaper.escapeString(utility.currentReading), SqlEscaper.escapeInt(utility.meterId), SqlEscaper.escapeString(utility.meterName),
                            SqlEscaper.escapeString(utility.previousDate), SqlEscaper.escapeString(utility.previousReading), SqlEscaper.escapeInt(utility.unitId), SqlEscaper.escapeInt(utility.utilityId), SqlEscaper.escapeString(utility.utilityName));
                }

                // Runs whenever the index is a multiple of 400, index 0 included, and restarts the
                // INSERT for the next row.
                if (i % 400 == 0){
                    db.execSQL(sql);
                    bFirst = true;
                }
            }
            // Executes the rows added since the last run; an empty list runs nothing.
            if (!bFirst)
                db.execSQL(sql);


        } catch (Exception e) {

            Log.w("appSuite", e.getMessage());

        }
    }

    /**
     * Lists the utilities stored under one local inspection id; none gives an empty list.
     */
    public static List<InspectionUtility> getInspectionUtilities(int inspectionId) {

        List<InspectionUtility> utilList = new ArrayList<InspectionUtility>();

        String sql = "SELECT * FROM INSPECTIONUTILS WHERE INSPECTIONID = " + Integer.toString(inspectionId);

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionUtility util = new InspectionUtility();
                util.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                util.inspectionId = cursor .getInt(cursor .getColumnIndex("INSPECTIONID"));
                util.currentDate = cursor .getString(cursor.getColumnIndex("CURRDATE"));
                util.currentReading = cursor .getString(cursor .getColumnIndex("CURRREAD"));
                util.meterId = cursor .getInt(cursor .getColumnIndex("METERID"));
                util.meterName = cursor .getString(cursor.getColumnIndex("METERNAME"));
                util.previousDate = cursor .getString(cursor .getColumnIndex("PREVDATE"));
                util.previousReading = cursor .getString(cursor.getColumnIndex("PREVREAD"));
                util.unitId = cursor .getInt(cursor .getColumnIndex("UNITID"));
                util.utilityId = cursor .getInt(cursor .getColumnIndex("UTILID"));
                util.utilityName = cursor .getString(cursor .getColumnIndex("UTILNAME"));

                utilList.add(util);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return utilList;
    }



    // rooms and items

    public static long saveRoom(InspectionRoom objRoom){
        // Opens its own database for saveRoom and closes it in finally, even when the save throws.
        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return saveRoom(objRoom, db);
        } finally {
            db.close();
        }
    }

    /**
     * Updates the INSPECTIONROOMS row with _ID equal to objRoom.id when that id is above 0 and
     * returns it; otherwise inserts and returns the rowid, or -1 on failure. roomId is stored as
     * given in INSPECTIONROOMID. The caller owns db.
     */
    public static long saveRoom(InspectionRoom objRoom, SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put("INSPECTIONID", objRoom.inspectionId);
        values.put("INSPECTIONROOMID", objRoom.roomId);
        values.put("ROOMNAME", objRoom.roomName);
        values.put("ROOMITEMINFO", objRoom.roomItemInfo);
        values.put("ROOMORDER", objRoom.roomOrder);

        long new_db_id = -1;
        if (objRoom.id > 0) {

            db.update("INSPECTIONROOMS", values, "_ID = " + objRoom.id, null);
            new_db_id = objRoom.id;

        } else {

            new_db_id = db.insert("INSPECTIONROOMS", null, values);
        }
        return  new_db_id;
    }

    /**
     * Bulk-inserts rooms under their local inspection ids and returns a map from numeric
     * INSPECTIONROOMID to local _ID, the shape saveRoomItems takes as roomIdMap. Returns null when
     * no room had a numeric id above 0 or when anything throws; failures are logged.
     */
    public HashMap<Integer, Integer> saveRooms(List<InspectionRoom> rooms, HashMap<Integer,Integer> inspectionIdMap, SQLiteDatabase db){

        String sql = "";
        Boolean bFirst = true;

        try {
            List<Integer> cardIds = new ArrayList<Integer>();
            for (int i = 0; i < rooms.size(); i++)
            {
                InspectionRoom record =  rooms.get(i);
                // A room whose inspection is missing from inspectionIdMap throws on unboxing,
                // which stops the loop through the catch and returns null.
                int inspectionID = inspectionIdMap.get(record.inspectionId);
                if (bFirst) {
                    sql = "INSERT INTO 'INSPECTIONROOMS' (INSPECTIONID, INSPECTIONROOMID, ROOMNAME, ROOMITEMINFO, ROOMORDER) " +
                            " SELECT %1$s AS INSPECTIONID, %2$s AS INSPECTIONROOMID, %3$s AS ROOMNAME, %4$s AS ROOMITEMINFO, %5$s AS ROOMORDER ";
                    // Five positional arguments in the order of the column list; every value but
                    // the id is escaped as a string, so roomOrder is stored as text.
                    sql = String.format(sql, SqlEscaper.escapeInt(inspectionID), SqlEscaper.escapeString(record.roomId), SqlEscaper.escapeString(record.roomName), SqlEscaper.escapeString(record.roomItemInfo), SqlEscaper.escapeString(record.roomOrder));

                    bFirst = false;
                }
                else {
                    sql = sql + " UNION ALL SELECT ";
                    sql = sql + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s "
                            ,SqlEscaper.escapeInt(inspectionID), SqlEscaper.escapeString(record.roomId), SqlEscaper.escapeString(record.roomName), SqlEscaper.escapeString(record.roomItemInfo) , SqlEscaper.escapeString(record.roomOrder));
                }
                // Only rooms whose id reads as a number above 0 go into
                // the id lookup; the others are still inserted but get no map entry.
                int roomId = DateFormatter.toInt(record.roomId);
                if (roomId > 0)
                    cardIds.add(roomId);

                // Runs whenever the index is a multiple of 400 and restarts the INSERT for the
                // next row.
                if (i % 400 == 0){
                    db.execSQL(sql);
                    bFirst = true;
                }
            }
            if (!bFirst)
                db.execSQL(sql);

            HashMap<Integer, Integer> map = null;
            // The map stays null when no room had a usable id, even though rows were inserted.
            if (cardIds.size() > 0)
                map = loadIdMap(cardIds, "INSPECTIONROOMID", "_ID", "INSPECTIONROOMS", db);

            return map;
        } catch (Exception e) {

            Log.w("appSuite", e.getMessage());
            return null;

        }
    }

    /**
     * Lists the rooms of one local inspection id sorted by ROOMORDER; none gives an empty list.
     */
    public static List<InspectionRoom> getRooms(int inspectionId) {

        List<InspectionRoom> roomList = new ArrayList<InspectionRoom>();

        String sql = "SELECT  * FROM INSPECTIONROOMS WHERE INSPECTIONID = " + Integer.toString(inspectionId) + " ORDER BY ROOMORDER ";

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionRoom room = new InspectionRoom();
                room.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                room.inspectionId = cursor .getInt(cursor .getColumnIndex("INSPECTIONID"));
                room.roomId = cursor .getString(cursor .getColumnIndex("INSPECTIONROOMID"));
                room.roomName = cursor .getString(cursor .getColumnIndex("ROOMNAME"));
                room.roomItemInfo = cursor .getString(cursor .getColumnIndex("ROOMITEMINFO"));
                room.roomOrder = cursor .getString(cursor .getColumnIndex("ROOMORDER"));

                roomList.add(room);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return roomList;
    }

    /**
     * Never returns null: with no row for the id the result is an empty InspectionRoom whose id is
     * 0, so callers test id instead of null.
     */
    public static InspectionRoom getRoom(int id) {

        InspectionRoom room = new InspectionRoom();

        String sql = "SELECT  * FROM INSPECTIONROOMS WHERE _ID = " + Integer.toString(id);

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        // Matching on _ID yields at most one row, so the loop fills the object once.
        if (cursor .moveToFirst()) {
            do {

                room.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                room.inspectionId = cursor .getInt(cursor .getColumnIndex("INSPECTIONID"));
                room.roomId = cursor .getString(cursor .getColumnIndex("INSPECTIONROOMID"));
                room.roomName = cursor .getString(cursor .getColumnIndex("ROOMNAME"));
                room.roomItemInfo = cursor .getString(cursor .getColumnIndex("ROOMITEMINFO"));
                room.roomOrder = cursor .getString(cursor .getColumnIndex("ROOMORDER"));

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return room;
    }

    /**
     * Changes only ROOMNAME of the row with that _ID and returns true whether or not such a row
     * exists.
     */
    public boolean renameRoom(int roomSystemId, String roomName){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ROOMNAME", roomName);

        db.update("INSPECTIONROOMS", values, "_ID = " + roomSystemId, null);

        db.close();

        return true;
    }

    /**
     * Deletes one room row by local _ID; an unknown id deletes nothing.
     */
    public void deleteRoom(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONROOMS", "_ID = " + Integer.toString(id), null);

        db.close();

    }

    /**
     * Opens its own database and closes it in finally, even when the save throws.
     */
    public long saveRoomItem(RoomItem objRoomItem){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return saveRoomItem(objRoomItem, db);
        } finally {
            db.close();
        }

    }

    /**
     * Updates the INSPECTIONROOMITEMS row with _ID equal to objRoomItem.id when that id is above 0
     * and returns it; otherwise inserts and returns the rowid, or -1 on failure. The caller owns
     * db.
     */
    public long saveRoomItem(RoomItem objRoomItem, SQLiteDatabase db){

        Log.d("DB SAVE ITEM", "Saving Inspection Item - roomID: " + Integer.toString(objRoomItem.inspectionRoomId) + " systemID: " + Integer.toString(objRoomItem.id));

        ContentValues values = new ContentValues();
        values.put("INSPECTIONROOMID", objRoomItem.inspectionRoomId);
        values.put("INSPECTIONROOMITEMID", objRoomItem.inspectionRoomItemId);
        values.put("ITEMNAME", objRoomItem.itemName);
        values.put("ITEMNOTE", objRoomItem.itemNote);
        values.put("ITEMSTATUS", objRoomItem.itemStatus);
        values.put("ITEMORDER", objRoomItem.itemOrder);

        long new_db_id = -1;
        if (objRoomItem.id > 0) {
            db.update("INSPECTIONROOMITEMS", values, "_ID = " + objRoomItem.id, null);
            new_db_id = objRoomItem.id;
        } else {
            new_db_id = db.insert("INSPECTIONROOMITEMS", null, values);
        }
        return  new_db_id;
    }

    /**
     * Bulk-inserts room items under their local room ids and returns a map from
     * INSPECTIONROOMITEMID to local _ID, the shape saveRoomItemStatuses takes as roomItemIdMap.
     * Returns null for an empty list or when anything throws; failures are logged.
     */
    public HashMap<Integer, Integer> saveRoomItems(List<RoomItem> items, HashMap<Integer,Integer> roomIdMap, SQLiteDatabase db){

        String sql = "";
        Boolean bFirst = true;

        try {
            List<Integer> cardIds = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++)
            {
                RoomItem record =  items.get(i);
                // An item whose room is missing from roomIdMap throws on unboxing, which stops the
                // loop through the catch and returns null.
                int roomID = roomIdMap.get(record.inspectionRoomId);
                if (bFirst) {
                    sql = "INSERT INTO 'INSPECTIONROOMITEMS' (INSPECTIONROOMID, INSPECTIONROOMITEMID, ITEMNAME, ITEMNOTE, ITEMSTATUS, ITEMORDER) " +
                            " SELECT %1$s AS INSPECTIONROOMID, %2$s AS INSPECTIONROOMITEMID, %3$s AS ITEMNAME, %4$s AS ITEMNOTE, %5$s AS ITEMSTATUS, %6$s AS ITEMORDER ";
                    // Six positional arguments in the order of the column list; the room id and
                    // item id are escaped as numbers.
                    sql = String.format(sql, SqlEscaper.escapeInt(roomID), SqlEscaper.escapeInt(record.inspectionRoomItemId), SqlEscaper.escapeString(record.itemName), SqlEscaper.escapeString(record.itemNote), SqlEscaper.escapeString(record.itemStatus), SqlEscaper.escapeInt(record.itemOrder));

                    bFirst = false;
                }
                else {
                    sql = sql + " UNION ALL SELECT ";
                    sql = sql + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s, %6$s "
                            ,SqlEscaper.escapeInt(roomID), SqlEscaper.escapeInt(record.inspectionRoomItemId), SqlEscaper.escapeString(record.itemName), SqlEscaper.escapeString(record.itemNote) , SqlEscaper.escapeString(record.itemStatus), SqlEscaper.escapeInt(record.itemOrder));
                }
                // Every item's server id joins the lookup list, with no test for values of 0 or
                // less.
                cardIds.add(record.inspectionRoomItemId);

                // Runs whenever the index is a multiple of 400 and restarts the INSERT for the
                // next row.
                if (i % 400 == 0){
                    db.execSQL(sql);
                    bFirst = true;
                }
            }
            if (!bFirst)
                db.execSQL(sql);

            HashMap<Integer, Integer> map = null;
            if (cardIds.size() > 0)
                map = loadIdMap(cardIds, "INSPECTIONROOMITEMID", "_ID", "INSPECTIONROOMITEMS", db);

            return map;
        } catch (Exception e) {

            Log.w("appSuite", e.getMessage());
            return null;

        }
    }

    /**
     * Lists the items of one local room id; INSPECTIONROOMITEMID and ITEMORDER are read as text
     * and converted with DateFormatter.toInt.
     */
    public static List<RoomItem> getRoomItems(int roomId) {

        List<RoomItem> itemList = new ArrayList<RoomItem>();

        String sql = "SELECT  * FROM INSPECTIONROOMITEMS WHERE INSPECTIONROOMID = " + Integer.toString(roomId);

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                RoomItem item = new RoomItem();
                item.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                item.inspectionRoomId = cursor .getInt(cursor .getColumnIndex("INSPECTIONROOMID"));
                item.inspectionRoomItemId = DateFormatter.toInt(cursor .getString(cursor .getColumnIndex("INSPECTIONROOMITEMID")));
                item.itemName = cursor .getString(cursor .getColumnIndex("ITEMNAME"));
                item.itemNote = cursor.getString(cursor.getColumnIndex("ITEMNOTE"));
                item.itemStatus = cursor .getString(cursor .getColumnIndex("ITEMSTATUS"));
                item.itemOrder = DateFormatter.toInt(cursor .getString(cursor .getColumnIndex("ITEMORDER")));

                itemList.add(item);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return itemList;
    }

    /**
     * Never returns null: with no row for the id the result is an empty RoomItem whose id is 0.
     */
    public static RoomItem getRoomItem(int id) {

        String sql = "SELECT  * FROM INSPECTIONROOMITEMS WHERE _ID = " + Integer.toString(id);

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        RoomItem item = new RoomItem();

        if (cursor .moveToFirst()) {
            do {

                item.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                item.inspectionRoomId = cursor .getInt(cursor .getColumnIndex("INSPECTIONROOMID"));
                item.inspectionRoomItemId = DateFormatter.toInt(cursor .getString(cursor .getColumnIndex("INSPECTIONROOMITEMID")));
                item.itemName = cursor .getString(cursor .getColumnIndex("ITEMNAME"));
                item.itemNote = cursor .getString(cursor.getColumnIndex("ITEMNOTE"));
                item.itemStatus = cursor .getString(cursor .getColumnIndex("ITEMSTATUS"));
                item.itemOrder = DateFormatter.toInt(cursor .getString(cursor .getColumnIndex("ITEMORDER")));

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return item;
    }

    /**
     * Deletes one item row by local _ID; an unknown id deletes nothing.
     */
    public void deleteRoomItem(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONROOMITEMS", "_ID = " + Integer.toString(id), null);

        db.close();

    }

    /**
     * Opens its own database, updates the media row with _ID equal to media.id when that id is
     * above 0 and returns it, or inserts and returns the rowid, or -1 on failure.
     */
    public static long saveMedia(InspectionMedia media){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("INSPECTIONID", media.inspectionId);
        values.put("DBITEMID", media.dbItemId);
        values.put("ITEMID", media.itemId);
        values.put("DATEADDED", media.dateAdded);
        values.put("MEDIAID", media.mediaId);
        values.put("MEDIATYPE", media.mediaType);
        values.put("NOTE", media.note);
        values.put("FILEDATA", media.fileData);
        // A Boolean in ContentValues is bound as 1 or 0, the values getUploadableMediaIds tests
        // against 0.
        values.put("HASBEENUPLOADED", media.hasBeenUploaded);
        values.put("FILENAME", media.fileName);

        long newId = -1;

        if (media.id > 0) {
            db.update("INSPECTIONROOMITEMMEDIA", values, "_ID = " + media.id, null);
            newId = media.id;
        } else {

            newId = db.insert("INSPECTIONROOMITEMMEDIA", null, values);
        }

        db.close();

        return newId;
    }

    /**
     * Lists every media row of one item, blobs included.
     */
    public List<InspectionMedia> getMediaForItem(int itemId) {

        String sql = "SELECT  * FROM INSPECTIONROOMITEMMEDIA WHERE ITEMID = " + Integer.toString(itemId);
        return queryMedia(sql);
    }

    /**
     * Runs a SELECT over INSPECTIONROOMITEMMEDIA and maps each row, FILEDATA included; no match
     * gives an empty list.
     */
    private static List<InspectionMedia> queryMedia(String sql) {

        List<InspectionMedia> mediaList = new ArrayList<InspectionMedia>();

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionMedia media = new InspectionMedia();
                media.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                media.itemId = cursor .getInt(cursor .getColumnIndex("ITEMID"));
                media.dbItemId = cursor .getInt(cursor .getColumnIndex("DBITEMID"));
                media.mediaId = cursor .getInt(cursor .getColumnIndex("MEDIAID"));
                media.dateAdded = cursor .getString(cursor .getColumnIndex("DATEADDED"));
                media.note = cursor.getString(cursor.getColumnIndex("NOTE"));
                media.mediaType = cursor.getString(cursor.getColumnIndex("MEDIATYPE"));
                media.fileData = cursor.getBlob(cursor.getColumnIndex("FILEDATA"));
                media.hasBeenUploaded = DateFormatter.intToBool(cursor.getInt(cursor.getColumnIndex("HASBEENUPLOADED")));
                media.fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));

                mediaList.add(media);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return mediaList;
    }

    /**
     * Returns the local _IDs of one inspection's media that hold file data and are not marked
     * uploaded. Only _ID is selected, so no blob is loaded here; getMedia then loads one row with
     * its data.
     */
    public static List<Integer> getUploadableMediaIds(int inspectionId) {

        // A NULL HASBEENUPLOADED counts as not uploaded, so rows written without the flag are
        // still offered.
        String sql = "SELECT _ID FROM INSPECTIONROOMITEMMEDIA WHERE INSPECTIONID = " + Integer.toString(inspectionId) + " AND FILEDATA IS NOT NULL AND (HASBEENUPLOADED = 0 OR HASBEENUPLOADED IS NULL)" ;

        List<Integer> mediaIds = new ArrayList<Integer>();

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {
                mediaIds.add(cursor .getInt(cursor .getColumnIndex("_ID")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return mediaIds;
    }

    /**
     * Returns the row only when exactly one matches the id, null otherwise; id must be non-null,
     * as toString is called on it.
     */
    public static  InspectionMedia getMedia(Integer id) {

        String sql = "SELECT * FROM INSPECTIONROOMITEMMEDIA WHERE _ID = " + id.toString();
        List<InspectionMedia> mediaList = queryMedia(sql);
        if (mediaList.size() == 1)
            return mediaList.get(0);
        else
            return null;
    }

    /**
     * Deletes one media row by local _ID; an unknown id deletes nothing.
     */
    public void deleteMedia(int id){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONROOMITEMMEDIA", "_ID = " + Integer.toString(id), null);

        db.close();
    }

    /**
     * Opens its own database, updates the issue with _ID equal to objIssue.id when that id is
     * above 0 and returns it, or inserts and returns the rowid, or -1 on failure.
     */
    public long saveIssue(ItemIssue objIssue){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ITEMID", objIssue.itemId);
        values.put("DESCR", objIssue.description);
        values.put("TITLE", objIssue.title);
        values.put("LINKIMAGES", objIssue.linkImages);


        long newId = -1;

        if (objIssue.id > 0) {
            db.update("INSPECTIONROOMITEMISSUES", values, "_ID = " + objIssue.id, null);
            newId = objIssue.id;
        } else {

            newId = db.insert("INSPECTIONROOMITEMISSUES", null, values);
        }

        db.close();

        return newId;
    }

    /**
     * Lists the issues whose ITEMID equals itemId; none gives an empty list.
     */
    public static List<ItemIssue> getIssues(int itemId) {

        List<ItemIssue> issueList = new ArrayList<ItemIssue>();

        String sql = "SELECT  * FROM INSPECTIONROOMITEMISSUES WHERE ITEMID = " + Integer.toString(itemId);

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                ItemIssue issue = new ItemIssue();
                issue.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                issue.itemId = cursor .getInt(cursor .getColumnIndex("ITEMID"));
                issue.description = cursor .getString(cursor .getColumnIndex("DESCR"));
                issue.title = cursor.getString(cursor.getColumnIndex("TITLE"));
                issue.linkImages = cursor .getString(cursor .getColumnIndex("LINKIMAGES"));

                issueList.add(issue);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return issueList;
    }

    /**
     * Deletes one issue by local _ID; an unknown id deletes nothing.
     */
    public void deleteIssue(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONROOMITEMISSUES", "_ID = " + Integer.toString(id), null);

        db.close();

    }

    /**
     * Opens its own database and closes it in finally, even when the save throws.
     */
    public long saveRoomItemStatus(RoomItemStatus itemStatus){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return saveRoomItemStatus(itemStatus, db);
        } finally {
            db.close();
        }
    }

    /**
     * Writes one item status to the table chosen by itemId and returns the row id. The result is 0
     * when an exception was logged, -1 when the insert fails without throwing, and otherwise the
     * updated id or new rowid. The caller owns db.
     */
    public long saveRoomItemStatus(RoomItemStatus itemStatus, SQLiteDatabase db){

        long new_db_id = 0;

        ContentValues values = new ContentValues();
        values.put("ITEMSTATUSID", itemStatus.itemStatusId);
        values.put("ISACTIONITEM", itemStatus.isActionItem);
        values.put("ISSEVERE", itemStatus.isSevere);
        values.put("NAME", itemStatus.name);
        values.put("STATUSORDER", itemStatus.statusOrder);


        // ITEMID is added only for the item-specific table; the values written to
        // INSPECTIONROOMITEMSTATUSES carry no item column.
        if (itemStatus.itemId > 0){
            values.put("ITEMID", itemStatus.itemId);
            try {
                if (itemStatus.id > 0) {
                    db.update("INSPECTIONRM12ITEMSTATUSES", values, "_ID = " + itemStatus.id, null);
                    new_db_id = itemStatus.id;
                } else {
                    new_db_id = db.insert("INSPECTIONRM12ITEMSTATUSES", null, values);
                }
            } catch (Exception e) {
                Log.w("appSuite", e.getMessage());
            }
        } else {
            try {
                if (itemStatus.id > 0) {
                    db.update("INSPECTIONROOMITEMSTATUSES", values, "_ID = " + itemStatus.id, null);
                    new_db_id = itemStatus.id;
                } else {
                    new_db_id = db.insert("INSPECTIONROOMITEMSTATUSES", null, values);
                }
            } catch (Exception e) {
                Log.w("appSuite", e.getMessage());
            }
        }
        return  new_db_id;
    }

    /**
     * Opens its own database and closes it in finally, even when the save throws.
     */
    public static long saveDefaultItemStatus(RoomItemStatus itemStatus){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return saveDefaultItemStatus(itemStatus, db);
        } finally {
            db.close();
        }
    }

    /**
     * Writes one status to INSPECTIONRM12ITEMSTATUSESDEFAULTS, updating by _ID when id is above 0
     * and inserting otherwise. Returns 0 when an exception was logged, -1 when the insert fails
     * without throwing.
     */
    public static long saveDefaultItemStatus(RoomItemStatus itemStatus, SQLiteDatabase db){

        long new_db_id = 0;

        ContentValues values = new ContentValues();
        values.put("ITEMSTATUSID", itemStatus.itemStatusId);
        values.put("ISACTIONITEM", itemStatus.isActionItem);
        values.put("ISSEVERE", itemStatus.isSevere);
        values.put("NAME", itemStatus.name);
        values.put("STATUSORDER", itemStatus.statusOrder);

        try {
            if (itemStatus.id > 0) {
                db.update("INSPECTIONRM12ITEMSTATUSESDEFAULTS", values, "_ID = " + itemStatus.id, null);
                new_db_id = itemStatus.id;
            } else {
                new_db_id = db.insert("INSPECTIONRM12ITEMSTATUSESDEFAULTS", null, values);
            }
        } catch (Exception e) {
            Log.w("appSuite", e.getMessage());
        }
        return  new_db_id;
    }

    /**
     * Bulk-inserts statuses into two tables at once: rows with itemId above 0 build one statement
     * for INSPECTIONRM12ITEMSTATUSES, the rest build another for INSPECTIONROOMITEMSTATUSES. Each
     * statement has its own first-row flag and counter. Item-linked rows translate itemId through
     * roomItemIdMap, server item id to local _ID, before storing it. Failures are logged.
     */
    public void saveRoomItemStatuses(List<RoomItemStatus> itemStatuses, HashMap<Integer,Integer> roomItemIdMap, SQLiteDatabase db){

        String sql = "";
        String sqlNoItem = "";
        Boolean bFirstNoItem = true;
        Boolean bFirstItem = true;
        int iItemCount = 0;
        int iItemCountWithNoItem = 0;

        try {

            for (int i = 0; i < itemStatuses.size(); i++)
            {
                RoomItemStatus itemStatus =  itemStatuses.get(i);
                if (itemStatus.itemId > 0) {
                    if (bFirstItem) {
                        sql = "INSERT INTO 'INSPECTIONRM12ITEMSTATUSES' (ITEMID, ITEMSTATUSID, ISACTIONITEM, ISSEVERE, NAME, STATUSORDER) " +
                                "SELECT %1$s AS ITEMID, %2$s AS ITEMSTATUSID, %3$s AS ISACTIONITEM, %4$s AS ISSEVERE, %5$s AS NAME, %6$s AS STATUSORDER ";
                        // The looked-up value is the local item _ID that getItemStatusesForItem
                        // later queries by.
                        sql = String.format(sql, SqlEscaper.escapeInt(roomItemIdMap.get(itemStatus.itemId)), SqlEscaper.escapeInt(itemStatus.itemStatusId), SqlEscaper.escapeInt(itemStatus.isActionItem), SqlEscaper.escapeInt(itemStatus.isSevere), SqlEscaper.escapeString(itemStatus.name), SqlEscaper.escapeInt(itemStatus.statusOrder));
                        bFirstItem = false;
                    } else {
                        sql = sql + " UNION ALL SELECT ";
                        sql = sql + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s, %6$s "
                                , SqlEscaper.escapeInt(roomItemIdMap.get(itemStatus.itemId)), SqlEscaper.escapeInt(itemStatus.itemStatusId), SqlEscaper.escapeInt(itemStatus.isActionItem), SqlEscaper.escapeInt(itemStatus.isSevere), SqlEscaper.escapeString(itemStatus.name), SqlEscaper.escapeInt(itemStatus.statusOrder));
                    }
                    // The counter is incremented before the test, so this statement runs after the
                    // 400th, 800th and later item-linked rows.
                    iItemCount++;
                    if (iItemCount % 400 == 0){
                        db.execSQL(sql);
                        bFirstItem = true;
                    }
                } else {
                    if (bFirstNoItem) {
                        sqlNoItem = "INSERT INTO 'INSPECTIONROOMITEMSTATUSES' (ITEMSTATUSID, ISACTIONITEM, ISSEVERE, NAME, STATUSORDER) " +
                                "SELECT %1$s AS ITEMSTATUSID, %2$s AS ISACTIONITEM, %3$s AS ISSEVERE, %4$s AS NAME, %5$s AS STATUSORDER ";
                        sqlNoItem = String.format(sqlNoItem, SqlEscaper.escapeInt(itemStatus.itemStatusId), SqlEscaper.escapeInt(itemStatus.isActionItem), SqlEscaper.escapeInt(itemStatus.isSevere), SqlEscaper.escapeString(itemStatus.name), SqlEscaper.escapeInt(itemStatus.statusOrder));
                        bFirstNoItem = false;
                    } else {
                        sqlNoItem = sqlNoItem + " UNION ALL SELECT ";
                        sqlNoItem = sqlNoItem + String.format(" %1$s, %2$s, %3$s, %4$s, %5$s "
                                , SqlEscaper.escapeInt(itemStatus.itemStatusId), SqlEscaper.escapeInt(itemStatus.isActionItem), SqlEscaper.escapeInt(itemStatus.isSevere), SqlEscaper.escapeString(itemStatus.name), SqlEscaper.escapeInt(itemStatus.statusOrder));
                    }
                    // This counter is tested before it is incremented, so this statement runs on
                    // the 1st, 401st, 801st and later rows without an item.
                    if (iItemCountWithNoItem % 400 == 0){
                        db.execSQL(sqlNoItem);
                        bFirstNoItem = true;
                    }
                    iItemCountWithNoItem++;

                }
            }
            // Each statement still holding rows is executed on its own; an empty input runs
            // neither.
            if (!bFirstItem)
                db.execSQL(sql);

            if (!bFirstNoItem)
                db.execSQL(sqlNoItem);


        } catch (Exception e) {

            // A thrown error, such as a failed statement, ends the whole loop; batches already
            // executed in either table stay.
            Log.w("appSuite", e.getMessage());

        }
    }

    /**
     * Chooses the table from the "RMVersion" preference, default "11": "12" in any case reads
     * INSPECTIONRM12ITEMSTATUSESDEFAULTS, any other value reads INSPECTIONROOMITEMSTATUSES. Both
     * branches read the same six columns, and itemId stays 0 on every result.
     */
    public static List<RoomItemStatus> getItemStatuses() {

        String sql = "";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(rmAppSuite.getAppContext());

        boolean isRent12 = sharedPref.getString("RMVersion", "11").equalsIgnoreCase("12");

        if (isRent12)
            sql = "SELECT  * FROM INSPECTIONRM12ITEMSTATUSESDEFAULTS ";
        else
            sql = "SELECT  * FROM INSPECTIONROOMITEMSTATUSES";

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<RoomItemStatus> itemStatusList = new ArrayList<RoomItemStatus>();
        if (isRent12){
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor .moveToFirst()) {
                do {

                    RoomItemStatus itemStatus = new RoomItemStatus();
                    itemStatus.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                    itemStatus.itemStatusId = cursor .getInt(cursor .getColumnIndex("ITEMSTATUSID"));
                    itemStatus.name = cursor .getString(cursor .getColumnIndex("NAME"));
                    itemStatus.isSevere = cursor.getInt(cursor.getColumnIndex("ISSEVERE"));
                    itemStatus.isActionItem = cursor .getInt(cursor .getColumnIndex("ISACTIONITEM"));
                    itemStatus.statusOrder = cursor.getInt(cursor.getColumnIndex("STATUSORDER"));

                    itemStatusList.add(itemStatus);
                } while (cursor.moveToNext());
            }


            cursor.close();
        } else {
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor .moveToFirst()) {
                do {

                    RoomItemStatus itemStatus = new RoomItemStatus();
                    itemStatus.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                    itemStatus.itemStatusId = cursor .getInt(cursor .getColumnIndex("ITEMSTATUSID"));
                    itemStatus.name = cursor .getString(cursor .getColumnIndex("NAME"));
                    itemStatus.isSevere = cursor .getInt(cursor .getColumnIndex("ISSEVERE"));
                    itemStatus.isActionItem = cursor .getInt(cursor .getColumnIndex("ISACTIONITEM"));
                    itemStatus.statusOrder = cursor .getInt(cursor .getColumnIndex("STATUSORDER"));

                    itemStatusList.add(itemStatus);
                } while (cursor.moveToNext());
            }


            cursor.close();
        }

        db.close();

        return itemStatusList;
    }

    /**
     * Lists the statuses tied to one local item id from INSPECTIONRM12ITEMSTATUSES; none gives an
     * empty list.
     */
    public static List<RoomItemStatus> getItemStatusesForItem(long itemId) {

        String sql = "SELECT  * FROM INSPECTIONRM12ITEMSTATUSES WHERE ITEMID = " + itemId ;

        List<RoomItemStatus> itemStatusList = new ArrayList<RoomItemStatus>();

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                RoomItemStatus itemStatus = new RoomItemStatus();
                itemStatus.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                itemStatus.itemStatusId = cursor .getInt(cursor .getColumnIndex("ITEMSTATUSID"));
                itemStatus.name = cursor .getString(cursor .getColumnIndex("NAME"));
                itemStatus.isSevere = cursor .getInt(cursor .getColumnIndex("ISSEVERE"));
                itemStatus.isActionItem = cursor .getInt(cursor .getColumnIndex("ISACTIONITEM"));
                itemStatus.statusOrder = cursor .getInt(cursor .getColumnIndex("STATUSORDER"));

                itemStatusList.add(itemStatus);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return itemStatusList;
    }

    /**
     * Empties INSPECTIONRM12ITEMSTATUSESDEFAULTS entirely.
     */
    public static void deleteDefaultItemStatuses() {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONRM12ITEMSTATUSESDEFAULTS", null, null);

        db.close();
    }

    /**
     * itemId above 0 removes that item's rows from INSPECTIONRM12ITEMSTATUSES; 0 or less empties
     * the whole INSPECTIONROOMITEMSTATUSES table instead.
     */
    public void deleteItemStatuses (int itemId) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (itemId > 0)
            db.delete("INSPECTIONRM12ITEMSTATUSES", "ITEMID = " + Integer.toString(itemId), null);
        else
            db.delete("INSPECTIONROOMITEMSTATUSES", null, null);

        db.close();
    }

    /**
     * Opens its own database, updates the status row with _ID equal to status.id when that id is
     * above 0 and returns it, or inserts and returns the rowid, or -1 on failure.
     */
    public long saveStatus(InspectionStatus status){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("STATUSID", status.statusId);
        values.put("STATUSNAME", status.statusName);
        values.put("STATUSORDER", status.statusOrder);


        long newId = -1;

        if (status.id > 0) {
            db.update("INSPECTIONSTATUSES", values, "_ID = " + status.id, null);
            newId = status.id;
        } else {

            newId = db.insert("INSPECTIONSTATUSES", null, values);
        }

        db.close();

        return newId;
    }

    /**
     * Lists every inspection status ordered by STATUSORDER.
     */
    public List<InspectionStatus> getStatuses() {

        List<InspectionStatus> statusList = new ArrayList<InspectionStatus>();

        String sql = "SELECT  * FROM INSPECTIONSTATUSES ORDER BY STATUSORDER ";

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionStatus status = new InspectionStatus();
                status.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                status.statusId = cursor .getInt(cursor .getColumnIndex("STATUSID"));
                status.statusName = cursor .getString(cursor .getColumnIndex("STATUSNAME"));
                status.statusOrder = cursor.getInt(cursor.getColumnIndex("STATUSORDER"));

                statusList.add(status);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return statusList;
    }

    /**
     * Empties INSPECTIONSTATUSES.
     */
    public void deleteStatuses() {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONSTATUSES", null, null);

        db.close();

    }

    /**
     * Opens its own database, updates the type row with _ID equal to type.id when that id is above
     * 0 and returns it, or inserts and returns the rowid, or -1 on failure.
     */
    public long saveType(InspectionType type){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("TYPEID", type.typeId);
        values.put("TYPENAME", type.typeName);


        long newId = -1;

        if (type.id > 0) {
            db.update("INSPECTIONTYPES", values, "_ID = " + type.id, null);
            newId = type.id;
        } else {

            newId = db.insert("INSPECTIONTYPES", null, values);
        }

        db.close();

        return newId;
    }

    /**
     * Lists every inspection type ordered by TYPENAME.
     */
    public List<InspectionType> getTypes() {

        List<InspectionType> typeList = new ArrayList<InspectionType>();

        String sql = "SELECT  * FROM INSPECTIONTYPES ORDER BY TYPENAME";

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionType type = new InspectionType();
                type.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                type.typeId = cursor .getInt(cursor .getColumnIndex("TYPEID"));
                type.typeName = cursor .getString(cursor .getColumnIndex("TYPENAME"));

                typeList.add(type);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return typeList;
    }

    /**
     * Empties INSPECTIONTYPES.
     */
    public void deleteTypes() {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONTYPES", null, null);

        db.close();

    }

    /**
     * Saves the filter under this DAO's location, ignoring filter.location, so getFilters of an
     * instance with the same location finds it. Updates by _ID when id is above 0 and returns it,
     * otherwise returns the new rowid or -1.
     */
    public long saveFilter(InspectionFilter filter){

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FILTERNAME", filter.filterName);
        values.put("LOCATION", location);
        values.put("PROPERTYIDS", filter.propertyIds);
        values.put("PROPERTYNAMES", filter.propertyNames);
        values.put("SEARCHTEXT", filter.searchText);
        values.put("STATUSID", filter.statusId);
        values.put("STATUSNAME", filter.statusName);
        values.put("TYPEID", filter.typeId);
        values.put("TYPENAME", filter.typeName);


        long newId = -1;

        if (filter.id > 0) {
            db.update("INSPECTIONFILTERS", values, "_ID = " + filter.id, null);
            newId = filter.id;
        } else {

            newId = db.insert("INSPECTIONFILTERS", null, values);
        }

        db.close();

        return newId;
    }

    /**
     * Lists this location's saved filters ordered by FILTERNAME.
     */
    public List<InspectionFilter> getFilters() {

        List<InspectionFilter> filterList = new ArrayList<InspectionFilter>();

        String sql = "SELECT  * FROM INSPECTIONFILTERS WHERE LOCATION = " + DatabaseUtils.sqlEscapeString(location) + " ORDER BY FILTERNAME";

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor .moveToFirst()) {
            do {

                InspectionFilter filter = new InspectionFilter();
                filter.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                filter.filterName = cursor .getString(cursor .getColumnIndex("FILTERNAME"));
                filter.location = cursor .getString(cursor .getColumnIndex("LOCATION"));
                filter.propertyIds = cursor .getString(cursor .getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor .getString(cursor .getColumnIndex("PROPERTYNAMES"));
                filter.searchText = cursor .getString(cursor .getColumnIndex("SEARCHTEXT"));
                filter.statusName = cursor .getString(cursor .getColumnIndex("STATUSNAME"));
                filter.typeName = cursor .getString(cursor .getColumnIndex("TYPENAME"));
                filter.statusId = cursor .getInt(cursor .getColumnIndex("STATUSID"));
                filter.typeId = cursor .getInt(cursor .getColumnIndex("TYPEID"));

                filterList.add(filter);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return filterList;
    }

    /**
     * Reads one filter by _id, which reaches the _ID column since SQLite column names ignore case,
     * with no location test. Never returns null: an unknown id gives an empty filter whose id is 0
     * and whose text fields are null.
     */
    public InspectionFilter getFilter(int id) {

        String sql = "SELECT  * FROM INSPECTIONFILTERS where _id = " + Integer.toString(id);
        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        InspectionFilter filter = new InspectionFilter();

        if (cursor .moveToFirst()) {
            do {

                filter.id = cursor .getInt(cursor .getColumnIndex("_ID"));
                filter.filterName = cursor .getString(cursor .getColumnIndex("FILTERNAME"));
                filter.location = cursor .getString(cursor .getColumnIndex("LOCATION"));
                filter.propertyIds = cursor .getString(cursor .getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor .getString(cursor .getColumnIndex("PROPERTYNAMES"));
                filter.searchText = cursor .getString(cursor .getColumnIndex("SEARCHTEXT"));
                filter.statusName = cursor .getString(cursor .getColumnIndex("STATUSNAME"));
                filter.typeName = cursor .getString(cursor .getColumnIndex("TYPENAME"));
                filter.statusId = cursor .getInt(cursor .getColumnIndex("STATUSID"));
                filter.typeId = cursor .getInt(cursor .getColumnIndex("TYPEID"));

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return filter;
    }

    /**
     * Deletes one filter by local _ID; an unknown id deletes nothing.
     */
    public void deleteFilter(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("INSPECTIONFILTERS", "_ID = " + Integer.toString(id), null);

        db.close();
    }

}
