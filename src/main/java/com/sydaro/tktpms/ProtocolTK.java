/*
 * Builds the command frames that the app sends to a device as ASCII text made of hex digits, and
 * reports whether the current link is up. Most builders start with a two-digit command code from
 * the constant table, then a two-digit length that counts the hex characters of the data after it,
 * then the data, and pass that payload to wrapPackage to add the header and a checksum from
 * PrefStatic. The padding helpers give fields fixed widths so that the data matches the length
 * field. The class has only constants and no per-object state, so each call builds a new array.
 * The AT name commands and setBluetoothName do not go through wrapPackage.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Implements Protocol by turning each request into one frame and returning its bytes. A few
 * members return null or an empty array and produce no frame.
 */
public class ProtocolTK implements Protocol {
    /**
     * Command codes run from 0 to 48 with no gaps. Each one is written through toString as the
     * first two hex characters of a payload, so every code here fits in one byte.
     */
    private final static int COM_GET_DEFAULT_INFO = 0;
    private final static int COM_SET_LEARNING_MODE = 1;
    private final static int COM_SET_SAVE_SENSOR = 2;
    private final static int COM_SET_CHANGE_POSITION = 3;
    private final static int COM_SET_AXLE_FORMULA = 4;
    private final static int COM_SET_WORK_MODE = 5;
    private final static int COM_SET_NUMBER_TRAILER = 6;
    private final static int COM_SET_PIN_CODE = 7;
    private final static int COM_CHECK_PIN_CODE = 8;
    private final static int COM_SETUP_CONNECT_TRAILER = 9;
    private final static int COM_CONNECT_TRAILER = 10;
    private final static int COM_GET_TRAILERS_NUMBERS = 11;
    private final static int COM_SET_PRESSURE_MIN = 12;
    private final static int COM_SET_PRESSURE_MAX = 13;
    private final static int COM_SET_TEMPERATURE_MAX = 14;
    private final static int COM_GET_TRAILER_ID_CONNECTED = 15;
    private final static int COM_SET_BLE_NAME = 16;
    private final static int COM_SET_RESET = 17;
    private final static int COM_SET_NUMBER_TRAILER_v2 = 18;
    private final static int COM_SETUP_CONNECT_TRAILER1_v2 = 19;
    private final static int COM_SETUP_CONNECT_TRAILER2_v2 = 20;
    private final static int COM_SET_TRAILER1_ID_v2 = 21;
    private final static int COM_SET_TRAILER2_ID_v2 = 22;
    private final static int COM_SET_TRAILER1_NAME_v2 = 23;
    private final static int COM_SET_TRAILER1_MAC_v2 = 24;
    private final static int COM_SET_TRAILER2_NAME_v2 = 25;
    private final static int COM_SET_TRAILER2_MAC_v2 = 26;
    private final static int COM_GET_TRAILERS_NUMBERS_v2 = 27;
    private final static int COM_GET_TRAILER_ID_CONNECTED_v2 = 28;
    private final static int COM_GET_SENSOR_ID = 29;
    private final static int COM_GET_RF_STATUS = 30;
    private final static int COM_GET_MAC = 31;
    private final static int COM_GET_ID = 32;
    private final static int COM_GET_TIRES_INFO = 33;
    private final static int COM_SET_TIRE_BRAND = 34;
    private final static int COM_SET_TIRE_MODEL = 35;
    private final static int COM_SET_TIRE_SIZE = 36;
    private final static int COM_SET_TIRE_ID = 37;
    private final static int COM_START_FLASH = 38;
    private final static int COM_STOP_FLASH = 39;
    private final static int COM_SET_RECEIVER_ID = 40;
    private final static int COM_SETUP_CONNECT_TRAILER3_v2 = 41;
    private final static int COM_SET_TRAILER3_ID_v2 = 42;
    private final static int COM_SET_TRAILER3_NAME_v2 = 43;
    private final static int COM_SET_TRAILER3_MAC_v2 = 44;
    private final static int COM_GET_SENSOR_INFO = 45;
    private final static int COM_GET_TRAILER1_SETTINGS = 46;
    private final static int COM_GET_TRAILER2_SETTINGS = 47;
    private final static int COM_GET_TRAILER3_SETTINGS = 48;

