/*
 * Collects byte chunks from the device, cuts them into hex-text frames that start with "55aa",
 * checks each frame's XOR checksum and dispatches it by its first byte. append_data is the entry
 * point. It appends the chunk to the data buffer, then findCommands either forwards a raw binary
 * frame straight to mServiceWork or lets findStrCommands fill the commands vector. parseCommands
 * then consumes and clears that vector. Sensor and trailer frames go to mServiceWork with the
 * position stored by setLatLon attached. Firmware-flash frames set static flags, so every mParser
 * instance sees the same values.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

public class mParser {
    /**
     * True once at least one frame in the current append_data call passed its checksum; it is
     * reset at the start of each call and returned from it.
     */
    private boolean data_received = false;
    private Context context;
    /**
     * Frames found in the current pass, each stored without its "55aa" marker; parseCommands
     * empties it after every pass.
     */
    private Vector<String> commands = new Vector<String>();

    /**
     * Input not yet consumed, kept between calls; after a text scan it holds nothing or the text
     * from the first remaining "55aa" marker.
     */
    private byte[] data = new byte[0];

    /**
     * Position attached to sensor and trailer frames; each is 0.0 until setLatLon is called.
     */
    double lat, lon, alt;

    //for reset flash command result
    private static boolean startToFlash = false;
    private static boolean readyToFlash = false;
    /**
     * Set together with readyToFlash when an error frame arrives, so code waiting only for
     * readyToFlash also stops on an error.
     */
    private static boolean errorToFlash = false;

    //for updating
    private static boolean updatingStarted = false;

    //mSensor major commands
    private static final int COM_SENSOR_INFO = 5;
    /**
     * Sensor and trailer info codes share one branch in parseCommands, which forwards them with
     * the current position.
     */
    private static final int COM_TRAILER1_INFO = 27;
    private static final int COM_TRAILER2_INFO = 28;
    private static final int COM_TRAILER3_INFO = 48;

    //firmware flashing responses
    private static final int COM_START_TO_FLASH = 39;
    private static final int COM_READY_TO_FLASH = 40;
    private static final int COM_ERROR_TO_FLASH = 41;
    private static final int COM_AFTER_HW_UPDATE = 0x2a;


    public mParser(Context c) {
        this.context = c;
    }

    public boolean isStartToFlash() {
        return startToFlash;
    }

    public static void setStartToFlash(boolean startToFlash) {
        mParser.startToFlash = startToFlash;
    }

    public boolean isReadyToFlash() {
        return readyToFlash;
    }

    public static void setReadyToFlash(boolean readyToFlash) {
        mParser.readyToFlash = readyToFlash;
    }

    public boolean isErrorToFlash() {
        return errorToFlash;
    }

    public void setErrorToFlash(boolean errorToFlash) {
        mParser.errorToFlash = errorToFlash;
    }

    /**
     * Builds a new array holding the leftover bytes followed by the chunk, so a frame split across
     * chunks is parsed once complete; for example, 3 leftover bytes plus a 20-byte chunk give a
     * 23-byte buffer.
     */
    public boolean append_data(byte[] value) {
        // Reset before parsing so the return value reflects only frames dispatched in this call.
        data_received = false;
        ByteBuffer temp = ByteBuffer.allocate(data.length + value.length);
        temp.put(data);
        temp.put(value);
        data = temp.array();
        return parse_data();
    }

    private boolean parse_data() {
        findCommands();
        parseCommands();
        return data_received;
    }

    public void setLatLon(double lat, double lon, double alt) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    // Splits the buffered hex text into "55aa"-prefixed commands; an incomplete last frame stays in
    // the buffer for the next chunk, anything else is cleared afterwards
    private void findStrCommands() {
        // Bytes are read as text in the platform default charset; the scan below works on hex
        // characters.
        String temp = new String(data, 0, data.length);

        while (temp.length() > 0) {
            int com_beg = temp.indexOf("55aa");
            // Searched from com_beg + 1, so this is the following marker; its distance checks the
            // declared length of the current frame.
            int com_beg_next = temp.indexOf("55aa", com_beg + 1);
            int length = temp.length();
            // A frame needs the 4-character marker plus the command and length pairs, so at least
            // com_beg + 8 characters.
            if (com_beg == -1 || length < com_beg + 8) {
                break;
            }
            int commandStart = com_beg + 4;
            // The second hex pair after the marker is the length; a non-hex pair drops the text up
            // to and including this marker.
            int payloadLength = parseHexByte(temp.substring(commandStart + 2, commandStart + 4));
            if (payloadLength < 0) {
                Log.d("trailer", "remove string=" + temp.substring(0, com_beg + 4));
                temp = temp.substring(com_beg + 4, length);
                continue;
            }
            // Command, length and checksum take 6 characters, and the length value is added as a
            // character count. Example: length "04" at commandStart 4 gives com_end 14, a
            // 10-character frame.
            int com_end = commandStart + payloadLength + 6;
            // With another marker present, the distance between markers must equal the frame plus
            // its 4-character marker; in the example a next marker at 10 instead of 14 drops
            // characters 0 to 10.
            if (com_beg_next - com_beg != com_end - commandStart + 4 && com_beg_next != -1) {
                Log.d("trailer", "remove string=" + temp.substring(0, com_beg_next));
                temp = temp.substring(com_beg_next, length);
                continue;
            }
            // An incomplete trailing frame ends the scan and is kept below for the next chunk.
            if (length < com_end) {
                break;
            }
            // The stored frame begins with the command pair and ends with the checksum pair.
            commands.add(temp.substring(commandStart, com_end));
            // A frame equal to this fixed text also discards everything after it instead of
            // scanning on.
            if (temp.substring(commandStart, com_end)
                    .equals("0e55aa0b060000000d55aa050c00ffffffff000955aa050c01ffffffff000855aa050c0200964bff002955aa050")) {
                temp = "";
            } else {
                temp = temp.substring(com_end, length);
            }
        }

        // Text before the first remaining marker, or all of it when none is left, is discarded;
        // "xx55aa05" keeps "55aa05".
        int rest = temp.indexOf("55aa");
        data = rest == -1 ? new byte[0] : temp.substring(rest).getBytes();
        Log.e("mParser", "commandsFound");
    }

    /**
     * A buffer whose first raw bytes are 0x55 0xAA is sent whole, minus those two bytes, as
     * "byteCommand" with no length or checksum check, and is then emptied. Hex text cannot match,
     * because its first character '5' is byte 0x35. Buffers of 0 or 1 byte go to the text scan.
     */
    private void findCommands() {
        if (data.length > 1) {
            if (data[0] == 0x55 && data[1] == (byte) 0xaa) {
                byte[] value = Arrays.copyOfRange(data, 2, data.length);
                // From Android O (API 26) a background app must start the service with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(
                            new Intent(context, mServiceWork.class)
                                    .putExtra("byteCommand", value));
                } else {
                    context.startService(
                            new Intent(context, mServiceWork.class)
                                    .putExtra("byteCommand", value));
                }
                data = new byte[0];
            } else {
                findStrCommands();
            }
        } else {
            findStrCommands();
        }

    }

    /**
     * Each frame is dispatched on its first hex pair only if its checksum matches; a failing frame
     * is skipped without logging. Any dispatched frame sets data_received. Clearing the vector at
     * the end keeps frames from being handled twice.
     */
    private void parseCommands() {
        for (int i = 0; i < commands.size(); i++) {

            if (checkSum(commands.elementAt(i))) {
                String command = commands.elementAt(i);

                switch (parseHexByte(command.substring(0, 2))) {
                    case COM_SENSOR_INFO:
                    case COM_TRAILER1_INFO:
                    case COM_TRAILER2_INFO:
                    case COM_TRAILER3_INFO:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(
                                    new Intent(context, mServiceWork.class)
                                            .putExtra("command", command)
                                            .putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", alt));
                        } else {
                            context.startService(
                                    new Intent(context, mServiceWork.class)
                                            .putExtra("command", command)
                                            .putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", alt));
                        }
                        break;

                    case COM_START_TO_FLASH:
                        // The update screen opens only for the first start frame while
                        // updatingStarted is false; later start frames only set the flags again.
                        if (!isUpdatingStarted()) {
                            startActivityUpdateFirmware();
                        }
                        setStartToFlash(true);
                        setUpdatingStarted(true);
                        break;

                    case COM_READY_TO_FLASH:
                        // The two pairs after command and length, characters 4 to 8, cut short
                        // when the frame is shorter.
                        String result = command.substring(4, Math.min(8, command.length()));
                        setReadyToFlash(true);
                        Log.i("FlashResponse", "pass " + result);
                        break;

                    case COM_ERROR_TO_FLASH:
                        result = command.substring(4, Math.min(8, command.length()));
                        setErrorToFlash(true);
                        setReadyToFlash(true);
                        Log.e("FlashResponse", "error " + result);
                        break;
                    case COM_AFTER_HW_UPDATE:
                        receiverVersionUpdated(context);
                        break;
                    // Any other command code is forwarded without the position.
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(
                                    new Intent(context, mServiceWork.class)
                                            .putExtra("command", command));
                        } else {
                            context.startService(
                                    new Intent(context, mServiceWork.class)
                                            .putExtra("command", command));
                        }
                }
                data_received = true;
            }
        }
        commands.clear();
    }

    /**
     * The parameter shadows the field; this stops mService, not mServiceBLE.
     */
    private void receiverVersionUpdated(Context context) {
        Log.e("closeService", "closeServicemParser");
        context.stopService(new Intent(context, mService.class));
    }

    private void startActivityUpdateFirmware() {
        mService.isSendCheckPinCode = false;

        Context c = context.getApplicationContext();
        Intent i = new Intent(c, FragmentActivityUpdateFirmware.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void setUpdatingStarted(boolean updatingStarted) {
        mParser.updatingStarted = updatingStarted;
    }

    public static boolean isUpdatingStarted() {
        return updatingStarted;
    }

    /**
     * Returns 0 to 255 for exactly two hex digits and -1 otherwise, so callers test for a negative
     * value instead of catching NumberFormatException: "0c" gives 12, "0g" and "abc" give -1.
     */
    private static int parseHexByte(String s) {
        if (s.length() != 2 || Character.digit(s.charAt(0), 16) < 0 || Character.digit(s.charAt(1), 16) < 0) {
            return -1;
        }
        return Integer.parseInt(s, 16);
    }

    /**
     * XORs every hex pair but the last and compares the result with the last pair. Example:
     * "0c020e" XORs 0x0c and 0x02 to 0x0e, which matches the final "0e".
     */
    private boolean checkSum(String str) {
        boolean result = false;
        if (str.length() < 2 || parseHexByte(str.substring(0, 2)) < 0) {
            return false;
        }
        int sumControl = 0;
        for (int i = 0; i < (str.length() - 2) / 2; i++) {
            String s = str.substring(i * 2, i * 2 + 2);
            try {
                // A non-hex pair is logged and fails the check.
                sumControl = sumControl ^ Integer.decode("0x" + s);
            } catch (Exception e) {
                Log.e("check_sum err", new String(data, 0, data.length));
                return false;
            }
        }
        // A value below 16 yields one character, so it is padded to two; an XOR of bytes never
        // exceeds 0xff, so it never yields more than two.
        String s = Integer.toHexString(sumControl);

        if (s.length() - 2 == -1 && s.length() == 1) {
            s = "0" + s;
        } else s = s.substring(s.length() - 2, s.length());

        int a = Integer.parseInt(s.substring(s.length() - 2, s.length()), 16);
        // b is -1 when the final pair is not hex, and a is never negative, so such a frame fails.
        int b = parseHexByte(str.substring(str.length() - 2, str.length()));
        if (a == b) {
            result = true;
        }

        return result;
    }

    /**
     * Byte form of the same rule: XOR of all bytes but the last must equal the last; {0x05, 0x03,
     * 0x06} passes because 5 ^ 3 = 6. An empty array throws ArrayIndexOutOfBoundsException at
     * bytes[length].
     */
    private boolean checkSum(byte[] bytes) {
        boolean result = false;
        byte sumControl = 0;
        int length = bytes.length - 1;
        byte inputSum = bytes[length];

        for (int i = 0; i < bytes.length - 1; i++) {
            sumControl ^= bytes[i];
        }
        if (sumControl == inputSum) {
            result = true;
        }
        return result;
    }
}
