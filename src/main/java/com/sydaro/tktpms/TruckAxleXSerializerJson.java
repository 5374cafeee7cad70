/*
 * Saves and loads the axle list as a top-level JSON array with one element per TruckAxle, in list
 * order. It also holds the two static helpers that both JSON serializers use to read and write
 * whole app-private files as UTF-8 text.
 */
package com.sydaro.tktpms;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Keeps a vehicle's axle layout in an app-private file as a JSON array of TruckAxle.toJSON().
 */
public class TruckAxleXSerializerJson {
    private final Context mContext;
    private final String mFileName;

    public TruckAxleXSerializerJson(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
    }

    /** A missing file throws FileNotFoundException. */
    public ArrayList<TruckAxle> loadTruckAxles() throws IOException, JSONException {
        JSONArray array = new JSONArray(readFile(mContext, mFileName));
        ArrayList<TruckAxle> axles = new ArrayList<>();
        // Each element must be a JSON object, or getJSONObject throws; TruckAxle's JSON
        // constructor decodes the fields.
        for (int i = 0; i < array.length(); i++) axles.add(new TruckAxle(array.getJSONObject(i)));
        return axles;
    }

    public void saveTruckAxle(ArrayList<TruckAxle> axles) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (TruckAxle axle : axles) array.put(axle.toJSON());
        writeFile(mContext, mFileName, array.toString());
    }

    static String readFile(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads up to 4096 bytes at a time until read returns -1 at end of file. Bytes are
            // collected before decoding, so a UTF-8 character split across two reads is still
            // decoded whole.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // An empty file gives an empty string, which the JSON parsers reject with
            // JSONException.
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so the file handle is released even when a read fails.
            in.close();
        }
    }

    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE truncates an existing file, so each write replaces the old contents
        // completely.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
