package com.sydaro.tktpms;

import android.content.Context;

/**
 * Serializer of SettingsApp to the app-private JSON file fileName. Nothing is read or written yet,
 * since SettingsApp holds no setting.
 */
public class SettingsJsonSerializer {
    private final Context mContext;
    private final String mFileName;

    public SettingsJsonSerializer(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
    }
}
