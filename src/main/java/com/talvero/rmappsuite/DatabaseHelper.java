/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper. onCreate builds
 * the inspection, issue, filter, lookup, log and upload tables at the current schema and seeds one
 * default issue filter. onUpgrade takes one of two paths: it drops the listed tables and calls
 * onCreate when the stored version is 10 or lower, or else it applies numbered steps in ascending
 * order. Shared helpers build the issue, UDF and payment-filter tables, so fresh installs and
 * upgrades run the same statements. Rebuild helpers rename a table, create it anew, copy its rows
 * and drop the old copy, and onOpen turns on foreign-key enforcement so the ON DELETE CASCADE
 * clauses take effect.
 */
package com.talvero.rmappsuite;

import app.inspection.model.PropertyItem;
import app.inspection.model.UploadRecord;
import app.util.DateFormatter;
import app.util.SqlColumnChecker;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is below
 * DATABASE_VERSION, onDowngrade when it is above, and onOpen after each open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. The last upgrade step checks newVersion >= 29, so
     * raising this number needs a matching new step in onUpgrade, and onCreate must build the same
     * final schema.
     */
    private static final int DATABASE_VERSION = 29;

    /**
     * Opens the database file named rmappsuite using the application context held in
     * rmAppSuite.appContext, so that context must be set before the first helper is constructed. A
     * null CursorFactory selects the default cursors.
     */
    public DatabaseHelper() {
        super(rmAppSuite.appContext, "rmappsuite", (SQLiteDatabase.CursorFactory) null, DATABASE_VERSION);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening with a version below the stored one fails with this exception instead of
        // reshaping the tables, so an older build cannot open a newer database file.
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // Inspection tables come first because INSPECTIONRM12ITEMSTATUSES below references
        // INSPECTIONROOMITEMS. Issue tables come before the default filter insert because that row
        // goes into ISSUEFILTERS.
        createInspectionTables(db);
        createIssueTables(db);
        createPaymentFiltersTable(db);
        db.execSQL("CREATE TABLE PROPERTIES ( _ID INTEGER PRIMARY KEY, LOCATION VARCHAR, PROPADDRESS VARCHAR, PROPID VARCHAR, PROPNAME VARCHAR, PROPSHORTNAME VARCHAR )");
        db.execSQL("CREATE TABLE RMCAPTURECATAGORIES ( _ID INTEGER PRIMARY KEY, CATEGORYID VARCHAR, CATEGORYNAME VARCHAR )");
        db.execSQL("CREATE TABLE ROOMITEMSTATUSES ( _ID INTEGER PRIMARY KEY, ISACTIONITEM VARCHAR, ISSEVERE VARCHAR, ITEMSTATUSID VARCHAR, ITEMSTATUSNAME VARCHAR, SORTORDER VARCHAR )");
        db.execSQL("CREATE TABLE SELECTEDPROPERTIES ( _ID INTEGER PRIMARY KEY, PROPID VARCHAR, PROPNAME VARCHAR )");
        // On a fresh file this drop does nothing. onCreate also runs from onUpgrade after the
        // version-10 drop list, and that list does not include the two RM12 status tables, so
        // dropping them first keeps the CREATE from failing on an existing table.
        db.execSQL("DROP TABLE IF EXISTS INSPECTIONRM12ITEMSTATUSES");
        db.execSQL("CREATE TABLE INSPECTIONRM12ITEMSTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER, ITEMID INT,  FOREIGN KEY (ITEMID) REFERENCES INSPECTIONROOMITEMS (_ID)  ON DELETE CASCADE  )");
        db.execSQL("DROP TABLE IF EXISTS INSPECTIONRM12ITEMSTATUSESDEFAULTS");
        db.execSQL("CREATE TABLE INSPECTIONRM12ITEMSTATUSESDEFAULTS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER )");
        // LOCALLOG rows get their TIMESTAMP from SQLite's CURRENT_TIMESTAMP default when an insert
        // omits it.
        db.execSQL("CREATE TABLE LOCALLOG ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ACTION VARCHAR, MESSAGE VARCHAR, TIMESTAMP DATETIME DEFAULT CURRENT_TIMESTAMP)");
        // UPLOADS uses its own UPLOADID key rather than _ID. The version-26 step creates the same
        // table with IF NOT EXISTS for upgraded installs.
        db.execSQL("CREATE TABLE UPLOADS ( UPLOADID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TYPEID INT, SYSTEMID INT, STATUSID INT, MESSAGE VARCHAR, ITEMTITLE VARCHAR, ITEMDESCRIPTION VARCHAR)");
        // Seeds the default filter with an empty username and location and user id 0, because
        // onCreate reads no settings. The version-25 upgrade step fills these from stored
        // preferences instead.
        insertDefaultIssueFilter("", 0, "", db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped only when the stored version is 10 or lower.
        if (oldVersion <= 10) {
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONS");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONROOMS");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONROOMITEMS");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONROOMITEMISSUES");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONROOMITEMMEDIA");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONROOMITEMSTATUSES");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONFILTERS");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONSTATUSES");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONTYPES");
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONUTILS");
            db.execSQL("DROP TABLE IF EXISTS ISSUES");
            db.execSQL("DROP TABLE IF EXISTS ISSUEHISTNOTES");
            db.execSQL("DROP TABLE IF EXISTS ISSUELINKS");
            db.execSQL("DROP TABLE IF EXISTS ISSUEPARTSLABOR");
            db.execSQL("DROP TABLE IF EXISTS ISSUEUDF");
            db.execSQL("DROP TABLE IF EXISTS ISSUECATEGORIES");
            db.execSQL("DROP TABLE IF EXISTS ISSUEPLITEMS");
            db.execSQL("DROP TABLE IF EXISTS ISSUEDEFAULTUDF");
            db.execSQL("DROP TABLE IF EXISTS ISSUELEVELS");
            db.execSQL("DROP TABLE IF EXISTS ISSUESTATUSES");
            db.execSQL("DROP TABLE IF EXISTS ISSUEFILTERS");
            db.execSQL("DROP TABLE IF EXISTS PROPERTIES");
            db.execSQL("DROP TABLE IF EXISTS RMCAPTURECATAGORIES");
            db.execSQL("DROP TABLE IF EXISTS ROOMITEMSTATUSES");
            db.execSQL("DROP TABLE IF EXISTS SELECTEDPROPERTIES");
            db.execSQL("DROP TABLE IF EXISTS PAYMENTFILTERS");
            db.execSQL("DROP TABLE IF EXISTS LOCALLOG");
        }
        // Returning here sends a database at version 10 or lower straight to the current schema
        // through onCreate, skipping every numbered step below. For example, oldVersion 8 drops
        // all tables listed above, recreates them, and inserts the blank default filter.
        if (oldVersion <= 10) {
            onCreate(db);
            return;
        }
        // Each later step runs when the stored version is below its number and the target is at or
        // above it, so steps apply in ascending order from the first one the file lacks. Upgrading
        // from 23 to 29 runs the steps for 24, 25, 26, 27, 28 and 29, in that order. This step
        // recreates PAYMENTFILTERS empty and adds the two signature BLOB columns to INSPECTIONS.
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("DROP TABLE IF EXISTS PAYMENTFILTERS");
            db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN INSPSIG BLOB");
            db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN CUSTSIG BLOB");
            createPaymentFiltersTable(db);
        }
        // Dropping and recreating this table discards any rows it held. ITEMID cascades from
        // INSPECTIONROOMITEMS once foreign keys are on.
        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONRM12ITEMSTATUSES");
            db.execSQL("CREATE TABLE INSPECTIONRM12ITEMSTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER, ITEMID INT,  FOREIGN KEY (ITEMID) REFERENCES INSPECTIONROOMITEMS (_ID)  ON DELETE CASCADE  )");
        }
        if (oldVersion < 15 && newVersion >= 15) {
            // IF NOT EXISTS makes this a no-op when the version-14 step has just built the table,
            // as when upgrading from 13. It creates the table only where it is absent.
            db.execSQL("CREATE TABLE IF NOT EXISTS INSPECTIONRM12ITEMSTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER, ITEMID INT,  FOREIGN KEY (ITEMID) REFERENCES INSPECTIONROOMITEMS (_ID)  ON DELETE CASCADE  )");
        }
        if (oldVersion < 16 && newVersion >= 16) {
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN PROPID INTEGER");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN PROPNAME VARCHAR");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN PROPSHORTNAME VARCHAR");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN LINKADDRESS VARCHAR");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN LINKOTHER VARCHAR");
            db.execSQL("ALTER TABLE ISSUES ADD COLUMN CREATEDBY VARCHAR");
            db.execSQL("ALTER TABLE ISSUES ADD COLUMN CREATEDDATE VARCHAR");
        }
        if (oldVersion < 17 && newVersion >= 17) {
            // LOCALLOG is recreated empty, so log rows from before version 17 are lost. The new
            // definition matches the one onCreate uses.
            db.execSQL("DROP TABLE IF EXISTS LOCALLOG");
            db.execSQL("CREATE TABLE LOCALLOG ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ACTION VARCHAR, MESSAGE VARCHAR, TIMESTAMP DATETIME DEFAULT CURRENT_TIMESTAMP )");
            db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN PHONE VARCHAR");
            db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN EMAIL VARCHAR");
            db.execSQL("ALTER TABLE ISSUES ADD COLUMN SIGNATURE BLOB");
            db.execSQL("ALTER TABLE ISSUES ADD COLUMN ISCURRENTLYCHECKEDIN INT");
        }
        if (oldVersion < 18 && newVersion >= 18) {
            db.execSQL("ALTER TABLE ISSUES ADD COLUMN CUSTOMERSIGFILEID INT");
        }
        if (oldVersion < 19 && newVersion >= 19) {
            // Rewrites dates in place, but only for rows flagged ISMODIFIED = 1. Rows with other
            // values keep their stored text.
            convertIssueDates(db);
            convertInspectionDates(db);
        }
        if (oldVersion < 20 && newVersion >= 20) {
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN ISPURCHASEORDER INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN ISINVOICETENANT INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN ISVENDORBILL INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN ISOWNERBILL INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN PURCHASEORDERLINKID INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN INVOICETENANTLINKID INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN VENDORBILLLINKID INTEGER");
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN OWNERBILLLINKID INTEGER");
        }
        if (oldVersion < 21 && newVersion >= 21) {
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN LATITUDE VARCHAR");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN LONGITUDE VARCHAR");
        }
        if (oldVersion < 22 && newVersion >= 22) {
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN PHONENUMBER VARCHAR");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN NAME VARCHAR");
        }
        if (oldVersion < 23 && newVersion >= 23) {
            // These adds use the mixed-case name SaveStatus. The version-24 step then moves both
            // tables to definitions built from the same statements as createIssueTables.
            db.execSQL("ALTER TABLE ISSUEPARTSLABOR ADD COLUMN SaveStatus INTEGER");
            db.execSQL("ALTER TABLE ISSUELINKS ADD COLUMN SaveStatus INTEGER");
        }
        if (oldVersion < 24 && newVersion >= 24) {
            // Each table is rebuilt only when the probe finds the SaveStatus column, because the
            // rebuild copies that column by name. A missing table also makes the probe return
            // false, so the rebuild is skipped.
            if (hasSaveStatusColumn(db, "ISSUEPARTSLABOR")) {
                rebuildIssuePartsLaborTable(db);
            }
            if (hasSaveStatusColumn(db, "ISSUELINKS")) {
                rebuildIssueLinksTable(db);
            }
        }
        if (oldVersion < 25 && newVersion >= 25) {
            // ISDEFAULT is added before the default filter is saved. The filter is then built from
            // the stored user settings: a missing username or location becomes an empty string,
            // and a missing userid becomes the text 0, which DateFormatter.parseInt converts.
            db.execSQL("ALTER TABLE ISSUEFILTERS ADD COLUMN ISDEFAULT INTEGER");
            SharedPreferences prefs = rmAppSuite.getSettings();
            String username = prefs.getString("username", "");
            String userid = prefs.getString("userid", "0");
            String location = prefs.getString("location", "");
            insertDefaultIssueFilter(username, DateFormatter.parseInt(userid), location, db);
            // The ISSUES rebuild needs an ISCACHED column in the old table, because its copy reads
            // that column. Afterwards ISSUES has every column from createIssueTable, including
            // HASBEENUPLOADED, HASSIGNATURE, HASPETS and ISALLOWEDENTRY.
            rebuildIssuesTable(db);
        }
        if (oldVersion < 26 && newVersion >= 26) {
            db.execSQL("CREATE TABLE IF NOT EXISTS UPLOADS ( UPLOADID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TYPEID INT, SYSTEMID INT, STATUSID INT, MESSAGE VARCHAR, ITEMTITLE VARCHAR, ITEMDESCRIPTION VARCHAR)");
            // Every add in this step is guarded by a column check because SQLite rejects ADD
            // COLUMN for a name that already exists. For example, when coming from 24, the
            // version-25 rebuild has already given ISSUES a HASBEENUPLOADED column, so that ALTER
            // is skipped.
            if (!SqlColumnChecker.hasColumn(db, "EMAILOWNER", "INSPECTIONS")) {
                db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN EMAILOWNER INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "EMAILTENANT", "INSPECTIONS")) {
                db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN EMAILTENANT INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "EMAILOTHER", "INSPECTIONS")) {
                db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN EMAILOTHER VARCHAR");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASBEENUPLOADED", "INSPECTIONS")) {
                db.execSQL("ALTER TABLE INSPECTIONS ADD COLUMN HASBEENUPLOADED INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASBEENUPLOADED", "INSPECTIONROOMITEMMEDIA")) {
                db.execSQL("ALTER TABLE INSPECTIONROOMITEMMEDIA ADD COLUMN HASBEENUPLOADED INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "FILENAME", "INSPECTIONROOMITEMMEDIA")) {
                db.execSQL("ALTER TABLE INSPECTIONROOMITEMMEDIA ADD COLUMN FILENAME VARCHAR");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASBEENUPLOADED", "ISSUES")) {
                db.execSQL("ALTER TABLE ISSUES ADD COLUMN HASBEENUPLOADED INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASBEENUPLOADED", "ISSUEUDF")) {
                db.execSQL("ALTER TABLE ISSUEUDF ADD COLUMN HASBEENUPLOADED INT");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASBEENUPLOADED", "ISSUEHISTNOTES")) {
                db.execSQL("ALTER TABLE ISSUEHISTNOTES ADD COLUMN HASBEENUPLOADED INT");
            }
        }
        if (oldVersion < 27 && newVersion >= 27) {
            // Like the version-14 step, this empties the defaults table by dropping and recreating
            // it.
            db.execSQL("DROP TABLE IF EXISTS INSPECTIONRM12ITEMSTATUSESDEFAULTS");
            db.execSQL("CREATE TABLE INSPECTIONRM12ITEMSTATUSESDEFAULTS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER )");
        }
        if (oldVersion < 28 && newVersion >= 28) {
            // When the version-25 step rebuilt ISSUES during the same upgrade, these three columns
            // already exist, so the checks skip each ALTER.
            if (!SqlColumnChecker.hasColumn(db, "HASSIGNATURE", "ISSUES")) {
                db.execSQL("ALTER TABLE ISSUES ADD COLUMN HASSIGNATURE INTEGER");
            }
            if (!SqlColumnChecker.hasColumn(db, "HASPETS", "ISSUES")) {
                db.execSQL("ALTER TABLE ISSUES ADD COLUMN HASPETS INTEGER");
            }
            if (!SqlColumnChecker.hasColumn(db, "ISALLOWEDENTRY", "ISSUES")) {
                db.execSQL("ALTER TABLE ISSUES ADD COLUMN ISALLOWEDENTRY INTEGER");
            }
        }
        if (oldVersion < 29 && newVersion >= 29) {
            // The copies share the exact schemas of ISSUES and ISSUEUDF because they come from the
            // same helpers onCreate uses. No rows are copied into them here.
            createIssueTable(db, "ORIGINALISSUES");
            createIssueUdfTable(db, "ISSUEUDFORIGINAL");
        }
    }

    // Recreates ISSUES with the current schema, copying ISCACHED into ISPARTIALFROMSERVER.
    private void rebuildIssuesTable(SQLiteDatabase db) {
        // Renaming first keeps the old rows while the new ISSUES is created under the original
        // name. The INSERT lists target and source columns explicitly and pairs them by position,
        // and _ID values are copied unchanged, so each issue keeps its local id. Columns not
        // listed, such as HASBEENUPLOADED and HASPETS, are NULL in copied rows.
        db.execSQL("ALTER TABLE ISSUES RENAME TO ISSUES_temp");
        createIssueTable(db, "ISSUES");
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ISSUES (_ID, ASSIGNEDTO, ASSIGNEDTOID, CATEGORY, CATEGORYID, CLOSED, CONCURRENCYID, CREATEDBY, CREATEDDATE, DESCR, DUEDATE, HOURS, ISMODIFIED, ISSUEID, LINKLIST, LOCATION, NAME, OPENEDDATE, PRIORITY, PRIORITYID, PROJECT, PROJECTID, RESOLUTION, STATUS, STATUSID, VENDOR, VENDORID, SIGNATURE, ISCURRENTLYCHECKEDIN, CUSTOMERSIGFILEID, ISPARTIALFROMSERVER) ");
        sql.append("SELECT _ID, ASSIGNEDTO, ASSIGNEDTOID, CATEGORY, CATEGORYID, CLOSED, CONCURRENCYID, CREATEDBY, CREATEDDATE, DESCR, DUEDATE, HOURS, ISMODIFIED, ISSUEID, LINKLIST, LOCATION, NAME, OPENEDDATE, PRIORITY, PRIORITYID, PROJECT, PROJECTID, RESOLUTION, STATUS, STATUSID, VENDOR, VENDORID, SIGNATURE, ISCURRENTLYCHECKEDIN, CUSTOMERSIGFILEID, ISCACHED FROM ISSUES_temp ");
        db.execSQL(sql.toString());
        db.execSQL("DROP TABLE ISSUES_temp");
    }

    /**
     * Builds a filter named My Issues for the given user and location and marks it as default.
     * Every other criterion is set to -1 for ids and closed, and to empty strings for names,
     * search text and property lists. Passing db lets the row be written on the same connection
     * onCreate or onUpgrade is using.
     */
    private void insertDefaultIssueFilter(String username, int userid, String location, SQLiteDatabase db) {
        IssueRepository.IssueFilter defaultFilter = new IssueRepository.IssueFilter();
        defaultFilter.filterName = "My Issues";
        defaultFilter.assignedToId = userid;
        defaultFilter.assignedToName = username;
        defaultFilter.isDefault = true;
        defaultFilter.location = location;
        defaultFilter.categoryId = -1;
        defaultFilter.categoryName = "";
        defaultFilter.closed = -1;
        defaultFilter.priorityId = -1;
        defaultFilter.priorityName = "";
        defaultFilter.propertyIds = "";
        defaultFilter.propertyNames = "";
        defaultFilter.searchText = "";
        defaultFilter.statusId = -1;
        defaultFilter.statusName = "";
        defaultFilter.vendorId = -1;
        defaultFilter.vendorName = "";
        IssueRepository dao = new IssueRepository();
        dao.saveFilterWithDatabase(defaultFilter, db);
    }

    private void createInspectionTables(SQLiteDatabase db) {
        // INSPECTIONS already includes the columns later upgrade steps add (PHONE, EMAIL, the two
        // signatures, the email flags and HASBEENUPLOADED), so a fresh install matches a fully
        // upgraded one.
        db.execSQL("CREATE TABLE INSPECTIONS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, LATITUDE VARCHAR, LONGITUDE VARCHAR, ACCNO INTEGER, ACCNONAME VARCHAR, GROUPISSUES INTEGER, INSPECTIONDATE VARCHAR, INSPECTIONID INTEGER, INSPECTIONNAME VARCHAR, INSPECTIONNOTES VARCHAR, INSPECTIONSTATUS VARCHAR, INSPECTIONSTATUSID INTEGER, INSPECTIONTYPE VARCHAR, INSPECTIONTYPEID INTEGER, INSPECTORID INTEGER, INSPECTORNAME VARCHAR, ISMODIFIED INTEGER, ISREQUIREALL INTEGER, LOCATION VARCHAR, PROPID INTEGER, PROPNAME VARCHAR, UNITCITY VARCHAR, UNITID INTEGER, UNITNAME VARCHAR, UNITSTATE VARCHAR, UNITSTREET VARCHAR, UNITZIP VARCHAR, PHONE VARCHAR, EMAIL VARCHAR, INSPSIG BLOB, CUSTSIG BLOB, EMAILOWNER INT, EMAILTENANT INT, EMAILOTHER VARCHAR, HASBEENUPLOADED INT )");
        // Rooms cascade from INSPECTIONS, items from rooms, and item issues and media from items,
        // so deleting one inspection removes its whole tree while foreign keys are on. Media's
        // INSPECTIONID has no constraint; only ITEMID ties it to a parent.
        db.execSQL("CREATE TABLE INSPECTIONROOMS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, INSPECTIONID INTEGER, INSPECTIONROOMID VARCHAR,  ROOMITEMINFO VARCHAR, ROOMNAME VARCHAR, ROOMORDER VARCHAR,  FOREIGN KEY (INSPECTIONID) REFERENCES INSPECTIONS (_ID)  ON DELETE CASCADE  )");
        db.execSQL("CREATE TABLE INSPECTIONROOMITEMS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,  DIRECTIVE VARCHAR,  INSPECTIONROOMID INTEGER, INSPECTIONROOMITEMID VARCHAR,  ITEMNAME VARCHAR, ITEMNOTE VARCHAR, ITEMORDER VARCHAR, ITEMSTATUS VARCHAR,  FOREIGN KEY (INSPECTIONROOMID) REFERENCES INSPECTIONROOMS (_ID)  ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE INSPECTIONROOMITEMISSUES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMID INTEGER,  DESCR VARCHAR, LINKIMAGES VARCHAR, TITLE VARCHAR,  FOREIGN KEY (ITEMID) REFERENCES INSPECTIONROOMITEMS (_ID) ON DELETE CASCADE  )");
        db.execSQL("CREATE TABLE INSPECTIONROOMITEMMEDIA ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, INSPECTIONID INTEGER, ITEMID INTEGER,  DBITEMID INTEGER, DATEADDED VARCHAR, MEDIAID INTEGER, MEDIATYPE VARCHAR, NOTE VARCHAR, FILEDATA BLOB, HASBEENUPLOADED INT, FILENAME VARCHAR,  FOREIGN KEY (ITEMID) REFERENCES INSPECTIONROOMITEMS (_ID)  ON DELETE CASCADE )");
        // Utility readings reference INSPECTIONS directly and are removed with it.
        db.execSQL("CREATE TABLE INSPECTIONUTILS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, INSPECTIONID INTEGER,  CURRDATE VARCHAR, CURRREAD VARCHAR, METERID INTEGER, METERNAME VARCHAR, PREVDATE VARCHAR,  PREVREAD VARCHAR, UNITID INTEGER, UTILID INTEGER, UTILNAME VARCHAR,  FOREIGN KEY (INSPECTIONID) REFERENCES INSPECTIONS (_ID)  ON DELETE CASCADE )");
        // The status, filter, inspection-status and type tables declare no foreign keys, so
        // deletes elsewhere never cascade into them.
        db.execSQL("CREATE TABLE INSPECTIONROOMITEMSTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ITEMSTATUSID INTEGER,  ISACTIONITEM INTEGER, ISSEVERE INTEGER, NAME VARCHAR, STATUSORDER INTEGER )");
        db.execSQL("CREATE TABLE INSPECTIONFILTERS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FILTERNAME VARCHAR, LOCATION VARCHAR, PROPERTYIDS VARCHAR, PROPERTYNAMES VARCHAR, SEARCHTEXT VARCHAR, STATUSID VARCHAR, STATUSNAME VARCHAR, TYPEID VARCHAR, TYPENAME VARCHAR )");
        db.execSQL("CREATE TABLE INSPECTIONSTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, STATUSID INTEGER, STATUSNAME VARCHAR, STATUSORDER INTEGER )");
        db.execSQL("CREATE TABLE INSPECTIONTYPES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TYPEID INTEGER, TYPENAME VARCHAR )");
    }

    private void createIssueTables(SQLiteDatabase db) {
        // ISSUES and ORIGINALISSUES come from one helper, so both carry the same columns.
        createIssueTable(db, "ISSUES");
        createIssueTable(db, "ORIGINALISSUES");
        // History notes, links, parts and labor, and both UDF tables reference ISSUES(_ID) with ON
        // DELETE CASCADE.
        db.execSQL("CREATE TABLE ISSUEHISTNOTES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER, CATEGORYNAME VARCHAR, CATEGORYID INTEGER, FILENAME VARCHAR, FILEUPDATED VARCHAR, HISTID INTEGER, NOTEDATE VARCHAR, REGARDING VARCHAR, USERID INTEGER, USERNAME VARCHAR, FILEDATA BLOB, HASBEENUPLOADED INT,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
        // ISSUELINKS and ISSUEPARTSLABOR use the same definitions here as in the rebuild helpers,
        // including SAVESTATUS, so the version-24 rebuild and a fresh install produce identical
        // tables.
        db.execSQL("CREATE TABLE ISSUELINKS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER,  ACCOUNTID INTEGER, ACCOUNTNAME VARCHAR, LINKID INTEGER, LINKORDER INTEGER, LINKTYPE VARCHAR, LINKTYPEID INTEGER,  PROPSHORTNAME VARACHAR, PROPID INTEGER, PROPNAME VARCHAR, LINKADDRESS VARCHAR, LINKOTHER VARCHAR, LATITUDE VARCHAR, LONGITUDE VARCHAR, PHONENUMBER VARCHAR, NAME VARCHAR, SAVESTATUS INTEGER,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE ISSUEPARTSLABOR ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER, COST REAL, DESCR VARCHAR,  ITEMNAME VARCHAR, ITEMID INTEGER, PARTSLABORID INTEGER, PRICE REAL, PROPERTYNAME VARCHAR, PROPERTYID INTEGER,  QTY REAL, UNIT VARCHAR, UNITID INTEGER, VENDOR VARCHAR, VENDORID INTEGER, ISPURCHASEORDER INTEGER, ISINVOICETENANT INTEGER, ISVENDORBILL INTEGER, ISOWNERBILL INTEGER,  PURCHASEORDERLINKID INTEGER, INVOICETENANTLINKID INTEGER, VENDORBILLLINKID INTEGER, OWNERBILLLINKID INTEGER, SAVESTATUS INTEGER,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
        createIssueUdfTable(db, "ISSUEUDF");
        createIssueUdfTable(db, "ISSUEUDFORIGINAL");
        db.execSQL("CREATE TABLE ISSUECATEGORIES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, DESCR VARCHAR, LOCATION VARCHAR, FORMAT VARCHAR, NAME VARCHAR, CATEGORYORDER VARCHAR, CATEGORYID VARCHAR )");
        db.execSQL("CREATE TABLE ISSUEPLITEMS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, COST REAL, LOCATION VARCHAR, DESCR VARCHAR, ITEMID INT, NAME VARCHAR, PRICE REAL )");
        db.execSQL("CREATE TABLE ISSUEDEFAULTUDF ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISREQUIRED INTEGER, LOCATION VARCHAR, COMBOLIST VARCHAR, DECIMALS INTEGER, NAME VARCHAR, UDFORDER INTEGER, UDFID INTEGER, UDFTYPE INTEGER, VALUE VARCHAR, FILEDATA BLOB )");
        db.execSQL("CREATE TABLE ISSUELEVELS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, DESCR VARCHAR, LOCATION VARCHAR, FORMAT VARCHAR, LEVELID VARCHAR, NAME VARCHAR, LEVELORDER VARCHAR )");
        db.execSQL("CREATE TABLE ISSUESTATUSES ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, DESCR VARCHAR, LOCATION VARCHAR, FORMAT VARCHAR, NAME VARCHAR, STATUSORDER VARCHAR, STATUSID VARCHAR )");
        // ISSUEFILTERS includes ISDEFAULT, the column the version-25 step adds to older files. The
        // table must exist before onCreate inserts the default filter.
        db.execSQL("CREATE TABLE ISSUEFILTERS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ASSIGNEDID INTEGER, ASSIGNEDNAME VARCHAR, CATEGORYID INTEGER, CATEGORYNAME VARCHAR, CLOSED INTEGER, FILTERNAME VARCHAR, LOCATION VARCHAR, PRIORITYID INTEGER, PRIORITYNAME VARCHAR, PROPERTYIDS VARCHAR, PROPERTYNAMES VARCHAR, SEARCHTEXT VARCHAR, STATUSID INTEGER, STATUSNAME VARCHAR, VENDORID INTEGER, VENDORNAME VARCHAR, ISDEFAULT INTEGER )");
    }

    private void createIssueTable(SQLiteDatabase db, String tableName) {
        // The table name is spliced into the statement, and callers pass only the constants ISSUES
        // and ORIGINALISSUES. The column list includes every column the upgrade steps add through
        // version 28, so tables created here need none of those ALTERs.
        db.execSQL("CREATE TABLE " + tableName + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ASSIGNEDTO VARCHAR, ASSIGNEDTOID INTEGER, CATEGORY VARCHAR, CATEGORYID INTEGER, CLOSED INTEGER, CONCURRENCYID INTEGER, CREATEDBY VARCHAR, CREATEDDATE VARCHAR, DESCR VARCHAR, DUEDATE VARCHAR, HOURS REAL, ISMODIFIED INTEGER, ISSUEID INTEGER, LINKLIST VARCHAR, LOCATION VARCHAR, NAME VARCHAR, OPENEDDATE VARCHAR, PRIORITY VARCHAR, PRIORITYID INTEGER, PROJECT VARCHAR, PROJECTID INTEGER, RESOLUTION VARCHAR, STATUS VARCHAR, STATUSID INTEGER, VENDOR VARCHAR, VENDORID INTEGER, SIGNATURE BLOB, ISCURRENTLYCHECKEDIN INT, CUSTOMERSIGFILEID INT, ISPARTIALFROMSERVER INT, HASBEENUPLOADED INT, HASSIGNATURE INTEGER, HASPETS INTEGER, ISALLOWEDENTRY INTEGER)");
    }

    private void createIssueUdfTable(SQLiteDatabase db, String tableName) {
        // Both the ISSUEUDF and ISSUEUDFORIGINAL copies point their ISSUEID at ISSUES, not at
        // ORIGINALISSUES, so deleting an issue removes its rows from both.
        db.execSQL("CREATE TABLE " + tableName + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER, COMBOLIST VARCHAR, LOCATION VARCHAR,  DECIMALS INTEGER, FILENAME VARCHAR, ISREQUIRED INTEGER, NAME VARCHAR, UDFORDER VARCHAR,  UDFID VARCHAR, UDFTYPE INTEGER, VALUE VARCHAR, FILEDATA BLOB, HASBEENUPLOADED INT,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
    }

    private void createPaymentFiltersTable(SQLiteDatabase db) {
        // onCreate and the version-12 step both call this, so they build the same table. _ID is a
        // plain INTEGER PRIMARY KEY without AUTOINCREMENT.
        db.execSQL("CREATE TABLE PAYMENTFILTERS ( _ID INTEGER PRIMARY KEY, AMTEQ VARCHAR, AMTGT VARCHAR, AMTLT VARCHAR, FILTERNAME VARCHAR, LOCATION VARCHAR, SEARCHTEXT VARCHAR, PROPERTYIDS VARCHAR, PROPERTYNAMES VARCHAR)");
    }

    private void convertInspectionDates(SQLiteDatabase db) {
        // Only modified inspections are read. Each row's INSPECTIONDATE text goes through
        // DateFormatter.formatDate with the MM/dd/yyyy pattern and is written back by _ID.
        // UploadRecord only carries the date and id within the loop.
        Cursor c = db.rawQuery("SELECT  * FROM INSPECTIONS WHERE ISMODIFIED = 1", null);
        // moveToFirst returns false on an empty result, so the loop body never runs when no row is
        // modified. The cursor stays open while the updates run and is closed after the loop.
        if (c.moveToFirst()) {
            do {
                UploadRecord item = new UploadRecord();
                item.description = c.getString(c.getColumnIndex("INSPECTIONDATE"));
                item.localId = c.getInt(c.getColumnIndex("_ID"));
                ContentValues inspUpdate = new ContentValues();
                inspUpdate.put("INSPECTIONDATE", DateFormatter.formatDate(item.description, "MM/dd/yyyy"));
                db.update("INSPECTIONS", inspUpdate, "_ID = " + item.localId, null);
            } while (c.moveToNext());
        }
        c.close();
    }

    private void convertIssueDates(SQLiteDatabase db) {
        // Same pattern as the inspection pass, for modified issues only: DUEDATE is reformatted as
        // a date with MM/dd/yyyy, and OPENEDDATE as a date-time with MM/dd/yyyy hh:mm a. The
        // PropertyItem fields city, startDate and propertyId only hold DUEDATE, OPENEDDATE and
        // _ID.
        Cursor c = db.rawQuery("SELECT * FROM ISSUES where ISMODIFIED = 1", null);
        if (c.moveToFirst()) {
            do {
                PropertyItem item = new PropertyItem();
                item.city = c.getString(c.getColumnIndex("DUEDATE"));
                item.startDate = c.getString(c.getColumnIndex("OPENEDDATE"));
                item.propertyId = c.getInt(c.getColumnIndex("_ID"));
                ContentValues issueUpdate = new ContentValues();
                issueUpdate.put("DUEDATE", DateFormatter.formatDate(item.city, "MM/dd/yyyy"));
                issueUpdate.put("OPENEDDATE", DateFormatter.formatDateTime(item.startDate, "MM/dd/yyyy hh:mm a"));
                db.update("ISSUES", issueUpdate, "_ID = " + item.propertyId, null);
            } while (c.moveToNext());
        }
        c.close();
    }

    private boolean hasSaveStatusColumn(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still reports the table's column names, so
            // getColumnIndex can test for the column without reading data. It returns -1 when the
            // name is absent.
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int columnIndex = c.getColumnIndex("SaveStatus");
            if (c != null) {
                c.close();
            }
            if (columnIndex == -1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            return false;
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    // Recreates ISSUELINKS with the current schema, keeping its rows.
    private void rebuildIssueLinksTable(SQLiteDatabase db) {
        // The rename, create, copy and drop run between BEGIN and COMMIT as one group. The INSERT
        // has no column list, so the SELECT must name columns in exactly the new table's order,
        // with the old SaveStatus value filling the new SAVESTATUS column in last position.
        db.execSQL("BEGIN TRANSACTION");
        db.execSQL("ALTER TABLE ISSUELINKS RENAME TO temp_ISSUELINKS");
        db.execSQL("CREATE TABLE ISSUELINKS ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER,  ACCOUNTID INTEGER, ACCOUNTNAME VARCHAR, LINKID INTEGER, LINKORDER INTEGER, LINKTYPE VARCHAR, LINKTYPEID INTEGER,  PROPSHORTNAME VARACHAR, PROPID INTEGER, PROPNAME VARCHAR, LINKADDRESS VARCHAR, LINKOTHER VARCHAR, LATITUDE VARCHAR, LONGITUDE VARCHAR, PHONENUMBER VARCHAR, NAME VARCHAR, SAVESTATUS INTEGER,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
        db.execSQL("INSERT INTO ISSUELINKS  SELECT _ID, ISSUEID, ACCOUNTID, ACCOUNTNAME, LINKID, LINKORDER, LINKTYPE, LINKTYPEID,  PROPSHORTNAME, PROPID, PROPNAME, LINKADDRESS, LINKOTHER, LATITUDE, LONGITUDE, PHONENUMBER, NAME,  SaveStatus  FROM temp_ISSUELINKS ");
        db.execSQL("DROP TABLE temp_ISSUELINKS");
        db.execSQL("COMMIT");
    }

    // Recreates ISSUEPARTSLABOR with the current schema, keeping its rows.
    private void rebuildIssuePartsLaborTable(SQLiteDatabase db) {
        // Same sequence as the links rebuild. The SELECT order must match the new ISSUEPARTSLABOR
        // definition column by column, with SaveStatus last, feeding SAVESTATUS.
        db.execSQL("BEGIN TRANSACTION");
        db.execSQL("ALTER TABLE ISSUEPARTSLABOR RENAME TO temp_ISSUEPARTSLABOR");
        db.execSQL("CREATE TABLE ISSUEPARTSLABOR ( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ISSUEID INTEGER, COST REAL, DESCR VARCHAR,  ITEMNAME VARCHAR, ITEMID INTEGER, PARTSLABORID INTEGER, PRICE REAL, PROPERTYNAME VARCHAR, PROPERTYID INTEGER,  QTY REAL, UNIT VARCHAR, UNITID INTEGER, VENDOR VARCHAR, VENDORID INTEGER, ISPURCHASEORDER INTEGER, ISINVOICETENANT INTEGER, ISVENDORBILL INTEGER, ISOWNERBILL INTEGER,  PURCHASEORDERLINKID INTEGER, INVOICETENANTLINKID INTEGER, VENDORBILLLINKID INTEGER, OWNERBILLLINKID INTEGER, SAVESTATUS INTEGER,  FOREIGN KEY (ISSUEID) REFERENCES ISSUES (_ID)  ON DELETE CASCADE )");
        db.execSQL("INSERT INTO ISSUEPARTSLABOR SELECT _ID, ISSUEID, COST, DESCR, ITEMNAME, ITEMID, PARTSLABORID, PRICE, PROPERTYNAME, PROPERTYID, QTY, UNIT, UNITID, VENDOR,  VENDORID, ISPURCHASEORDER, ISINVOICETENANT, ISVENDORBILL, ISOWNERBILL, PURCHASEORDERLINKID, INVOICETENANTLINKID, VENDORBILLLINKID, OWNERBILLLINKID,   SaveStatus  FROM temp_ISSUEPARTSLABOR ");
        db.execSQL("DROP TABLE temp_ISSUEPARTSLABOR");
        db.execSQL("COMMIT");
    }
}