    /**
     * Left-pads with zeros to four hex characters, which is two bytes. A string already four
     * characters or longer comes back unchanged.
     */
    private static String getTwoBytedString(String str){
        while (str.length() < 4){
            str = "0" + str;
        }
        return str;
    }

    /**
     * Renders an int as lower-case hex padded to at least two characters: 5 becomes "05" and 10
     * becomes "0a". Values above 255 give more characters, for example 300 becomes "12c". A
     * negative value gives eight characters, since Integer.toHexString works on the unsigned
     * 32-bit form. Callers must pass 0 to 255 to keep a field at one byte.
     */
    private static String toString(int d) {
        String str = Integer.toHexString(d);
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Pads the hex form of a long to b characters. It never cuts a longer value down, so a value
     * needs at most b/2 bytes to fit the field.
     */
    private static String longtoString(long d, int b) {
        String str = Long.toHexString(d);
        while (str.length() < b) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Pads a sensor serial to eight hex characters (four bytes). A longer string is appended
     * whole.
     */
    private static String checkStringId(String str) {
        while (str.length() < 8) {
            str = "0" + str;
        }
        return str;
    }

    // Frame: "55AA" header, payload, then checksum of the payload
    private static String wrapPackage(String str) {
        // The checksum covers only the payload (command, length and data), not the header.
        return "55AA" + str + crc(str);
    }
    /**
     * Picks the link by PrefStatic.isBleSupported. It asks mServiceBLE when that is true and
     * mService otherwise, and returns that service's connected state.
     */
    public static boolean checkConnection(Context context){
        if (PrefStatic.isBleSupported(context)) {
            if (mServiceBLE.isConnected()){
                return true;
            } else {
                return false;
            }
        } else {
            if (mService.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Public wrapper, so code outside this class can compute the same checksum that wrapPackage
     * appends.
     */
    public static String crc(String str) {
        return PrefStatic.makeCheckSum(str);
    }

    @Override
    public byte[] getInfo() {
        String str = toString(COM_GET_DEFAULT_INFO);
        str = str + "00";
        // getBytes encodes the hex text one character per byte, so the device receives ASCII
        // digits and not raw binary values.
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setLearnMode(int mode) {
        String str = toString(COM_SET_LEARNING_MODE);
        // Length "02" covers the two hex characters of the mode that follows.
        str = str + "02";
        str = str + toString(mode);
        Log.d("protocol", "setLearnMode " + Integer.toString(mode));
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setSensorID(int pos, String serial) {
        String str = toString(COM_SET_SAVE_SENSOR);
        // "0A" is 10 characters: 2 for the position and 8 for the padded serial, as in position 3
        // with serial "1a2b" giving "03" + "00001a2b".
        str = str + "0A";
        str = str + toString(pos);
        str = str + checkStringId(serial);
        return wrapPackage(str).getBytes();
    }

    public byte[] changeSensorPositionV7(int oldPos, int newPos, boolean allPos) {
        String str = toString(COM_SET_CHANGE_POSITION);
        // Length "06" covers old position, new position and the one-byte all-positions flag. That
        // flag is "01" when allPos is true and "00" otherwise.
        str = str + "06";
        str = str + toString(oldPos);
        str = str + toString(newPos);
        if (allPos)
            str = str + "01";
        else
            str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] changeSensorPositionOlder(int oldPos, int newPos) {
        String str = toString(COM_SET_CHANGE_POSITION);
        // Older firmware takes only the two positions, four characters, and has no flag.
        str = str + "04";
        str = str + toString(oldPos);
        str = str + toString(newPos);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getSensorId(int sensor) {
        String str = toString(COM_GET_SENSOR_ID);
        str = str + "02";
        str = str + toString(sensor);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setVehicleName(long name1, long name2) {
        String str = toString(COM_SET_NUMBER_TRAILER_v2);
        // "18" is 24 characters: two names, each padded to 12 hex characters (six bytes).
        str = str + "18";
        str = str + longtoString(name1, 12);
        str = str + longtoString(name2, 12);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setAxleFormula(List<Integer> axles) {
        String str = toString(COM_SET_AXLE_FORMULA);
        // Length is two characters per axle and there is no count byte. For axles [2, 4] the
        // payload is "04" "04" "02" "04", meaning code, length and the two axle values.
        str = str + toString(axles.size() * 2);
        for (int i = 0; i < axles.size(); i++) {
            str = str + toString(axles.get(i));
        }
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setWorkMode(int mode) {
        String str = toString(COM_SET_WORK_MODE);
        str = str + "02";
        str = str + toString(mode);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setTrailerNumber(String str) {
        String result = toString(COM_SET_NUMBER_TRAILER);
        // The two characters after the command code are "06", and a single "0" comes before the
        // caller's string, which is appended as given with no padding.
        result = result + "060";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setPinCode(String str) {
        String result = toString(COM_SET_PIN_CODE);
        // The string is appended as given, so the caller must supply exactly four hex characters
        // to match the fixed length "04".
        result = result + "04";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] checkPinCode(String str) {
        String result = toString(COM_CHECK_PIN_CODE);
        result = result + "04";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailerSettingsConnect(int min, int max, int temp) {
        String result = toString(COM_SETUP_CONNECT_TRAILER);
        // Three one-byte fields (minimum, maximum, temperature) give a length of six characters.
        // Each value must be 0 to 255 to stay two characters wide.
        result = result + "06";
        result = result + toString(min);
        result = result + toString(max);
        result = result + toString(temp);
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer1SettingsConnectV2(int min, int max, int temp) {
        String result = toString(COM_SETUP_CONNECT_TRAILER1_v2);
        result = result + "06";
        result = result + toString(min);
        result = result + toString(max);
        result = result + toString(temp);
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer2SettingsConnectV2(int min, int max, int temp) {
        String result = toString(COM_SETUP_CONNECT_TRAILER2_v2);
        result = result + "06";
        result = result + toString(min);
        result = result + toString(max);
        result = result + toString(temp);
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer3SettingsConnectV2(int min, int max, int temp) {
        String result = toString(COM_SETUP_CONNECT_TRAILER3_v2);
        result = result + "06";
        result = result + toString(min);
        result = result + toString(max);
        result = result + toString(temp);
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailerConnect(String str) {
        String result = toString(COM_CONNECT_TRAILER);
        result = result + "060";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer1ConnectV2(String str) {
        // Pads the trailer id to four characters so it matches length "04". An id longer than four
        // characters is appended whole while the length stays "04".
        while (str.length() < 4) {
            str = "0" + str;
        }
        String result = toString(COM_SET_TRAILER1_ID_v2);
        result = result + "04";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer2ConnectV2(String str) {
        while (str.length() < 4) {
            str = "0" + str;
        }
        String result = toString(COM_SET_TRAILER2_ID_v2);
        result = result + "04";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer3ConnectV2(String str) {
        while (str.length() < 4) {
            str = "0" + str;
        }
        String result = toString(COM_SET_TRAILER3_ID_v2);
        result = result + "04";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer1MacV2(String str) {
        String result = toString(COM_SET_TRAILER1_MAC_v2);
        // "0C" is 12 characters, the length of a six-byte MAC written in hex without separators.
        // The caller must supply it in that form.
        result = result + "0C";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer2MacV2(String str) {
        String result = toString(COM_SET_TRAILER2_MAC_v2);
        result = result + "0C";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer3MacV2(String str) {
        String result = toString(COM_SET_TRAILER3_MAC_v2);
        result = result + "0C";
        result = result + str;
        return wrapPackage(result).getBytes();
    }

    @Override
    public byte[] setTrailer2MavV2(String str) {
        return null;
    }


    @Override
    public byte[] getTrailerMac() {
        return new byte[0];
    }

    @Override
    public byte[] setTrailer1NameV2(long name1, long name2) {
        String str = toString(COM_SET_TRAILER1_NAME_v2);
        // Same layout as setVehicleName: two names of 12 hex characters each under length "18".
        // Only the command code differs between trailers 1, 2 and 3.
        str = str + "18";
        str = str + longtoString(name1, 12);
        str = str + longtoString(name2, 12);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setTrailer2NameV2(long name1, long name2) {
        String str = toString(COM_SET_TRAILER2_NAME_v2);
        str = str + "18";
        str = str + longtoString(name1, 12);
        str = str + longtoString(name2, 12);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setTrailer3NameV2(long name1, long name2) {
        String str = toString(COM_SET_TRAILER3_NAME_v2);
        str = str + "18";
        str = str + longtoString(name1, 12);
        str = str + longtoString(name2, 12);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getSensorInfo(int sensor) {
        String str = toString(COM_GET_SENSOR_INFO);
        // Asks about one sensor, whose index is a single byte under length "02". The overload with
        // no argument sends the same command with an empty payload.
        str = str + "02";
        str = str + toString(sensor);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getTrailer1Settings() {
        String str = toString(COM_GET_TRAILER1_SETTINGS);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getSensorInfo() {
        String str = toString(COM_GET_SENSOR_INFO);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setBTNameRemote(String name){
        // Raw AT command text with no header, length field or checksum. The name is sent just as
        // given.
        name = "AT+NAME" + name;
        return name.getBytes();
    }

    @Override
    public byte[] setBTNambRemote(String name){
        name = "AT+NAMB" + name;
        return name.getBytes();
    }



    @Override
    public byte[] getTrailerNames() {
        String str = toString(COM_GET_TRAILERS_NUMBERS);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getTrailer2Settings() {
        String str = toString(COM_GET_TRAILER2_SETTINGS);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getTrailer3Settings() {
        String str = toString(COM_GET_TRAILER3_SETTINGS);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getTrailer2Names() {
        String str = toString(COM_GET_TRAILERS_NUMBERS_v2);
        str = str + "00";
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setPressureMin(List<Integer> arr) {
        String str = toString(COM_SET_PRESSURE_MIN);
        // Length counts the count byte plus two characters per value. For [80, 90, 100] this gives
        // "08", then the count "03", then "50" "5a" "64".
        str = str + toString(arr.size() * 2 + 2);
        str = str + toString(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            str = str + toString(arr.get(i));
        }
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setPressureMax(List<Integer> arr) {
        String str = toString(COM_SET_PRESSURE_MAX);
        str = str + toString(arr.size() * 2 + 2);
        str = str + toString(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            str = str + toString(arr.get(i));
        }
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setTemperatureMax(List<Integer> arr) {
        String str = toString(COM_SET_TEMPERATURE_MAX);
        str = str + toString(arr.size() * 2 + 2);
        str = str + toString(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            str = str + toString(arr.get(i));
        }
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setReset() {
        String str = toString(COM_SET_RESET);
        str = str + "02";
        // The reset request always carries the single value 1.
        str = str + toString(1);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] getTrailerIdConnected() {
        String str = toString(COM_GET_TRAILER_ID_CONNECTED);
        // toString(0) yields "00", an empty payload length, the same as the literal used by the
        // other getters.
        str = str + toString(0);
        return wrapPackage(str).getBytes();
    }

    public byte[] getTrailer2IdConnected() {
        String str = toString(COM_GET_TRAILER_ID_CONNECTED_v2);
        str = str + toString(0);
        return wrapPackage(str).getBytes();
    }

    @Override
    public byte[] setBluetoothName(String name) {
        String str = toString(COM_SET_BLE_NAME);
        str = str + toString(name.length());
        str = str + name;
        // Ends with a fixed "FF" and not a computed checksum. The length is the character count of
        // the name, written through toString, so names of 16 characters or more take up more
        // characters in the length position.
        return ("55AA" + str + "FF").getBytes();
    }

    @Override
    public byte[] setDriverId(int id) {
        return null;
    }

    @Override
    public byte[] getMac() {
        return null;
    }

    @Override
    public byte[] getAxleFormula() {
        return null;
    }

    @Override
    public byte[] getAxlePressureMin() {
        return null;
    }

    @Override
    public byte[] getAxlePressureMax() {
        return null;
    }

    @Override
    public byte[] getAxleTemperatureMax() {
        return null;
    }

    @Override
    public byte[] getTrailerIDConnected() {
        return null;
    }

    @Override
    public byte[] getTrailer1AxleFormula() {
        return null;
    }

    @Override
    public byte[] getTrailer2IDConnected() {
        return null;
    }

    @Override
    public byte[] getTrailer1Id() {
        return null;
    }

    @Override
    public byte[] getHWVersion() {
        return null;
    }

    @Override
    public byte[] getWorkMode() {
        return null;
    }

    @Override
    public byte[] getTrailerName() {
        return null;
    }

    @Override
    public byte[] getVehicleName() {
        return null;
    }

    @Override
    public byte[] getTireBrand(int trailer) {
        return null;
    }

    @Override
    public byte[] getTireInfo(Context context, int trailerID) {
        String str = toString(trailerID);
        // The data is only the two-character trailer id, so %02X gives length "02". Unlike
        // toString, this length is written in upper-case hex.
        return wrapPackage(toString(COM_GET_TIRES_INFO) + String.format("%02X", str.length()) + str).getBytes();
    }


    @Override
    public byte[] getTireModel(int trailer) {
        return null;
    }

    @Override
    @Deprecated
    public byte[] getTireSize(int trailer) {
        return null;
    }

    @Override
    public byte[] getTireID(int trailer) {
        return null;
    }

    @Override
    public byte[] setTireBrand(int trailer, long brand1, long brand2) {
        // Data is 2 trailer characters, then 12 and 6 characters for the two parts, 20 characters
        // in all, so the length field is "14". The second part is padded to only six characters,
        // three bytes. The tire model, size and id setters below use the same layout.
        String str = toString(trailer);
        str = str + longtoString(brand1, 12);
        str = str + longtoString(brand2, 6);
        return wrapPackage(toString(COM_SET_TIRE_BRAND) + String.format("%02X", str.length()) + str).getBytes();
    }

    @Override
    public byte[] setTireModel(int trailer, long model1, long models2) {
        String str = toString(trailer);
        str = str + longtoString(model1, 12);
        str = str + longtoString(models2, 6);
        return wrapPackage(toString(COM_SET_TIRE_MODEL) + String.format("%02X", str.length()) + str).getBytes();
    }

    @Override
    public byte[] setTireSize(int trailer, long size1, long size2) {
        String str = toString(trailer);
        str = str + longtoString(size1, 12);
        str = str + longtoString(size2, 6);
        return wrapPackage(toString(COM_SET_TIRE_SIZE) + String.format("%02X", str.length()) + str).getBytes();
    }

    @Override
    public byte[] setTireID(int trailer, long id1, long id2) {
        String str = toString(trailer);
        str = str + longtoString(id1, 12);
        str = str + longtoString(id2, 6);
        return wrapPackage(toString(COM_SET_TIRE_ID) + String.format("%02X", str.length()) + str).getBytes();
    }

    public byte[] setReceiverId(int id) {
        // The id is first rendered to at least two hex characters and then padded to four, so 5
        // becomes "0005" and 300 becomes "012c". Either way the length field is "04".
        String str = getTwoBytedString(toString(id));
        return wrapPackage(toString(COM_SET_RECEIVER_ID) + String.format("%02X", str.length()) + str).getBytes();
    }

    @Override
    public byte[] setReceiverID(int id) { //COM_SET_RECEIVER_ID
        // Builds the same frame as setReceiverId.
        String str = getTwoBytedString(toString(id));
        return wrapPackage(toString(COM_SET_RECEIVER_ID) + String.format("%02X", str.length()) + str).getBytes();
    }

    // Firmware below version 7 uses the short change-position command
    @Override
    public byte[] setChangePosition(int version, int oldPos, int newPos, boolean allPos) {
        // For example, version 6 sends the four-character payload and drops allPos, while version
        // 7 sends the six-character payload with the flag.
        return version < 7 ? changeSensorPositionOlder(oldPos, newPos) : changeSensorPositionV7(oldPos, newPos, allPos);
    }

    @Override
    public byte[] startFlash() {
        // "00" is the length field, so the flash command carries no data.
        String str = "00";
        return wrapPackage(toString(COM_START_FLASH) + str).getBytes();
    }

    @Override
    public byte[] stopFlash() {
        // Same empty-payload layout as startFlash, only with the stop code.
        String str = "00";
        return wrapPackage(toString(COM_STOP_FLASH) + str).getBytes();
    }

}
