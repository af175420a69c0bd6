/*
 * Carries one upload record between Android components by flattening it into a Parcel and
 * rebuilding it through CREATOR. writeToParcel and the private Parcel constructor must handle the
 * same fields in the same order, because a Parcel has no field names. An added, removed or
 * reordered field on one side shifts every later read. Booleans travel as ints, and the thumbnail
 * and payload byte arrays are not written at all.
 */
package app.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormatter;

public class UploadRecord implements Parcelable {

    /**
     * With these defaults, a freshly built record writes only empty strings and zeros for fields
     * nobody has set.
     */
    public int localId = 0;
    public String name = "";
    
    public int category = 0;
    public String description = "";
    
    public String address = "";
    public String postcode = "";
    
    public int status = 0;
    public String notes = "";
    
    public String signature = "";
    public int retryCount = 0;
    public int lastErrorCode = 0;
    
    public String reference = "";
    public int photoCount = 0;

    public int priority = 0;
    public int sequence = 0;

    public String createdAt = "";
    public int version = 0;

    public String serverId = "";
    public String ownerName = "";
    public String ownerEmail = "";
    public String ownerPhone = "";
    public String ownerAddress = "";
    public int pageCount = 0;
    public String comment = "";
    public int rating = 0;
    public String location = "";
    public String uploadUrl = "";
    public String token = "";
    public String checksum = "";

    public byte[] thumbnail = null;
    public byte[] payload = null;
    public boolean uploaded = false;
    public boolean verified = false;

    public String tag = "";
    public boolean deleted = false;


	/**
	 * Android uses this factory to rebuild records from a Parcel and to size arrays of them; it
	 * must be public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<UploadRecord> CREATOR = new Parcelable.Creator<UploadRecord>() {
		
		@Override
		public UploadRecord createFromParcel(Parcel in) {
			return new UploadRecord(in);
		}

		@Override
		public UploadRecord[] newArray(int size) {
			return new UploadRecord[size];
		}
	};

    /**
     * Reads in exactly the order writeToParcel writes: localId first as an int, then name as a
     * string. Reading a string where an int was written would misalign all later fields.
     */
    private UploadRecord(Parcel in) {
        localId = in.readInt();
        name = in.readString();
        category = in.readInt();
        description = in.readString();
        address = in.readString();
        postcode = in.readString();
        status = in.readInt();
        notes = in.readString();
        signature = in.readString();
        retryCount = in.readInt();
        lastErrorCode = in.readInt();
        reference = in.readString();
        photoCount = in.readInt();
        priority = in.readInt();
        sequence = in.readInt();
        createdAt = in.readString();
        version = in.readInt();
        serverId = in.readString();
        ownerName = in.readString();
        ownerEmail = in.readString();
        ownerPhone = in.readString();
        ownerAddress = in.readString();
        pageCount = in.readInt();
        comment = in.readString();
        rating = in.readInt();
        location = in.readString();
        uploadUrl = in.readString();
        token = in.readString();
        checksum = in.readString();
        // Nothing was written for these arrays, so any bytes held before parcelling are null on
        // the receiving side.
        thumbnail = null;
        payload = null;
        // Ints written from booleans are turned back with DateFormatter.toBoolean, matching the
        // toInt calls on the writing side.
        uploaded = DateFormatter.toBoolean(in.readInt());
        verified = DateFormatter.toBoolean(in.readInt());
        tag = in.readString();
        deleted = DateFormatter.toBoolean(in.readInt());
    }

    public UploadRecord() {
        thumbnail = null;
        payload = null;
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeString(name);
        dest.writeInt(category);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(postcode);
        dest.writeInt(status);
        dest.writeString(notes);
        dest.writeString(signature);
        dest.writeInt(retryCount);
        dest.writeInt(lastErrorCode);
        dest.writeString(reference);
        dest.writeInt(photoCount);
        dest.writeInt(priority);
        dest.writeInt(sequence);
        dest.writeString(createdAt);
        dest.writeInt(version);
        dest.writeString(serverId);
        dest.writeString(ownerName);
        dest.writeString(ownerEmail);
        dest.writeString(ownerPhone);
        dest.writeString(ownerAddress);
        dest.writeInt(pageCount);
        dest.writeString(comment);
        dest.writeInt(rating);
        dest.writeString(location);
        dest.writeString(uploadUrl);
        dest.writeString(token);
        dest.writeString(checksum);
        dest.writeInt(DateFormatter.toInt(uploaded));
        dest.writeInt(DateFormatter.toInt(verified));
        dest.writeString(tag);
        dest.writeInt(DateFormatter.toInt(deleted));
    }
}
