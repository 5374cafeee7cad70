/*
 * Collects sensor readings keyed by an id string in three parallel vectors that share one index
 * per sensor. addSensor appends ids it has not seen and, for known ones, replaces the pressure
 * only when it moves by more than 2, then marks that entry changed. The Parcelable part writes the
 * count followed by pressure and id pairs, and reading rebuilds the vectors with every changed
 * flag false.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class NewSensor implements Parcelable {
    private Vector<Integer> pressure;
    private Vector<String> id;
    private Vector<Boolean> changed;
    private int sensorsCount;

    public NewSensor(Context context) {
        pressure = new Vector<Integer>();
        id = new Vector<String>();
        changed = new Vector<Boolean>();
    }


    /**
     * Walks i up to changed.size() and returns the id at index, so any index from 0 to count-1
     * gives getId(index) whether or not that entry changed; a negative or too-large index returns
     * an empty string.
     */
    public String getChangedId(int index) {

        boolean truses1 = true;
        int i = 0;
        int numbchange = 0;
        while (truses1) {
            if (i < changed.size()) {
                if (i == index) {
                    return id.elementAt(numbchange);
                }
                i++;
                numbchange++;
            } else {
                truses1 = false;
            }
        }
        return "";
    }

    public void addSensor(int pressur, String macStr) {

        if (id.contains(macStr)) {
            int index = id.indexOf(macStr);
            int pressurCurrent = pressure.elementAt(index);
            // Example: with 100 stored, a new 103 gives a difference of -3, so the pressure
            // becomes 103 and changed is set; a new 102 gives -2 and is ignored, leaving 100.
            if ((pressurCurrent - pressur) > 2 || (pressurCurrent - pressur) < -2) {
                changed.set(index, true);
                pressure.set(index, pressur);
            }
        } else {
            pressure.add(pressur);
            id.add(macStr);
            changed.add(false);
        }
    }

    public int getCount() {

        return pressure.size();
    }

    public int getPressure(int index) {
        return pressure.elementAt(index);
    }

    public boolean isChanged(int index) {
        return changed.elementAt(index);
    }

    public String getId(int index) {
        return id.elementAt(index);
    }

    public void clear() {
        while (pressure.size() > 0) {
            pressure.remove(0);
            id.remove(0);
            changed.remove(0);
        }
        sensorsCount = 0;
    }

    private NewSensor(Parcel p) {

        sensorsCount = p.readInt();
        pressure = new Vector<Integer>();
        id = new Vector<String>();
        changed = new Vector<Boolean>();
        // Reads in the same order writeToParcel writes; changed flags are not in the parcel, so
        // each restored entry starts unchanged.
        for (int i = 0; i < sensorsCount; i++) {
            pressure.add(p.readInt());
            id.add(p.readString());
            changed.add(false);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(getCount());
        for (int i = 0; i < getCount(); i++) {
            dest.writeInt(pressure.elementAt(i));
            dest.writeString(id.elementAt(i));
        }

    }

    public static final Parcelable.Creator<NewSensor> CREATOR
            = new Parcelable.Creator<NewSensor>() {
        public NewSensor createFromParcel(Parcel in) {
            return new NewSensor(in);
        }

        public NewSensor[] newArray(int size) {
            return new NewSensor[size];
        }
    };

}
