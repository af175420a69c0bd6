/*
 * Persists saved payment search filters in the PAYMENTFILTERS table and defines Parcelable
 * carriers for filter and payment fields. save inserts or updates depending on filterId, getAll
 * returns a light list with only name, search text and id, getById loads every stored column for
 * one row, and delete removes a row by id. Each call opens a fresh database from DatabaseHelper
 * and closes it before returning. The constructor reads the location preference through the
 * application-wide context, so the application object must already have been created.
 */
package com.talvero.rmappsuite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentFilterStore {

    /**
     * Mirrors one PAYMENTFILTERS row; amounts are kept as strings exactly as stored, and a
     * filterId of 0 marks a filter that has not been saved yet.
     */
    static class PaymentFilter {
        public int filterId;
        public String name;
        public String searchText;
        public String amountEqual;
        public String amountGreater;
        public String amountLess;
        public String propertyNames;
        public String propertyIds;
        public String location;
    }

    /**
     * Carries the filter fields plus a sort field and sort order, all as strings. They start as
     * empty strings, but after unparceling a field can be null if null was written.
     */
    static class FilterParcel implements Parcelable {
        public String filterId = "";
        public String location = "";
        public String name = "";
        public String searchText = "";
        public String amountEqual = "";
        public String amountGreater = "";
        public String amountLess = "";
        public String propertyNames = "";
        public String propertyIds = "";
        public String sortField = "";
        public String sortOrder = "";

        FilterParcel() {
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order must match the read order in the private Parcel constructor field for
         * field; adding or moving a field on one side only shifts every later value.
         */
        @Override
        public void writeToParcel(Parcel parcelOut, int flags)
        {
            parcelOut.writeString(filterId);
            parcelOut.writeString(location);
            parcelOut.writeString(name);
            parcelOut.writeString(searchText);
            parcelOut.writeString(amountEqual);
            parcelOut.writeString(amountGreater);
            parcelOut.writeString(amountLess);
            parcelOut.writeString(propertyNames);
            parcelOut.writeString(propertyIds);
            parcelOut.writeString(sortField);
            parcelOut.writeString(sortOrder);
        }

        /**
         * Parcelable requires this public static field named CREATOR, which is what rebuilds
         * instances from a Parcel, so its name and modifiers must stay as they are.
         */
        public static final Creator<FilterParcel> CREATOR = new Creator<FilterParcel>() {
            public FilterParcel createFromParcel(Parcel p) {
                return new FilterParcel(p);
            }
            public FilterParcel[] newArray(int size) {
                return new FilterParcel[size];
            }
        };

        private FilterParcel(Parcel p)
        {
            filterId = p.readString();
            location = p.readString();
            name = p.readString();
            searchText = p.readString();
            amountEqual = p.readString();
            amountGreater = p.readString();
            amountLess = p.readString();
            propertyNames = p.readString();
            propertyIds = p.readString();
            sortField = p.readString();
            sortOrder = p.readString();
        }
    }

    static class PaymentParcel implements Parcelable {
        public int paymentId = 0;
        public int leaseId = 0;
        public String reference = "";
        public String paymentDate = "";
        public double amount = 0;
        public String method = "";
        public String notes = "";
        public String payer = "";
        public String ownerName = "";
        public String checkNumber = "";

        PaymentParcel() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Same ordering rule as FilterParcel; because the ints and the double use typed calls, a
         * mismatch against the constructor would misread the stream rather than just swap two
         * strings.
         */
        @Override
        public void writeToParcel(Parcel parcelOut, int flags) {
            parcelOut.writeInt(paymentId);
            parcelOut.writeInt(leaseId);
            parcelOut.writeString(reference);
            parcelOut.writeString(paymentDate);
            parcelOut.writeDouble(amount);
            parcelOut.writeString(method);
            parcelOut.writeString(notes);
            parcelOut.writeString(payer);
            parcelOut.writeString(ownerName);
            parcelOut.writeString(checkNumber);
        }

        public static final Creator<PaymentParcel> CREATOR = new Creator<PaymentParcel>() {
            public PaymentParcel createFromParcel(Parcel parcel) {
                return new PaymentParcel(parcel);
            }
            public PaymentParcel[] newArray(int size) {
                return new PaymentParcel[size];
            }
        };

        private PaymentParcel(Parcel p)
        {
            paymentId = p.readInt();
            leaseId = p.readInt();
            reference = p.readString();
            paymentDate = p.readString();
            amount = p.readDouble();
            method = p.readString();
            notes = p.readString();
            payer = p.readString();
            ownerName = p.readString();
            checkNumber = p.readString();
        }
    }

    /**
     * Empty string when no location preference has been stored.
     */
    private String location = "";

    /**
     * Depends on rmAppSuite.getAppContext() being set, which happens in the application's
     * onCreate.
     */
    public PaymentFilterStore() {
        Context ctx = rmAppSuite.getAppContext();
        location = PreferenceManager.getDefaultSharedPreferences(ctx).getString("location", "");
    }

    /**
     * Returns a row id. When filterId is above 0 it updates that row and returns filterId itself,
     * not the number of rows changed, even if no row matched. Otherwise it inserts and returns
     * insert's result, which is -1 on failure. filterId on the passed object is not changed after
     * an insert, so callers need the return value to know the new id.
     */
    public long save(PaymentFilter filter) {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("FILTERNAME", filter.name);
        values.put("LOCATION", filter.location);
        values.put("PROPERTYIDS", filter.propertyIds);
        values.put("PROPERTYNAMES", filter.propertyNames);
        values.put("SEARCHTEXT", filter.searchText);
        values.put("AMTEQ", filter.amountEqual);
        values.put("AMTGT", filter.amountGreater);
        values.put("AMTLT", filter.amountLess);

        long rec = 0;
        if (filter.filterId > 0) {
            rec = db.update("PAYMENTFILTERS", values, "_ID = " + filter.filterId, null);
            rec = filter.filterId;
        } else {
            rec = db.insert("PAYMENTFILTERS", null, values);
        }
        db.close();

        return rec;
    }

    /**
     * Fills only name, searchText and filterId; the amount, location and property fields stay
     * null, so load a filter with getById before editing it. Returns an empty list for an empty
     * table, in whatever order SQLite gives, as the query has no ORDER BY.
     */
    public List<PaymentFilter> getAll() {
        List<PaymentFilter> filters = new ArrayList<PaymentFilter>();
        String query = "SELECT  * FROM PAYMENTFILTERS";

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                PaymentFilter filter = new PaymentFilter();
                filter.name = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.filterId = cursor.getInt(cursor.getColumnIndex("_ID"));
                filters.add(filter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return filters;
    }

    /**
     * Never returns null. When no row matches, the result has filterId 0 and null strings, and
     * saving it would insert a new row.
     */
    public PaymentFilter getById(int filterId) {
        PaymentFilter filter = new PaymentFilter();
        String query = "SELECT  * FROM PAYMENTFILTERS where _ID = " + filterId;

        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Each pass overwrites every field, so if more than one row came back the filter would end
        // up holding the last one.
        if (cursor.moveToFirst()) {
            do {
                filter.name = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.filterId = cursor.getInt(cursor.getColumnIndex("_ID"));
                filter.amountEqual = cursor.getString(cursor.getColumnIndex("AMTEQ"));
                filter.amountGreater = cursor.getString(cursor.getColumnIndex("AMTGT"));
                filter.amountLess = cursor.getString(cursor.getColumnIndex("AMTLT"));
                filter.searchText = cursor.getString(cursor.getColumnIndex("SEARCHTEXT"));
                filter.name = cursor.getString(cursor.getColumnIndex("FILTERNAME"));
                filter.location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                filter.propertyIds = cursor.getString(cursor.getColumnIndex("PROPERTYIDS"));
                filter.propertyNames = cursor.getString(cursor.getColumnIndex("PROPERTYNAMES"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filter;
    }

    /**
     * Removes at most the rows with this _ID; an id with no row changes nothing.
     */
    public void delete(int FilterID) {
        DatabaseHelper helper = new DatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("PAYMENTFILTERS", "_ID = " + Integer.toString(FilterID), null);
        db.close();
    }
}
