/*
 * Saves and reads the app's settings in the default SharedPreferences of the given Context, with
 * static getter/setter pairs per key that all go through the private put and get helpers near the
 * end. Setters commit at once. Plain getters fall back to false, 0 or an empty string for a key
 * never written. The alarm flag instead defaults to true, and the PIN is seeded with "0000" on
 * first read. A few setters also hand the value to Trailer, Trailer2, Trailer3 or Debug. The class
 * also holds helpers for a hex XOR checksum, packing trailer names into a long at 6 bits per
 * character and back, a back press that first hides the keyboard, and JPEG encoding of a bitmap.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import features.Debug;

import java.io.ByteArrayOutputStream;

public class PrefStatic {
    /**
     * The string values of these constants are the names values are saved under; changing one
     * leaves earlier saved values under the old name, so the getter returns its default until the
     * setter runs again.
     */
    private static final String KEY_ISTK2 = "KEY_ISTK2";
    private static final String KEY_FIRMWARE = "KEY_FIRMWARE";
    /**
     * Public, unlike the other key constants, so code outside this class can use the same
     * preference name.
     */
    public static final String BLE_SUPPORTED = "BLE_SUPPORTED";
    private static final String KEY_DISPLAY_BATTERY = "KEY_DISPLAY_BATTERY";

    private static final String ANDROID_VERSION = "ANDROID_VERSION";
    private static final String BLUETOOTH_LE_FEATURE = "BLUETOOTH_LE_FEATURE";
    private static final String BLUETOOTH_FEATURE = "BLUETOOTH_FEATURE";
    private static final String IS_ENOUGH_DATA_FOR_RATE = "IS_ENOUGH_DATA_FOR_RATE";
    private static final String VERTICAL_MODE = "VERTICAL_MODE";
    private static final String KEEP_SCREEN_ON = "KEEP_SCREEN_ON";
    private static final String FORCED_LOCATION = "FORCED_LOCATION";
    private static final String FORCED_HORIZONTAL = "FORCED_HORIZONTAL";
    private static final String LAST_DATE_CHECK_CLOUD_APP_VERSION = "LAST_DATE_CHECK_CLOUD_APP_VERSION";
    private static final String CONNECTION_STATUS = "CONNECTION_STATUS";

    static void setAlarmEnable(Context context, boolean value){
		putBoolean (context, "alarmEnable", value);
	}

    /**
     * Reads the preference directly instead of through getBoolean so that an alarm never set reads
     * as enabled (default true), while the other booleans here default to false.
     */
    static boolean getAlarmEnable(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alarmEnable", true);
    }

    public static boolean isBleSupported(Context context){
        return getBoolean(context, BLE_SUPPORTED);
    }

    static void setBleSupported(Context context, boolean value){
        putBoolean(context, BLE_SUPPORTED, value);
    }

    static void setMeasureID(Context context, int value){
        putInt(context, "measureId", value);
    }

    static void setDisplayBattery(Context context, boolean value){
        putBoolean(context, KEY_DISPLAY_BATTERY, value);
    }
    public static boolean isDisplayBattery(Context context){
        return getBoolean(context, KEY_DISPLAY_BATTERY);
    }

    static void setReceiverMac(Context context, String value){
        putString(context, "ReceiverMac", value);
    }
    public static String getReceiverMac(Context context){
        return getString(context, "ReceiverMac");
    }

    static void setReceiverMacID(Context context, int value){
        putInt(context, "ReceiverMacID", value);
    }
    public static int getReceiverMacID(Context context){
        return getInt(context, "ReceiverMacID");
    }

    /**
     * Passes the id to the object from Trailer.get before persisting it; getReceiverMacIDtrailer1
     * reads only the stored preference, not that object. The trailer 2 and 3 setters below follow
     * the same two steps with Trailer2 and Trailer3.
     */
    static void setReceiverMacIDtrailer1(Context context, int value){
        Trailer.get(context).setMacId(value);
        putInt(context, "ReceiverMacIDtrailer1", value);
    }
    public static int getReceiverMacIDtrailer1(Context context){
        return getInt(context, "ReceiverMacIDtrailer1");
    }

    static void setReceiverMacIDtrailer2(Context context, int value){
        Trailer2.get(context).setMacId(value);
        putInt(context, "ReceiverMacIDtrailer2", value);
    }
    static void setReceiverMacIDtrailer3(Context context, int value){
        Trailer3.get(context).setMacId(value);
        putInt(context, "ReceiverMacIDtrailer3", value);
    }
    public static int getReceiverMacIDtrailer2(Context context){
        return getInt(context, "ReceiverMacIDtrailer2");
    }

    static int getReceiverMacIDtrailer3(Context context){
        return getInt(context, "ReceiverMacIDtrailer3");
    }

    static void setPhoneMac(Context context, String value){
        putString(context, "OwnMac", value);
    }
    static String getPhoneMac(Context context){
        return getString(context, "OwnMac");
    }

    static String getHwName(Context context){
        return getString(context, "HwName");
    }

    static void putHwName(Context context, String value){
        putString(context, "HwName", value);
    }

    static void setKeepScreenOn(Context context, boolean value){
        putBoolean(context, KEEP_SCREEN_ON, value);
    }

    /**
     * The date is kept as an opaque string; this class neither parses nor compares it, and it
     * reads "" until first set.
     */
    static String getLastDateCheckCloudAppVersion(Context context) {
        return getString(context, LAST_DATE_CHECK_CLOUD_APP_VERSION);
    }

    static void setLastDateCheckCloudAppVersion(Context context, String date) {
        putString(context, LAST_DATE_CHECK_CLOUD_APP_VERSION, date);
    }

    /**
     * Writes the flag to preferences and then passes it to Debug.get(); isTK2 answers from
     * preferences alone.
     */
    static void setTK2(Context context, boolean value) {
        putBoolean(context, KEY_ISTK2, value);
        Debug.get().setpIsTK2(value);
    }

    public static boolean isTK2(Context context){
        return getBoolean(context, KEY_ISTK2);
    }

    static boolean isKeepScreenOn(Context context){
        return getBoolean(context, KEEP_SCREEN_ON);
    }

    /**
     * Driver id, name and phone are independent keys; an unset id reads 0 and an unset name or
     * phone reads "".
     */
    static void setDriverId(Context context, int data){
        putInt(context, "DriverId", data);
    }

    public static int getDriverId(Context context){
        return getInt(context, "DriverId");
    }

    static void setDriverName(Context context, String data){
        putString(context, "DriverName", data);
    }

    static String getDriverName(Context context){
        return getString(context, "DriverName");
    }

    static void setDriverPhone(Context context, String data){
        putString(context, "DriverPhone", data);
    }

    static String getDriverPhone(Context context){
        return getString(context, "DriverPhone");
    }

    /**
     * The layout and screen flags from here on all default to false when never written.
     */
    static boolean isVerticalMode(Context context){
        return getBoolean(context, VERTICAL_MODE);
    }

    static void setVerticalMode(Context context, boolean data){
        putBoolean(context, VERTICAL_MODE, data);
    }

    static boolean isForcedLocation(Context context){
        return getBoolean(context, FORCED_LOCATION);
    }

    static void setForcedLocation(Context context, boolean data){
        putBoolean(context, FORCED_LOCATION, data);
    }

    static boolean isScroll(Context context){
        return getBoolean(context, "Scroll");
    }

    static void setScroll(Context context, boolean data){
        putBoolean(context, "Scroll", data);
    }

    /**
     * Reads "pref_horizontal_view", a different key from FORCED_HORIZONTAL, which
     * isForcedHorizontal uses.
     */
    static boolean getHorizontalView(Context context){
        return getBoolean(context, "pref_horizontal_view");
    }

    static void setTemperatureDim(Context context, int data){
        putInt(context, "pref_temperature_dim", data);
    }

    /**
     * Tire positions are plain ints, and an unset position reads as 0 through getInt.
     */
    static void setCurrentTire(Context context, int value){
        putInt(context, "PREF_TIRE_CURRENT_POSITION", value);
    }

    static void setSecondTire(Context context, int value){
        putInt(context, "PREF_TIRE_SECOND_POSITION", value);
    }

    static int getCurrentTire(Context context){
        return getInt(context, "PREF_TIRE_CURRENT_POSITION");
    }
    public static void setConnectionStatus(Context context, int status) {
        putInt(context, CONNECTION_STATUS, status);
    }

    static int getTemperatureDim(Context context){
        return getInt(context, "pref_temperature_dim");
    }

    /**
     * Reads the stored int (0 when unset) and maps it to text through
     * IncludeFile.TEMPERATURE_DIMENSIONS.fromIntegerToString, so an unset preference gives
     * whatever text that mapping returns for 0.
     */
    static String getTemperatureDimString(Context context){
        return IncludeFile.TEMPERATURE_DIMENSIONS.fromIntegerToString(getTemperatureDim(context));
    }

    static void setPressureDim(Context context, int data){
        putInt(context, "pref_pressure_dim", data);
    }

    static int getPressureDim(Context context){
        return getInt(context, "pref_pressure_dim");
    }

    /**
     * Same pattern as the temperature string: the stored int, or 0 when unset, goes through
     * IncludeFile.PRESSURE_DIMENSIONS.fromIntegerToString.
     */
    static String getPressureDimString(Context context){
        return IncludeFile.PRESSURE_DIMENSIONS.fromIntegerToString(getPressureDim(context));
    }

    static int getDataView(Context context){
        return getInt(context, "pref_data_view");
    }

    static boolean isBackgroundService(Context context){
        return getBoolean(context, "background_service");
    }

    static void setBackgroundService(Context context, boolean status){
        putBoolean(context, "background_service", status);
    }

    static boolean isCloudService(Context context){
        return getBoolean(context, "cloud_service");
    }

    static void setCloudService(Context context, boolean status){
        putBoolean(context, "cloud_service", status);
    }

    static boolean isNotificationEnable(Context context){
        return getBoolean(context, "notification");
    }

    static void setNotificationEnable(Context context, boolean status){
        putBoolean(context, "notification", status);
    }

    /**
     * Kept in preferences rather than in memory, so the flag holds its last written value across
     * process restarts until it is set again.
     */
    static boolean isActivityRunning(Context context){
        return getBoolean(context, "activity_running");
    }

    static void setActivityRunning(Context context, boolean status){
        putBoolean(context, "activity_running", status);
    }

    /**
     * Stores only whether the entered PIN matched, as a boolean; the PIN itself is kept under
     * "pin_code".
     */
    public static void setRightPinCode(Context context, boolean b) {
        putBoolean(context, "right_pin_code", b);
    }

    static boolean getRightPinCode(Context context) {
        return getBoolean(context, "right_pin_code");
    }

    /**
     * Private, and within this class called only from getPinCode to seed the default.
     */
    private static void setPinCode(String pin, Context context) {
        putString(context, "pin_code", pin);
    }

    /**
     * Returns the stored PIN and seeds it on first use. A missing key or an empty stored string
     * makes getString return "", so "0000" is saved and returned. Example: on a fresh install the
     * first call writes "0000", and later calls read "0000" from storage.
     */
    static String getPinCode(Context context) {
        String code = getString(context, "pin_code");
        if (code.equals("")) {
            String defaultPin = "0000";
            setPinCode(defaultPin, context);
            return defaultPin;
        }
        return code;
    }

    static void setFirmware(Context context, String data) {
        putString(context, KEY_FIRMWARE, data);
    }

    public static String getFirmware(Context context) {
        return getString(context, KEY_FIRMWARE);
    }
    /**
     * True only when both hold: the stored work mode maps to WORK_MODE.TRUCK and
     * "pref_trailer_connect" is set. The numbered trailer flags such as "pref_trailer1_connect"
     * are not consulted here.
     */
    static boolean isTrailerMode(Context context){
        IncludeFile.WORK_MODE mode = IncludeFile.WORK_MODE.fromInteger(getWorkMode(context));
        if((mode == IncludeFile.WORK_MODE.TRUCK) && getBoolean(context, "pref_trailer_connect"))
            return true;
        return false;
    }
    public static void setTrailerConnect(Context context, boolean status){
            putBoolean(context, "pref_trailer_connect", status);
    }
    static boolean getTrailerConnect(Context context){
        return getBoolean(context, "pref_trailer_connect");
    }
    static void setEasterEgg(Context context, boolean data){
        putBoolean(context, "EasterEgg", data);
    }

    public static boolean isEasterEgg(Context context){
        return getBoolean(context, "EasterEgg");
    }

    /**
     * Trailers 1, 2 and 3 keep separate keys for the connected flag, first-connect flag, connected
     * name, MAC and id; "pref_trailer1_connect" is a different key from the un-numbered
     * "pref_trailer_connect".
     */
    public static void setTrailer1Connect(Context context, boolean status){
        putBoolean(context, "pref_trailer1_connect", status);
    }

    public static boolean getTrailer1Connect(Context context){
        return getBoolean(context, "pref_trailer1_connect");
    }

    public static void setTrailer1FirstConnect(Context context, boolean status){
        putBoolean(context, "PREF_TRAILER1_FIRST_CONNECT", status);
    }

    public static boolean getTrailer1FirstConnect(Context context){
        return getBoolean(context, "PREF_TRAILER1_FIRST_CONNECT");
    }
    public static void setTrailer2FirstConnect(Context context, boolean status){
        putBoolean(context, "PREF_TRAILER2_FIRST_CONNECT", status);
    }
    static void setTrailer3FirstConnect(Context context, boolean status){
        putBoolean(context, "PREF_TRAILER3_FIRST_CONNECT", status);
    }
    public static boolean getTrailer2FirstConnect(Context context){
        return getBoolean(context, "PREF_TRAILER2_FIRST_CONNECT");
    }
    static boolean getTrailer3FirstConnect(Context context){
        return getBoolean(context, "PREF_TRAILER3_FIRST_CONNECT");
    }
    public static void setTrailer2Connect(Context context, boolean status){
        putBoolean(context, "pref_trailer2_connect", status);
    }
    static void setTrailer3Connect(Context context, boolean status){
        putBoolean(context, "pref_trailer3_connect", status);
    }
    public static boolean getTrailer2Connect(Context context){
        return getBoolean(context, "pref_trailer2_connect");
    }
    static boolean getTrailer3Connect(Context context){
        return getBoolean(context, "pref_trailer3_connect");
    }
    /**
     * Auto-connect has an un-numbered key plus keys for trailers 2 and 3, and each reads false
     * until written.
     */
    static void setTrailerConnectAuto(Context context, boolean status){
        putBoolean(context, "pref_trailer_connect_auto", status);
    }
    static boolean getTrailerConnectAuto(Context context){
        return getBoolean(context, "pref_trailer_connect_auto");
    }
    static void setTrailer2ConnectAuto(Context context, boolean status){
        putBoolean(context, "pref_trailer2_connect_auto", status);
    }
    static void setTrailer3ConnectAuto(Context context, boolean status){
        putBoolean(context, "pref_trailer3_connect_auto", status);
    }
    static boolean getTrailer2ConnectAuto(Context context){
        return getBoolean(context, "pref_trailer2_connect_auto");
    }
    static boolean getTrailer3ConnectAuto(Context context){
        return getBoolean(context, "pref_trailer3_connect_auto");
    }

    public static String getTrailerName(Context context){
        return getString(context, "trailerName");
    }
    public static void setTrailerName(Context context, String trailerName){
        putString(context, "trailerName", trailerName);
    }
    /**
     * Writes the same key as setTrainDesignUpdatedWeb, so both setters change the flag that
     * isTrainDesignUpdatedWeb reads.
     */
    public static void setTrainDesignUpdate(Context context, boolean state){
        putBoolean(context, "PREF_TRAIN_DESIGN_UPDATED_WEB", state);
    }

    public static void setTrailer1NameConnected(Context context, String name){
        putString(context, "trailerName1_connected", name);
    }

    static String getTrailer1NameConnected(Context context){
        return getString(context, "trailerName1_connected");
    }
    public static void setTrailer2NameConnected(Context context, String name){
        putString(context, "trailerName2_connected", name);
    }
    public static void setTrailer3NameConnected(Context context, String name){
        putString(context, "trailerName3_connected", name);
    }
    static String getTrailer2NameConnected(Context context){
        return getString(context, "trailerName2_connected");
    }
    static String getTrailer3NameConnected(Context context){
        return getString(context, "trailerName3_connected");
    }

    public static void setTrailer1Mac(Context context, String MAC){
        putString(context, "trailer1Mac", MAC);
    }
    public static String getTrailer1Mac(Context context){
        return getString(context, "trailer1Mac");
    }

    public static void setTrailer2Mac(Context context, String MAC){
        putString(context, "trailer2Mac", MAC);
    }
    static void setTrailer3Mac(Context context, String MAC){
        putString(context, "trailer3Mac", MAC);
    }
    public static String getTrailer2Mac(Context context){
        return getString(context, "trailer2Mac");
    }
    static String getTrailer3Mac(Context context){
        return getString(context, "trailer3Mac");
    }

    public static void setTrailer1Id(Context context, int id){
        putInt(context, "trailer1Id", id);
    }
    public static void setTrailer2Id(Context context, int id){
        putInt(context, "trailer2Id", id);
    }
    static void setTrailer3Id(Context context, int id){
        putInt(context, "trailer3Id", id);
    }

    /**
     * Returns 0 when no mode was stored; isTrailerMode and isTruckMode map this int through
     * IncludeFile.WORK_MODE.fromInteger.
     */
    public static int getWorkMode(Context context){
        if (context == null){
            Log.e("test", "MAMU EBAL");
        }
        return getInt(context, "work_mode");
    }
    public static void setWorkMode(Context context, int mode){
        putInt(context, "work_mode", mode);
    }
    public static void setHwVersion(Context context, int hwVersion){
        putInt(context, "hw_version", hwVersion);
    }
    public static int getHwVersion(Context context){
        return getInt(context, "hw_version");
    }
    /**
     * A plain int that reads 0 when unset.
     */
    static void setTrailerSelect(Context context, int data){
        putInt(context, "TrailerSelect", data);
    }
    static int getTrailerSelect(Context context){
        return getInt(context, "TrailerSelect");
    }

    /**
     * Same mapping as isTrailerMode without the trailer flag: true whenever the stored mode maps
     * to TRUCK.
     */
    static boolean isTruckMode(Context context) {
        IncludeFile.WORK_MODE mode = IncludeFile.WORK_MODE.fromInteger(getWorkMode(context));
        if (mode == IncludeFile.WORK_MODE.TRUCK)
            return true;
        return false;
    }
    /**
     * The local axle-scheme flag, its web flag and the trailer web flag are distinct keys, so
     * setting one leaves the others unchanged.
     */
    public static void setAxleSchemeUpdated(Context context, boolean status){
        putBoolean(context, "PREF_AXLE_SCHEME_UPDATED", status);
    }
    static boolean isAxleSchemeUpdated(Context context){
        return getBoolean(context, "PREF_AXLE_SCHEME_UPDATED");
    }
    public static void setAxleSchemeUpdatedWeb(Context context, boolean status){
        putBoolean(context, "PREF_AXLE_SCHEME_UPDATED_WEB", status);
    }
    static boolean isAxleSchemeUpdatedWeb(Context context){
        return getBoolean(context, "PREF_AXLE_SCHEME_UPDATED_WEB");
    }
    static void setTrainDesignUpdatedWeb(Context context, boolean status){
        putBoolean(context, "PREF_TRAIN_DESIGN_UPDATED_WEB", status);
    }
    static boolean isTrainDesignUpdatedWeb(Context context){
        return getBoolean(context, "PREF_TRAIN_DESIGN_UPDATED_WEB");
    }

    static boolean isInspectionUpdatedWeb(Context context){
        return getBoolean(context, "PREF_INSPECTION_UPDATED_WEB");
    }

    static void setAxleSchemeUpdatedWebTrailer(Context context, boolean status){
        putBoolean(context, "PREF_AXLE_SCHEME_UPDATED_WEB_Trailer", status);
    }
    /*
    XOR of all hex byte pairs of the string, as two hex digits
     */
    static String makeCheckSum(String rawSignature) {
        // Walks the string two characters at a time, so a trailing odd character is ignored
        // because the loop bound is length()/2. Each pair is parsed as hex with Integer.decode,
        // which throws NumberFormatException on a pair that is not hex.
        int checksum = 0;

        for (int i = 0; i < rawSignature.length() / 2; i++) {
            checksum ^= Integer.decode("0x"
                    + rawSignature.substring(i * 2, i * 2 + 2));
        }

        // Each operand is 0..255, so the XOR stays in 0..255 and toHexString yields one or two
        // lowercase digits. Example: "0A0B" gives 0x0A ^ 0x0B = 0x01, which becomes "1" and is
        // padded to "01"; an empty string leaves 0, giving "00".
        String sums = Integer.toHexString(checksum);

        if (sums.length() == 1) {
            sums = "0" + sums;
        } else {
            // For a two-digit result this keeps the whole string; it would trim only if the hex
            // text were longer than two digits.
            sums = sums.substring(sums.length() - 2, sums.length());
        }
        return sums;
    }

    /**
     * Each put helper opens an editor on the default preferences and calls commit(), which writes
     * synchronously on the calling thread; its boolean success result is discarded.
     */
    private static void putString(Context context, String tag, String data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(tag, data);
        edit.commit();
    }

    private static void putBoolean(Context context, String tag, boolean data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(tag, data);
        edit.commit();
    }

    private static void putLong(Context context, String tag, long data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(tag, data);
        edit.commit();
    }

    private static void putInt(Context context, String tag, int data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(tag, data);
        edit.commit();
    }

    /**
     * Each read helper supplies its own default for a missing key: false here, 0 for long and int,
     * "" for strings. Callers therefore cannot tell an unset key from one saved with that value.
     */
    private static boolean getBoolean(Context context, String tag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tag,
                false);
    }

    private static long getLong(Context context, String tag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(tag, 0);
    }

    private static int getInt(Context context, String tag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(tag, 0);
    }

    private static String getString(Context context, String tag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(tag, "");
    }
    /**
     * Packs a name into a long at 6 bits per character, with character i in bits i*6 to i*6+5.
     * Shorter names are padded with '*', which encodes as 63. Longer names keep only their first
     * trailerCapacity characters because the loop stops there.
     */
    static long convertTrailerNameToLong(String tname, int trailerCapacity){
        long result=0;
        // Appends one '*' per pass until the length reaches trailerCapacity; a name already that
        // long or longer is left unchanged.
        while (true){
            if(tname.length()<trailerCapacity){
                tname+="*";
            }
            else
                break;
        }
        for (int i=0; i<trailerCapacity; i++){
            // Casting to long before the shift keeps positions above bit 31 from being lost to int
            // overflow. Ten characters fill bits 0..59, and the bits of an 11th character shifted
            // past bit 63 are dropped. Example: "AB" at capacity 3 becomes "AB*", giving 10 +
            // (11<<6) + (63<<12) = 10 + 704 + 258048 = 258762.
            result+=((long)getIntFromChar(tname.charAt(i)) << (i*6));
        }
        return result;
    }
    /**
     * Reverses convertTrailerNameToLong: each 6-bit field is mapped back through getCharFromInt,
     * and fields that come out as a space are left out. Codes 41..63 cover the '*' padding (63), a
     * stored space (62) and unmatched characters (63), and all of them become ' ' and are dropped.
     * So "AB" packed at capacity 3 decodes to "AB", and lowercase input comes back in uppercase.
     */
    public static String convertTrailerNameToString(long tname, int trailerCapacity){
        String result="";
        for (int i=0; i<trailerCapacity; i++){
                // Shifts down by i*6 and keeps the low 6 bits with & 63. From 258762, i=0 gives 10
                // ('A'), i=1 gives 4043 & 63 = 11 ('B') and i=2 gives 63 (' ').
                char tmpres = getCharFromInt(((((int) (tname >> i*6))) & 63));
                // 32 is the code of ' ', which getCharFromInt returns for every code outside
                // 0..40.
                if(tmpres != 32)
                result += tmpres;
        }
        return result;
    }
    /**
     * Maps 0..9 to digits, 10..35 to A..Z and 36..40 to , . / \ - in that order; any other code
     * reaches default and gives ' '. The initial '!' is always overwritten by the switch.
     */
    private static char getCharFromInt(int code){
        char result='!';
        switch (code){
            case 0:
                result = '0';
                break;
            case 1:
                result = '1';
                break;
            case 2:
                result = '2';
                break;
            case 3:
                result = '3';
                break;
            case 4:
                result = '4';
                break;
            case 5:
                result = '5';
                break;
            case 6:
                result = '6';
                break;
            case 7:
                result = '7';
                break;
            case 8:
                result = '8';
                break;
            case 9:
                result = '9';
                break;
            case 10:
                result = 'A';
                break;
            case 11:
                result = 'B';
                break;
            case 12:
                result = 'C';
                break;
            case 13:
                result = 'D';
                break;
            case 14:
                result = 'E';
                break;
            case 15:
                result = 'F';
                break;
            case 16:
                result = 'G';
                break;
            case 17:
                result = 'H';
                break;
            case 18:
                result = 'I';
                break;
            case 19:
                result = 'J';
                break;
            case 20:
                result = 'K';
                break;
            case 21:
                result = 'L';
                break;
            case 22:
                result = 'M';
                break;
            case 23:
                result = 'N';
                break;
            case 24:
                result = 'O';
                break;
            case 25:
                result = 'P';
                break;
            case 26:
                result = 'Q';
                break;
            case 27:
                result = 'R';
                break;
            case 28:
                result = 'S';
                break;
            case 29:
                result = 'T';
                break;
            case 30:
                result = 'U';
                break;
            case 31:
                result = 'V';
                break;
            case 32:
                result = 'W';
                break;
            case 33:
                result = 'X';
                break;
            case 34:
                result = 'Y';
                break;
            case 35:
                result = 'Z';
                break;
            case 36:
                result = ',';
                break;
            case 37:
                result = '.';
                break;
            case 38:
                result = '/';
                break;
            case 39:
                result = '\\';
                break;
            case 40:
                result = '-';
                break;
            default:
                result = ' ';
                break;
        }
        return result;
    }
    /**
     * The inverse of getCharFromInt for letters in either case (10..35), the five punctuation
     * marks (36..40) and digits. A digit becomes ch - 48 because '0' is 48, so '7' gives 55 - 48 =
     * 7. A space becomes 62, which getCharFromInt turns back into ' ' so the decoder drops it.
     */
    private static int getIntFromChar(char ch){
        int result = 63;
        switch (ch){
            case 'a':
            case 'A':
                result = 10;
                break;
            case 'b':
            case 'B':
                result = 11;
                break;
            case 'c':
            case 'C':
                result = 12;
                break;
            case 'd':
            case 'D':
                result = 13;
                break;
            case 'e':
            case 'E':
                result = 14;
                break;
            case 'f':
            case 'F':
                result = 15;
                break;
            case 'g':
            case 'G':
                result = 16;
                break;
            case 'h':
            case 'H':
                result = 17;
                break;
            case 'i':
            case 'I':
                result = 18;
                break;
            case 'j':
            case 'J':
                result = 19;
                break;
            case 'k':
            case 'K':
                result = 20;
                break;
            case 'l':
            case 'L':
                result = 21;
                break;
            case 'm':
            case 'M':
                result = 22;
                break;
            case 'n':
            case 'N':
                result = 23;
                break;
            case 'o':
            case 'O':
                result = 24;
                break;
            case 'p':
            case 'P':
                result = 25;
                break;
            case 'q':
            case 'Q':
                result = 26;
                break;
            case 'r':
            case 'R':
                result = 27;
                break;
            case 's':
            case 'S':
                result = 28;
                break;
            case 't':
            case 'T':
                result = 29;
                break;
            case 'u':
            case 'U':
                result = 30;
                break;
            case 'v':
            case 'V':
                result = 31;
                break;
            case 'w':
            case 'W':
                result = 32;
                break;
            case 'x':
            case 'X':
                result = 33;
                break;
            case 'y':
            case 'Y':
                result = 34;
                break;
            case 'z':
            case 'Z':
                result = 35;
                break;
            case ',':
                result = 36;
                break;
            case '.':
                result = 37;
                break;
            case '/':
                result = 38;
                break;
            case '\\':
                result = 39;
                break;
            case '-':
                result = 40;
                break;
            case ' ':
                result = 62;
                break;
            default:
                // digits map to 0..9, everything else (including the '*' padding) stays 63
                if (ch >= '0' && ch <= '9')
                    result = ch - 48;
                break;
        }
        return result;
    }

    /**
     * Device facts (Android version, Bluetooth and BLE availability) are stored by these setters
     * and read back by the matching getters below, with "" or false when unset.
     */
    static void setAndroidVersion(Context context, String version) {
        putString(context, ANDROID_VERSION, version);
    }

    static void setAndroidBluetoothFeature(Context context, boolean data) {
        putBoolean(context, BLUETOOTH_FEATURE, data);
    }

    static void setAndroidBluetoothLEFeature(Context context, boolean data) {
        putBoolean(context, BLUETOOTH_LE_FEATURE, data);
    }

    static String getAndroidVersion(Context context) {
        return getString(context, ANDROID_VERSION);
    }

    static boolean isAndroidBluetoothFeature(Context context) {
        return getBoolean(context, BLUETOOTH_FEATURE);
    }

    static boolean isAndroidBluetoothLEFeature(Context context) {
        return getBoolean(context, BLUETOOTH_LE_FEATURE);
    }

    static boolean isForcedHorizontal(Context context) {
        return getBoolean(context, FORCED_HORIZONTAL);
    }

    static void setForcedHorizontal(Context context, boolean data) {
        putBoolean(context, FORCED_HORIZONTAL, data);
    }

    /**
     * Asks the input method manager to close the soft keyboard for the activity's window first,
     * then runs the activity's own back handling.
     */
    public static void implementBackButtonPressed(FragmentActivity caller) {

        InputMethodManager imm = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);//TODO объявить внутри активити

        // Hides the keyboard if it is shown; a hidden keyboard stays hidden.
        imm.hideSoftInputFromWindow(caller.getWindow().getDecorView().getWindowToken(), 0);

        caller.onBackPressed();
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and returns the bytes; JPEG has no
     * alpha channel, so any transparency is lost.
     */
    static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Reads false until setEnoughDataForRate stores true.
     */
    public static boolean isEnoughDataForRate(Context context) {
        return getBoolean(context, IS_ENOUGH_DATA_FOR_RATE);
    }

    public static void setEnoughDataForRate(Context context, boolean isEnough) {
        putBoolean(context, IS_ENOUGH_DATA_FOR_RATE, isEnough);
    }
}
