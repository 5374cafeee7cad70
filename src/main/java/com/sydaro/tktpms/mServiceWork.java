package com.sydaro.tktpms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sydaro.tktpms.Handler.ParserResponseHandler;
import com.sydaro.tktpms.Response.ParserResponseTK2V1;

import delegates.DelegateTruckIDUpdated;
import delegates.DelegateUpdateVersion;

import features.Debug;
import features.ResponseCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes every frame the receiver sends (mParser starts it with "command" for a ProtocolTK text
 * frame from its code on, or "byteCommand" for a ProtocolTK2 chunk after 55 AA), decodes it into
 * the tire lists, the vehicle model and the preferences, stores the readings, writes the tire
 * files the scheme screens read and tells the screens by broadcast. The text frames come checked
 * by mParser or built by the simulations, so their checksum is not checked again here.
 */
public class mServiceWork extends Service {

    public interface CallBackOnLoadTires {
        void onLoad();
    }

    public static CallBackOnLoadTires mCallBackOnLoadTires;
    public static int currentTireInfo = 0;
    public static DelegateUpdateVersion delegateUpdateVersion;
    public static DelegateTruckIDUpdated delegateTruckIDUpdated;

    private static final String FILENAME = "axelsTiresInfoWork1.json";
    private static final String FILENAME_TRAILER = "axelsTiresInfoTrailerWork1.json";
    private static final String FILENAME_TRAILER2 = "axelsTiresInfoTrailer2Work1.json";
    private static final String FILENAME_TRAILER3 = "axelsTiresInfoTrailer3Work1.json";
    private static final String NO_TRAILER = "000000";
    // five axles of four tires at most
    private static final int TIRES = 20;

    private static final ArrayList<TruckAxleTire> truck = newTires();
    private static final ArrayList<TruckAxleTire> trailer1 = newTires();
    private static final ArrayList<TruckAxleTire> trailer2 = newTires();
    private static final ArrayList<TruckAxleTire> trailer3 = newTires();

    private static Context sContext;
    private static NewTrailer foundTrailers;
    private static String alarmState = "";
    // the fix mParser sends with a ProtocolTK reading frame; ProtocolTK2 chunks carry none
    private static double frameLat, frameLon, frameAlt;

    // broadcast after the tire files are written
    private final Set<Integer> messages = new LinkedHashSet<>();

    private static ArrayList<TruckAxleTire> newTires() {
        ArrayList<TruckAxleTire> tires = new ArrayList<>();
        for (int i = 0; i < TIRES; i++) {
            tires.add(new TruckAxleTire());
        }
        return tires;
    }

    public static ArrayList<TruckAxleTire> getTruck() {
        return truck;
    }

    public static ArrayList<TruckAxleTire> getTrailer1() {
        return trailer1;
    }

    public static ArrayList<TruckAxleTire> getTrailer2() {
        return trailer2;
    }

    /**
     * Writes the four lists to the files the scheme screens load (key ""). Before the service
     * has run once there is no context to write with.
     */
    public static void saveTruckAxleTires() {
        if (sContext == null) {
            return;
        }
        try {
            new TruckAxleTireSerializerJson(sContext, FILENAME).saveTruckAxle(truck, "");
            new TruckAxleTireSerializerJson(sContext, FILENAME_TRAILER).saveTruckAxle(trailer1, "");
            new TruckAxleTireSerializerJson(sContext, FILENAME_TRAILER2).saveTruckAxle(trailer2, "");
            new TruckAxleTireSerializerJson(sContext, FILENAME_TRAILER3).saveTruckAxle(trailer3, "");
        } catch (Exception e) {
            Log.e("mServiceWork", "save tires: " + e.getMessage());
        }
    }

    /**
     * Puts one reading into a tire of a list. The ProtocolTK2 trailer handlers use it too.
     */
    public static void setReading(ArrayList<TruckAxleTire> tires, int pos, int pressure, int temperature, int voltage, int flags) {
        TruckAxleTire t = tires.get(pos);
        t.setPressure(pressure);
        t.setTemperature(temperature);
        t.setVoltage(voltage);
        t.setAlarm(flags);
    }

