/*
 * Holds property records that can be passed between components through a Parcel. PropertyItem
 * writes its fields in a fixed order, and its private Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two must always change together.
 */
package com.talvero.rmappsuite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Properties offered for selection by system_propertyselect.
 */
public class PropertyData {

    /**
     * One property: city and street are the search row's data1 and data2.
     */
    public static class PropertyItem implements Parcelable {
        public int id;
        public String name;
        public String street;
        public String city;
        public String code;
        public boolean selected;

        public PropertyItem() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcelOut, int flags) {
            parcelOut.writeInt(id);
            parcelOut.writeString(name);
            parcelOut.writeString(street);
            parcelOut.writeString(city);
            parcelOut.writeString(code);
            // The flag is written as 1 or 0, and the reader treats only 1 as true.
            parcelOut.writeInt(selected ? 1 : 0);
        }

        public static final Creator<PropertyItem> CREATOR = new Creator<PropertyItem>() {
            public PropertyItem createFromParcel(Parcel p) {
                return new PropertyItem(p);
            }
            public PropertyItem[] newArray(int size) {
                return new PropertyItem[size];
            }
        };

        /**
         * Reads must follow the order in writeToParcel exactly: id, name, street, city, code, then
         * selected. One field out of place shifts every field after it.
         */
        private PropertyItem(Parcel p) {
            id = p.readInt();
            name = p.readString();
            street = p.readString();
            city = p.readString();
            code = p.readString();
            selected = p.readInt() == 1;
        }
    }
}
