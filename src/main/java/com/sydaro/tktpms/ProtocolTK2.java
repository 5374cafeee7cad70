/*
 * Builds the byte frames of a command protocol: every frame-building method creates a Command
 * tagged with one Commands constant, appends payload bytes, and returns the framed bytes from
 * getByteArray. The command byte on the wire is the constant's ordinal, so the order of Commands
 * is the protocol's numbering. Payloads come from ints narrowed to one byte, raw string bytes, hex
 * strings packed two digits per byte, or a big-endian int. getTireInfo instead queues four query
 * frames per tire through CommandManager. Each call builds a fresh Command, so no state is shared
 * between frames.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ProtocolTK2 implements Protocol {

    /**
     * Minimum hex digits for a trailer id; putHexString pads to this, so an id such as "1A"
     * becomes "001A" and is sent as the two bytes 0x00 0x1A.
     */
    private static final int TRAILER_ID_LENGTH = 4;

    /**
     * Each constant's ordinal is the command code sent, with the trailing markers counting every
     * fifth; inserting, removing or reordering a constant shifts the code of every later one. The
     * 56 ordinals, 0 to 55, all fit in one byte.
     */
    enum Commands {
        GET_HW_VERSION, //0
        SET_LEARNING_MODE,
        GET_LEARNING_MODE,
        SET_SENSOR_ID,
        GET_SENSOR_ID,
        SET_CHANGE_POSITION, //5
        SET_AXLE_FORMULA,
        GET_AXLE_FORMULA,
        SET_WORK_MODE,
        GET_WORK_MODE,
        SET_PIN_CODE, //10
        CHECK_PIN_CODE,
        SET_PRESSURE_MIN,
        GET_PRESSURE_MIN,
        SET_PRESSURE_MAX,
        GET_PRESSURE_MAX, //15
        SET_TEMPERATURE_MAX,
        GET_TEMPERATURE_MAX,
        SET_BT_NAME,
        SET_RESET_MODE,
        SET_VEHICLE_NAME, //20
        GET_VEHICLE_NAME,
        GET_MAC,
        SET_TRAILER1_SETTINGS,
        GET_TRAILER1_SETTINGS,
        SET_TRAILER1_ID, //25
        GET_TRAILER1_ID,
        SET_TRAILER1_NAME,
        GET_TRAILER1_NAME,
        SET_TRAILER1_MAC,
        GET_TRAILER1_MAC, //30
        GET_TRAILER1_AXLE_FORMULA,
        SET_TRAILER2_SETTINGS,
        GET_TRAILER2_SETTINGS,
        SET_TRAILER2_ID,
        GET_TRAILER2_ID, //35
        SET_TRAILER2_NAME,
        GET_TRAILER2_NAME,
        SET_TRAILER2_MAC,
        GET_TRAILER2_MAC,
        GET_TRAILER2_AXLE_FORMULA, //40
        GET_RF_STATUS,
        GET_SENSOR_INFO,
        SET_TIRE_BRAND,
        GET_TIRE_BRAND,
        SET_TIRE_MODEL, //45
        GET_TIRE_MODEL,
        SET_TIRE_SIZE,
        GET_TIRE_SIZE,
        SET_TIRE_ID,
        GET_TIRE_ID,//50
        SET_START_FLASH,
        SET_RECEIVER_ID,
        GET_RECEIVER_ID,
        SET_DRIVER_ID,
        SET_STOP_FLASH //55
    }

    @Override
    public byte[] getHWVersion() {
        Command command = new Command(Commands.GET_HW_VERSION);
        return command.getByteArray();
    }

    @Override
    public byte[] setLearnMode(int mode) {
        Command command = new Command(Commands.SET_LEARNING_MODE);
        // The cast keeps only the low 8 bits, so a mode of 256 is sent as 0.
        command.put((byte)mode);
        return command.getByteArray();
    }

    @Override
    public byte[] getSensorId(int index) {
        Command command = new Command(Commands.GET_SENSOR_ID);
        command.put((byte)index);
        return command.getByteArray();
    }

    /**
     * Payload is the index byte followed by the id packed as hex; an odd-length id gets a leading
     * zero, so "ABC" is sent as 0x0A 0xBC, and any non-hex character makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public byte[] setSensorID(int index, String id) {
        Command command = new Command(Commands.SET_SENSOR_ID);
        command.put((byte)index);
        command.putHexString(id);

        return command.getByteArray();
    }

    @Override
    public byte[] changeSensorPositionOlder(int from, int to) {
        return null;
    }

    @Override
    public byte[] getSensorInfo(int index) {
        Command command = new Command(Commands.GET_SENSOR_INFO);
        command.put((byte)index);
        return command.getByteArray();
    }
    @Override
    public byte[] getSensorInfo() {
        return null;
    }
    @Override
    public byte[] setAxleFormula(List<Integer> axleFormulas) {
        Command command = new Command(Commands.SET_AXLE_FORMULA);
        for (int i = 0; i < axleFormulas.size(); i++) {
            command.put(axleFormulas.get(i).byteValue());
        }
        return command.getByteArray();
    }

    @Override
    public byte[] getAxleFormula() {
        Command command = new Command(Commands.GET_AXLE_FORMULA);
        return command.getByteArray();
    }

    @Override
    public byte[] setChangePosition(int sensorSerialNumber, int newPosition, int option, boolean clearPresets) {
        Command command = new Command(Commands.SET_CHANGE_POSITION);
        command.put((byte)newPosition);
        command.put((byte)option);
        command.put((byte)(clearPresets ? 1 : 0));
        return command.getByteArray();
    }

    /**
     * Same layout as setAxleFormula: one truncated byte per list entry; setPressureMax and
     * setTemperatureMax below follow it with their own command codes.
     */
    @Override
    public byte[] setPressureMin(List<Integer> pressure) {
        Command command = new Command(Commands.SET_PRESSURE_MIN);
        for (int i = 0; i < pressure.size(); i++) {
            command.put(pressure.get(i).byteValue());
        }
        return command.getByteArray();
    }

    @Override
    public byte[] setPressureMax(List<Integer> pressure) {
        Command command = new Command(Commands.SET_PRESSURE_MAX);
        for (int i = 0; i < pressure.size(); i++) {
            command.put(pressure.get(i).byteValue());
        }
        return command.getByteArray();
    }

    @Override
    public byte[] setTemperatureMax(List<Integer> temper) {
        Command command = new Command(Commands.SET_TEMPERATURE_MAX);
        for (int i = 0; i < temper.size(); i++) {
            command.put(temper.get(i).byteValue());
        }
        return command.getByteArray();
    }


    /**
     * Builds the same GET_PRESSURE_MIN frame as getAxlePressureMin; the two max getters below
     * likewise match getAxlePressureMax and getAxleTemperatureMax.
     */
    public byte[] getPressureMin() {
        Command command = new Command(Commands.GET_PRESSURE_MIN);
        return command.getByteArray();
    }

    public byte[] getPressureMax() {
        Command command = new Command(Commands.GET_PRESSURE_MAX);
        return command.getByteArray();
    }

    public byte[] getTemperatureMax() {
        Command command = new Command(Commands.GET_TEMPERATURE_MAX);
        return command.getByteArray();
    }

    @Override
    public byte[] setBluetoothName(String name) {
        Command command = new Command(Commands.SET_BT_NAME);
        byte[] bytes = name.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            command.put(bytes[i]);
        }
        return command.getByteArray();
    }
    @Override
    public byte[] setBTNameRemote(String name) {
        return null;
    }

    @Override
    public byte[] setBTNambRemote(String name) {
        return null;
    }

    @Override
    public byte[] setReceiverID(int id) {
        Command command = new Command(Commands.SET_RECEIVER_ID);
        // Integer.toHexString treats the id as unsigned and the call pads it to at least 4 digits:
        // id 26 gives "001a", sent as 0x00 0x1A, while a negative id gives 8 digits and so 4
        // bytes.
        command.putHexString(Integer.toHexString(id), 4);
        return command.getByteArray();
    }

    @Override
    public byte[] checkPinCode(String pinCode) {
        Command command = new Command(Commands.CHECK_PIN_CODE);
        byte[] bytes = pinCode.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            command.put(bytes[i]);
        }
        return command.getByteArray();
    }

    @Override
    public byte[] setPinCode(String pinCode) {
        Command command = new Command(Commands.SET_PIN_CODE);
        byte[] bytes = pinCode.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            command.put(bytes[i]);
        }
        return command.getByteArray();
    }

    @Override
    public byte[] setWorkMode(int mode) {
        Command command = new Command(Commands.SET_WORK_MODE);
        command.put((byte)mode);
        return command.getByteArray();
    }

    @Override
    public byte[] getWorkMode() {
        Command command = new Command(Commands.GET_WORK_MODE);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer1SettingsConnectV2(int useTS, int allowedTPS, int autolearnMode) {
        Command command = new Command(Commands.SET_TRAILER1_SETTINGS);
        command.put((byte)useTS);
        command.put((byte)allowedTPS);
        command.put((byte)autolearnMode);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailerSettingsConnect(int useTS, int allowedTPS, int autolearnMode) {
        return null;
    }

    @Override
    public byte[] setTrailerConnect(String id) {
        return null;
    }

    @Override
    public byte[] setTrailerNumber(String number) {
        return null;
    }

    @Override
    public byte[] getTrailerNames() {
        return null;
    }

    @Override
    public byte[] getTrailerIdConnected() {
        return null;
    }

    @Override
    public byte[] getAxlePressureMin() {
        Command command = new Command(Commands.GET_PRESSURE_MIN);
        return command.getByteArray();
    }

    @Override
    public byte[] getAxlePressureMax() {
        Command command = new Command(Commands.GET_PRESSURE_MAX);
        return command.getByteArray();
    }

    @Override
    public byte[] getAxleTemperatureMax() {
        Command command = new Command(Commands.GET_TEMPERATURE_MAX);
        return command.getByteArray();
    }

    @Override
    public byte[] getTrailer1Settings() {
        Command command = new Command(Commands.GET_TRAILER1_SETTINGS);
        return command.getByteArray();
    }

    @Override
    public byte[] getTrailer1AxleFormula() {
        Command command = new Command(Commands.GET_TRAILER1_AXLE_FORMULA);
        return command.getByteArray();
    }

    @Override
    public byte[] getTrailer1Id() {
        Command command = new Command(Commands.GET_TRAILER1_ID);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer2SettingsConnectV2(int useTS, int allowedTPS, int autolearnMode) {
        Command command = new Command(Commands.SET_TRAILER2_SETTINGS);
        command.put((byte)useTS);
        command.put((byte)allowedTPS);
        command.put((byte)autolearnMode);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer1ConnectV2(String connect) {
        Command command = new Command(Commands.SET_TRAILER1_ID);
        command.putHexString(connect, TRAILER_ID_LENGTH);
        return command.getByteArray();
    }


    @Override
    public byte[] setTrailer2ConnectV2(String connect) {
        Command command = new Command(Commands.SET_TRAILER2_ID);
        command.putHexString(connect, TRAILER_ID_LENGTH);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer3ConnectV2(String connect) {
        return null;
    }

    @Override
    public byte[] setTrailer3SettingsConnectV2(int useTS, int allowedTPS, int autolearnMode) {
        return null;
    }

    @Override
    public byte[] setTrailer1NameV2(long name1, long name2) {
        Command command = new Command(Commands.SET_TRAILER1_NAME);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer2NameV2(long name1, long name2) {
        Command command = new Command(Commands.SET_TRAILER2_NAME);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer3NameV2(long name1, long name2) {
        return null;
    }

    @Override
    public byte[] setTrailer1MacV2(String mac) {
        Command command = new Command(Commands.SET_TRAILER1_MAC);
        // The mac must be bare hex digits; a separator such as ':' ends up inside a digit pair and
        // makes Integer.parseInt throw NumberFormatException.
        command.putHexString(mac);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer2MacV2(String mac) {
        // Delegates to setTrailer2MavV2, which builds the SET_TRAILER2_MAC frame.
        return setTrailer2MavV2(mac);
    }

    @Override
    public byte[] setTrailer2MavV2(String mac) {
        Command command = new Command(Commands.SET_TRAILER2_MAC);
        command.putHexString(mac);
        return command.getByteArray();
    }

    @Override
    public byte[] setTrailer3MacV2(String mac) {
        return null;
    }


    @Override
    public byte[] setReset() {
        Command command = new Command(Commands.SET_RESET_MODE);
        return command.getByteArray();
    }

    @Override
    public byte[] setTireBrand(int sensorSerialNumber, long name1, long name2) {
        Command command = new Command(Commands.SET_TIRE_BRAND);
        command.put((byte)sensorSerialNumber);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);
        return command.getByteArray();
    }

    @Override
    public byte[] setTireModel(int sensorSerialNumber, long name1, long name2) {
        Command command = new Command(Commands.SET_TIRE_MODEL);
        command.put((byte)sensorSerialNumber);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);

        return command.getByteArray();
    }

    @Override
    public byte[] setTireSize(int sensorSerialNumber, long name1, long name2) {
        Command command = new Command(Commands.SET_TIRE_SIZE);
        command.put((byte)sensorSerialNumber);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);

        return command.getByteArray();
    }

    @Override
    public byte[] setTireID(int sensorSerialNumber, long serialNumberFrom, long serialNumberTo) {
        Command command = new Command(Commands.SET_TIRE_ID);
        command.put((byte)sensorSerialNumber);
        String name = longToString(serialNumberFrom, 12) + longToString(serialNumberTo, 12);
        command.putHexString(name);

        return command.getByteArray();
    }

    @Override
    public byte[] startFlash() {
        Command command = new Command(Commands.SET_START_FLASH);
        return command.getByteArray();
    }

    @Override
    public byte[] stopFlash() {
        Command command = new Command(Commands.SET_STOP_FLASH);
        return command.getByteArray();
    }

    @Override
    public byte[] getInfo() {
        return null;
    }

    @Override
    public byte[] getTireInfo(Context context, int index) {
        Truck truck = Truck.get(context);
        int tireCount = truck.getTireCount();
        for (int i = 0; i < tireCount; i++) {
            CommandManager.get(context).addCommand(getTireBrand(i));
            CommandManager.get(context).addCommand(getTireModel(i));
            CommandManager.get(context).addCommand(getTireSize(i));
            CommandManager.get(context).addCommand(getTireID(i));
        }
        return null;
    }

    @Override
    public byte[] getTrailerIDConnected() {
        return null;
    }
    @Override
    public byte[] getTrailer2IDConnected() {
        return null;
    }
    @Override

    public byte[] setVehicleName(long name1, long name2) {
        Command command = new Command(Commands.SET_VEHICLE_NAME);
        String name = longToString(name1, 12) + longToString(name2, 12);
        command.putHexString(name);

        return command.getByteArray();
    }

    @Override
    public byte[] getVehicleName() {
        Command command = new Command(Commands.GET_VEHICLE_NAME);
        return command.getByteArray();
    }

    @Override
    public byte[] getMac() {
        Command command = new Command(Commands.GET_MAC);
        return command.getByteArray();
    }

    @Override
    public byte[] getTrailer2Names() {
        return null;
    }

    @Override
    public byte[] getTrailer2Settings() {
        return null;
    }

    @Override
    public byte[] getTrailer3Settings() {
        return null;
    }

    @Override
    public byte[] getTrailerName() {
        // Queries the name of trailer 1.
        Command command = new Command(Commands.GET_TRAILER1_NAME);
        return command.getByteArray();
    }

    @Override
    public byte[] getTrailerMac() {
        Command command = new Command(Commands.GET_TRAILER1_MAC);
        return command.getByteArray();
    }

    @Override
    public byte[] getTireBrand(int sensorSerialNumber) {
        Command command = new Command(Commands.GET_TIRE_BRAND);
        command.put((byte)sensorSerialNumber);
        return command.getByteArray();
    }

    @Override
    public byte[] getTireModel(int sensorSerialNumber) {
        Command command = new Command(Commands.GET_TIRE_MODEL);
        command.put((byte)sensorSerialNumber);
        return command.getByteArray();
    }

    @Override
    public byte[] getTireSize(int sensorSerialNumber) {
        Command command = new Command(Commands.GET_TIRE_SIZE);
        command.put((byte)sensorSerialNumber);
        return command.getByteArray();
    }

    @Override
    public byte[] getTireID(int sensorSerialNumber) {
        Command command = new Command(Commands.GET_TIRE_ID);
        command.put((byte)sensorSerialNumber);
        return command.getByteArray();
    }

    // Hex representation of the value, left-padded with zeros to the given length
    private static String longToString(long value, int length) {
        // Long.toHexString gives lowercase unsigned digits, so 255 with length 12 becomes
        // "0000000000ff"; a result already longer than length is returned unchanged, and any
        // negative value gives 16 digits.
        String result = Long.toHexString(value);
        while (result.length() < length) {
            result = "0" + result;
        }
        return result;
    }

    @Override
    public byte[] setDriverId(int id) {
        Command command = new Command(Commands.SET_DRIVER_ID);
        // ByteBuffer writes big-endian by default, so id 258 becomes the four payload bytes 00 00
        // 01 02.
        byte[] bytes = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(id).array();
        for (byte aByte : bytes) {
            command.put(aByte);
        }
        return command.getByteArray();

    }

    /**
     * Collects the payload of one command as boxed bytes; getByteArray then frames them with the
     * header, code, length and checksum.
     */
    private static class Command {

        private byte command;
        private ArrayList<Byte> byteArray;

        public Command(Commands command) {
            // The ordinal is narrowed to one byte; this is the command code written into the frame
            // and the checksum.
            this.command = (byte)command.ordinal();
            byteArray = new ArrayList<>();
        }

        public void put(Byte value) {
            byteArray.add(value);
        }

        /**
         * Appends the string's bytes in the platform default charset, without hex decoding.
         */
        public void put(String value) {
            byte[] bytes = value.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                byteArray.add(bytes[i]);
            }
        }

        public void putHexString(String value) {
            // An odd-length string gets one leading zero so the digits pair up: "ABC" becomes
            // "0ABC" and adds 0x0A 0xBC; an empty string adds nothing.
            while (value.length() % 2 != 0) {
                value = "0" + value;
            }
            for (int i = 0; i < value.length(); i += 2) {
                byteArray.add(getDigit(value.charAt(i), value.charAt(i + 1)));
            }
        }

        public void putHexString(String value, int maxSymbols) {
            // Pads only up to maxSymbols and never cuts a longer value; the final length must be
            // even, or charAt(i + 1) throws StringIndexOutOfBoundsException on the last pair.
            while (value.length() < maxSymbols) {
                value = "0" + value;
            }
            for (int i = 0; i < value.length(); i += 2) {
                byteArray.add(getDigit(value.charAt(i), value.charAt(i + 1)));
            }
        }


        private byte getDigit(char nibbleHi, char nibbleLo) {
            String str = new String(new char[] { nibbleHi, nibbleLo });
            // parseInt accepts upper- or lowercase digits and returns 0 to 255; the cast keeps the
            // bit pattern, so "FF" becomes the byte -1, which is 0xFF.
            return (byte) Integer.parseInt(str, 16);
        }

        // XOR of command code, payload length and every payload byte
        public byte getCheckSum() {
            // The length byte is part of the XOR: SET_LEARNING_MODE (code 1) with payload 0x02
            // gives 1 ^ 1 = 0, then 0 ^ 2 = 0x02.
            byte result = (byte)(command ^ (byte)byteArray.size());
            for (int i = 0; i < byteArray.size(); i++) {
                result = (byte)(result ^ byteArray.get(i));
            }
            return result;
        }

        // Frame: 0x55 0xAA, command, payload length, payload, checksum
        public byte[] getByteArray() {
            // The five extra bytes are the two header bytes, command code, length and checksum.
            // The length is stored in one byte, so the frame's length field holds payload sizes
            // only up to 255.
            ByteBuffer buf = ByteBuffer.allocate(byteArray.size() + 5);
            buf.put((byte)0x55);
            buf.put((byte)0xAA);
            buf.put(command);
            buf.put((byte)byteArray.size());
            for (int i = 0; i < byteArray.size(); i++) {
                buf.put(byteArray.get(i));
            }
            buf.put(getCheckSum());
            byte[] array = buf.array();
            // PIN code frames are not logged
            if (command != (byte)Commands.SET_PIN_CODE.ordinal()
                    && command != (byte)Commands.CHECK_PIN_CODE.ordinal()) {
                // Logs every byte as two uppercase hex digits; getHWVersion's frame logs as
                // "55AA000000", since its code, length and checksum are all zero.
                String genString= "";
                for (byte t : array) {
                    genString += String.format("%02X", t);
                }
                Log.e("GETTING BYTES: ", genString);
            }
            return buf.array();
        }

    }
}