    /**
     * Stores one reading as a new row of the measurement table, not yet uploaded, and returns its
     * date (seconds), which the caller keeps with setDate. A reading without a location (the
     * ParserResponseHandler readings pass 0) gets the fix of the frame that carried it.
     */
    public static long saveMeasure(int macId, long prevDate, int pos, int pressure, int temperature, int voltage, int flags,
                                   double lat, double lon, double alt, int prevPressure, int prevTemperature,
                                   boolean isTrailer, int unit) {
        if (lat == 0 && lon == 0 && alt == 0) {
            lat = frameLat;
            lon = frameLon;
            alt = frameAlt;
        }
        long date = DateHelper.currentTime() / 1000L;
        DBHelper.getInstance(sContext).insertMeasurement(date, pos, pressure, temperature, voltage, macId, flags, lat, lon, alt);
        return date;
    }

    /**
     * True when the truckDesign rows of macId differ from axles: in count, in axle type, or (with
     * minMax) in the pressure and temperature limits.
     */
    private static boolean differs(int macId, ArrayList<TruckAxle> axles, boolean minMax) {
        Cursor c = DBHelper.getInstance(sContext).queryTruckDesign(macId);
        boolean differs = c.getCount() != axles.size();
        while (!differs && c.moveToNext()) {
            int num = c.getInt(c.getColumnIndex(DBHelper.COLUMN_AXLE_NUM));
            if (num < 0 || num >= axles.size()) {
                differs = true;
            } else if (minMax) {
                TruckAxle a = axles.get(num);
                differs = a.getPressureMin() != c.getInt(c.getColumnIndex(DBHelper.COLUMN_MIN_PRESSURE))
                        || a.getPressureMax() != c.getInt(c.getColumnIndex(DBHelper.COLUMN_MAX_PRESSURE))
                        || a.getTemperatureMax() != c.getInt(c.getColumnIndex(DBHelper.COLUMN_MAX_TEMPERATURE));
            } else {
                differs = axles.get(num).getAxleTypeOrdinal() != c.getInt(c.getColumnIndex(DBHelper.COLUMN_AXLE_TYPE));
            }
        }
        c.close();
        return differs;
    }

    public static boolean checkNewDBAxleFormula(int macId, ArrayList<TruckAxle> axles) {
        return differs(macId, axles, false);
    }

    public static boolean checkNewMinMax(int macId, ArrayList<TruckAxle> axles) {
        return differs(macId, axles, true);
    }

    public static void updateDBAxleFormula(int macId, ArrayList<TruckAxle> axles) {
        updateDBMinMax(macId, axles);
    }

    /**
     * Replaces the truckDesign rows of macId with one row per axle, limits included. The new rows
     * get new ids, so a post under way (it marks its rows sent by id) leaves them to be sent.
     */
    public static void updateDBMinMax(int macId, ArrayList<TruckAxle> axles) {
        DBHelper.getInstance(sContext).deleteAxleFormula(macId);
        long now = DateHelper.currentTime() / 1000L;
        for (int i = 0; i < axles.size(); i++) {
            TruckAxle a = axles.get(i);
            DBHelper.getInstance(sContext).insertTruckDesign(now, macId, i, a.getAxleTypeOrdinal());
            DBHelper.getInstance(sContext).updateTruckDesignMinMax(now, macId, i, a.getPressureMin(), a.getPressureMax(), a.getTemperatureMax());
        }
    }

    private static Truck vehicle(int unit) {
        switch (unit) {
            case 1:
                return Trailer.get(sContext);
            case 2:
                return Trailer2.get(sContext);
            case 3:
                return Trailer3.get(sContext);
            default:
                return Truck.get(sContext);
        }
    }

