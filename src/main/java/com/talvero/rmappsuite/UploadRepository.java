/*
 * Stores queued upload tasks in the UPLOADS table and schedules the background service that
 * handles them. Every read goes through query, which runs a raw SELECT and maps each row into a
 * ScheduleEntry with fromCursor. The status filters compare STATUSID with TaskStatus values, so
 * pending means any status other than Done or Error. saveUpload and the delete methods write the
 * same columns fromCursor reads, and each operation opens and closes its own database from
 * DatabaseHelper.
 */
package com.talvero.rmappsuite;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.ScheduleEntry;
import services.UploadItemsInBackgroundService;

public class UploadRepository {

    public static List<ScheduleEntry> getAllUploads() {
        return query("SELECT  * FROM UPLOADS ");
    }

    public static List<ScheduleEntry> getFailedUploads() {
        return query("SELECT  * FROM UPLOADS WHERE STATUSID = " + TaskStatus.Error.getValue() + " ");
    }

    public static List<ScheduleEntry> getPendingUploads() {
        return query("SELECT  * FROM UPLOADS WHERE STATUSID NOT IN (" + TaskStatus.Done.getValue() + ", " + TaskStatus.Error.getValue() + ") ");
    }

    /**
     * Returns the first row for this type and system id, or null when none exists; any further
     * matching rows are ignored.
     */
    public static ScheduleEntry findUpload(int systemId, RmType type) {
        ScheduleEntry upload = null;
        List<ScheduleEntry> list = query("SELECT  * FROM UPLOADS WHERE TYPEID = " + type.getValue() + " AND SYSTEMID = " + systemId);
        if (list.size() > 0) {
            upload = list.get(0);
        }
        return upload;
    }

    public static boolean hasInProgressUploads() {
        return query("SELECT  * FROM UPLOADS WHERE STATUSID = " + TaskStatus.InProgress.getValue()).size() > 0;
    }

    /**
     * Returns an empty list, never null, when nothing matches. Callers build the SQL by
     * concatenating enum values and int ids into it.
     */
    private static List<ScheduleEntry> query(String query) {

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        List<ScheduleEntry> uploadList = new ArrayList<ScheduleEntry>();
        if (cursor.moveToFirst()) {
            do {
                ScheduleEntry upload = fromCursor(cursor);
                uploadList.add(upload);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return uploadList;
    }

    /**
     * Column to field mapping is UPLOADID to index, SYSTEMID to total, TYPEID to schedule,
     * STATUSID to address, MESSAGE to name, ITEMTITLE to email and ITEMDESCRIPTION to phone.
     * saveUpload writes the same pairs, so change both together.
     */
    private static ScheduleEntry fromCursor(Cursor cursor) {
        ScheduleEntry upload = new ScheduleEntry();
        upload.index = cursor.getInt(cursor.getColumnIndex("UPLOADID"));
        upload.total = cursor.getInt(cursor.getColumnIndex("SYSTEMID"));
        upload.schedule = RmType.fromValue(cursor.getInt(cursor.getColumnIndex("TYPEID")));
        upload.address = TaskStatus.fromValue(cursor.getInt(cursor.getColumnIndex("STATUSID")));
        upload.name = cursor.getString(cursor.getColumnIndex("MESSAGE"));
        upload.email = cursor.getString(cursor.getColumnIndex("ITEMTITLE"));
        upload.phone = cursor.getString(cursor.getColumnIndex("ITEMDESCRIPTION"));

        return upload;
    }

    /**
     * Matches on index alone, so an entry with index 0, one never saved, deletes nothing.
     */
    public static void deleteUpload(ScheduleEntry upload) {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("UPLOADS", "UPLOADID = " + upload.index, null);
        db.close();
    }

    public static void deleteCompletedUploads() {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("UPLOADS", "STATUSID = " + TaskStatus.Done.getValue(), null);
        db.close();
    }

    /**
     * Updates the row when index is above 0 and returns index; otherwise it inserts and returns
     * the new row id, or -1 if the insert fails. schedule and address must be non-null because
     * getValue is called on them.
     */
    public static long saveUpload(ScheduleEntry upload) {

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("TYPEID", upload.schedule.getValue());
        values.put("SYSTEMID", upload.total);
        values.put("STATUSID", upload.address.getValue());
        values.put("MESSAGE", upload.name);
        values.put("ITEMTITLE", upload.email);
        values.put("ITEMDESCRIPTION", upload.phone);

        long rec = 0;
        if (upload.index > 0) {
            rec = db.update("UPLOADS", values, "UPLOADID = " + upload.index, null);
            rec = upload.index;
        } else {
            rec = db.insert("UPLOADS", null, values);
        }
        db.close();

        return rec;
    }

    public static boolean hasPendingUploads() {
        return getPendingUploads().size() > 0;
    }

    /**
     * Every call uses job id 0, so scheduling again replaces the existing job with that id rather
     * than adding another. The job waits for any network connection and needs
     * rmAppSuite.appContext to be set.
     */
    public static void scheduleUploadJob() {
        ComponentName serviceName = new ComponentName(rmAppSuite.appContext, UploadItemsInBackgroundService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = (JobScheduler) rmAppSuite.appContext.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }
}
