/*
 * Decodes one framed reply from the receiver (command, length, body bytes and checksum) and
 * applies it to the app's state. handle checks an XOR checksum and, only on a match, switches on
 * the command to a handler. The handler parses the body and writes to the Truck, Trailer and
 * Trailer2 singletons, PrefStatic preferences, mServiceWork and the database, or it sends
 * broadcasts and queues outgoing commands through CommandManager. Each handle call clears
 * messageID, toastMessageID and crcOk, so callers read them after handle returns and before the
 * next call. The flasher and the found-trailer list live on the instance across calls, so
 * READY_TO_FLASH depends on an earlier START_TO_FLASH handled by the same object.
 */
package com.sydaro.tktpms.Handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydaro.tktpms.CommandManager;
import com.sydaro.tktpms.DBHelper;
import com.sydaro.tktpms.DataChopper;
import com.sydaro.tktpms.DateHelper;
import com.sydaro.tktpms.Flasher;
import com.sydaro.tktpms.FragmentActivityUpdateFirmware;
import com.sydaro.tktpms.IncludeFile;
import com.sydaro.tktpms.NewSensor;
import com.sydaro.tktpms.NewTrailerV2;
import com.sydaro.tktpms.PrefStatic;
import com.sydaro.tktpms.R;
import com.sydaro.tktpms.Response.ParserResponseTK2V1;
import com.sydaro.tktpms.Trailer;
import com.sydaro.tktpms.Trailer2;
import com.sydaro.tktpms.Truck;
import com.sydaro.tktpms.TruckAxle;
import com.sydaro.tktpms.TruckAxleTire;
import com.sydaro.tktpms.mParser;
import com.sydaro.tktpms.mService;
import com.sydaro.tktpms.mServiceBlackBox;
import com.sydaro.tktpms.mServiceWork;

import features.TrailerBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Holds per-call results (crcOk, messageID, toastMessageID) next to objects kept across calls
 * (mFlasher, trailer), so one instance is meant to see the whole stream of replies in order.
 */
public class ParserResponseHandler {
    /**
     * These lengths are passed to getHexStrFromBody as exclusive end indexes, not byte counts, so
     * 2 here means body bytes 0 and 1.
     */
    private static final int RECEIVER_ID_LEN = 2;
    private static final int SENSOR_ID_LEN = 4;
    /**
     * Used with start index 1, so it covers body bytes 1 to 11; the tire handlers then read only
     * the first 18 hex digits (9 bytes) of that range.
     */
    private static final int TIRE_BRAND_LEN = 12;
    private static final int VEHICLE_NAME_LEN = 6;
    private static final int TRAILER_NAME_LEN = 12;
    private static final int MAC_LEN = 6;
    private static final int TRAILER_ID_LEN = 6;
    /**
     * Index of the body byte in a found-sensor reply that holds the learning pressure;
     * handleFoundSensorID needs the body to be longer than this index.
     */
    private static final int SENSOR_LEARNING_PRESSURE_POS = 5;
    private static final int TRAILER_AXLE_FORMULA_LEN = 4;

    /**
     * Created on START_TO_FLASH and reused by every later READY_TO_FLASH to fetch the next
     * firmware block and check progress.
     */
    private Flasher mFlasher;
    private Context context;
    private ParserResponseTK2V1 response;
    /**
     * Created on the first found-trailer reply and then kept, so every later trailer is added to
     * the same object and the whole accumulated list is broadcast each time.
     */
    private NewTrailerV2 trailer = null;

    /**
     * Reset to false at the start of every handle call and set only by checkCRC.
     */
    private boolean crcOk = false;
    /**
     * Outputs for the caller: a message id and a string resource id for a toast; each is null
     * unless the handled command set it.
     */
    private Integer messageID = null;
    private Integer toastMessageID = null;

    private NewSensor sensor = null;

    /**
     * Clears the previous call's outputs, stores the response (a null response throws), computes
     * the checksum and dispatches only when it matches; a bad checksum is logged and nothing else
     * changes.
     */
    public void handle(Context context, ParserResponseTK2V1 response) throws Exception {
        this.context = context;
        // The reset happens before the null check, so after an exception the getters return null
        // and isCrcOk returns false instead of showing stale results.
        messageID = null;
        toastMessageID = null;
        crcOk = false;

        if (response != null) {
            this.response = response;
        } else {
            throw new Exception("response not found");
        }
        checkCRC();
        if (isCrcOk()) {
            handleCommand();
        } else {
            Log.e("ParserResponseHandler", "WRONG CRC!");
        }
    }

    public boolean isCrcOk() {
        return crcOk;
    }

    public Integer getToastMessageID() {
        return toastMessageID;
    }

    public Integer getMessageID() {
        return messageID;
    }


    /**
     * Builds one string of two uppercase hex digits per byte for the log; a Byte formatted with
     * %02X is printed unsigned, so bytes {0x01, (byte) 0xAB} give "01AB".
     */
    private void printBytesAsHex(byte[] c) {
        String s = "";
        for (int j = 0; j < c.length; j++) {
            s = s + String.format("%02X", c[j]);
        }
        Log.e("printBytesAsHex: ", s);
    }

    // CRC is the XOR of the command ordinal, the length and all body bytes
    private void checkCRC() {
        // crc is a byte, so each compound XOR keeps only the low 8 bits of the ordinal and the
        // length. Example: ordinal 3, length 2, body {0x10, 0x20} gives 3^2 = 0x01, then 0x11,
        // then 0x31, and crcOk is true only if response.crc equals 0x31.
        byte crc = 0;
        crc ^= response.command.ordinal();
        crc ^= response.length;
        for (int i = 0; i < response.body.length; i++) {
            crc ^= response.body[i];
        }
        crcOk = crc == response.crc;
    }