    /**
     * Sets the axle design word of trailer 1, 2 or 3 as the receiver reports it and saves the
     * layout; a changed layout is broadcast as MESSAGE 7.
     */
    public static void parseAxleFormulaTrailerV2(int formula, int trailer) {
        int hw = PrefStatic.getHwVersion(sContext);
        String before = vehicle(trailer).getAxleDesignString();
        if (trailer == 1) {
            Trailer.get(sContext).setAxleFormula(formula, hw);
        } else if (trailer == 2) {
            Trailer2.get(sContext).setAxleFormula(formula, hw);
        } else {
            Trailer3.get(sContext).setAxleFormula(formula, hw);
        }
        vehicle(trailer).saveAxle();
        if (!before.equals(vehicle(trailer).getAxleDesignString())) {
            broadcast(IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED);
        }
    }

    /**
     * Writes the trailer's layout into truckDesign under its receiver id and asks mServiceBlackBox
     * to upload it, always when force is set, otherwise only when the stored layout differs.
     */
    public static void sendTrailerFormula(boolean force, int trailer) {
        Truck t = vehicle(trailer);
        if (!force && !checkNewDBAxleFormula(t.getMacId(), t.getAxles())) {
            return;
        }
        updateDBAxleFormula(t.getMacId(), t.getAxles());
        PrefStatic.setAxleSchemeUpdatedWeb(sContext, true);
        IncludeFile.Mode_Service_BlackBox mode;
        if (trailer == 1) {
            mode = IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRAILER1;
        } else if (trailer == 2) {
            mode = IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRAILER2;
        } else {
            mode = IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRAILER3;
        }
        sContext.startService(new Intent(sContext, mServiceBlackBox.class).putExtra("MSG_MODE_SEND", mode.ordinal()));
    }

    /**
     * Stores the id of the trailer receiver's MAC (added to the mac table if new); a zero MAC means
     * no trailer, id -1.
     */
    public static void updateMacIdTrailer(String mac, int trailer) {
        DBHelper db = DBHelper.getInstance(sContext);
        int id = -1;
        if (!mac.equals("00:00:00:00:00:00")) {
            if (!db.checkMac(mac)) {
                db.insertMac(mac);
            }
            id = db.getMac(mac);
        }
        if (trailer == 1) {
            PrefStatic.setReceiverMacIDtrailer1(sContext, id);
        } else if (trailer == 2) {
            PrefStatic.setReceiverMacIDtrailer2(sContext, id);
        } else {
            PrefStatic.setReceiverMacIDtrailer3(sContext, id);
        }
    }

