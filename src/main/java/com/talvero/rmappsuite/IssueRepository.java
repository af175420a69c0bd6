/*
 * Keeps issues and the records tied to them in a local SQLite database through Android's
 * SQLiteDatabase API. It covers issue rows and their original copies, links, user-defined field
 * values, history notes, invoice lines in ISSUEPARTSLABOR, and per-location lists of categories,
 * levels, statuses, PlItem rows, default fields and saved filters. Single objects are saved as
 * ContentValues upserts keyed on a local row id, and lists are saved as multi-row INSERT text
 * built in batches. Reads build a SQL string, walk a cursor from its first row and copy each
 * column by name into a plain object. The location setting is the shared state: it scopes most
 * issue queries and is stamped on list rows, and a saved filter can be turned into extra WHERE
 * terms for the issue listings.
 */
package com.talvero.rmappsuite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.common.RmType;
import app.common.TaskStatus;
import app.data.issue.ChangeType;
import app.data.issue.OwnerType;
import app.inspection.model.InvoiceLine;
import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;
import app.util.DateFormatter;
import app.util.SqlEscaper;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for issues and their related tables. Every method opens its own writable database
 * and closes it before returning; saveFilterWithDatabase is the one method that leaves the
 * caller's database open. Most instance queries are limited to the location captured when the
 * object was built.
 */
public class IssueRepository {
    /**
     * Starts as the empty string and is overwritten once by the constructor. When the setting is
     * absent it stays empty, and every location-scoped query then matches only rows whose LOCATION
     * is the empty string.
     */
    private String location = "";

