/*
 * Position, pressure, id, brand, model and size are fixed at construction; only treadDepth can
 * change afterwards, as the user enters it. Parcelling writes the seven fields in constructor
 * order. CREATOR reads them back in that same order straight into the constructor.
 */
package com.sydaro.tktpms.Inspection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tire of an inspection: its position, pressure and details when inspected, and the tread
 * depth entered ("-" while not inspected).
 */
public class InspectionTire implements Parcelable {
    private final int position;
    private final int pressure;
    private final String id;
    private final String brand;
    private final String model;
    private final String size;
    private String treadDepth;

    /**
     * Arguments are stored as given. Null strings are kept, and they survive parcelling because
     * Parcel writes and reads null strings.
     */
    public InspectionTire(int position, int pressure, String id, String brand, String model, String size, String treadDepth) {
        this.position = position;
        this.pressure = pressure;
        this.id = id;
        this.brand = brand;
        this.model = model;
        this.size = size;
        this.treadDepth = treadDepth;
    }

    public String getTreadDepth() {
        return treadDepth;
    }

    public void setTreadDepth(String treadDepth) {
        this.treadDepth = treadDepth;
    }

    public String getTireBrand() {
        return brand;
    }

    public String getTireModel() {
        return model;
    }

    public String getTireSize() {
        return size;
    }

    public String getTireId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the argument order of the constructor call in
        // createFromParcel: the two ints first, then the five strings.
        dest.writeInt(position);
        dest.writeInt(pressure);
        dest.writeString(id);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(size);
        dest.writeString(treadDepth);
    }

    public static final Creator<InspectionTire> CREATOR = new Creator<InspectionTire>() {
        @Override
        public InspectionTire createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read takes the next value in the
            // order writeToParcel wrote them; reordering the constructor parameters would silently
            // swap fields.
            return new InspectionTire(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public InspectionTire[] newArray(int size) {
            return new InspectionTire[size];
        }
    };
}