    public static void updateTrainOrVehicleType() {
        PrefStatic.setTrainDesignUpdatedWeb(sContext, true);
        sContext.startService(new Intent(sContext, mServiceBlackBox.class)
                .putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_TRAIN_DESIGN.ordinal()));
    }

    /**
     * Axle index of a wheel in a design string of AxleType ordinals ("011"): Single has two
     * wheels, Double four, the others none. 0 when the wheel is beyond the design.
     */
    public static int findAxleByTire(String design, int wheel) {
        int tires = 0;
        for (int i = 0; i < design.length(); i++) {
            int type = design.charAt(i) - '0';
            if (type == TruckAxle.AxleType.Single.ordinal()) {
                tires += 2;
            } else if (type == TruckAxle.AxleType.Double.ordinal()) {
                tires += 4;
            }
            if (wheel < tires) {
                return i;
            }
        }
        return 0;
    }

    private static void broadcast(int message) {
        Intent i = new Intent("com.sydaro.tktpms");
        i.setPackage(sContext.getPackageName());
        sContext.sendBroadcast(i.putExtra("MESSAGE", message));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // mParser starts this service with startForegroundService from Android 8 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("tpms", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(mService.NOTIF_ID, new NotificationCompat.Builder(this, "tpms")
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        byte[] chunk = intent.getByteArrayExtra("byteCommand");
        frameLat = intent.getDoubleExtra("lat", 0);
        frameLon = intent.getDoubleExtra("lon", 0);
        frameAlt = intent.getDoubleExtra("alt", 0);
        String command = intent.getStringExtra("command");
        if (chunk != null) {
            handleChunk(chunk);
        } else if (command != null) {
            Debug.get().addCommand("tk1 rs: " + command);
            handleText(command, frameLat, frameLon, frameAlt);
        } else {
            return START_NOT_STICKY;
        }
        copyTires(truck, Truck.get(this).getTires());
        copyTires(trailer1, Trailer.get(this).getTires());
        copyTires(trailer2, Trailer2.get(this).getTires());
        copyTires(trailer3, Trailer3.get(this).getTires());
        saveTruckAxleTires();
        broadcast(IncludeFile.MESSAGE_DATA_RECEIVED);
        for (int m : messages) {
            broadcast(m);
        }
        messages.clear();
        checkAlarm();
        CommandManager.get(this).pushNextCommand(this);
        return START_NOT_STICKY;
    }

    private static void copyTires(ArrayList<TruckAxleTire> from, ArrayList<TruckAxleTire> to) {
        for (int i = 0; i < Math.min(from.size(), to.size()); i++) {
            to.get(i).setPressure(from.get(i).getPressure());
            to.get(i).setTemperature(from.get(i).getTemperature());
            to.get(i).setStatus(from.get(i).getStatus());
            to.get(i).setAlarm(from.get(i).getAlarm());
            to.get(i).setVoltage(from.get(i).getVoltage());
        }
    }

    /**
     * When the set of tires in alarm changes, MESSAGE 27 (some tire in alarm) or 28 (none) lets
     * mService/mServiceBLE start or stop the alarm sound.
     */
    private void checkAlarm() {
        StringBuilder state = new StringBuilder();
        List<ArrayList<TruckAxleTire>> units = Arrays.asList(truck, trailer1, trailer2, trailer3);
        for (int u = 0; u < units.size(); u++) {
            for (int i = 0; i < units.get(u).size(); i++) {
                if (units.get(u).get(i).getAlarm() == 1) {
                    state.append(u).append(':').append(i).append(' ');
                }
            }
        }
        if (state.toString().equals(alarmState)) {
            return;
        }
        alarmState = state.toString();
        if (alarmState.isEmpty()) {
            broadcast(IncludeFile.MESSAGE_DATA_ALARMA_DISABLE);
        } else {
            broadcast(IncludeFile.MESSAGE_DATA_ALARMA_ENABLE);
        }
    }

    /**
     * A ProtocolTK2 chunk: CMD LEN BODY CRC frames, each after the first preceded by 55 AA.
     */
    private void handleChunk(byte[] b) {
        if (!(CommandManager.get(this).protocol instanceof ProtocolTK2)) {
            CommandManager.get(this).setProtocolVersion(ProtocolTK2.class);
            Debug.get().setProtocolClassName(ProtocolTK2.class);
        }
        String hex = "";
        for (byte x : b) {
            hex += String.format("%02X", x);
        }
        Debug.get().addCommand("tk2 rs: " + hex);
        int i = 0;
        while (i + 3 <= b.length) {
            if (b[i] == 0x55 && b[i + 1] == (byte) 0xAA) {
                i += 2;
                continue;
            }
            int len = b[i + 1] & 0xFF;
            if (i + len + 3 > b.length) {
                break;
            }
            if ((b[i] & 0xFF) < ResponseCommand.values().length) {
                ParserResponseTK2V1 r = new ParserResponseTK2V1();
                r.command = ResponseCommand.values()[b[i] & 0xFF];
                r.length = b[i + 1];
                r.body = Arrays.copyOfRange(b, i + 2, i + 2 + len);
                r.crc = b[i + 2 + len];
                handle(r);
            }
            i += len + 3;
        }
    }

    /**
     * Hands one decoded frame to ParserResponseHandler, then shows its toast and queues its
     * message and the redraw message of the unit whose reading it carried.
     */
    private void handle(ParserResponseTK2V1 r) {
        ParserResponseHandler handler = CommandManager.get(this).getHandler();
        try {
            handler.handle(this, r);
        } catch (Exception e) {
            Log.e("mServiceWork", r.command + ": " + e);
            return;
        }
        if (handler.getToastMessageID() != null) {
            Toast.makeText(this, handler.getToastMessageID(), Toast.LENGTH_SHORT).show();
        }
        if (handler.getMessageID() != null) {
            messages.add(handler.getMessageID());
        }
        if (r.command == ResponseCommand.SENSOR_INFO) {
            messages.add(IncludeFile.MESSAGE_DATA_RECEIVED_TRUCK);
        } else if (r.command == ResponseCommand.TRAILER1_SENSOR_INFO) {
            messages.add(IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER1);
        } else if (r.command == ResponseCommand.TRAILER2_SENSOR_INFO) {
            messages.add(IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER2);
        }
    }

    /**
     * A ProtocolTK reply whose body has the layout ParserResponseHandler reads for command c.
     */
    private void handle(ResponseCommand c, byte[] body) {
        ParserResponseTK2V1 r = new ParserResponseTK2V1();
        r.command = c;
        r.length = (byte) body.length;
        r.body = body;
        byte crc = (byte) (c.ordinal() ^ body.length);
        for (byte x : body) {
            crc ^= x;
        }
        r.crc = crc;
        handle(r);
    }

    /**
     * A ProtocolTK text frame "CCLL<payload>KK": a reading (05 truck, 1b/1c/30 trailers) or the
     * reply to a ProtocolTK request, which echoes the request's code and payload layout where the
     * code is free; bodies that ParserResponseHandler reads alike go through it.
     */
    private void handleText(String command, double lat, double lon, double alt) {
        int code = Integer.parseInt(command.substring(0, 2), 16);
        String payload = command.substring(4, 4 + Integer.parseInt(command.substring(2, 4), 16));
        byte[] body = Converter.hexStringToByteArray(payload);
        switch (code) {
            case 0x05:
                handle(ResponseCommand.SENSOR_INFO, body);
                break;
            case 0x1b:
                handle(ResponseCommand.TRAILER1_SENSOR_INFO, body);
                break;
            case 0x1c:
                handle(ResponseCommand.TRAILER2_SENSOR_INFO, body);
                break;
            case 0x30: {
                int wheel = body[0] & 0x7F;
                int pressure = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
                int temperature = (body[4] & 0xFF) - 0x37;
                setReading(trailer3, wheel, pressure, temperature, body[5] & 0xFF, body[6] & 0xFF);
                int trailerID = PrefStatic.getReceiverMacIDtrailer3(this);
                if (pressure < 510 && trailerID != -1) {
                    TruckAxleTire t = trailer3.get(wheel);
                    t.setDate(saveMeasure(trailerID, t.getDate(), wheel, pressure, temperature, body[5] & 0xFF, body[6] & 0xFF,
                            lat, lon, alt, t.getPrevPressure(), t.getPrevTemperature(), true, 3));
                }
                messages.add(IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER3);
                break;
            }
            case 0x00:
                handle(ResponseCommand.HW_VERSION, new byte[]{body[0]});
                handle(ResponseCommand.VEHICLE_MODE, new byte[]{body[1]});
                Debug.get().setGotAnswerDefInf(true);
                break;
            case 0x04:
                handle(ResponseCommand.AXLE_FORMULA_TYPE, body);
                Debug.get().setGotAxleFormula(true);
                break;
            case 0x0c:
                handle(ResponseCommand.P_MIN, Arrays.copyOfRange(body, 1, body.length));
                break;
            case 0x0d:
                handle(ResponseCommand.P_MAX, Arrays.copyOfRange(body, 1, body.length));
                break;
            case 0x0e:
                handle(ResponseCommand.T_MAX, Arrays.copyOfRange(body, 1, body.length));
                break;
            case 0x08:
                // the first reply of a ProtocolTK receiver after connecting
                CommandManager.get(this).setProtocolVersion(ProtocolTK.class);
                Debug.get().setProtocolClassName(ProtocolTK.class);
                handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{body[0]});
                break;
            case 0x01:
                if (body.length == 1 && body[0] == 1) {
                    handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{4});
                } else if (body.length == 1) {
                    handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{5});
                } else {
                    NewSensor sensor = new NewSensor(this);
                    sensor.addSensor(Integer.parseInt(payload.substring(8, 12), 16), payload.substring(0, 8).toUpperCase());
                    sendBroadcast(new Intent("com.sydaro.tktpms").setPackage(getPackageName())
                            .putExtra("MESSAGE", IncludeFile.MESSAGE_NEW_SENSOR).putExtra("param_data", sensor));
                }
                break;
            case 0x02:
                handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{7});
                break;
            case 0x03:
                handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{6});
                break;
            case 0x10:
                handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{2});
                break;
            case 0x11:
                handle(ResponseCommand.SEND_STATUS_COMMAND, new byte[]{3});
                break;
            case 0x12:
                handle(ResponseCommand.VEHICLE_NAME, body);
                break;
            case 0x09:
            case 0x13:
            case 0x2e:
                handle(ResponseCommand.TRAILER1_SETTINGS, body);
                break;
            case 0x14:
            case 0x2f:
                handle(ResponseCommand.TRAILER2_SETTINGS, body);
                break;
            case 0x15:
                PrefStatic.setTrailer1Id(this, Integer.parseInt(payload, 16));
                break;
            case 0x16:
                PrefStatic.setTrailer2Id(this, Integer.parseInt(payload, 16));
                break;
            case 0x17:
                handle(ResponseCommand.TRAILER1_NAME, body);
                break;
            case 0x19:
                handle(ResponseCommand.TRAILER2_NAME, body);
                break;
            case 0x18:
                handle(ResponseCommand.TRAILER1_MAC, body);
                break;
            case 0x1a:
                handle(ResponseCommand.TRAILER2_MAC, body);
                break;
            case 0x1d:
                handle(ResponseCommand.SENSOR_ID, body);
                break;
            case 0x0b: {
                // a trailer heard: the id is the number after the leading "0", as setTrailerConnect takes it
                if (payload.equals(NO_TRAILER)) {
                    break;
                }
                if (foundTrailers == null) {
                    foundTrailers = new NewTrailer(this);
                }
                String id = payload.substring(1);
                int count = 1;
                for (int i = 0; i < foundTrailers.getCount(); i++) {
                    if (foundTrailers.getId(i).equals(id)) {
                        count = foundTrailers.getPkgCount(i) + 1;
                    }
                }
                foundTrailers.addTrailer(count, id);
                sendBroadcast(new Intent("com.sydaro.tktpms").setPackage(getPackageName())
                        .putExtra("MESSAGE", IncludeFile.MESSAGE_NEW_TRAILER).putExtra("param_data", foundTrailers));
                break;
            }
            case 0x06:
            case 0x0a:
            case 0x0f:
                if (payload.equals(NO_TRAILER)) {
                    PrefStatic.setTrailerName(this, "");
                } else {
                    PrefStatic.setTrailerName(this, payload.substring(1));
                }
                messages.add(IncludeFile.MESSAGE_SETTINGS_UPDATED);
                break;
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25: {
                int wheel = body[0] & 0xFF;
                Truck t = Truck.get(this);
                if (wheel >= t.getTires().size()) {
                    break;
                }
                String s = PrefStatic.convertTrailerNameToString(Long.parseLong(payload.substring(2, 14), 16), 8)
                        + PrefStatic.convertTrailerNameToString(Long.parseLong(payload.substring(14, 20), 16), 4);
                if (code == 0x22) {
                    t.getTires().get(wheel).setBrand(s);
                } else if (code == 0x23) {
                    t.getTires().get(wheel).setModel(s);
                } else if (code == 0x24) {
                    t.getTires().get(wheel).setSize(s);
                } else {
                    t.getTires().get(wheel).setID(s);
                    currentTireInfo = Math.max(currentTireInfo, wheel);
                    if (wheel == t.getTireCount() - 1 && mCallBackOnLoadTires != null) {
                        mCallBackOnLoadTires.onLoad();
                    }
                }
                break;
            }
            default:
                Log.i("mServiceWork", "no reader for " + command);
        }
    }
}