    /**
     * Logs the command name and body, then runs the matching handler; BOX_RESET, MAC, RF_STATUS
     * and GOT_DRIVER_ID are only logged, and an unknown command logs "ERROR".
     */
    private void handleCommand() {
        Log.i("printBytesAsHex: ", response.command.toString());
        printBytesAsHex(response.body);

        switch (response.command) {
            case BOX_RESET: {
                Log.i("handleCommand", "BOX_RESET");
                break;
            }
            case SENSOR_INFO: {
                handleSensorInfo();
                break;
            }
            case P_MIN: {
                setPressureMin();
                break;
            }
            case P_MAX: {
                setPressureMax();
                break;
            }
            case T_MAX: {
                setTemperatureMax();
                break;
            }
            case TIRE_SIZE: {
                handleTireSize();
                break;
            }
            case TIRE_MODEL: {
                handleTireModel();
                break;
            }
            case TIRE_BRAND: {
                handleTireBrand();
                break;
            }
            case RECEIVER_ID: {
                setReceiverID();
                break;
            }
            case SEND_STATUS_COMMAND: {
                handleStatusCommand();
                break;
            }
            case MAC: {
                String sTmp = "";
                // Bounded by both the declared length and the real body size, so a length field
                // larger than the body cannot index past it.
                for (int j = 0; j < response.length && j < response.body.length; j++) {
                    sTmp = sTmp + String.format("%02X", response.body[j]);
                }
                Log.i("handleCommand", "MAC: " + sTmp);
                break;
            }
            case FOUND_SENSOR_ID: {
                handleFoundSensorID();
                break;
            }
            case FOUND_TRAILER: {
                handleFoundTrailer();
                break;
            }
            case HW_VERSION: {
                setHWVersion();
                break;
            }
            case VEHICLE_MODE: {
                handleVehicleMode();
                break;
            }
            case VEHICLE_NAME: {
                handleVehicleName();
                break;
            }
            case TRAILER1_FORMULA: {
                handleTrailer1Formula();
                break;
            }
            case TRAILER2_FORMULA: {
                handleTrailer2Formula();
                break;
            }
            case TRAILER1_NAME: {
                handleTrailer1Name();
                break;
            }
            case TRAILER2_NAME: {
                handleTrailer2Name();
                break;
            }
            case TRAILER1_ID: {
                handleTrailer1ID();
                break;
            }
            case TRAILER2_ID: {
                handleTrailer2ID();
                break;
            }
            case TRAILER1_MAC: {
                handleTrailer1Mac();
                break;
            }
            case TRAILER2_MAC: {
                handleTrailer2Mac();
                break;
            }
            case TRAILER1_SETTINGS: {
                handleTrailer1Settings();
                break;
            }
            case TRAILER2_SETTINGS: {
                handleTrailer2Settings();
                    break;
            }
            case AXLE_FORMULA_TYPE: {
                setAxleFormula();
                // Requests tire info after every axle-formula reply, including replies that
                // setAxleFormula rejected or that changed nothing.
                CommandManager.get(context).askTiresInfo();
                break;
            }
            case TIRE_ID: {
                handleTireID();
                break;
            }
            case RF_STATUS: {
                String sTmp = "";
                for (int j = 0; j < response.length && j < response.body.length; j++) {
                    sTmp = sTmp + String.format("%02X", response.body[j]);
                }
                Log.i("handleCommand", "RF_STATUS: " + sTmp);
                break;
            }
            case SENSOR_ID: {
                handleSensorID();
                break;
            }
            case TRAILER2_SENSOR_INFO: {
                handleTrailer2SensorInfo();
                break;
            }
            case TRAILER1_SENSOR_INFO: {
                handleTrailer1SensorInfo();
                break;
            }
            //region FLASH
            case START_TO_FLASH: {
                // Opens the firmware update screen only if mParser reports that no update has
                // started yet, so repeated start replies do not stack screens.
                if (!mParser.isUpdatingStarted()) startActivityUpdateFirmware();
                
                String strBlock = PrefStatic.getFirmware(context);
                // With no stored firmware string nothing is flashed and mFlasher keeps its earlier
                // value, which READY_TO_FLASH would then use.
                if (strBlock.equals("")) break;
                // A fresh Flasher is built from the stored firmware on each start; its first block
                // is converted to a framed command and queued so the device can answer
                // READY_TO_FLASH.
                mFlasher = new Flasher(context, strBlock);
                mFlasher.startFlash();
                strBlock = mFlasher.getNewBlock(context);
                byte[] infoBlock = mFlasher.hexStringToByteArray55AA(context, strBlock);
                CommandManager.get(context).addCommand(infoBlock);
                break;
            }
            case READY_TO_FLASH: {
                // Each READY_TO_FLASH acknowledges one block: while the flasher still has blocks
                // it queues the next one and reports progress; once it is finished it queues the
                // stop command and reports 100 instead.
                if (mFlasher.isFlashProceed()) {
                    String strBlock = mFlasher.getNewBlock(context);
                    if (mService.delegateUpdateFirmwareProgress != null)
                        mService.delegateUpdateFirmwareProgress.updateProgress(mFlasher.getProcessStatus());
                    byte[] infoBlock = mFlasher.hexStringToByteArray55AA(context, strBlock);
                    CommandManager.get(context).addCommand(infoBlock);
                } else {
                    byte[] bytes = CommandManager.get(context).protocol.stopFlash();
                    if (mService.delegateUpdateFirmwareProgress != null)
                        mService.delegateUpdateFirmwareProgress.updateProgress(100);
                    CommandManager.get(context).addCommand(bytes);
                }
                break;
            }
            //endregion
            case GET_DRIVER_ID: {
                // The device asked for the driver id, so the stored id is wrapped by the protocol
                // and queued as a reply.
                handleGetDriverId();
                break;
            }
            case GOT_DRIVER_ID: {
                Log.i("ParserResponseHandler", "GOT_DRIVER_ID");
                break;
            }

            case PIN_CODE: {
                handlePinCode();
                break;
            }
            default:{
                Log.i("handleCommand", "ERROR");
            }
        }
    }

