/*
 * Keeps one package count per trailer id string in two parallel vectors that share one index per
 * trailer, and carries them across a Parcel as a count followed by count and id pairs in that
 * order.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class NewTrailer implements Parcelable {

    private Vector<Integer> pkgCount;
    private Vector<String> id;
    private int trailersCount;

    public NewTrailer(Context context) {
        pkgCount = new Vector<Integer>();
        id = new Vector<String>();
    }

    /**
     * A known id keeps its slot and its count is replaced, not added to: adding 5 and then 7 for
     * one id leaves 7, and getCount does not grow.
     */
    public void addTrailer(int count, String macStr) {
        if (id.contains(macStr)) {
            int index = id.indexOf(macStr);
            pkgCount.set(index, count);
        } else {
            pkgCount.add(count);
            id.add(macStr);
        }
    }

    public int getCount() {
        return pkgCount.size();
    }

    public int getPkgCount(int index) {
        return pkgCount.elementAt(index);
    }

    public String getId(int index) {
        return id.elementAt(index);
    }

    public void clear() {
        pkgCount.clear();
        id.clear();
    }

    private NewTrailer(Parcel p) {

        trailersCount = p.readInt();
        pkgCount = new Vector<Integer>();
        id = new Vector<String>();
        // Reads the count, then the pairs in the same order writeToParcel writes them; the loop
        // relies on that leading count matching the number of pairs.
        for (int i = 0; i < trailersCount; i++) {
            pkgCount.add(p.readInt());
            id.add(p.readString());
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
            dest.writeInt(pkgCount.elementAt(i));
            dest.writeString(id.elementAt(i));
        }

    }

    public static final Parcelable.Creator<NewTrailer> CREATOR
            = new Parcelable.Creator<NewTrailer>() {
        public NewTrailer createFromParcel(Parcel in) {
            return new NewTrailer(in);
        }

        public NewTrailer[] newArray(int size) {
            return new NewTrailer[size];
        }
    };


}
