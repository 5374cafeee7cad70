/*
 * A lazily created singleton that turns each row of DBHelper.getInspections into an Inspection.
 * Each Inspection gets its id, axle formula, date, receiver id, odometer, upload flag and creator.
 * Each call runs a fresh query and returns a new list, so edits to a returned list never reach the
 * database.
 */
package com.sydaro.tktpms.Inspection;

import android.content.Context;
import android.database.Cursor;

import com.sydaro.tktpms.DBHelper;

import java.util.ArrayList;

/**
 * The stored inspections, read from the database on every getInspections call. The tires and the
 * odometer picture are left out; the inspection screen reads them by id.
 */
public class InspectionList {
    private static InspectionList sInspectionList;
    private final Context mAppContext;

    private InspectionList(Context appContext) {
        mAppContext = appContext;
    }

    public static InspectionList get(Context c) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // the activity that first asked for it.
        if (sInspectionList == null) sInspectionList = new InspectionList(c.getApplicationContext());
        return sInspectionList;
    }

    public ArrayList<Inspection> getInspections() {
        ArrayList<Inspection> inspections = new ArrayList<>();
        Cursor cursor = DBHelper.getInstance(mAppContext).getInspections();
        try {
            // An empty cursor gives an empty list. Column indexes are looked up by name on every
            // row.
            while (cursor.moveToNext()) {
                Inspection inspection = new Inspection();
                inspection.setId(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_ID)));
                inspection.setAf(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_DESIGN)));
                inspection.setDate(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_DATE)));
                inspection.setMacId(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_REF_INSPECTION_MAC_ID)));
                inspection.setOdometer(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_ODOMETER)));
                // Any stored value above 0 counts as uploaded; 0 or a negative value counts as not
                // uploaded.
                inspection.setUploaded(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_UPLOADED)) > 0);
                inspection.setCreatorID(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_INSPECTION_CREATOR)));
                inspections.add(inspection);
            }
        } finally {
            // Runs in finally, so the cursor is closed even when a column read throws partway
            // through the rows.
            cursor.close();
        }
        return inspections;
    }
}