    /**
     * Clears the pin-check flag before the update screen opens. FLAG_ACTIVITY_NEW_TASK is needed
     * because startActivity is called from a context that may not be an Activity.
     */
    private void startActivityUpdateFirmware() {
        mService.isSendCheckPinCode = false;
        Intent i = new Intent(context.getApplicationContext(), FragmentActivityUpdateFirmware.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * size is an exclusive end index clamped to the body length, not a count; a start at or past
     * the end gives "". Example: body {00,11,22,33,44,55} with (1, 5) gives "11223344".
     */
    private String getHexStrFromBody(int startPos, int size) {
        String res = "";
        for (int i = startPos; (i < size) && (i < response.body.length); i++) {
            res = res + String.format("%02X", response.body[i]);
        }
        return res;
    }

    /**
     * Accepts 0 to size-1. Body bytes are signed, so any byte of 0x80 or above arrives negative
     * and is rejected.
     */
    private static boolean isIndexInRange(int index, int size) {
        return index >= 0 && index < size;
    }

    /**
     * Reads one AxleType ordinal per body byte, with response.length as the axle count. Example:
     * length 3 and body {0,1,1} on a truck with 2 axles sets the count to 3, then sets each axle
     * whose type differs. Saving, the preference flag, the message id and the server update happen
     * only if something changed.
     */
    private void setAxleFormula() {
        Log.i("handleCommand", "setAxleFormula");
        boolean changed = false;
        Truck truck = Truck.get(context);
        int newAxleCount = response.length;
        // A count larger than the body is rejected before anything is touched.
        if (newAxleCount < 0 || newAxleCount > response.body.length) return;
        int axleTypeCount = TruckAxle.AxleType.values().length;
        for (int j = 0; j < newAxleCount; j++) {
            // Every ordinal is validated before the first write, so one bad byte leaves the whole
            // truck scheme unchanged instead of half updated.
            if (!isIndexInRange(response.body[j], axleTypeCount)) return;
        }
        // The count is updated before the per-axle loop, which reads getAxles() at indexes up to
        // newAxleCount - 1.
        if (truck.getAxleCount() != newAxleCount) {
            truck.setAxleCount(newAxleCount);
            changed = true;
        }

        for (int j = 0; j < newAxleCount; j++) {
            byte type = response.body[j];
            if (truck.getAxles().get(j).getAxleTypeOrdinal() != type) {
                truck.setTruckAxleType(j, TruckAxle.AxleType.values()[type]);
                changed = true;
            }
        }
        if (changed) {
            truck.saveAxle();
            PrefStatic.setAxleSchemeUpdated(context, changed);
            messageID = IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED;

            // The database update and the black-box service start run only when mServiceWork
            // reports that the stored formula for this receiver differs.
            if (mServiceWork.checkNewDBAxleFormula(
                    PrefStatic.getReceiverMacID(context),
                    Truck.get(context).getAxles())) {
                mServiceWork.updateDBAxleFormula(
                        PrefStatic.getReceiverMacID(context),
                        Truck.get(context).getAxles());
                PrefStatic.setAxleSchemeUpdatedWeb(context, true);
                context.startService(new Intent(context, mServiceBlackBox.class)
                        .putExtra("MSG_MODE_SEND",
                                IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRUCK.ordinal()));
            }
        }
    }

    /**
     * body[0] of a status reply is an ordinal into this order, so reordering these constants
     * changes how replies decode; NO_SUCH_COMMAND is the fallback and has no case.
     */
    private enum StatusCommand {
        PIN_WRONG, PIN_RIGHT, BT_CHANGED, RESET_ENABLED, ENABLE_LEARNING_MODE, DISABLE_LEARNING_MODE, POSITION_CHANGED, RECEIVER_ID_SET, NO_SUCH_COMMAND
    }

    private void handleStatusCommand() {
        StatusCommand[] commands = StatusCommand.values();
        // An empty body or an out-of-range first byte maps to NO_SUCH_COMMAND, which matches no
        // case, so no toast is set.
        StatusCommand statusCommand =
                (response.body.length > 0 && isIndexInRange(response.body[0], commands.length))
                        ? commands[response.body[0]] : StatusCommand.NO_SUCH_COMMAND;
        switch (statusCommand) {
            case PIN_WRONG: {
                // Wrong and right PIN both reload the default command queue and clear the
                // pin-check flag; they differ only in the stored result and the toast.
                PrefStatic.setRightPinCode(context, false);
                toastMessageID = R.string.pin_code_wrong;
                CommandManager.get(context).loadDefaultCommands();
                mService.isSendCheckPinCode = false;
                break;
            }
            case PIN_RIGHT: {
                PrefStatic.setRightPinCode(context, true);
                toastMessageID = R.string.pin_code_right;
                CommandManager.get(context).loadDefaultCommands();
                mService.isSendCheckPinCode = false;
                break;
            }

            case BT_CHANGED: {
                toastMessageID = R.string.pin_bt_name_changed;
                break;
            }
            case RESET_ENABLED: {

                toastMessageID = R.string.pin_reset_mode_enabled;
                break;
            }
            case ENABLE_LEARNING_MODE: {
                toastMessageID = R.string.pin_learning_mode_enabled;
                break;
            }
            case DISABLE_LEARNING_MODE: {
                toastMessageID = R.string.pin_learning_mode_disabled;
                break;
            }
            case POSITION_CHANGED: {
                toastMessageID = R.string.pin_position_changed;
                // The swap is committed on the Truck model first, so the loop below reads
                // pressures already at their new positions.
                Truck.get(context).commitSwitchSensors();
                // the live readings follow, or mServiceWork copies them back over the swap
                for (int i = 0; i < Truck.get(context).getTireCount(); i++)
                    mServiceWork.getTruck().get(i).setPressure(Truck.get(context).getTires().get(i).getPressure());
                break;
            }
            case RECEIVER_ID_SET: {
                toastMessageID = R.string.pin_id_setted;
                break;
            }
        }
    }

    /**
     * Body layout: [0] sensor index, [1..2] big-endian pressure, [3] temperature plus 0x37, [4]
     * voltage, [5] alarm flags. Example: {02,00,FA,50,1E,00} gives sensor 2, pressure 250,
     * temperature 0x50-0x37 = 25, voltage 30, flags 0.
     */
    private void handleSensorInfo() {
        int sensorNumber, pressure, temperature, voltageInit, voltage, flags;
        String str = getHexStrFromBody(0, response.body.length);
        Log.d("command", str);
        // Replies under 6 bytes, or with a sensor index byte of 0x80 or above (negative as a
        // signed byte), are ignored.
        if (response.body.length < 6 || response.body[0] < 0) return;
        sensorNumber = response.body[0];
        pressure = ((response.body[1] & 0xFF) << 8) | (response.body[2] & 0xFF);
        temperature = ((response.body[3] & 0xFF) - 0x37);
        voltageInit = (response.body[4] & 0xFF);
        flags = (response.body[5] & 0xFF);
        // Pressure 65535 is given fixed values: flags 0 and temperature and voltage 200.
        if (pressure == 65535) {
            flags = 0;
            temperature = 200;
            voltage = 200;
        } else {
            voltage = voltageInit;
        }
        // Any temperature above 130, including the 200 set above, clears the alarm flags.
        if (temperature > 130) {
            flags = 0;
        }
        TruckAxleTire t = mServiceWork.getTruck().get(sensorNumber);
        // && binds tighter than ||, so this reads as (0 <= pressure < 511) or pressure == 65535;
        // other pressures leave the tire model unchanged.
        if (pressure >= 0 && pressure < 511 || pressure == 65535) {
            t.setPressure(pressure);
            t.setTemperature(temperature);
            t.setAlarm(flags);
            t.setVoltage(voltage);
        }
        // The measure is saved even when the values were not applied to the tire, and the tire's
        // current date value is passed along with it.
        long id = mServiceWork.saveMeasure(
                PrefStatic.getReceiverMacID(context),
                t.getDate(),
                sensorNumber,
                pressure, temperature, voltage, flags,
                0.0, 0.0, 0.0, -1, -1, false,0);

        // The id returned by saveMeasure becomes the tire's date, which is what the next reading
        // for this sensor passes to saveMeasure.
        mServiceWork.getTruck().get(sensorNumber).setDate(id);
    }

    /**
     * Needs at least 6 bytes: bytes 0 to 3 become the hex sensor id and byte 5 is read unsigned
     * and doubled as the learning pressure, so 0x64 gives 200; the new sensor is then broadcast.
     */
    private void handleFoundSensorID() {
        if (response.body.length <= SENSOR_LEARNING_PRESSURE_POS) return;
        String str = getHexStrFromBody(0, SENSOR_ID_LEN);
        NewSensor sensor = new NewSensor(context);
        sensor.addSensor((response.body[SENSOR_LEARNING_PRESSURE_POS] & 0xFF) << 1, str);
        Intent data = new Intent("com.sydaro.tktpms");
        data.putExtra("MESSAGE", IncludeFile.MESSAGE_NEW_SENSOR);
        data.putExtra("param_data", sensor);
        context.sendBroadcast(data);
    }

    /**
     * body[0] is the wheel index and bytes 1 to 4 are the hex sensor id; each id is stored on the
     * Truck and inserted into the database under the receiver MAC.
     */
    private void handleSensorID() {
        Truck t = Truck.get(context);
        byte wheelID = response.body[0];
        String str = getHexStrFromBody(1, 5);
        if (wheelID == 0) { // если пришел нулевой идентификатор, то необходимо очистить список IDs
            t.clearSensorId();
        }
        t.setSensorId(str);
        String mac = PrefStatic.getReceiverMac(context);
        DBHelper.getInstance(context).insertSensorId(mac, str, wheelID);
        // Only the reply for the last wheel (tire count - 1) can raise the sensor-id message, and
        // only when the easter-egg preference is on.
        if (wheelID == t.getTireCount() - 1)
            if (PrefStatic.isEasterEgg(context)) {
                messageID = IncludeFile.MESSAGE_DATA_SENSORS_ID;
            }
    }

    /**
     * The hex of the whole body is added to the shared trailer object before it is broadcast.
     */
    private void handleFoundTrailer() {
        if (trailer == null) trailer = new NewTrailerV2(context);
        String str = getHexStrFromBody(0, response.body.length);
        trailer.addTrailer(str);
        Intent data = new Intent("com.sydaro.tktpms");
        data.putExtra("MESSAGE", IncludeFile.MESSAGE_NEW_TRAILER_V2);
        data.putExtra("param_data", trailer);
        context.sendBroadcast(data);
    }

    /**
     * Stores the first body byte as the hardware version, still signed, and tells the version
     * delegate if one is registered.
     */
    private void setHWVersion() {
        byte hwVer = response.body[0];
        PrefStatic.setHwVersion(context, hwVer);
        if (mServiceWork.delegateUpdateVersion != null)
            mServiceWork.delegateUpdateVersion.updateVersion(hwVer);
    }

    /**
     * One byte per axle, read unsigned and doubled, so 0x32 gives a minimum of 100; only axles
     * whose value differs are written.
     */
    private void setPressureMin() {
        Truck truck = Truck.get(context);
        String str = getHexStrFromBody(0, response.body.length);
        Log.d("test pMin", str);
        int pressure;
        for (int i = 0; i < response.length && i < response.body.length; i++) {
            pressure = (response.body[i] & 0xFF) << 1;
            if (truck.getPressureMinAxle(i) != pressure)
                truck.setPressureMin(i, pressure);
        }
    }

    /**
     * Same layout and doubling as setPressureMin, applied to the per-axle maximum.
     */
    private void setPressureMax() {
        Truck truck = Truck.get(context);
        String str = getHexStrFromBody(0, response.body.length);
        Log.d("test pMin", str);
        int pressure;
        for (int i = 0; i < response.length && i < response.body.length; i++) {
            pressure = (response.body[i] & 0xFF) << 1;
            if (truck.getPressureMaxAxle(i) != pressure)
                truck.setPressureMax(i, pressure);
        }
    }

    /**
     * One byte per axle minus 55, so 0x91 (145) gives a maximum of 90.
     */
    private void setTemperatureMax() {
        Truck truck = Truck.get(context);
        String str = getHexStrFromBody(0, response.body.length);
        Log.d("test pMine", str);
        int temperature;
        for (int i = 0; i < response.length && i < response.body.length; i++) {
            temperature = ((response.body[i] & 0xFF) - 55);
            if (truck.getTemperatureMaxAxle(i) != temperature)
                truck.setTemperatureMax(i, temperature);
        }

        // обновить данные у сервере, если MAX или MIN значение изменено
        if (mServiceWork.checkNewMinMax(PrefStatic.getReceiverMacID(context), Truck.get(context).getAxles())) {
            mServiceWork.updateDBMinMax(PrefStatic.getReceiverMacID(context), Truck.get(context).getAxles());
            PrefStatic.setAxleSchemeUpdatedWeb(context, true);
            context.startService(new Intent(context, mServiceBlackBox.class)
                    .putExtra("MSG_MODE_SEND"
                            , IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRUCK.ordinal()));
        }

    }

    /**
     * The first two body bytes become four hex digits with a "0x" prefix, so {0x12, 0xAB} gives
     * "0x12AB", stored on the Truck and passed to the delegate.
     */
    private void setReceiverID() {
        String str = getHexStrFromBody(0, RECEIVER_ID_LEN);
        Truck.get(context).setId("0x" + str);
        if (mServiceWork.delegateTruckIDUpdated != null)
            mServiceWork.delegateTruckIDUpdated.updateTruckID("0x" + str);
    }

    /**
     * body[0] is the wheel index and must be within the tire list. Body bytes 1 to 9 give 18 hex
     * digits, decoded as an 8-character part and a 4-character part and joined into the brand.
     */
    private void handleTireBrand() {
        byte wheel = response.body[0];
        if (!isIndexInRange(wheel, Truck.get(context).getTires().size())) return;
        // 12 hex digits (6 bytes) fit in a long, so each part parses without overflow.
        String str = getHexStrFromBody(1, TIRE_BRAND_LEN);
        String brand1 = str.substring(0, 12); // 6 bytes - the first 8 characters
        String brand2 = str.substring(12, 18); // 3 bytes - the next 4 characters
        String strBrand = PrefStatic.convertTrailerNameToString(Long.parseLong(brand1, 16), 8);
        strBrand += PrefStatic.convertTrailerNameToString(Long.parseLong(brand2, 16), 4);

        Truck truck = Truck.get(context);
        truck.getTires().get(wheel).setBrand(strBrand);
    }

    /**
     * Same wheel check and text layout as handleTireBrand, stored as the tire model.
     */
    private void handleTireModel() {
        byte wheel = response.body[0];
        if (!isIndexInRange(wheel, Truck.get(context).getTires().size())) return;
        String str = getHexStrFromBody(1, TIRE_BRAND_LEN);
        String model1 = str.substring(0, 12); // 6 bytes - the first 8 characters
        String model2 = str.substring(12, 18); // 3 bytes - the next 4 characters
        String strModel = PrefStatic.convertTrailerNameToString(Long.parseLong(model1, 16), 8);
        strModel += PrefStatic.convertTrailerNameToString(Long.parseLong(model2, 16), 4);

        Truck truck = Truck.get(context);
        truck.getTires().get(wheel).setModel(strModel);
    }

    /**
     * Same wheel check and text layout as handleTireBrand, stored as the tire size.
     */
    private void handleTireSize() {
        byte wheel = response.body[0];
        if (!isIndexInRange(wheel, Truck.get(context).getTires().size())) return;
        String str = getHexStrFromBody(1, TIRE_BRAND_LEN);
        String size1 = str.substring(0, 12); // 6 bytes - the first 8 characters
        String size2 = str.substring(12, 18); // 3 bytes - the next 4 characters
        String strSize = PrefStatic.convertTrailerNameToString(Long.parseLong(size1, 16), 8);
        strSize += PrefStatic.convertTrailerNameToString(Long.parseLong(size2, 16), 4);

        Truck truck = Truck.get(context);
        truck.getTires().get(wheel).setSize(strSize);
    }

    /**
     * Same wheel check and text layout as handleTireBrand, stored as the tire ID.
     */
    private void handleTireID() {
        Truck truck = Truck.get(context);
        byte wheel = response.body[0];
        if (!isIndexInRange(wheel, truck.getTires().size())) return;
        String str = getHexStrFromBody(1, TIRE_BRAND_LEN);
        String ID1 = str.substring(0, 12); // 6 bytes - the first 8 characters
        String ID2 = str.substring(12, 18); // 3 bytes - the next 4 characters
        String strID = PrefStatic.convertTrailerNameToString(Long.parseLong(ID1, 16), 8);
        strID += PrefStatic.convertTrailerNameToString(Long.parseLong(ID2, 16), 4);

        truck.getTires().get(wheel).setID(strID);
        // Math.max keeps the highest wheel index seen, so a reply for a lower wheel never lowers
        // it.
        mServiceWork.currentTireInfo = Math.max(mServiceWork.currentTireInfo, wheel);

        // The load callback fires on the reply for the last wheel, whether or not earlier wheels
        // arrived.
        if (wheel == truck.getTireCount() - 1 && mServiceWork.mCallBackOnLoadTires != null) {
            mServiceWork.mCallBackOnLoadTires.onLoad();
        }
    }

    /**
     * Stores body[0] as the work mode and marks the train design as updated so the axle scheme is
     * refreshed.
     */
    private void handleVehicleMode() {
        byte mode = response.body[0];
        PrefStatic.setWorkMode(context, mode);
        messageID = IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED;
        PrefStatic.setTrainDesignUpdate(context, true);
    }

    private void handleGetDriverId() {
        int id = PrefStatic.getDriverId(context);
        byte[] bytes = CommandManager.get(context).protocol.setDriverId(id);
        CommandManager.get(context).addCommand(bytes);
    }

    /**
     * Bytes 0 to 5 and 6 to 11 are each parsed as one 12-digit hex long and turned into 8
     * characters, giving a 16-character name saved through setTrailerName.
     */
    private void handleVehicleName() {
        String name1 = getHexStrFromBody(0, VEHICLE_NAME_LEN);
        String name2 = getHexStrFromBody(VEHICLE_NAME_LEN, VEHICLE_NAME_LEN * 2);
        String str = PrefStatic.convertTrailerNameToString(Long.parseLong(name1, 16), 8) + PrefStatic.convertTrailerNameToString(Long.parseLong(name2, 16), 8);
        PrefStatic.setTrailerName(context, str);
        messageID = IncludeFile.MESSAGE_SETTINGS_UPDATED;
    }

    /**
     * The formula is a little-endian 16-bit value, so {0x34, 0x12} gives 0x1234. The first-connect
     * flag set in handleTrailer1Settings makes the formula get sent once and then clears the flag;
     * the trailer buffer is always reinitialised afterwards.
     */
    private void handleTrailer1Formula() {
        mServiceWork.parseAxleFormulaTrailerV2(
                ((response.body[1] & 0xFF) << 8) | (response.body[0] & 0xFF),
                1);
        if (PrefStatic.getTrailer1FirstConnect(context)) {
            mServiceWork.sendTrailerFormula(true, 1);
            PrefStatic.setTrailer1FirstConnect(context, false);
        }
        Trailer.get(context).initTrailerBuffer();
    }

    /**
     * Trailer 2 counterpart; its first-connect flag is set in handleTrailer2Settings.
     */
    private void handleTrailer2Formula() {
        mServiceWork.parseAxleFormulaTrailerV2(
                ((response.body[1] & 0xFF) << 8) | (response.body[0] & 0xFF),
                2);
        if (PrefStatic.getTrailer2FirstConnect(context)) {
            mServiceWork.sendTrailerFormula(true, 2);
            PrefStatic.setTrailer2FirstConnect(context, false);
        }
        Trailer2.get(context).initTrailerBuffer();
    }

    /**
     * Stores the raw signed first body byte as the trailer id.
     */
    private void handleTrailer1ID() {
        byte id = response.body[0];
        PrefStatic.setTrailer1Id(context, id);
    }

    private void handleTrailer2ID() {
        byte id = response.body[0];
        PrefStatic.setTrailer2Id(context, id);
    }
    @SuppressLint("NewApi")
    private void handlePinCode() {
        // The whole body is decoded as UTF-8 and only logged.
        String pinCode = new String(response.body, StandardCharsets.UTF_8);
        Log.i("handlePinCode", pinCode);
    }

    /**
     * The first 6 body bytes become a colon-separated MAC, so {A1,B2,C3,D4,E5,F6} gives
     * "A1:B2:C3:D4:E5:F6". The MAC is stored and passed to mServiceWork, and a train-design row is
     * added only while trailer 1 is connected.
     */
    private void handleTrailer1Mac() {
        String str = getHexStrFromBody(0, response.body.length);
        String strMac = str.substring(0, 2) + ":"
                + str.substring(2, 4) + ":"
                + str.substring(4, 6) + ":"
                + str.substring(6, 8) + ":"
                + str.substring(8, 10) + ":"
                + str.substring(10, 12);

        PrefStatic.setTrailer1Mac(context, strMac);
        mServiceWork.updateMacIdTrailer(strMac, 1);

        // Train-design rows carry the current time in seconds.
        long dateNow = DateHelper.currentTime() / 1000L;
        boolean trailer1Connect = PrefStatic.getTrailer1Connect(context);
        String trailer1Mac = (strMac.equals("00:00:00:00:00:00") || !trailer1Connect) ? "NULL" : strMac;
        // In a trailer-1 MAC reply the trailer-2 slot is written as "NULL", whatever trailer 2's
        // state is.
        String trailer2Mac = "NULL";
        String truckMac = PrefStatic.getReceiverMac(context);

        if (trailer1Connect) {
            DataChopper chopper = new DataChopper(context, 0);
            chopper.insertTrainDesign(dateNow, truckMac,
                    trailer1Mac, trailer2Mac, "NULL"
            );

            mServiceWork.updateTrainOrVehicleType();
        }
    }

    /**
     * Same MAC formatting as handleTrailer1Mac. The row pairs the new trailer-2 MAC with trailer
     * 1's stored MAC, which is not checked against trailer 1's connect flag.
     */
    private void handleTrailer2Mac() {
        String str = getHexStrFromBody(0, response.body.length);
        String strMac = str.substring(0, 2) + ":"
                + str.substring(2, 4) + ":"
                + str.substring(4, 6) + ":"
                + str.substring(6, 8) + ":"
                + str.substring(8, 10) + ":"
                + str.substring(10, 12);
        PrefStatic.setTrailer2Mac(context, strMac);
        mServiceWork.updateMacIdTrailer(strMac, 2);
        long dateNow = DateHelper.currentTime() / 1000L;
        String trailer1Mac = PrefStatic.getTrailer1Mac(context);
        boolean trailer2Connect = PrefStatic.getTrailer2Connect(context);
        String trailer2Mac = (strMac.equals("00:00:00:00:00:00") || !trailer2Connect) ? "NULL" : strMac;
        trailer1Mac = trailer1Mac.equals("00:00:00:00:00:00") ? "NULL" : trailer1Mac;
        String truckMac = PrefStatic.getReceiverMac(context);

        if (trailer2Connect) {
            DataChopper chopper = new DataChopper(context, 0);
            chopper.insertTrainDesign(
                    dateNow, truckMac, trailer1Mac, trailer2Mac, "NULL"
            );

            mServiceWork.updateTrainOrVehicleType();
        }
    }

    /**
     * Same two-part 16-character decoding as handleVehicleName. A result equal to the literal
     * "ffffffffffffffff" is stored as an empty name.
     */
    private void handleTrailer1Name() {
        String name1 = getHexStrFromBody(0, TRAILER_NAME_LEN / 2);
        String name2 = getHexStrFromBody((TRAILER_NAME_LEN / 2), TRAILER_NAME_LEN);
        String str = PrefStatic.convertTrailerNameToString(Long.parseLong(name1, 16), 8)
                + PrefStatic.convertTrailerNameToString(Long.parseLong(name2, 16), 8);
        if (str.equals("ffffffffffffffff")) {
            PrefStatic.setTrailer1NameConnected(context, "");
        } else {
            PrefStatic.setTrailer1NameConnected(context, str);
        }
        // Trailer 1 announces the change with a direct broadcast, while handleTrailer2Name sets
        // messageID for the caller.
        Intent data = new Intent("com.sydaro.tktpms");
        data.putExtra("MESSAGE", IncludeFile.MESSAGE_SETTINGS_UPDATED);
        context.sendBroadcast(data);
    }

    private void handleTrailer2Name() {
        String name1 = getHexStrFromBody(0, TRAILER_NAME_LEN / 2);
        String name2 = getHexStrFromBody((TRAILER_NAME_LEN / 2), TRAILER_NAME_LEN);
        String str = PrefStatic.convertTrailerNameToString(Long.parseLong(name1, 16), 8)
                + PrefStatic.convertTrailerNameToString(Long.parseLong(name2, 16), 8);
        if (str.equals("ffffffffffffffff")) {
            PrefStatic.setTrailer2NameConnected(context, "");
        } else {
            PrefStatic.setTrailer2NameConnected(context, str);
        }
        messageID = IncludeFile.MESSAGE_SETTINGS_UPDATED;
    }

    /**
     * A nonzero first byte means connected, and both the trailer-1 and the general trailer connect
     * preferences take that value. On connect it queues a trailer-1 axle formula request and sets
     * the first-connect flag that handleTrailer1Formula consumes. A train-design row is written in
     * both cases.
     */
    private void handleTrailer1Settings() {
        String str = getHexStrFromBody(0, response.body.length);
        Log.d("test trailer", str);
        // Two hex digits parsed with radix 16 give the unsigned value of byte 0, so any byte other
        // than 0x00 counts as connected.
        boolean connect = (0 != Integer.parseInt(getHexStrFromBody(0, 1), 16));
        PrefStatic.setTrailer1Connect(context, connect);
        PrefStatic.setTrailerConnect(context, connect);
        messageID = IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED;
        DataChopper chopper = new DataChopper(context, 0);
        long dateNow = DateHelper.currentTime() / 1000L;
        // The trailer-2 slot uses its stored MAC only when trailer 2 is connected; otherwise, or
        // when that MAC is all zeros, it is "NULL".
        String trailer2Mac = PrefStatic.getTrailer2Connect(context) ?
                PrefStatic.getTrailer2Mac(context) : "NULL";
        trailer2Mac = trailer2Mac.equals("00:00:00:00:00:00") ? "NULL" : trailer2Mac;

        String trailer1Mac;
        String truckMac = PrefStatic.getReceiverMac(context);

        if (connect)
        {
            CommandManager.get(context)
                    .addCommand(
                            CommandManager.get(context)
                                    .protocol
                                    .getTrailer1AxleFormula());
            PrefStatic.setTrailer1FirstConnect(context, true);

            trailer1Mac = PrefStatic.getTrailer1Mac(context);
            trailer1Mac = trailer1Mac.equals("00:00:00:00:00:00") ? "NULL" : trailer1Mac;

            chopper.insertTrainDesign(
                    dateNow, truckMac, trailer1Mac, trailer2Mac, "NULL"
            );
        } else {
            chopper.insertTrainDesign(
                    dateNow, truckMac, "NULL", trailer2Mac, "NULL"
            );
        }

        // The train or vehicle type is refreshed after either branch.
        mServiceWork.updateTrainOrVehicleType();
    }

    /**
     * Trailer 2 counterpart of handleTrailer1Settings; it queues no axle formula request and does
     * not touch the general trailer connect preference.
     */
    private void handleTrailer2Settings() {
        boolean connect = (0 != Integer.parseInt(getHexStrFromBody(0, 1), 16));
        PrefStatic.setTrailer2Connect(context, connect);
        messageID = IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED;
        DataChopper chopper = new DataChopper(context, 0);
        long dateNow = DateHelper.currentTime() / 1000L;
        String trailer1Mac = PrefStatic.getTrailer1Connect(context) ?
                PrefStatic.getTrailer1Mac(context) : "NULL";
        trailer1Mac = trailer1Mac.equals("00:00:00:00:00:00") ? "NULL" : trailer1Mac;

        String trailer2Mac;
        String truckMac = PrefStatic.getReceiverMac(context);

        if (connect)
        {
            // Sets the flag that makes handleTrailer2Formula send the formula once.
            PrefStatic.setTrailer2FirstConnect(context, true);
            trailer2Mac = PrefStatic.getTrailer2Mac(context);
            trailer2Mac = trailer2Mac.equals("00:00:00:00:00:00") ? "NULL" : trailer2Mac;

            chopper.insertTrainDesign(
                    dateNow, truckMac, trailer1Mac, trailer2Mac, "NULL"
            );
        } else {
            chopper.insertTrainDesign(
                    dateNow, truckMac, trailer1Mac, "NULL", "NULL"
            );
        }

        mServiceWork.updateTrainOrVehicleType();
    }

    /**
     * Runs only while trailer 1 is connected. Body: [0] bit 7 says whether [1] is a maximum or
     * minimum threshold and the low 7 bits are the wheel; [1] is the threshold halved; [2..3]
     * big-endian pressure; [4] temperature plus 0x37; [5] voltage; [6] flags. Example: body[0] =
     * 0x83 gives wheel 3 with a maximum of body[1] * 2.
     */
    private void handleTrailer1SensorInfo() {
        if (PrefStatic.getTrailer1Connect(context)) {

            int wheelID, pressureMax, pressureMin, pressure, temperature, voltage, flags;
            wheelID = response.body[0] & 0x7F;
            if ((response.body[0] & 0x80) != 0) {
                pressureMax = (response.body[1] & 0xFF) << 1;
                // -1 marks the threshold this frame did not carry and picks the branch below that
                // writes the other one.
                pressureMin = -1;
            } else {
                pressureMin = (response.body[1] & 0xFF) << 1;
                pressureMax = -1;
            }
            pressure = ((response.body[2] & 0xFF) << 8) | (response.body[3] & 0xFF);
            temperature = ((response.body[4] & 0xFF) - 0x37);
            voltage = response.body[5] & 0xFF;
            flags = response.body[6] & 0xFF;
            mServiceWork.setReading(mServiceWork.getTrailer1(), wheelID, pressure, temperature, voltage, flags);

            // The threshold applies to an axle, so the wheel index is mapped to its axle through
            // the trailer's axle design string.
            int axleNumber = mServiceWork.findAxleByTire(
                    Trailer.get(context).getAxleDesignString(),
                    wheelID);

            int trailerID = PrefStatic.getReceiverMacIDtrailer1(context);
            TrailerBuffer trailerBuffer = Trailer.get(context).getTrailerBuffer();
            if (pressureMax != -1) {
                Trailer.get(context).setPressureMax(axleNumber, pressureMax);
                trailerBuffer.add(context, true,
                        axleNumber, pressureMax);
            } else {
                Trailer.get(context).setPressureMin(axleNumber, pressureMin);
                trailerBuffer.add(context, false,
                        axleNumber, pressureMin);
            }
            // The measure is saved only when pressure is below 510 and a trailer receiver id is
            // known; its returned id becomes the wheel's date for the next save.
            if (pressure < 510 && trailerID != -1) {
                long id = mServiceWork.saveMeasure(
                        trailerID,
                        mServiceWork.getTrailer1().get(wheelID).getDate(),
                        wheelID,
                        pressure, temperature, voltage, flags,
                        0.0, 0.0, 0.0,
                        mServiceWork.getTrailer1().get(wheelID).getPrevPressure(),
                        mServiceWork.getTrailer1().get(wheelID).getPrevTemperature(),
                        true,1);

                mServiceWork.getTrailer1().get(wheelID).setDate(id);

            }
        }
    }

    /**
     * Same layout as handleTrailer1SensorInfo, but each field is read through two-digit hex
     * strings; parseInt with radix 16 gives 0 to 255, the same as masking with 0xFF.
     */
    private void handleTrailer2SensorInfo() {
        if (PrefStatic.getTrailer2Connect(context)) {
            int wheelID, pressureMax, pressureMin, pressure, temperature, voltage, flags;
            wheelID = Integer.parseInt(getHexStrFromBody(0, 1), 16) & 0x7F;
            // For a value from 0 to 255, a right shift by 7 equal to 1 means bit 7 is set.
            if ((Integer.parseInt(getHexStrFromBody(0, 1), 16)) >> 7 == 1) {
                pressureMax = Integer.parseInt(getHexStrFromBody(1, 2), 16) << 1;
                pressureMin = -1;
            } else {
                pressureMin = Integer.parseInt(getHexStrFromBody(1, 2), 16) << 1;
                pressureMax = -1;
            }

            // End index 4 takes bytes 2 and 3, so the hex string is already the big-endian 16-bit
            // pressure.
            pressure = Integer.parseInt(getHexStrFromBody(2, 4), 16);
            temperature = (Integer.parseInt(getHexStrFromBody(4, 5), 16) - 0x37);
            voltage = Integer.parseInt(getHexStrFromBody(5, 6), 16);
            flags = Integer.parseInt(getHexStrFromBody(6, 7), 16);
            mServiceWork.setReading(mServiceWork.getTrailer2(), wheelID, pressure, temperature, voltage, flags);
            int axleNumber = mServiceWork.findAxleByTire(
                    Trailer2.get(context).getAxleDesignString(),
                    wheelID);
            int trailerID = PrefStatic.getReceiverMacIDtrailer2(context);
            TrailerBuffer trailerBuffer = Trailer2.get(context).getTrailerBuffer();
            if (pressureMax != -1) {
                Trailer2.get(context).setPressureMax(axleNumber, pressureMax);
                trailerBuffer.add(context, true,
                        axleNumber, pressureMax);
            } else {
                Trailer2.get(context).setPressureMin(axleNumber, pressureMin);
                trailerBuffer.add(context, false,
                        axleNumber, pressureMin);
            }
            // Besides the trailer-1 checks, a pressure of 255 and a temperature of -55 (raw
            // temperature byte 0) also stop the save.
            if ((pressure < 510) && (pressure != 255) && (temperature != -55) && (trailerID != -1)) {
                long id = mServiceWork.saveMeasure(
                        trailerID,
                        mServiceWork.getTrailer2().get(wheelID).getDate(),
                        wheelID,
                        pressure, temperature, voltage, flags,
                        0.0, 0.0, 0.0,
                        mServiceWork.getTrailer2().get(wheelID).getPrevPressure(),
                        mServiceWork.getTrailer2().get(wheelID).getPrevTemperature(),
                        true,2);

                mServiceWork.getTrailer2().get(wheelID).setDate(id);
            }
        }

    }

    /**
     * Returns the sensor field as it stands; the handlers in this class use local NewSensor
     * objects and do not assign it.
     */
    public NewSensor getSensor() {
        return sensor;
    }
}