    /**
     * The location is read once, here. Instance methods keep filtering on this value even if the
     * setting changes later, so a new instance is needed to see a new location.
     */
    public IssueRepository() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(rmAppSuite.getAppContext());
        // The default argument means a missing key gives the empty string, so the escaped literals
        // and bound arguments below receive an empty location rather than null.
        location = settings.getString("location","");
    }

    /**
     * The date normalisation writes back into the caller's PropertyItem before either table is
     * written, so ORIGINALISSUES and ISSUES receive the same converted values. The original copy
     * is written first. The returned id is the one from ISSUES.
     */
    public static long saveIssueWithOriginal(PropertyItem propertyItem, boolean includeOriginalEntry){
        // The converted text replaces the field in place, so calling this twice on the same item
        // passes already-converted text to DateFormatter a second time.
        propertyItem.city = DateFormatter.formatDate(propertyItem.city,  "MM/dd/yyyy");
        // startDate goes through parseDate with a date-time pattern, while city goes through
        // formatDate with a date-only pattern. insertIssues applies the same two calls with the
        // same patterns, so both save paths store these two columns in the same form.
        propertyItem.startDate= DateFormatter.parseDate(propertyItem.startDate, "MM/dd/yyyy hh:mm a");
        long id;
        // With includeOriginalEntry false only ISSUES is written, and ORIGINALISSUES keeps any
        // copy it already had for this item, which getOriginalIssueByIssueId still returns.
        if(includeOriginalEntry){
            // The original copy follows the same propertyId rule as ISSUES, so a positive
            // propertyId updates or re-inserts that same _ID in ORIGINALISSUES. The id this call
            // returns is discarded.
            saveIssueToTable(propertyItem,"ORIGINALISSUES");
        }
        // The new row id is returned but never written back into propertyItem.propertyId, so
        // saving the same new item a second time inserts a second row unless the caller stores the
        // id on the item first.
        id = saveIssue(propertyItem);
        return id;
    }

    /**
     * No date conversion happens on this path, so the item's date fields are stored exactly as the
     * caller left them.
     */
    public static long saveIssue(PropertyItem propertyItem) {
        return saveIssueToTable(propertyItem,"ISSUES");
    }

    /**
     * Upserts one issue into the named table. A propertyId above zero updates that _ID and returns
     * it unchanged; when no row has that _ID (a refresh deleted it first), the issue is inserted
     * under it again. Anything else inserts and returns the new row id, or -1 if the insert fails.
     */
    public static long saveIssueToTable(PropertyItem propertyItem, String tableName){
        // Each call opens and closes its own handle, so saveIssueWithOriginal with an original
        // entry opens the database twice in a row.
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // Column names and item fields do not line up by name. readIssue reverses this exact
        // mapping and insertIssues repeats it in its column list, so a change to one pairing must
        // be made in all three places.
        values.put("ASSIGNEDTO", propertyItem.building);
        values.put("ASSIGNEDTOID", propertyItem.floor);
        values.put("CATEGORY", propertyItem.region);
        values.put("CATEGORYID", propertyItem.unitCount);
        values.put("CONCURRENCYID", propertyItem.month);
        values.put("CLOSED", propertyItem.year);
        values.put("DESCR", propertyItem.street);
        values.put("DUEDATE", propertyItem.city);
        values.put("HOURS", propertyItem.rentAmount);
        values.put("ISMODIFIED", propertyItem.contactType);
        values.put("ISSUEID", propertyItem.number);
        values.put("LINKLIST", propertyItem.firstName);
        // This static path reads the location from settings at the moment of saving, not from an
        // instance field and not from the item's code field.
        values.put("LOCATION", rmAppSuite.getSettings().getString("location", ""));
        values.put("NAME", propertyItem.displayName);
        values.put("OPENEDDATE", propertyItem.startDate);
        values.put("PRIORITY", propertyItem.endDate);
        values.put("PRIORITYID", propertyItem.rooms);
        values.put("PROJECT", propertyItem.notes);
        values.put("PROJECTID", propertyItem.status);
        values.put("RESOLUTION", propertyItem.email);
        values.put("STATUS", propertyItem.phone);
        values.put("STATUSID", propertyItem.phoneCount);
        values.put("VENDOR", propertyItem.postCode);
        values.put("VENDORID", propertyItem.ownerCount);
        values.put("CREATEDBY",propertyItem.country);
        values.put("CREATEDDATE",propertyItem.photo);
        values.put("CUSTOMERSIGFILEID", propertyItem.sortOrder);
        values.put("SIGNATURE", propertyItem.signature);
        // Booleans are stored as 1 or 0. readIssue treats only exactly 1 as true.
        values.put("ISALLOWEDENTRY",propertyItem.hasPhotos ? 1:0);
        values.put("HASPETS", propertyItem.isLocked?1:0);
        values.put("HASSIGNATURE",propertyItem.isActive?1:0);
        values.put("ISCURRENTLYCHECKEDIN",propertyItem.archived ?1:0);
        values.put("ISPARTIALFROMSERVER", propertyItem.isOverdue ? 1:0);
        // HASBEENUPLOADED goes through DateFormatter.booleanToInt instead of the inline ternary
        // used for the other flags, and readIssue decodes it with the matching intToBoolean.
        values.put("HASBEENUPLOADED", DateFormatter.booleanToInt(propertyItem.isSynced));
        long id;
        // For example, propertyId 15 issues an UPDATE for _ID 15. If that changes zero rows, _ID
        // 15 is added to the values and the row is inserted again, and 15 is returned either way.
        // The result of that insert is not checked, so the return value stays 15 even if the
        // insert gives -1.
        if (propertyItem.propertyId > 0) {
            id = propertyItem.propertyId;
            if (db.update(tableName, values, "_ID = " + propertyItem.propertyId, null) == 0) {
                values.put("_ID", propertyItem.propertyId);
                db.insert(tableName, null, values);
            }
        } else {
            // A propertyId of zero or any negative value takes this branch, and the database picks
            // the new _ID.
            id = db.insert(tableName, null, values);
        }
        db.close();
        return id;
    }

   /**
    * Writes the items as multi-row INSERT statements with every value inlined as a literal through
    * SqlEscaper. An empty list returns before any database is opened. The statements are not
    * wrapped in a transaction, so rows from batches already run stay written if a later batch
    * throws. LOCATION comes from this instance's location field, not from the items.
    */
   public void insertIssues(List<PropertyItem> items, String tableName){
       if(items.size() > 0) {
           int count = 0;
           // One handle serves every batch and is closed only after the final statement. An
           // exception from execSQL leaves the method before that close is reached.
           SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
           StringBuilder builder = new StringBuilder();

           // isFirstRow means the next row opens a new statement, so the INSERT header is written
           // once per batch rather than once per row.
           boolean isFirstRow = true;
           for(PropertyItem propertyItem : items){
               if(isFirstRow){
                   builder.setLength(0);
                   isFirstRow = false;
                   // The table name is concatenated, so the same code fills ISSUES, ORIGINALISSUES
                   // or any table with these 34 columns. _ID is not in the list, so every row gets
                   // a fresh id from the database and the items' propertyId values are ignored.
                   builder.append("INSERT INTO " + tableName +
                           " (ASSIGNEDTO, ASSIGNEDTOID, CATEGORY, CATEGORYID, CONCURRENCYID, CLOSED, DESCR," +
                           " DUEDATE, HOURS, ISMODIFIED, ISSUEID, LINKLIST," +
                           " LOCATION, NAME, OPENEDDATE, PRIORITY, PRIORITYID," +
                           " PROJECT, PROJECTID, RESOLUTION, STATUS, STATUSID," +
                           " VENDOR, VENDORID, CREATEDBY, CREATEDDATE," +
                           " CUSTOMERSIGFILEID, SIGNATURE, ISCURRENTLYCHECKEDIN, ISPARTIALFROMSERVER," +
                           " HASBEENUPLOADED, ISALLOWEDENTRY, HASPETS, HASSIGNATURE) VALUES ");
               }
               builder.append("(");
               // Values are appended one per column and must follow the column list in the header
               // exactly. Each value is followed by ", " except the last one in the row.
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.building)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.floor)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.region)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.unitCount)));
               builder.append(String.format("%s, ",  SqlEscaper.escapeInt(propertyItem.month)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.year)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.street)));
               // The conversion is applied to the value being written, not to the item, so unlike
               // saveIssueWithOriginal the caller's objects keep their original date text.
               builder.append(String.format("%s, ", SqlEscaper.escapeString(DateFormatter.formatDate(propertyItem.city,"MM/dd/yyyy"))));
               builder.append(String.format("%s, ", SqlEscaper.escapeDouble(propertyItem.rentAmount)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.contactType)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.number)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.firstName)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(location)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.displayName)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(DateFormatter.parseDate(propertyItem.startDate,"MM/dd/yyyy hh:mm a"))));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.endDate)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.rooms)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.notes)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.status)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.email)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.phone)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.phoneCount)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.postCode)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.ownerCount)));
               builder.append(String.format("%s, ", SqlEscaper.escapeString(propertyItem.country)));
               builder.append(String.format("%s, ",SqlEscaper.escapeString(propertyItem.photo)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.sortOrder)));
               builder.append(String.format("%s, ", SqlEscaper.escapeBytes(propertyItem.signature)));
               // The flag columns come in a different order here than in saveIssueToTable. The
               // pairs are ISCURRENTLYCHECKEDIN from archived, ISPARTIALFROMSERVER from isOverdue,
               // HASBEENUPLOADED from isSynced, then ISALLOWEDENTRY from hasPhotos, HASPETS from
               // isLocked and HASSIGNATURE from isActive, and each must keep its header position.
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.archived?1:0)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.isOverdue?1:0)));
               // booleanToInt's result is formatted directly as a bare number, without going
               // through SqlEscaper.
               builder.append(String.format("%s, ", DateFormatter.booleanToInt(propertyItem.isSynced)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.hasPhotos ? 1:0)));
               builder.append(String.format("%s, ", SqlEscaper.escapeInt(propertyItem.isLocked ? 1:0)));
               builder.append(String.format("%s ", SqlEscaper.escapeInt(propertyItem.isActive ? 1:0)));
               builder.append("),");

               count++;
               // A batch is flushed once count passes 400, so each full INSERT statement carries
               // 401 rows. For example, 1000 items run as statements of 401, 401 and 198 rows.
               // This same limit and pattern repeat in every bulk insert in this class.
               if(count > 400) {
                   try {
                       // The counter and the header flag are reset before the statement runs, so
                       // the next item both opens a fresh statement and starts a new count of 401.
                       count = 0;
                       isFirstRow = true;
                       // Each row ends with "),", so the last character is dropped to leave a
                       // complete VALUES list. Without this the statement would end in a dangling
                       // comma.
                       String sql = builder.substring(0, builder.length() - 1);
                       db.execSQL(sql);
                       // Because isFirstRow was set back to true, the next item writes the INSERT
                       // header again before its values.
                       builder.setLength(0);
                   } catch (Exception e) {
                       throw e;
                   }
               }
           }
           try {
               // The builder is empty here only when the list length is an exact multiple of 401.
               // For example, with 401 items the flush inside the loop has already run and cleared
               // the builder, so no second statement is issued.
               if(!builder.toString().isEmpty()) {
                   String sql = builder.substring(0, builder.length() - 1);
                   db.execSQL(sql);
               }
           } catch (Exception e) {
               throw e;
           }
           // Reached only when every batch, including the final partial one, ran without throwing.
           db.close();
       }
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst needs no check. The count covers
     * only this instance's location.
     */
    public int countIssues(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // The location is inlined here through SqlEscaper.escapeString, while the delete methods
        // bind it as an argument. Both forms must match the same stored LOCATION text for counts
        // and deletes to agree.
        Cursor cursor = db.rawQuery("select count(*) from ISSUES WHERE LOCATION = "+SqlEscaper.escapeString(location),null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }



    /**
     * A null filter makes buildFilterClauseWithPrefix add nothing, so only location, upload state
     * and ISMODIFIED limit the rows.
     */
    public List<PropertyItem> getModifiedIssues(int isModified, String sortExpression) {
        return getModifiedIssuesFiltered(isModified, sortExpression, null);
    }

    /**
     * Issues are joined to UPLOADS on ISSUES._ID = UPLOADS.SYSTEMID for the rmService type. An
     * issue is kept only if it has no upload row or its upload is Done, so issues with an upload
     * still pending are left out. sortExpression is appended as raw SQL. An empty string means no
     * ORDER BY, and a null one throws on equalsIgnoreCase.
     */
    public List<PropertyItem> getModifiedIssuesFiltered(int isModified, String sortExpression, IssueFilter filter) {
        // SELECT ISSUES.* keeps the cursor to issue columns, which readIssue looks up by name. The
        // TYPEID test sits inside the ON clause rather than in WHERE, so an upload of another type
        // fails to join and leaves UPLOADID null, which keeps the issue. An issue with two Done
        // upload rows of this type comes back twice, because each joined pair is its own result
        // row.
        String sql = "SELECT ISSUES.* FROM ISSUES " +
                " LEFT JOIN UPLOADS ON (ISSUES._ID = UPLOADS.SYSTEMID AND UPLOADS.TYPEID = "+RmType.rmService.getValue()+")"+
                " where ISSUES.LOCATION = "+SqlEscaper.escapeString(location)+" AND (UPLOADS.UPLOADID IS NULL OR UPLOADS.STATUSID = "+TaskStatus.Done.getValue()+") AND ISMODIFIED = "+Integer.toString(isModified);
        // The filter columns are prefixed with "ISSUES." because UPLOADS also has a STATUSID
        // column, and an unqualified name would be ambiguous in the join.
        sql += buildFilterClauseWithPrefix(filter,"ISSUES.");
        if (!sortExpression.equalsIgnoreCase("")) sql +=  " ORDER BY " + sortExpression;
        return queryIssues(sql);
    }

    public List<PropertyItem> getIssuesByModified(int isModified, String sortExpression){
        return getIssuesByModifiedFiltered(isModified, sortExpression,null);
    }

    /**
     * The same filter and sort rules apply as in getModifiedIssuesFiltered, but without the upload
     * join, so issues with pending uploads are included.
     */
    public List<PropertyItem> getIssuesByModifiedFiltered(int isModified, String sortExpression, IssueFilter filter){
        // Only ISSUES is read, so the filter terms need no table prefix.
        String sql = "SELECT * FROM ISSUES WHERE ISSUES.LOCATION = "+SqlEscaper.escapeString(location)+" AND ISMODIFIED = "+Integer.toString(isModified);
        sql += buildFilterClause(filter);
        if(!sortExpression.equalsIgnoreCase("")) sql +=  " ORDER BY " + sortExpression;
        return queryIssues(sql);
    }

    /**
     * Returns an empty list when the query matches nothing.
     */
    private List<PropertyItem> queryIssues(String sql){
        List<PropertyItem> properties = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // moveToFirst is false for an empty result, so the do-while body never runs on an empty
        // cursor and the empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                PropertyItem propertyItem = readIssue(cursor);
                properties.add(propertyItem);
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return properties;
    }

    /**
     * Looks up by local _ID. Returns null when no row matches.
     */
    public static PropertyItem getIssueById(int id){
        // Not limited to a location, unlike the instance queries. The lower-case _id still matches
        // the _ID column because SQLite column names are case-insensitive.
        List<PropertyItem> properties = queryIssueList("SELECT * FROM ISSUES where _id = "+Integer.toString(id));
        return properties.size() > 0 ? properties.get(0) : null;
    }

    /**
     * Looks up by the ISSUEID column, not the local _ID, and is not limited to a location. If
     * several rows match, the first one the query returns is used.
     */
    public  static PropertyItem getIssueByIssueId(int id){
        List<PropertyItem> properties = queryIssueList("SELECT * FROM ISSUES where ISSUEID = "+Integer.toString(id));
        return properties.size() > 0 ? properties.get(0) : null;
    }

    /**
     * Reads ORIGINALISSUES through the same readIssue mapping, so that table must carry every
     * column readIssue looks up. Null is returned when no copy exists, for example after
     * saveIssueWithOriginal ran with includeOriginalEntry false or after deleteIssue removed it.
     */
    public static PropertyItem getOriginalIssueByIssueId(int issueId){
        List<PropertyItem> properties = queryIssueList("SELECT * FROM ORIGINALISSUES where ISSUEID = "+Integer.toString(issueId));
        return properties.size() > 0 ? properties.get(0) : null;
    }

    /**
     * Returns 0 when no issue matches. saveIssueToTable also takes 0 as "insert a new row".
     */
    public int getIssueRowId(int issueId){
        // The lookup goes through getIssueByIssueId and so ignores location: an issue stored under
        // another location still returns its _ID.
        PropertyItem propertyItem = getIssueByIssueId(issueId);
        return propertyItem != null ? propertyItem.propertyId : 0;
    }

    /**
     * Static counterpart of queryIssues for the static lookups. Both return an empty list rather
     * than null when nothing matches.
     */
    private static List<PropertyItem> queryIssueList(String sql){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        List<PropertyItem> properties = new ArrayList<>();
        if (cursor.moveToFirst()){
            do{
                properties.add(readIssue(cursor));
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return properties;
    }

    /**
     * Link coordinates are matched with exact equality against Double.toString of the arguments,
     * so only links stored with the same double value are found. ISSUELINKS.ISSUEID is compared
     * with ISSUES._ID here and in the property filter. The ORDER BY inside the IN subquery does
     * not order the outer result; only sortExpression does.
     */
    public List<Integer> getIssueIdsNearLocation(double latitude, double longitude, IssueFilter filter, String sortExpression){
        List<Integer> issueIds = new ArrayList<>();
        SQLiteDatabase db;

        // Double.toString gives text such as "40.5" or "1.0E-5", and SQLite reads both as numeric
        // literals, so the test is numeric equality with the stored value.
        String sql = "SELECT _ID FROM ISSUES WHERE _ID IN ( "+
            "SELECT ISSUEID FROM ISSUELINKS WHERE LATITUDE = "+Double.toString(latitude)+" AND LONGITUDE = "+Double.toString(longitude)
                + " AND LINKTYPEID = " + OwnerType.SubEntity.getValue() +" ORDER BY LINKORDER) "+
            "AND LOCATION = "+SqlEscaper.escapeString(location)+" ";

        // The filter is added without a prefix because the outer query reads only ISSUES, and the
        // subquery's own columns are not visible to these terms.
        sql += buildFilterClause(filter);

        if(!sortExpression.equalsIgnoreCase("")) sql +=  " ORDER BY " + sortExpression;

        db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                // Only _ID is selected, so the cursor holds that single column and readIssue,
                // which needs the full column set, cannot be used here.
                issueIds.add(cursor.getInt(cursor.getColumnIndex("_ID")));
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return issueIds;
    }

    /**
     * Every column read here must be present in the cursor, because getColumnIndex gives -1 for a
     * missing name. The LOCATION column goes into the item's code field.
     */
    private static PropertyItem readIssue(Cursor cursor) {

        // Every field is read by column name, so the column order in the table does not matter,
        // only the names.
        PropertyItem propertyItem =  new PropertyItem();
        propertyItem.propertyId = cursor.getInt(cursor.getColumnIndex("_ID"));
        propertyItem.building = cursor.getString(cursor.getColumnIndex("ASSIGNEDTO"));
        propertyItem.floor = cursor.getInt(cursor.getColumnIndex("ASSIGNEDTOID"));
        propertyItem.region = cursor.getString(cursor.getColumnIndex("CATEGORY"));
        propertyItem.unitCount = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
        propertyItem.month = cursor.getInt(cursor.getColumnIndex("CONCURRENCYID"));
        propertyItem.year = cursor.getInt(cursor.getColumnIndex("CLOSED"));
        propertyItem.street = cursor.getString(cursor.getColumnIndex("DESCR"));
        propertyItem.city = cursor.getString(cursor.getColumnIndex("DUEDATE"));
        propertyItem.rentAmount = cursor.getDouble(cursor.getColumnIndex("HOURS"));
        // ISMODIFIED lands in contactType. updateIssueCheckedIn writes it back from the same
        // field, so contactType carries the modified flag between reads and writes.
        propertyItem.contactType = cursor.getInt(cursor.getColumnIndex("ISMODIFIED"));
        propertyItem.number = cursor.getInt(cursor.getColumnIndex("ISSUEID"));
        propertyItem.firstName = cursor.getString(cursor.getColumnIndex("LINKLIST"));
        // LOCATION is read into code, but neither save path writes code back: saveIssueToTable
        // takes LOCATION from settings and insertIssues takes it from the instance field.
        propertyItem.code = cursor.getString(cursor.getColumnIndex("LOCATION"));
        propertyItem.displayName = cursor.getString(cursor.getColumnIndex("NAME"));
        propertyItem.startDate= cursor.getString(cursor.getColumnIndex("OPENEDDATE"));
        propertyItem.endDate = cursor.getString(cursor.getColumnIndex("PRIORITY"));
        propertyItem.rooms = cursor.getInt(cursor.getColumnIndex("PRIORITYID"));
        propertyItem.notes = cursor.getString(cursor.getColumnIndex("PROJECT"));
        propertyItem.status = cursor.getInt(cursor.getColumnIndex("PROJECTID"));
        propertyItem.email = cursor.getString(cursor.getColumnIndex("RESOLUTION"));
        propertyItem.phone = cursor.getString(cursor.getColumnIndex("STATUS"));
        propertyItem.phoneCount = cursor.getInt(cursor.getColumnIndex("STATUSID"));
        propertyItem.postCode = cursor.getString(cursor.getColumnIndex("VENDOR"));
        propertyItem.ownerCount = cursor.getInt(cursor.getColumnIndex("VENDORID"));
        propertyItem.archived = cursor.getInt(cursor.getColumnIndex("ISCURRENTLYCHECKEDIN")) == 1 ? true : false;
        propertyItem.sortOrder = cursor.getInt(cursor.getColumnIndex("CUSTOMERSIGFILEID"));
        propertyItem.country = cursor.getString(cursor.getColumnIndex("CREATEDBY"));
        propertyItem.photo = cursor.getString(cursor.getColumnIndex("CREATEDDATE"));
        propertyItem.signature = cursor.getBlob(cursor.getColumnIndex("SIGNATURE"));
        propertyItem.isOverdue = cursor.getInt(cursor.getColumnIndex("ISPARTIALFROMSERVER"))==1?true:false;
        // HASBEENUPLOADED is decoded by DateFormatter.intToBoolean, so its rule is whatever that
        // helper applies, not the == 1 test used for the other flags.
        propertyItem.isSynced = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("HASBEENUPLOADED")));
        propertyItem.hasPhotos = cursor.getInt(cursor.getColumnIndex("ISALLOWEDENTRY"))==1 ? true : false;
        propertyItem.isLocked = cursor.getInt(cursor.getColumnIndex("HASPETS"))==1 ? true : false;
        propertyItem.isActive = cursor.getInt(cursor.getColumnIndex("HASSIGNATURE"))==1 ? true : false;

        return propertyItem;
    }

    /**
     * Only rows of this location that are unmodified are removed, from both the current and the
     * original issue tables. The location is passed as a bound argument.
     */
    public void deleteUnmodifiedIssues() {
        SQLiteDatabase db;

        // The two deletes run one after the other with no transaction around them.
        db = new DatabaseHelper().getWritableDatabase();

        // Rows whose ISMODIFIED is anything other than 0 stay in both tables, so locally changed
        // issues of this location remain after the clear-out.
        db.delete("ISSUES", "LOCATION = ? AND ISMODIFIED = 0", new String[]{location});
        db.delete("ORIGINALISSUES", "LOCATION = ? AND ISMODIFIED = 0", new String[]{location});

        db.close();
    }

    /**
     * Two different keys are used: ISSUES is matched on its local _ID and ORIGINALISSUES on
     * ISSUEID, so the caller must pass both. Links, UDFs, notes and parts rows are not touched.
     */
    public static void deleteIssue(int propertyId, int issueId) {
        SQLiteDatabase db;

        db = new DatabaseHelper().getWritableDatabase();

        // propertyId is the local _ID that readIssue puts in propertyId, and issueId is the
        // ISSUEID value that readIssue puts in number.
        db.delete("ISSUES", "_ID = "+Integer.toString(propertyId), null);
        db.delete("ORIGINALISSUES", "ISSUEID = "+Integer.toString(issueId), null);

        db.close();
    }

    /**
     * Despite the parameter name, the values are matched against the ISSUEID column of ISSUELINKS,
     * so every link of each listed id is removed. An empty list opens no database.
     */
    public static void deleteIssueLinks(List<Integer> linkIds) {
        SQLiteDatabase db;

        // TextUtils.join gives, for example, "4,9" for the ids 4 and 9 and "" for an empty list.
        // The length test below catches the empty case before any SQL is built.
        String linkList = TextUtils.join(",", linkIds);
        if (linkList.length() > 0) {
            db = new DatabaseHelper().getWritableDatabase();
            db.delete("ISSUELINKS", "ISSUEID IN (" + linkList + ")", null);
            db.close();
        }
    }

    /**
     * Only ISSUES rows for the current location with ISMODIFIED = 0 are removed, and among those
     * only the ones getModifiedIssues returns, which excludes issues with a pending upload.
     * Modified issues and ORIGINALISSUES rows are left alone. If no issue qualifies, nothing is
     * deleted.
     */
    public static void deleteAllIssues(){
        // The handle is opened before the lookup, and getModifiedIssues opens and closes its own
        // handle while this one is still open.
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // A new instance is built so this static method picks up the location from settings as it
        // is at the time of the call.
        List<PropertyItem> items = new IssueRepository().getModifiedIssues(0,"");
        StringBuilder ids = new StringBuilder();
        if(items.size() > 0){
            for(PropertyItem item : items){
                ids.append(item.propertyId);
                ids.append(",");
            }
            // The ids are collected as, for example, "3,7,"; subSequence drops the final comma to
            // give "_ID IN (3,7)".
            db.delete("ISSUES","_ID IN ("+ids.subSequence(0,ids.length()-1)+") ", null);
        }
        // Closed whether or not any row was deleted.
        db.close();
    }
    /**
     * SAVESTATUS records what needs to be sent. A new local row is Add. An existing row with a
     * server LINKID above zero becomes Update. An existing row that never got a LINKID stays Add
     * even after edits.
     */
    public long saveIssueLink(IssueLink issueLink) {
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ISSUEID", issueLink.issueId);
        values.put("LINKID", issueLink.linkId);
        values.put("ACCOUNTID", issueLink.accountId);
        values.put("ACCOUNTNAME", issueLink.accountName);
        values.put("LINKTYPEID", issueLink.linkTypeId);
        values.put("LINKTYPE", issueLink.linkType);
        values.put("LINKORDER", issueLink.linkOrder);
        values.put("PROPID", issueLink.propId);
        values.put("PROPNAME", issueLink.propName);
        values.put("PROPSHORTNAME", issueLink.propShortName);
        values.put("LINKADDRESS", issueLink.linkAddress);
        // LINKOTHER is always written as an empty string, whatever the link holds.
        values.put("LINKOTHER", "");
        // The coordinates are stored from doubles here, but readIssueLink reads them back as
        // strings and parses them with DateFormatter.parseDouble.
        values.put("LATITUDE", issueLink.latitude);
        values.put("LONGITUDE", issueLink.longitude);
        values.put("PHONENUMBER", issueLink.phoneNumber);
        values.put("NAME", issueLink.name);

        long id;
        // For example, rowId 12 with linkId 0 stays Add, rowId 12 with linkId 530 becomes Update,
        // and rowId 0 is inserted as Add. The status the object already holds is not consulted.
        if (issueLink.rowId > 0) {
            if (issueLink.linkId > 0)
                values.put("SAVESTATUS", ChangeType.Update.getValue());
            else
                values.put("SAVESTATUS", ChangeType.Add.getValue());

            // Unlike saveIssueToTable, an update that matches no row is not followed by an insert,
            // and rowId is still returned.
            db.update("ISSUELINKS", values, "_ID = " + issueLink.rowId, null);
            id = issueLink.rowId;
        } else {
            values.put("SAVESTATUS", ChangeType.Add.getValue());
            id = db.insert("ISSUELINKS", null, values);
        }
        db.close();

        return id;
    }

    /**
     * Uses the same 401-row batching as insertIssues. Each link's saveStatus is written as given
     * and must not be null.
     */
    public void insertIssueLinks(List<IssueLink> links){
        if(links.size() > 0) {
            int count = 0;
            SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            boolean isFirstRow = true;
            for (IssueLink issueLink : links) {
                if (isFirstRow) {
                    builder.setLength(0);
                    isFirstRow = false;
                    // No _ID column, so every link gets a new local id. The 17 columns are matched
                    // one-to-one by the values below, in this order.
                    builder.append("INSERT INTO ISSUELINKS (ISSUEID, LINKID, ACCOUNTID, ACCOUNTNAME, LINKTYPEID, LINKTYPE, LINKORDER, PROPID, PROPNAME, PROPSHORTNAME," +
                            " LINKADDRESS, LINKOTHER, LATITUDE, LONGITUDE, PHONENUMBER, NAME, SAVESTATUS) VALUES ");
                }
                builder.append("(");
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(issueLink.issueId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(issueLink.linkId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(issueLink.accountId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.accountName)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(issueLink.linkTypeId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.linkType)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(issueLink.linkOrder)));
                builder.append(String.format("%s, ",  SqlEscaper.escapeInt(issueLink.propId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.propName)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.propShortName)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.linkAddress)));
                // LINKOTHER gets an escaped empty string, the same value saveIssueLink stores.
                builder.append(String.format("%s, ", SqlEscaper.escapeString("")));
                builder.append(String.format("%s, ", SqlEscaper.escapeDouble(issueLink.latitude)));
                // A few separators here have no trailing space. SQL does not care, but the last
                // value of the row must have no comma before the closing parenthesis.
                builder.append(String.format("%s,", SqlEscaper.escapeDouble(issueLink.longitude)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(issueLink.phoneNumber)));
                builder.append(String.format("%s,", SqlEscaper.escapeString(issueLink.name)));
                // Unlike saveIssueLink, which works out SAVESTATUS from rowId and linkId, the bulk
                // path copies whatever status each link already carries.
                builder.append(String.format("%s", SqlEscaper.escapeInt(issueLink.saveStatus.getValue())));
                builder.append("),");

                count++;
                if(count > 400) {
                    try {
                        count = 0;
                        isFirstRow = true;
                        String sql = builder.substring(0, builder.length() - 1);
                        db.execSQL(sql);
                        builder.setLength(0);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
            try {
                if(!builder.toString().isEmpty()) {
                    String sql = builder.substring(0, builder.length() - 1);
                    db.execSQL(sql);
                }
            } catch (Exception e) {
                throw e;
            }
            db.close();
        }
    }

    /**
     * Same rows as getIssuesByModified with an empty sort and no filter. The order is whatever the
     * database returns.
     */
    public List<PropertyItem> getModifiedIssueList(int isModified) {
        List<PropertyItem> propertyList = new ArrayList<>();

        // The WHERE clause matches getIssuesByModifiedFiltered with a null filter, but nothing is
        // appended after it, so no sort argument is involved.
        String sql = "SELECT * FROM ISSUES WHERE LOCATION = "+ SqlEscaper.escapeString(location)+" AND ISMODIFIED = "+Integer.toString(isModified);
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                PropertyItem propertyItem = readIssue(cursor);
                propertyList.add(propertyItem);
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return propertyList;
    }

    /**
     * When includeDeleted is false, rows marked Delete are hidden. Results are ordered by
     * LINKORDER.
     */
    public List<IssueLink> getIssueLinks(int issueId, boolean includeDeleted) {
        List<IssueLink> issueLinks = new ArrayList<>();
        // ISSUEID here is the value saveIssueLink stored from issueLink.issueId.
        // getIssueIdsNearLocation and the property filter compare that same column with
        // ISSUES._ID.
        String sql = "SELECT  * FROM ISSUELINKS  where ISSUEID = "+ Integer.toString(issueId);

        if(!includeDeleted) sql += " AND SAVESTATUS != "+ ChangeType.Delete.getValue();

        sql += " ORDER BY LINKORDER";

        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);

        if (cursor.moveToFirst()){
            do{
                IssueLink issueLink = readIssueLink(cursor);
                issueLinks.add(issueLink);
            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return issueLinks;
    }

    /**
     * Mirrors saveIssueLink's columns except LINKOTHER, which is not copied back into the object.
     */
    private IssueLink readIssueLink(Cursor cursor) {
        IssueLink issueLink = new IssueLink();
        issueLink.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
        issueLink.issueId = cursor.getInt(cursor.getColumnIndex("ISSUEID"));
        issueLink.linkId = cursor.getInt(cursor.getColumnIndex("LINKID"));
        issueLink.accountId = cursor.getInt(cursor.getColumnIndex("ACCOUNTID"));
        issueLink.accountName = cursor.getString(cursor.getColumnIndex("ACCOUNTNAME"));
        issueLink.linkTypeId = cursor.getInt(cursor.getColumnIndex("LINKTYPEID"));
        issueLink.linkType = cursor.getString(cursor.getColumnIndex("LINKTYPE"));
        issueLink.linkOrder = cursor.getInt(cursor.getColumnIndex("LINKORDER"));
        issueLink.propId = cursor.getInt(cursor.getColumnIndex("PROPID"));
        issueLink.propName = cursor.getString(cursor.getColumnIndex("PROPNAME"));
        issueLink.propShortName = cursor.getString(cursor.getColumnIndex("PROPSHORTNAME"));
        issueLink.linkAddress = cursor.getString(cursor.getColumnIndex("LINKADDRESS"));
        // The coordinates come back through getString and DateFormatter.parseDouble rather than
        // getDouble, so the result depends on how that helper treats the stored text.
        issueLink.latitude = DateFormatter.parseDouble(cursor.getString(cursor.getColumnIndex("LATITUDE")));
        issueLink.longitude = DateFormatter.parseDouble(cursor.getString(cursor.getColumnIndex("LONGITUDE")));
        issueLink.phoneNumber = cursor.getString(cursor.getColumnIndex("PHONENUMBER"));
        issueLink.name = cursor.getString(cursor.getColumnIndex("NAME"));
        cursor.getInt(cursor.getColumnIndex("SAVESTATUS"));
        // ChangeType.fromValue turns the stored integer back into the enum that updateSaveStatus,
        // saveIssueLink and insertIssueLinks write through getValue.
        issueLink.saveStatus = ChangeType.fromValue(cursor.getInt(cursor.getColumnIndex("SAVESTATUS")));

        return issueLink;
    }

    /**
     * Removes the issue's rows that are already marked Delete. A row has to be marked through
     * updateSaveStatus first or this call has no effect. The table must have ISSUEID and SAVESTATUS
     * columns.
     */
    public void deleteLinkById(int issueId, String tableName){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // For example, with issueId 8, rows of issue 8 marked Add or Update stay, and only those
        // already marked Delete are removed.
        db.delete(tableName, "ISSUEID = "+Integer.toString(issueId)+" AND SAVESTATUS = "+ ChangeType.Delete.getValue(), null);
        db.close();
    }

    /**
     * Changes only SAVESTATUS. The named table must have _ID and SAVESTATUS columns.
     */
    public void updateSaveStatus(int id, ChangeType saveStatus, String tableName){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // getValue is called on saveStatus, so the argument must not be null.
        values.put("SAVESTATUS", saveStatus.getValue());
        db.update(tableName, values, "_ID = " + id, null);
        db.close();
    }

    public static long saveIssueUdf(IssueUdf udf){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ISSUEID", udf.issueId);
        values.put("UDFID", udf.udfId);
        values.put("ISREQUIRED", udf.isRequired);
        values.put("COMBOLIST", udf.comboList);
        values.put("DECIMALS", udf.decimals);
        values.put("NAME", udf.name);
        values.put("UDFORDER", udf.order);
        values.put("UDFTYPE", udf.type);
        values.put("VALUE", udf.value);
        values.put("FILEDATA", udf.fileData);
        values.put("HASBEENUPLOADED", DateFormatter.booleanToInt(udf.hasBeenUploaded));
        values.put("FILENAME", udf.fileName);

        long id;
        // Same rowId upsert as the other save methods, but no SAVESTATUS is kept for UDFs. An
        // update that matches no row inserts nothing and rowId is still returned.
        if(udf.rowId > 0){
            db.update("ISSUEUDF", values, "_ID = " + udf.rowId, null);
            id = udf.rowId;
        } else {
            id = db.insert("ISSUEUDF", null, values);
        }
        db.close();
        return id;
    }

    /**
     * FILEDATA is always written as NULL here, so rows added this way do not appear in
     * getUploadableUdfs until file data is stored through saveIssueUdf.
     */
    public void insertIssueUdfs(List<IssueUdf> issueUdfs, String tableName){
        // The table name is a parameter, so the same code fills ISSUEUDF and ISSUEUDFORIGINAL,
        // which getIssueUdfOriginal reads through the same twelve columns. An empty list opens no
        // database.
        if(issueUdfs.size() > 0) {
            int count = 0;
            SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            boolean isFirstRow = true;

            for(IssueUdf udf: issueUdfs){
                if(isFirstRow){
                    builder.setLength(0);
                    isFirstRow = false;
                    builder.append("INSERT INTO " + tableName + " (ISSUEID, UDFID, ISREQUIRED, COMBOLIST, DECIMALS, NAME, UDFORDER, UDFTYPE,"+
                            " VALUE, FILEDATA, HASBEENUPLOADED, FILENAME) VALUES ");
                }
                builder.append("(");
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.issueId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.udfId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.isRequired)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(udf.comboList)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.decimals)));
                builder.append(String.format("%s, ",SqlEscaper.escapeString(udf.name)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.order)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(udf.type)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(udf.value)));
                builder.append("NULL,");
                builder.append(String.format("%s, ", DateFormatter.booleanToInt(udf.hasBeenUploaded)));
                // The last value closes the row with ")," itself, so unlike the other bulk inserts
                // there is no separate closing append.
                builder.append(String.format("%s),", SqlEscaper.escapeString(udf.fileName)));

                count++;
                if(count > 400) {
                    try {
                        count = 0;
                        isFirstRow = true;

                        String sql = builder.substring(0, builder.length() - 1);
                        db.execSQL(sql);
                        builder.setLength(0);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
            try {
                if(!builder.toString().isEmpty()) {
                    String sql = builder.substring(0, builder.length() - 1);
                    db.execSQL(sql);
                }
            } catch (Exception e) {
                throw e;
            }
            db.close();
        }
    }

    public List<IssueUdf> getIssueUdfs(int issueId){
        // Every UDF of the issue is returned, whatever its file data or upload flag, in UDFORDER
        // order.
        String sql = "SELECT  * FROM ISSUEUDF where ISSUEID = "+ Integer.toString(issueId)+" ORDER BY UDFORDER";
        return readIssueUdfs(sql);
    }

    /**
     * Throws if the original table holds more than one row for this issue and UDF pair. Returns
     * null when there is none.
     */
    public IssueUdf getIssueUdfOriginal(int issueId, int udfId) throws Exception{
        String sql = "SELECT  * FROM ISSUEUDFORIGINAL where ISSUEID = "+ Integer.toString(issueId)+" AND UDFID = "+Integer.toString(udfId);
        List<IssueUdf> udfs = readIssueUdfs(sql);
        if(udfs.size() > 1) throw new Exception("There cannot be more than one instance of UDFs. Please clear data and try again.");
        return udfs.size() == 0 ? null : udfs.get(0);
    }

    /**
     * A UDF counts as uploadable only when it has file data and HASBEENUPLOADED is 0.
     */
    public static List<IssueUdf> getUploadableUdfs(int issueId){
        String sql = "SELECT  * FROM ISSUEUDF where ISSUEID = "+ Integer.toString(issueId)+" AND FILEDATA IS NOT NULL AND HASBEENUPLOADED = 0 ORDER BY UDFORDER";
        return readIssueUdfs(sql);
    }

    /**
     * Returns an empty IssueUdf with rowId 0 rather than null. Saving that object inserts a new
     * row.
     */
    public IssueUdf getIssueUdfById(int id){
        String sql = "SELECT  * FROM ISSUEUDF where _ID = "+ Integer.toString(id);
        List<IssueUdf> issueUdfs = readIssueUdfs(sql);
        return issueUdfs.size() > 0 ? issueUdfs.get(0) : new IssueUdf();
    }

    /**
     * Shared by the ISSUEUDF and ISSUEUDFORIGINAL queries, so both tables must expose _ID and the
     * twelve columns read below.
     */
    private static List<IssueUdf> readIssueUdfs(String sql) {
        List<IssueUdf> issueUdfs = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                IssueUdf issueUdf = new IssueUdf();
                issueUdf.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                issueUdf.issueId = cursor.getInt(cursor.getColumnIndex("ISSUEID"));
                issueUdf.udfId = cursor.getInt(cursor.getColumnIndex("UDFID"));
                issueUdf.isRequired = cursor.getInt(cursor.getColumnIndex("ISREQUIRED"));
                issueUdf.comboList = cursor.getString(cursor.getColumnIndex("COMBOLIST"));
                issueUdf.decimals = cursor.getInt(cursor.getColumnIndex("DECIMALS"));
                issueUdf.name = cursor.getString(cursor.getColumnIndex("NAME"));
                issueUdf.order = cursor.getInt(cursor.getColumnIndex("UDFORDER"));
                issueUdf.type = cursor.getInt(cursor.getColumnIndex("UDFTYPE"));
                issueUdf.value = cursor.getString(cursor.getColumnIndex("VALUE"));
                issueUdf.fileData = cursor.getBlob(cursor.getColumnIndex("FILEDATA"));
                issueUdf.fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));
                issueUdf.hasBeenUploaded = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("HASBEENUPLOADED")));
                issueUdfs.add(issueUdf);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return issueUdfs;
    }
    /**
     * rowId 0 means the object has no stored row yet. fileName starts as an empty string.
     */
    public static class IssueUdf {
        public int rowId;
        public int issueId;
        public int udfId;
        /**
         * Kept as the stored integer; nothing in this class converts it to a boolean.
         */
        public int isRequired;
        public String comboList;
        public int decimals;
        public String name;
        public int order;
        public int type;
        public String value;
        /**
         * Null unless it is set by the caller or read from a row that has file data.
         * insertIssueUdfs ignores it and writes NULL.
         */
        public byte[] fileData;
        public boolean hasBeenUploaded;
        public String fileName = "";
    }

    public static long saveHistoryNote(HistoryNote historyNote){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ISSUEID", historyNote.issueId);
        values.put("HISTID", historyNote.histId);
        values.put("CATEGORYNAME", historyNote.categoryName);
        values.put("CATEGORYID", historyNote.categoryId);
        values.put("FILENAME", historyNote.fileName);
        values.put("FILEUPDATED", historyNote.fileUpdated);
        values.put("NOTEDATE", historyNote.noteDate);
        values.put("REGARDING", historyNote.regarding);
        values.put("USERID", historyNote.userId);
        values.put("USERNAME", historyNote.userName);
        values.put("FILEDATA", historyNote.fileData);
        values.put("HASBEENUPLOADED", DateFormatter.booleanToInt(historyNote.hasBeenUploaded));

        long id;
        // Same rowId upsert as saveIssueUdf: a positive rowId updates that _ID and is returned,
        // otherwise a new row is inserted and its id returned. Notes keep no SAVESTATUS.
        if(historyNote.rowId > 0){
            db.update("ISSUEHISTNOTES", values, "_ID = " + historyNote.rowId, null);
            id = historyNote.rowId;
        } else {
            id = db.insert("ISSUEHISTNOTES", null, values);
        }
        db.close();
        return id;
    }

    /**
     * FILEDATA is written as NULL for every note, so getUnuploadedHistoryNotes does not return
     * these rows until file data is saved through saveHistoryNote.
     */
    public void insertHistoryNotes(List<HistoryNote> historyNotes){
        if(historyNotes.size() > 0) {
            int count = 0;
            SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            boolean isFirstRow = true;

            for (HistoryNote historyNote : historyNotes) {
                if (isFirstRow) {
                    builder.setLength(0);
                    isFirstRow = false;
                    // No _ID column. The twelve columns are matched one-to-one by the values
                    // below, with FILEDATA as a NULL literal and HASBEENUPLOADED last.
                    builder.append("INSERT INTO ISSUEHISTNOTES (ISSUEID, HISTID, CATEGORYNAME, CATEGORYID, FILENAME, FILEUPDATED, NOTEDATE, REGARDING, USERID,");
                    builder.append(" USERNAME, FILEDATA, HASBEENUPLOADED) VALUES ");
                }
                builder.append("(");
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(historyNote.issueId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(historyNote.histId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.categoryName)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(historyNote.categoryId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.fileName)));
                // FILEUPDATED is a String on the object and is escaped as text here, just as
                // saveHistoryNote passes the same String through ContentValues.
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.fileUpdated)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.noteDate)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.regarding)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(historyNote.userId)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(historyNote.userName)));
                builder.append("NULL,");
                builder.append(String.format("%s),", DateFormatter.booleanToInt(historyNote.hasBeenUploaded)));

                count++;
                if(count > 400) {
                    try {
                        count = 0;
                        isFirstRow = true;
                        String sql = builder.substring(0, builder.length() - 1);
                        db.execSQL(sql);
                        builder.setLength(0);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
            try {
                if(!builder.toString().isEmpty()) {
                    String sql = builder.substring(0, builder.length() - 1);
                    db.execSQL(sql);
                }
            } catch (Exception e) {
                throw e;
            }
            db.close();
        }
    }

    public List<HistoryNote> getHistoryNotes(int issueId){
        // NOTEDATE is written from strings on both save paths, so the ordering follows the stored
        // text of the dates.
        String sql = "SELECT  * FROM ISSUEHISTNOTES  where ISSUEID = "+ Integer.toString(issueId)+" ORDER BY NOTEDATE";
        return readHistoryNotes(sql);
    }

    /**
     * A note is returned only when it has file data, FILEUPDATED equals 1 and it has not been
     * uploaded. Results are ordered by NOTEDATE.
     */
    public static List<HistoryNote> getUnuploadedHistoryNotes(int issueId){
        String sql = "SELECT  * FROM ISSUEHISTNOTES  where ISSUEID = "+ Integer.toString(issueId)+" AND FILEDATA IS NOT NULL AND FILEUPDATED = 1 AND HASBEENUPLOADED = 0 ORDER BY NOTEDATE";
        return readHistoryNotes(sql);
    }

    /**
     * Returns an empty HistoryNote with rowId 0 when no row matches.
     */
    public HistoryNote getHistoryNoteById(int rowId){
        String sql = "SELECT  * FROM ISSUEHISTNOTES  where _ID = "+ Integer.toString(rowId)+" ORDER BY NOTEDATE";
        List<HistoryNote> notes = readHistoryNotes(sql);
        // readHistoryNotes always returns a list, so only the size test decides between the first
        // row and a new empty note.
        return notes != null && notes.size() > 0 ? notes.get(0) : new HistoryNote();
    }
    /**
     * Same cursor walk as readIssueUdfs. It returns an empty list, never null, when nothing
     * matches.
     */
    private static List<HistoryNote> readHistoryNotes(String sql) {
        List<HistoryNote> historyNotes = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                HistoryNote historyNote = new HistoryNote();
                historyNote.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                historyNote.issueId = cursor.getInt(cursor.getColumnIndex("ISSUEID"));
                historyNote.histId = cursor.getInt(cursor.getColumnIndex("HISTID"));
                historyNote.categoryName = cursor.getString(cursor.getColumnIndex("CATEGORYNAME"));
                historyNote.categoryId = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
                historyNote.fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));
                historyNote.fileUpdated = cursor.getString(cursor.getColumnIndex("FILEUPDATED"));
                historyNote.noteDate = cursor.getString(cursor.getColumnIndex("NOTEDATE"));
                historyNote.regarding = cursor.getString(cursor.getColumnIndex("REGARDING"));
                historyNote.userId = cursor.getInt(cursor.getColumnIndex("USERID"));
                historyNote.userName = cursor.getString(cursor.getColumnIndex("USERNAME"));
                historyNote.fileData = cursor.getBlob(cursor.getColumnIndex("FILEDATA"));
                historyNote.hasBeenUploaded = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("HASBEENUPLOADED")));
                historyNotes.add(historyNote);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return historyNotes;
    }

    /**
     * Holder for one ISSUEHISTNOTES row. rowId 0 means the note is not stored yet, and
     * saveHistoryNote then inserts it.
     */
    public static class HistoryNote {
        public int rowId;
        public int issueId;
        public int histId;
        public String categoryName;
        public int categoryId;
        public String fileName;
        public String fileUpdated;
        public String noteDate;
        public String regarding;
        public int userId;
        public String userName;
        public byte[] fileData;
        public boolean hasBeenUploaded;
    }

    public void deleteHistoryNote(int rowId) {
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // The row is removed outright; notes have no Delete mark to set first.
        db.delete("ISSUEHISTNOTES", "_ID = "+Integer.toString(rowId), null);
        db.close();
    }

    /**
     * SAVESTATUS follows the same rule as saveIssueLink, keyed on sequence, which is stored as
     * PARTSLABORID. An existing row with sequence above zero becomes Update; otherwise it stays or
     * becomes Add.
     */
    public long savePartsLabor(InvoiceLine invoiceLine){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // InvoiceLine fields are reused for columns of different meaning, and getPartsLabor reads
        // this exact mapping back. count holds ISSUEID, so getPartsLabor's issueId argument must
        // equal the value set in count.
        values.put("ISSUEID", invoiceLine.count);
        values.put("PARTSLABORID", invoiceLine.sequence);
        values.put("COST", invoiceLine.price);
        values.put("DESCR", invoiceLine.title);
        values.put("ITEMNAME", invoiceLine.description);
        values.put("ITEMID", invoiceLine.quantity);
        values.put("PRICE", invoiceLine.total);
        values.put("PROPERTYNAME", invoiceLine.code);
        values.put("PROPERTYID", invoiceLine.type);
        values.put("QTY", invoiceLine.discount);
        values.put("UNITID", invoiceLine.days);
        values.put("UNIT", invoiceLine.label);
        values.put("VENDORID", invoiceLine.level);
        values.put("VENDOR", invoiceLine.reference);
        values.put("ISPURCHASEORDER", invoiceLine.enabled?1:0);
        values.put("ISINVOICETENANT", invoiceLine.visible?1:0);
        values.put("ISVENDORBILL", invoiceLine.required?1:0);
        values.put("ISOWNERBILL", invoiceLine.archived?1:0);
        values.put("PURCHASEORDERLINKID", invoiceLine.width);
        values.put("INVOICETENANTLINKID", invoiceLine.height);
        values.put("VENDORBILLLINKID", invoiceLine.offsetX);
        values.put("OWNERBILLLINKID", invoiceLine.offsetY);

        long id;
        // For example, id 6 with sequence 0 is written as Add, id 6 with sequence 210 as Update,
        // and id 0 is inserted as Add. The line's own attachment value is not consulted here.
        if(invoiceLine.id > 0){
            if (invoiceLine.sequence > 0)
                values.put("SAVESTATUS", ChangeType.Update.getValue());
            else
                values.put("SAVESTATUS", ChangeType.Add.getValue());

            // An update that matches no row inserts nothing, and id is still returned.
            db.update("ISSUEPARTSLABOR", values, "_ID = "+invoiceLine.id, null);
            id = invoiceLine.id;
        } else {
            values.put("SAVESTATUS", ChangeType.Add.getValue());
            id = db.insert("ISSUEPARTSLABOR",null, values);
        }
        db.close();
        return id;
    }

    /**
     * Each line's attachment value is stored as SAVESTATUS, so it must not be null.
     */
    public void insertPartsLabor(List<InvoiceLine> lines){
        if(lines.size() > 0) {
            int count = 0;
            SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            boolean isFirstRow = true;

            for (InvoiceLine invoiceLine: lines) {
                if (isFirstRow) {
                    builder.setLength(0);
                    isFirstRow = false;
                    // No _ID column. The 23 columns are matched one-to-one by the values below,
                    // ending with SAVESTATUS.
                    builder.append("INSERT INTO ISSUEPARTSLABOR (ISSUEID, PARTSLABORID, COST, DESCR, ITEMNAME, ITEMID, PRICE, PROPERTYNAME, PROPERTYID,");
                    builder.append(" QTY, UNITID, UNIT, VENDORID, VENDOR, ISPURCHASEORDER, ISINVOICETENANT, ISVENDORBILL, ISOWNERBILL, PURCHASEORDERLINKID,");
                    builder.append(" INVOICETENANTLINKID, VENDORBILLLINKID, OWNERBILLLINKID, SAVESTATUS) VALUES ");
                }
                builder.append("(");
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.count)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.sequence)));
                builder.append(String.format("%s, ", SqlEscaper.escapeDouble(invoiceLine.price)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(invoiceLine.title)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(invoiceLine.description)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.quantity)));
                builder.append(String.format("%s, ", SqlEscaper.escapeDouble(invoiceLine.total)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(invoiceLine.code)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.type)));
                // QTY is written as a double through escapeDouble and ITEMID as an int, which
                // matches the getDouble and getInt reads in getPartsLabor.
                builder.append(String.format("%s, ", SqlEscaper.escapeDouble(invoiceLine.discount)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.days)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(invoiceLine.label)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.level)));
                builder.append(String.format("%s, ", SqlEscaper.escapeString(invoiceLine.reference)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.enabled?1:0)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.visible?1:0)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.required?1:0)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.archived?1:0)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.width)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.height)));
                builder.append(String.format("%s, ", SqlEscaper.escapeInt(invoiceLine.offsetX)));
                builder.append(String.format("%s,", SqlEscaper.escapeInt(invoiceLine.offsetY)));
                // Unlike savePartsLabor, the status is copied from the line instead of being
                // worked out from id and sequence.
                builder.append(String.format("%s", SqlEscaper.escapeInt(invoiceLine.attachment.getValue())));
                builder.append("),");

                count++;
                if(count > 400) {
                    try {
                        count = 0;
                        isFirstRow = true;
                        String sql = builder.substring(0, builder.length() - 1);
                        db.execSQL(sql);
                        builder.setLength(0);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
            try {
                if(!builder.toString().isEmpty()) {
                    String sql = builder.substring(0, builder.length() - 1);
                    db.execSQL(sql);
                }
            } catch (Exception e) {
                throw e;
            }
            db.close();
        }
    }

    /**
     * When includeDeleted is false, rows marked Delete are left out. Rows come back in local _ID
     * order.
     */
    public List<InvoiceLine> getPartsLabor(int issueId, boolean includeDeleted){
        List<InvoiceLine> invoiceLines = new ArrayList<>();
        String sql = "SELECT  * FROM ISSUEPARTSLABOR where ISSUEID = "+ Integer.toString(issueId);

        if(!includeDeleted) sql += " AND SAVESTATUS != "+ ChangeType.Delete.getValue();

        sql += " ORDER BY _ID";

        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()){
            do {
                InvoiceLine invoiceLine = new InvoiceLine();
                // id takes the local _ID, which savePartsLabor uses as its update key, while
                // sequence takes PARTSLABORID, which decides between Add and Update.
                invoiceLine.id = cursor.getInt(cursor.getColumnIndex("_ID"));
                invoiceLine.count = cursor.getInt(cursor.getColumnIndex("ISSUEID"));
                invoiceLine.sequence = cursor.getInt(cursor.getColumnIndex("PARTSLABORID"));
                invoiceLine.price = cursor.getDouble(cursor.getColumnIndex("COST"));
                invoiceLine.title = cursor.getString(cursor.getColumnIndex("DESCR"));
                invoiceLine.description = cursor.getString(cursor.getColumnIndex("ITEMNAME"));
                invoiceLine.quantity = cursor.getInt(cursor.getColumnIndex("ITEMID"));
                invoiceLine.total = cursor.getDouble(cursor.getColumnIndex("PRICE"));
                invoiceLine.code = cursor.getString(cursor.getColumnIndex("PROPERTYNAME"));
                invoiceLine.type = cursor.getInt(cursor.getColumnIndex("PROPERTYID"));
                invoiceLine.discount = cursor.getDouble(cursor.getColumnIndex("QTY"));
                invoiceLine.label = cursor.getString(cursor.getColumnIndex("UNIT"));
                invoiceLine.days = cursor.getInt(cursor.getColumnIndex("UNITID"));
                invoiceLine.reference = cursor.getString(cursor.getColumnIndex("VENDOR"));
                invoiceLine.level = cursor.getInt(cursor.getColumnIndex("VENDORID"));
                invoiceLine.enabled = cursor.getInt(cursor.getColumnIndex("ISPURCHASEORDER"))==1?true:false;
                invoiceLine.visible = cursor.getInt(cursor.getColumnIndex("ISINVOICETENANT"))==1?true:false;
                invoiceLine.required = cursor.getInt(cursor.getColumnIndex("ISVENDORBILL"))==1?true:false;
                invoiceLine.archived = cursor.getInt(cursor.getColumnIndex("ISOWNERBILL"))==1?true:false;
                invoiceLine.width =  cursor.getInt(cursor.getColumnIndex("PURCHASEORDERLINKID"));
                invoiceLine.height = cursor.getInt(cursor.getColumnIndex("INVOICETENANTLINKID"));
                invoiceLine.offsetX = cursor.getInt(cursor.getColumnIndex("VENDORBILLLINKID"));
                invoiceLine.offsetY = cursor.getInt(cursor.getColumnIndex("OWNERBILLLINKID"));
                invoiceLine.attachment = ChangeType.fromValue(cursor.getInt(cursor.getColumnIndex("SAVESTATUS")));
                invoiceLines.add(invoiceLine);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return invoiceLines;
    }

    /**
     * Unlike deleteLinkById, this removes the row whatever its SAVESTATUS.
     */
    public void deletePartsLabor(int rowId) {
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        db.delete("ISSUEPARTSLABOR", "_ID = "+Integer.toString(rowId), null);
        db.close();
    }

    /**
     * The row is stamped with this instance's location so getCategories and deleteCategories can
     * find it.
     */
    public long saveCategory(IssueCategory issueCategory){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DESCR", issueCategory.description);
        values.put("FORMAT", issueCategory.format);
        values.put("NAME", issueCategory.name);
        values.put("CATEGORYID", issueCategory.categoryId);
        values.put("CATEGORYORDER", issueCategory.order);
        values.put("LOCATION", location);

        long id;
        // Same rowId upsert pattern. Updating an existing row also rewrites its LOCATION to this
        // instance's location.
        if(issueCategory.rowId > 0){
            db.update("ISSUECATEGORIES", values, "_ID = "+issueCategory.rowId, null);
            id = issueCategory.rowId;
        } else {
            id = db.insert("ISSUECATEGORIES",null, values);
        }
        db.close();
        return id;
    }

    public List<IssueCategory> getCategories(){
        List<IssueCategory> categories = new ArrayList<>();
        // Ordered by CATEGORYORDER, the value saved from order.
        String sql = "SELECT  * FROM ISSUECATEGORIES WHERE LOCATION = "+SqlEscaper.escapeString(location)+" ORDER BY CATEGORYORDER";
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                IssueCategory category = new IssueCategory();
                category.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                category.description = cursor.getString(cursor.getColumnIndex("DESCR"));
                category.format = cursor.getString(cursor.getColumnIndex("FORMAT"));
                category.name = cursor.getString(cursor.getColumnIndex("NAME"));
                category.categoryId = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
                category.order = cursor.getInt(cursor.getColumnIndex("CATEGORYORDER"));
                category.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                categories.add(category);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categories;
    }

    public void deleteCategories(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // The location is a bound argument, so only rows whose LOCATION equals this instance's
        // value exactly are removed, and other locations keep their categories.
        db.delete("ISSUECATEGORIES", "LOCATION = ?", new String[]{location});
        db.close();
    }

    public long savePlItem(PlItem plItem){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("COST", plItem.cost);
        values.put("DESCR", plItem.description);
        values.put("ITEMID", plItem.itemId);
        values.put("NAME", plItem.name);
        values.put("PRICE", plItem.price);
        // LOCATION comes from the instance field, while getPlItems filters on
        // rmAppSuite.getLocation(), so saved rows are found there only when both give the same
        // text.
        values.put("LOCATION", location);

        long id;
        if(plItem.rowId > 0){
            db.update("ISSUEPLITEMS", values, "_ID = "+plItem.rowId, null);
            id = plItem.rowId;
        } else {
            id = db.insert("ISSUEPLITEMS",null, values);
        }
        db.close();
        return id;
    }

    /**
     * This method is static, so it reads the location from rmAppSuite at call time instead of from
     * the instance field.
     */
    public static List<PlItem> getPlItems(){
        List<PlItem> plItems = new ArrayList<>();
        String sql = "SELECT  * FROM ISSUEPLITEMS WHERE LOCATION = "+SqlEscaper.escapeString(rmAppSuite.getLocation())+" ORDER BY NAME";
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
             do {
                 PlItem plItem = new PlItem();
                 plItem.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                 plItem.cost = cursor.getDouble(cursor.getColumnIndex("COST"));
                 plItem.description = cursor.getString(cursor.getColumnIndex("DESCR"));
                 plItem.itemId = cursor.getInt(cursor.getColumnIndex("ITEMID"));
                 plItem.name = cursor.getString(cursor.getColumnIndex("NAME"));
                 plItem.price = cursor.getDouble(cursor.getColumnIndex("PRICE"));
                 plItem.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                 plItems.add(plItem);
             } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return plItems;
    }

    /**
     * If several rows share the item id, the loop overwrites the fields each time and the last row
     * wins. An empty PlItem with rowId 0 is returned when no row matches.
     */
    public PlItem getPlItemByItemId(int itemId){
        // Limited to this instance's location, so an item id saved under another location is not
        // found.
        String sql = "SELECT  * FROM ISSUEPLITEMS WHERE LOCATION = "+SqlEscaper.escapeString(location)+" AND  ITEMID = "+Integer.toString(itemId);
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        PlItem plItem = new PlItem();
        if (cursor.moveToFirst()){
            do {
                plItem.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                plItem.cost = cursor.getDouble(cursor.getColumnIndex("COST"));
                plItem.description = cursor.getString(cursor.getColumnIndex("DESCR"));
                plItem.itemId = cursor.getInt(cursor.getColumnIndex("ITEMID"));
                plItem.name = cursor.getString(cursor.getColumnIndex("NAME"));
                plItem.price = cursor.getDouble(cursor.getColumnIndex("PRICE"));
                plItem.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return plItem;
    }

    public void deletePlItems(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // Only this location's rows go, through the same bound-argument pattern as
        // deleteCategories.
        db.delete("ISSUEPLITEMS", "LOCATION = ?", new String[]{location});
        db.close();
    }

    public long saveDefaultUdf(DefaultUdf issueUdf){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ISREQUIRED", issueUdf.isRequired);
        values.put("COMBOLIST", issueUdf.comboList);
        values.put("DECIMALS", issueUdf.decimals);
        values.put("NAME", issueUdf.name);
        values.put("UDFORDER", issueUdf.order);
        values.put("UDFID", issueUdf.udfId);
        values.put("UDFTYPE", issueUdf.type);
        values.put("VALUE", issueUdf.value);
        // Unlike the bulk issue UDF insert, FILEDATA is written from the object, so default UDFs
        // keep their file data.
        values.put("FILEDATA", issueUdf.fileData);
        values.put("LOCATION", location);

        long id;
        if(issueUdf.rowId > 0){
            db.update("ISSUEDEFAULTUDF", values, "_ID = "+issueUdf.rowId, null);
            id = issueUdf.rowId;
        } else {
            id = db.insert("ISSUEDEFAULTUDF",null, values);
        }
        db.close();
        return id;
    }

    public List<DefaultUdf> getDefaultUdfs(){
        List<DefaultUdf> issueUdfs = new ArrayList<>();
        // Ordered by NAME, not by UDFORDER as getIssueUdfs is.
        String sql = "SELECT  * FROM ISSUEDEFAULTUDF WHERE LOCATION = "+SqlEscaper.escapeString(location)+" ORDER BY NAME";
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                DefaultUdf issueUdf = new DefaultUdf();
                issueUdf.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                issueUdf.isRequired = cursor.getInt(cursor.getColumnIndex("ISREQUIRED"));
                issueUdf.comboList = cursor.getString(cursor.getColumnIndex("COMBOLIST"));
                issueUdf.decimals = cursor.getInt(cursor.getColumnIndex("DECIMALS"));
                issueUdf.name = cursor.getString(cursor.getColumnIndex("NAME"));
                issueUdf.order = cursor.getInt(cursor.getColumnIndex("UDFORDER"));
                issueUdf.udfId = cursor.getInt(cursor.getColumnIndex("UDFID"));
                issueUdf.type = cursor.getInt(cursor.getColumnIndex("UDFTYPE"));
                issueUdf.value = cursor.getString(cursor.getColumnIndex("VALUE"));
                issueUdf.fileData = cursor.getBlob(cursor.getColumnIndex("FILEDATA"));
                issueUdf.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                issueUdfs.add(issueUdf);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return issueUdfs;
    }

    public void deleteDefaultUdfs(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        db.delete("ISSUEDEFAULTUDF", "LOCATION = ?", new String[]{location});
        db.close();
    }

    public long saveLevel(IssueLevel issueLevel){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DESCR", issueLevel.description);
        values.put("FORMAT", issueLevel.format);
        values.put("LEVELORDER", issueLevel.order);
        values.put("NAME", issueLevel.name);
        values.put("LEVELID", issueLevel.levelId);
        values.put("LOCATION", location);

        long id;
        // Same rowId upsert pattern. An update also rewrites LOCATION to this instance's value.
        if(issueLevel.rowId > 0){
            db.update("ISSUELEVELS", values, "_ID = "+issueLevel.rowId, null);
            id = issueLevel.rowId;
        } else {
            id = db.insert("ISSUELEVELS",null, values);
        }
        db.close();
        return id;
    }

    public void deleteLevels(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        db.delete("ISSUELEVELS", "LOCATION = ?", new String[]{location});
        db.close();
    }

    public List<IssueLevel> getLevels(){
        List<IssueLevel> levels = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // The location is bound as an argument here, while the other list queries inline it
        // through SqlEscaper.
        Cursor cursor = db.rawQuery("SELECT * FROM ISSUELEVELS WHERE LOCATION = ? ORDER BY NAME", new String[]{location});
        if (cursor.moveToFirst()){
            do{
                IssueLevel level = new IssueLevel();
                // Only LEVELID and NAME are copied, so rowId stays 0 and the other fields keep
                // their defaults. Passing one of these objects to saveLevel therefore inserts a
                // new row instead of updating.
                level.levelId = cursor.getInt(cursor.getColumnIndex("LEVELID"));
                level.name = cursor.getString(cursor.getColumnIndex("NAME"));
                levels.add(level);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return levels;
    }

    public long saveStatus(IssueStatus issueStatus){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DESCR", issueStatus.description);
        values.put("FORMAT", issueStatus.format);
        values.put("STATUSORDER", issueStatus.order);
        values.put("NAME", issueStatus.name);
        values.put("STATUSID", issueStatus.statusId);
        values.put("LOCATION", location);

        long id;
        // Same rowId upsert pattern as saveLevel, with the instance location stamped on the row.
        if(issueStatus.rowId > 0){
            db.update("ISSUESTATUSES", values, "_ID = "+issueStatus.rowId, null);
            id = issueStatus.rowId;
        } else {
            id = db.insert("ISSUESTATUSES",null, values);
        }
        db.close();
        return id;
    }

    public List<IssueStatus> getStatuses(){
        List<IssueStatus> statuses = new ArrayList<>();
        // Ordered by NAME; STATUSORDER is read into order but is not used for sorting.
        String sql = "SELECT  * FROM ISSUESTATUSES WHERE LOCATION = "+SqlEscaper.escapeString(location)+" ORDER BY NAME";
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            do{
                IssueStatus status = new IssueStatus();
                status.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                status.statusId = cursor.getInt(cursor.getColumnIndex("STATUSID"));
                status.description = cursor.getString(cursor.getColumnIndex("DESCR"));
                status.format = cursor.getString(cursor.getColumnIndex("FORMAT"));
                status.name = cursor.getString(cursor.getColumnIndex("NAME"));
                status.order = cursor.getInt(cursor.getColumnIndex("STATUSORDER"));
                status.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                statuses.add(status);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return statuses;
    }

    public void deleteStatuses(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        db.delete("ISSUESTATUSES", "LOCATION = ?", new String[]{location});
        db.close();
    }

    public long saveFilter(IssueFilter filter){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // This method owns the handle it opens, and saveFilterWithDatabase leaves closing it to
        // the code here.
        long id = saveFilterWithDatabase(filter, db);
        db.close();
        return id;
    }

    /**
     * The database is not closed here; the caller owns it. An empty filterName is replaced with
     * "Custom" on the caller's object, and a null name throws.
     */
    public long saveFilterWithDatabase(IssueFilter filter, SQLiteDatabase db){
        if(filter.filterName.equals("")) filter.filterName = "Custom";
        ContentValues values = new ContentValues();
        values.put("FILTERNAME", filter.filterName);
        // LOCATION comes from this instance, not from filter.location, so saving a filter read
        // under another location moves it to this one.
        values.put("LOCATION", location);
        values.put("ASSIGNEDID", filter.assignedToId);
        values.put("ASSIGNEDNAME", filter.assignedToName);
        values.put("CATEGORYID", filter.categoryId);
        values.put("CATEGORYNAME", filter.categoryName);
        values.put("CLOSED", filter.closed);
        values.put("PRIORITYID", filter.priorityId);
        values.put("PRIORITYNAME", filter.priorityName);
        values.put("PROPERTYIDS", filter.propertyIds);
        values.put("PROPERTYNAMES", filter.propertyNames);
        values.put("SEARCHTEXT", filter.searchText);
        values.put("STATUSID", filter.statusId);
        values.put("STATUSNAME", filter.statusName);
        values.put("VENDORID", filter.vendorId);
        values.put("VENDORNAME", filter.vendorName);
        // Marking one filter as default leaves the ISDEFAULT value of every other row as it is.
        values.put("ISDEFAULT",DateFormatter.booleanToInt(filter.isDefault));

        long id;
        if(filter.rowId > 0){
            db.update("ISSUEFILTERS", values, "_ID = "+filter.rowId, null);
            id = filter.rowId;
        } else {
            id = db.insert("ISSUEFILTERS",null, values);
        }
        return id;
    }

    public List<IssueFilter> getFilters(){
        List<IssueFilter> filters = new ArrayList<>();
        // Default filters are listed first, then filters in name order.
        String sql = "SELECT  * FROM ISSUEFILTERS WHERE LOCATION = "+SqlEscaper.escapeString(location)+" ORDER BY ISDEFAULT DESC, FILTERNAME";
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst()){
            do {
                IssueFilter filter = new IssueFilter();
                filter.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                filter.filterName = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                filter.assignedToId = cursor.getInt(cursor.getColumnIndex("ASSIGNEDID"));
                filter.assignedToName = cursor.getString(cursor.getColumnIndex("ASSIGNEDNAME"));
                filter.categoryId = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
                filter.categoryName = cursor.getString(cursor.getColumnIndex("CATEGORYNAME"));
                filter.closed = cursor.getInt(cursor.getColumnIndex("CLOSED"));
                filter.priorityId = cursor.getInt(cursor.getColumnIndex("PRIORITYID"));
                filter.priorityName = cursor.getString(cursor.getColumnIndex("PRIORITYNAME"));
                filter.propertyIds = cursor.getString(cursor.getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor.getString(cursor.getColumnIndex("PROPERTYNAMES"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.statusId = cursor.getInt(cursor.getColumnIndex("STATUSID"));
                filter.statusName = cursor.getString(cursor.getColumnIndex("STATUSNAME"));
                filter.vendorId = cursor.getInt(cursor.getColumnIndex("VENDORID"));
                filter.vendorName = cursor.getString(cursor.getColumnIndex("VENDORNAME"));
                filter.isDefault = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("ISDEFAULT")));
                filters.add(filter);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filters;
    }

    /**
     * This query is not limited to a location. If several rows are marked default, the last row
     * read wins. With none, the result is an empty IssueFilter with rowId 0.
     */
    public static IssueFilter getDefaultFilter(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ISSUEFILTERS where ISDEFAULT = 1 ", null);
        IssueFilter filter = new IssueFilter();
        if (cursor.moveToFirst()){
            do{
                filter.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                filter.filterName = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                filter.assignedToId = cursor.getInt(cursor.getColumnIndex("ASSIGNEDID"));
                filter.assignedToName = cursor.getString(cursor.getColumnIndex("ASSIGNEDNAME"));
                filter.categoryId = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
                filter.categoryName = cursor.getString(cursor.getColumnIndex("CATEGORYNAME"));
                filter.closed = cursor.getInt(cursor.getColumnIndex("CLOSED"));
                filter.priorityId = cursor.getInt(cursor.getColumnIndex("PRIORITYID"));
                filter.priorityName = cursor.getString(cursor.getColumnIndex("PRIORITYNAME"));
                filter.propertyIds = cursor.getString(cursor.getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor.getString(cursor.getColumnIndex("PROPERTYNAMES"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.statusId = cursor.getInt(cursor.getColumnIndex("STATUSID"));
                filter.statusName = cursor.getString(cursor.getColumnIndex("STATUSNAME"));
                filter.vendorId = cursor.getInt(cursor.getColumnIndex("VENDORID"));
                filter.vendorName = cursor.getString(cursor.getColumnIndex("VENDORNAME"));
                filter.isDefault = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("ISDEFAULT")));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filter;
    }

    /**
     * Returns an empty IssueFilter with rowId 0 when no row matches.
     */
    public IssueFilter getFilterById(int rowId){
        // Not limited to a location, unlike getFilters.
        String sql = "SELECT * FROM ISSUEFILTERS where _id = "+Integer.toString(rowId);
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        IssueFilter filter = new IssueFilter();
        if (cursor.moveToFirst()){
            do{
                filter.rowId = cursor.getInt(cursor.getColumnIndex("_ID"));
                filter.filterName = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                filter.assignedToId = cursor.getInt(cursor.getColumnIndex("ASSIGNEDID"));
                filter.assignedToName = cursor.getString(cursor.getColumnIndex("ASSIGNEDNAME"));
                filter.categoryId = cursor.getInt(cursor.getColumnIndex("CATEGORYID"));
                filter.categoryName = cursor.getString(cursor.getColumnIndex("CATEGORYNAME"));
                filter.closed = cursor.getInt(cursor.getColumnIndex("CLOSED"));
                filter.priorityId = cursor.getInt(cursor.getColumnIndex("PRIORITYID"));
                filter.priorityName = cursor.getString(cursor.getColumnIndex("PRIORITYNAME"));
                filter.propertyIds = cursor.getString(cursor.getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor.getString(cursor.getColumnIndex("PROPERTYNAMES"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.statusId = cursor.getInt(cursor.getColumnIndex("STATUSID"));
                filter.statusName = cursor.getString(cursor.getColumnIndex("STATUSNAME"));
                filter.vendorId = cursor.getInt(cursor.getColumnIndex("VENDORID"));
                filter.vendorName = cursor.getString(cursor.getColumnIndex("VENDORNAME"));
                filter.isDefault = DateFormatter.intToBoolean(cursor.getInt(cursor.getColumnIndex("ISDEFAULT")));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filter;
    }

    public void deleteFilter(int rowId) {
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // Removes the row by _ID whether or not it is marked default.
        db.delete("ISSUEFILTERS", "_ID = "+Integer.toString(rowId), null);
        db.close();
    }

    /**
     * Removes every non-default filter across all locations.
     */
    public static void deleteNonDefaultFilters(){
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        db.delete("ISSUEFILTERS", "ISDEFAULT = 0", null);
        db.close();
    }

    /**
     * Only ISCURRENTLYCHECKEDIN and ISMODIFIED are written; every other column of the row is left
     * as it is.
     */
    public static void updateIssueCheckedIn(PropertyItem item) {
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // archived feeds ISCURRENTLYCHECKEDIN and contactType feeds ISMODIFIED, the same pairings
        // saveIssueToTable and readIssue use.
        values.put("ISCURRENTLYCHECKEDIN", item.archived?1:0);
        values.put("ISMODIFIED", item.contactType);
        db.update("ISSUES", values, "_ID = " + item.propertyId, null);
        db.close();
    }

    private String buildFilterClause(IssueFilter filter){
        // Empty prefix, for queries that read ISSUES alone.
        return buildFilterClauseWithPrefix(filter,"");
    }

    /**
     * Returns an empty string for a null filter. Otherwise it returns a run of " AND ..." terms,
     * so it can only be appended to a WHERE clause that already has a condition. An id of zero or
     * less, or an empty string, leaves that field unfiltered.
     */
    private String buildFilterClauseWithPrefix(IssueFilter filter, String columnPrefix){
        String sql = "";
        if(filter != null) {

            if (filter.searchText != null && !filter.searchText.equalsIgnoreCase("")) {
                // quotes doubled so the text stays inside the SQL string literal
                String searchText = filter.searchText.replace("'", "''");
                // ISSUEID is cast to text so a search like "12" also matches 112 and 1205. The %
                // and _ characters in the user's text keep their LIKE meaning.
                sql += " AND (CAST(ISSUEID AS TEXT) LIKE '%" + searchText + "%'";
                // For example, the search O'Neil becomes the literal '%O''Neil%' in each of these
                // terms.
                sql += " OR "+ columnPrefix + "NAME LIKE '%" + searchText + "%'";
                sql += " OR "+ columnPrefix + "CATEGORY LIKE '%" + searchText + "%'";
                sql += " OR "+ columnPrefix + "DESCR LIKE '%" + searchText + "%'";
                sql += " OR "+ columnPrefix + "RESOLUTION LIKE '%" + searchText + "%'";
                sql += " OR "+ columnPrefix + "ASSIGNEDTO LIKE '%" + searchText + "%'";
                // The whole OR chain sits inside one pair of parentheses, so it acts as a single
                // AND condition next to the location and ISMODIFIED tests.
                sql += " OR " + columnPrefix + "STATUS LIKE '%" + searchText + "%') ";
            }

            // For example, statusId 4 adds " AND ISSUES.STATUSID = 4" in the joined query and "
            // AND STATUSID = 4" otherwise.
            if (filter.statusId > 0)
                sql += " AND " + columnPrefix + "STATUSID = " + filter.statusId;

            if (filter.categoryId > 0)
                sql += " AND " +columnPrefix + "CATEGORYID = " + filter.categoryId;

            // A positive assignedToId takes precedence. The "<Unassigned>" name is only checked
            // when no id is set.
            if (filter.assignedToId > 0)
                sql += " AND "+columnPrefix +"ASSIGNEDTOID = " + filter.assignedToId;
            else if (filter.assignedToName != null && filter.assignedToName.equals("<Unassigned>"))
                sql += " AND "+columnPrefix +"ASSIGNEDTOID = 0"; //0 is code for unassigned in SQL.

            if (filter.priorityId > 0)
                sql += " AND "+columnPrefix +"PRIORITYID = " + filter.priorityId;

            if (filter.vendorId > 0)
                sql += " AND "+columnPrefix +"VENDORID = " + filter.vendorId;

            // propertyIds is a comma-separated string that toIdList turns into integers before it
            // reaches the SQL. Rows with ISPARTIALFROMSERVER = 1 pass this test whatever property
            // they belong to. _ID and ISPARTIALFROMSERVER are not given the column prefix.
            if (filter.propertyIds != null && !filter.propertyIds.equalsIgnoreCase(""))
                sql += " AND (_ID IN (SELECT ISSUEID FROM ISSUELINKS WHERE LINKTYPEID = 3 AND ACCOUNTID IN (" + toIdList(filter.propertyIds) + ")) OR ISPARTIALFROMSERVER = 1)";
        }
        return sql;
    }

    /**
     * Parses a comma-separated id string into a clean integer list. For example, " 12, ,7 " gives
     * "12,7". Blank parts are skipped, and a part that is not an int throws NumberFormatException.
     * An input with no numbers gives an empty string.
     */
    private static String toIdList(String ids) {
        List<Integer> values = new ArrayList<>();
        // String.split drops trailing empty strings, so "12,7," gives the same result as "12,7".
        for (String part : ids.split(",")) {
            String trimmed = part.trim();
            if (trimmed.length() > 0) values.add(Integer.parseInt(trimmed));
        }
        return TextUtils.join(",", values);
    }

    /**
     * Holder for one ISSUELEVELS row. saveLevel writes every field except rowId, which is only its
     * update key.
     */
    static class IssueLevel {
        public int rowId;
        public int levelId;
        public String format;
        public String name;
        public int order;
        public String description;
    }

    static class IssueStatus {
        public int rowId;
        public int statusId;
        public String name;
        public String format;
        public int order;
        public String description;
        /**
         * Filled by getStatuses from the row; saveStatus ignores it and writes the instance
         * location instead.
         */
        public String location;
    }

    static class IssueCategory {
        public int rowId;
        public int categoryId;
        public String format;
        public String name;
        public int order;
        public String description;
        /**
         * Filled by getCategories from the row; saveCategory ignores it and stamps the instance
         * location.
         */
        public String location;
    }

    /**
     * Unlike IssueUdf, this type carries no issue id or upload flag. location is read back by
     * getDefaultUdfs and ignored by saveDefaultUdf.
     */
    static class DefaultUdf {
        public int rowId;
        public int udfId;
        public int isRequired;
        public int type;
        public int decimals;
        public int order;
        public String value;
        public String name;
        public String comboList;
        public byte[] fileData;
        public String location;
    }

    static class PlItem {
        public int rowId;
        public int itemId;
        public String name;
        public String description;
        public double cost;
        public double price;
        /**
         * Read back by getPlItems and getPlItemByItemId, but ignored by savePlItem, which stamps
         * the instance location.
         */
        public String location;
    }

    /**
     * A zero id or an empty string in a field means that field is not filtered on.
     */
    public static class IssueFilter {
        public int rowId;
        public String filterName;
        public String location;
        public int assignedToId;
        /**
         * With no positive assignedToId, the exact text "<Unassigned>" selects issues whose
         * ASSIGNEDTOID is 0.
         */
        public String assignedToName;
        public int categoryId;
        public String categoryName;
        public int closed;
        public int priorityId;
        public String priorityName;
        /**
         * Comma-separated integers. Any part that is not an int makes building the filter clause
         * throw NumberFormatException.
         */
        public String propertyIds;
        public String propertyNames;
        public String searchText;
        public int statusId;
        public String statusName;
        public int vendorId;
        public String vendorName;
        /**
         * Stored through booleanToInt; getFilters lists default filters first.
         */
        public boolean isDefault;
    }
}
