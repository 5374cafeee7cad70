/*
 * Converts a list of TruckAxleTire to and from JSON, using the static readFile and writeFile of
 * TruckAxleXSerializerJson for the file I/O. Saving builds one object per tire with ten named
 * members, in list order, and writes a new top-level object holding only that array under the key.
 * Loading parses the whole file and builds a new tire for each array element, so list position
 * alone ties a saved tire back to its place. Previous values and limits are not stored.
 */
package com.sydaro.tktpms;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps tire readings in an app-private file as a JSON object whose member named by the key holds
 * the array of tires. Loading a key the file does not hold throws JSONException.
 */
public class TruckAxleTireSerializerJson {
    /**
     * These are the member names in the stored JSON. Renaming one makes earlier files unreadable,
     * because loading uses getInt, getString and getLong, which throw on a missing member.
     */
    private static final String JSON_PRESSURE = "pressure";
    private static final String JSON_TEMPERATURE = "temperature";
    private static final String JSON_STATUS = "status";
    private static final String JSON_ALARM = "alarm";
    private static final String JSON_VOLTAGE = "voltage";
    private static final String JSON_BRAND = "brand";
    private static final String JSON_MODEL = "model";
    private static final String JSON_SIZE = "size";
    private static final String JSON_ID = "id";
    private static final String JSON_DATE = "date";

    private final Context mContext;
    private final String mFileName;

    public TruckAxleTireSerializerJson(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
    }

    /** A missing file throws FileNotFoundException. */
    public ArrayList<TruckAxleTire> loadTruckAxles(String key) throws IOException, JSONException {
        // Text that does not parse, or a value under the key that is not an array, throws
        // JSONException.
        JSONArray array = new JSONObject(TruckAxleXSerializerJson.readFile(mContext, mFileName)).getJSONArray(key);
        ArrayList<TruckAxleTire> tires = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            TruckAxleTire tire = new TruckAxleTire();
            // Values go through the setters of a fresh tire. A saved pressure of 800 leaves
            // prevPressure at -1, and a saved temperature of 25 leaves prevTemperature at -56.
            tire.setPressure(json.getInt(JSON_PRESSURE));
            tire.setTemperature(json.getInt(JSON_TEMPERATURE));
            tire.setStatus(json.getInt(JSON_STATUS));
            tire.setAlarm(json.getInt(JSON_ALARM));
            tire.setVoltage(json.getInt(JSON_VOLTAGE));
            tire.setBrand(json.getString(JSON_BRAND));
            tire.setModel(json.getString(JSON_MODEL));
            tire.setSize(json.getString(JSON_SIZE));
            tire.setID(json.getString(JSON_ID));
            // getLong, because the date is a count of seconds and may not fit an int.
            tire.setDate(json.getLong(JSON_DATE));
            tires.add(tire);
        }
        return tires;
    }

    /** Replaces the whole file. */
    public void saveTruckAxle(ArrayList<TruckAxleTire> tires, String key) throws JSONException, IOException {
        // An empty list writes an array with no elements, which loads back as an empty list.
        JSONArray array = new JSONArray();
        for (TruckAxleTire tire : tires) {
            JSONObject json = new JSONObject();
            json.put(JSON_PRESSURE, tire.getPressure());
            json.put(JSON_TEMPERATURE, tire.getTemperature());
            json.put(JSON_STATUS, tire.getStatus());
            json.put(JSON_ALARM, tire.getAlarm());
            json.put(JSON_VOLTAGE, tire.getVoltage());
            json.put(JSON_BRAND, tire.getBrand());
            json.put(JSON_MODEL, tire.getModel());
            json.put(JSON_SIZE, tire.getSize());
            json.put(JSON_ID, tire.getID());
            json.put(JSON_DATE, tire.getDate());
            array.put(json);
        }
        // Each file holds one key only: any other key saved earlier in the same file is lost on
        // this write.
        TruckAxleXSerializerJson.writeFile(mContext, mFileName, new JSONObject().put(key, array).toString());
    }
}
