/*
 * Keeps a list of trailers as five parallel vectors (id, type, MAC, two name parts) that share one
 * index per trailer. Hex packets go to addTrailer(String), which decodes a header, finds or
 * creates the slot for the trailer id and fills only the field that packet carries, so one
 * trailer's record is built up over several packets. The other add and update methods set values
 * directly by index. Through Parcelable it writes the count and then each trailer's fields in a
 * fixed order, which the private Parcel constructor reads back.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Vector;

public class NewTrailerV2 implements Parcelable
{
    private Context context;
    private Vector <Integer> id;
    private int trailersCount;
    private Vector <IncludeFile.trailerType> typeOfTrailer;
    private Vector <String> mac;
    private Vector <String> namePart1;
    private Vector <String> namePart2;


    public NewTrailerV2(Context context)
    {
        this.context = context;
        mac = new Vector<String>();
        namePart1 = new Vector<String>();
        namePart2 = new Vector<String>();
        id = new Vector <Integer>();
        typeOfTrailer = new Vector <IncludeFile.trailerType>();
    }

    public void addTrailer(String data)
    {
        // The first byte is two hex characters. For example "14" gives 0x14, so the package type
        // is (0x14 & 0x30) >> 4 = 1 and the trailer type is (0x14 & 0x0C) >> 2 = 1.
        int tmp = Integer.parseInt (data.substring(0, 2), 16);

        IncludeFile.packageType mPackageType = IncludeFile.packageType.fromInteger((tmp & 0x30) >> 4);
        IncludeFile.trailerType mTrailerType = IncludeFile.trailerType.fromInteger((tmp & 0x0C) >> 2);
        // Characters 2 to 5 hold the id as four hex digits, from 0 to 65535. The data must be at
        // least 18 characters long, or the substring calls throw.
        int trailerId = Integer.parseInt (data.substring (2, 6), 16);

        Log.d ("trailerFuck", "mPackageType = " + mPackageType.toString () + " mTrailerType = "
                + mTrailerType + " trailerId = " + trailerId + " pkg = " + data.substring (6, 18));

        // A known id takes this packet's trailer type and the field this packet carries.
        if (id.contains (trailerId)) {
            typeOfTrailer.set(id.indexOf (trailerId), mTrailerType);
            addNewValue (id.indexOf (trailerId), mPackageType, data.substring (6, 18));
        }
        else {
            id.add (trailerId);
            // The id was absent before this add, so indexOf returns the last slot, size minus 1.
            int index = id.indexOf (trailerId);
            // Empty placeholders keep all vectors the same length, so the set calls in addNewValue
            // have a slot to write into.
            mac.add("");
            namePart1.add("");
            namePart2.add("");
            typeOfTrailer.add(mTrailerType);
            addNewValue (index, mPackageType, data.substring (6, 18));
        }
    }

    /**
     * This appends without checking for an existing id, so the same id can end up in two slots.
     */
    public void addTrailer(String mac, String namePart1, String namePart2, int id, IncludeFile.trailerType type)
    {
        this.mac.add(mac);
        this.namePart1.add(namePart1);
        this.namePart2.add(namePart2);
        this.id.add(id);
        this.typeOfTrailer.add(type);
    }

    /**
     * An empty string leaves the stored MAC or name part unchanged, but the id and the type are
     * always overwritten.
     */
    public void updateTrailer(int index, String mac, String namePart1, String namePart2, int id, IncludeFile.trailerType type)
    {
        if (!mac.equals("")) this.mac.set(index, mac);
        if (!namePart1.equals("")) this.namePart1.set(index, namePart1);
        if (!namePart2.equals("")) this.namePart2.set(index, namePart2);
        this.id.set(index, id);
        this.typeOfTrailer.set(index, type);
    }

    public void updateMac(int index, String mac)
    {
        this.mac.set(index, mac);
    }

    public void updateNamePart1(int index, String namePart1)
    {
        this.namePart1.set(index, namePart1);
    }

    public void updateNamePart2(int index, String namePart2)
    {
        this.namePart2.set(index, namePart2);
    }

    /**
     * A MAC packet stores the 12 raw hex characters. A name packet decodes them as a number
     * through PrefStatic, and an empty result is stored as a single space. Any other package type
     * changes nothing.
     */
    private void addNewValue(int index, IncludeFile.packageType type, String data)
    {
        switch (type) {
            case PKG_MAC:
                mac.set(index, data);
                break;
            case PKG_NUMBER1:
                if (PrefStatic.convertTrailerNameToString(Long.parseLong (data, 16),8).equals("")) this.namePart1.set(index, " ");
                else this.namePart1.set(index, PrefStatic.convertTrailerNameToString(Long.parseLong (data, 16),8));
                break;
            case PKG_NUMBER2:
                if (PrefStatic.convertTrailerNameToString(Long.parseLong (data, 16),8).equals("")) this.namePart2.set(index, " ");
                else this.namePart2.set(index, PrefStatic.convertTrailerNameToString(Long.parseLong (data, 16),8));
                break;
        }
    }

    public int getCount()
    {
        return id.size();
    }

    public int getId(int index)
    {
        return id.elementAt(index);
    }

    public String getMac(int index)
    {
        return mac.elementAt(index);
    }

    public String getName1(int index)
    {
        return namePart1.elementAt(index);
    }

    public String getName2(int index)
    {
        return namePart2.elementAt(index);
    }

    public IncludeFile.trailerType getTrailerType(int index)
    {
        return typeOfTrailer.elementAt(index);
    }

    /**
     * All five vectors are emptied together so they stay the same length.
     */
    public void clear()
    {
        id.clear();
        mac.clear();
        namePart1.clear();
        namePart2.clear();
        typeOfTrailer.clear();
    }

    public static final Parcelable.Creator<NewTrailerV2> CREATOR = new Parcelable.Creator<NewTrailerV2>()
    {

        @Override
        public NewTrailerV2 createFromParcel(Parcel source) {
            return new NewTrailerV2(source);
        }

        @Override
        public NewTrailerV2[] newArray(int size) {
            return new NewTrailerV2[size];
        }
    };

    //Это конструктор считывает данные из объекта Parcel
    private NewTrailerV2(Parcel parcel)
    {
        // The reads must follow the same order as writeToParcel. An instance made here has a null
        // context.
        trailersCount = parcel.readInt ();
        id = new Vector <Integer> ();
        typeOfTrailer = new Vector <IncludeFile.trailerType>();
        mac = new Vector<String>();
        namePart1 = new Vector<String>();
        namePart2 = new Vector<String>();
        for(int i=0; i<trailersCount; i++) {
            id.add(parcel.readInt ());
            typeOfTrailer.add(IncludeFile.trailerType.fromInteger(parcel.readInt ()));
            mac.add(parcel.readString ());
            namePart1.add(parcel.readString ());
            namePart2.add(parcel.readString ());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt (getCount ());
        for(int i=0; i<getCount (); i++)
        {
            dest.writeInt (id.elementAt (i));
            // The type is written as its ordinal and read back through fromInteger, so the two
            // must map to the same type.
            dest.writeInt (typeOfTrailer.elementAt (i).ordinal ());
            dest.writeString (mac.elementAt (i));
            dest.writeString (namePart1.elementAt (i));
            dest.writeString (namePart2.elementAt (i));
        }
    }
}
