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
import com.talvero.rmappsuite.DataModels.UploadJob;
import services.UploadItemsInBackgroundService;

/**
 * Persists upload jobs in the UPLOADS table. Each row is keyed by UPLOADID and carries a type,
 * system id, status and message.
 */
public class UploadQueue {

    public static List<UploadJob> getAllUploads() {
        return query("SELECT  * FROM UPLOADS ");
    }

    public static List<UploadJob> getFailedUploads() {
        return query("SELECT  * FROM UPLOADS WHERE STATUSID = " + TaskStatus.Error.getValue() + " ");
    }

    public static List<UploadJob> getPendingUploads() {
        // Pending means any status other than Done or Error, so InProgress rows count as pending.
        return query("SELECT  * FROM UPLOADS WHERE STATUSID NOT IN (" + TaskStatus.Done.getValue() + ", " + TaskStatus.Error.getValue() + ") ");
    }

    /**
     * Returns the first row for this type and system id, or null. If several rows match, the query
     * gives no order for which one is returned.
     */
    public static UploadJob findUpload(int systemId, RmType type) {
        UploadJob upload = null;
        List<UploadJob> list = query("SELECT  * FROM UPLOADS WHERE TYPEID = " + type.getValue() + " AND SYSTEMID = " + systemId);
        if (list.size() > 0) {
            upload = list.get(0);
        }
        return upload;
    }

    public static boolean hasInProgressUploads() {
        return query("SELECT  * FROM UPLOADS WHERE STATUSID = " + TaskStatus.InProgress.getValue()).size() > 0;
    }

    /**
     * Returns an empty list, never null, when no rows match.
     */
    private static List<UploadJob> query(String query) {

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        List<UploadJob> uploadList = new ArrayList<UploadJob>();
        if (cursor.moveToFirst()) {
            do {
                UploadJob upload = fromCursor(cursor);
                uploadList.add(upload);
            } while (cursor.moveToNext());
        }

        return uploadList;
    }

    private static UploadJob fromCursor(Cursor cursor) {
        UploadJob upload = new UploadJob();
        upload.uploadId = cursor.getInt(cursor.getColumnIndex("UPLOADID"));
        upload.systemId = cursor.getInt(cursor.getColumnIndex("SYSTEMID"));
        // Type and status are stored as their integer values and mapped back with fromValue.
        // Changing an enum's values would misread rows already saved.
        upload.type = RmType.fromValue(cursor.getInt(cursor.getColumnIndex("TYPEID")));
        upload.status = TaskStatus.fromValue(cursor.getInt(cursor.getColumnIndex("STATUSID")));
        upload.message = cursor.getString(cursor.getColumnIndex("MESSAGE"));
        upload.itemTitle = cursor.getString(cursor.getColumnIndex("ITEMTITLE"));
        upload.itemDescription = cursor.getString(cursor.getColumnIndex("ITEMDESCRIPTION"));

        return upload;
    }

    public static void deleteUpload(UploadJob upload) {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("UPLOADS", "UPLOADID = " + upload.uploadId, null);
        db.close();
    }

    /**
     * Removes only Done rows. Error rows stay so getFailedUploads can still find them.
     */
    public static void deleteCompletedUploads() {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("UPLOADS", "STATUSID = " + TaskStatus.Done.getValue(), null);
        db.close();
    }

    /**
     * An uploadId above 0 updates that row and returns the id. Otherwise a new row is inserted and
     * its row id is returned, or -1 on failure.
     */
    public static long saveUpload(UploadJob upload) {

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("TYPEID", upload.type.getValue());
        values.put("SYSTEMID", upload.systemId);
        values.put("STATUSID", upload.status.getValue());
        values.put("MESSAGE", upload.message);
        values.put("ITEMTITLE", upload.itemTitle);
        values.put("ITEMDESCRIPTION", upload.itemDescription);

        long rec = 0;
        if (upload.uploadId > 0) {
            rec = db.update("UPLOADS", values, "UPLOADID = " + upload.uploadId, null);
            rec = upload.uploadId;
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
     * The job id is fixed at 0, so scheduling again replaces a pending job with that id instead of
     * adding a second one. The job waits for any network connection. It needs appContext, which is
     * set in onCreate.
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
