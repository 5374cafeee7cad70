/*
 * Carries one inspection record between screens as a Parcelable. The private constructor reads the
 * fields in exactly the order writeToParcel writes them, and CREATOR rebuilds an Inspection from a
 * Parcel through that constructor. The tire list travels as a typed list through
 * InspectionTire.CREATOR. Any copy made from a Parcel has a null odometerBitmap.
 */
package com.sydaro.tktpms.Inspection;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A stored inspection: axle formula, date in seconds, receiver, odometer, upload flag, creator and
 * its tires. The odometer picture is not parcelled; the screen keeps it apart.
 */
public class Inspection implements Parcelable {
    private long id;
    private String af;
    private long date;
    private int macId;
    private long odometer;
    private boolean uploaded;
    private long creatorID;
    private Bitmap odometerBitmap;
    /**
     * Starts as an empty list, so readTypedList in the parcel constructor has a list to fill and
     * getInspectionTires returns a list unless setInspectionTires was given null.
     */
    private ArrayList<InspectionTire> inspectionTires = new ArrayList<>();

    public Inspection() {
    }

    private Inspection(Parcel in) {
        id = in.readLong();
        af = in.readString();
        date = in.readLong();
        macId = in.readInt();
        odometer = in.readLong();
        // The boolean travels as an int, written as 1 or 0 by writeToParcel; any nonzero value
        // reads back as true.
        uploaded = in.readInt() != 0;
        creatorID = in.readLong();
        // Appends the parcelled tires to the empty list created by the field initializer; this
        // must stay the last read because writeTypedList is the last write.
        in.readTypedList(inspectionTires, InspectionTire.CREATOR);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAf() {
        return af;
    }

    public void setAf(String af) {
        this.af = af;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * macId and creatorID have setters but no getters here; they are filled from the database and
     * kept so that they survive parcelling.
     */
    public void setMacId(int macId) {
        this.macId = macId;
    }

    public long getOdometer() {
        return odometer;
    }

    public void setOdometer(long odometer) {
        this.odometer = odometer;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setCreatorID(long creatorID) {
        this.creatorID = creatorID;
    }

    public Bitmap getOdometerBitmap() {
        return odometerBitmap;
    }

    public void setOdometerBitmap(Bitmap odometerBitmap) {
        this.odometerBitmap = odometerBitmap;
    }

    public ArrayList<InspectionTire> getInspectionTires() {
        return inspectionTires;
    }

    public void setInspectionTires(ArrayList<InspectionTire> inspectionTires) {
        this.inspectionTires = inspectionTires;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor. Adding or moving a field
        // needs the same change in both, or every later field reads the wrong bytes.
        dest.writeLong(id);
        dest.writeString(af);
        dest.writeLong(date);
        dest.writeInt(macId);
        dest.writeLong(odometer);
        dest.writeInt(uploaded ? 1 : 0);
        dest.writeLong(creatorID);
        dest.writeTypedList(inspectionTires);
    }

    public static final Creator<Inspection> CREATOR = new Creator<Inspection>() {
        @Override
        public Inspection createFromParcel(Parcel in) {
            return new Inspection(in);
        }

        @Override
        public Inspection[] newArray(int size) {
            return new Inspection[size];
        }
    };
}
