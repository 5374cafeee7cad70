/*
 * Runs the link to one BLE receiver as a started Android service. onStartCommand picks a mode from
 * the intent. Start scans for 2 seconds, and if the stored address was seen, stopLeScan opens or
 * reuses a GATT client. Connection leads to service discovery, which enables notifications on the
 * ffe1 characteristic and queues a pin check through CommandManager. Notification chunks then flow
 * into mParser, while write intents fill commandByteArray, drained one command per delayed run by
 * sendCommandNew. A disconnect restarts the scan, and onDestroy may schedule an alarm that
 * restarts the service. GATT callbacks report state through mHandler, which turns it into
 * broadcasts and toasts on the main thread.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for the receiver whose MAC is stored in preferences, connects over GATT, feeds
 * notifications to mParser and writes queued commands. State changes are broadcast on the
 * "com.sydaro.tktpms" action.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class mServiceBLE extends Service implements BluetoothAdapter.LeScanCallback {
    public static final int NOTIF_ID = 1;

    /**
     * Static so callers can ask through isConnected without an instance; true after a GATT connect
     * and false after a disconnect or onDestroy. sendCommandNew drops the queue while it is false.
     */
    private static boolean connectedToTarget = false;
    private static final String TAG = "mServiceBLE";

    /**
     * Set in onCreate and cleared in onDestroy; isServiceRunning reports whether it is non-null.
     */
    private static mServiceBLE instance = null;
    public BluetoothAdapter bleAdapter;
    /**
     * The last scan result whose address matched; stopLeScan connects to it.
     */
    public BluetoothDevice mDevice = null;
    Handler mHandler;
    String address;
    /**
     * The single GATT client; null before the first connect and after close.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Non-null only between a discovery that found the ffe1 characteristic and the next
     * disconnect; write does nothing while it is null.
     */
    BluetoothGattCharacteristic mCharacteristic = null;
    /**
     * Set by onLeScan on an address match; stopLeScan connects only when it is true.
     */
    boolean discovered_service = false;
    /**
     * Recorded at discovery; write looks the service and characteristic up again through these
     * UUIDs.
     */
    private UUID mUUIDservice;
    private UUID mUUIDCharacteristic;
    BroadcastReceiver br;
    mParser parser;
    IncludeFile.serviceConnectionState prevState = IncludeFile.serviceConnectionState.STATE_DISCONNECTED;
    /**
     * Delay in milliseconds before the alarm set in onDestroy starts the service again.
     */
    private static final int SERVICE_INTERVAL = 5000;


    private AudioPlayer mPlayer = new AudioPlayer();

    public static boolean isServiceRunning() {
        return instance != null;
    }

    public static boolean isConnected() {
        return connectedToTarget;
    }

    /**
     * With FLAG_NO_CREATE, getService returns null when no matching PendingIntent exists, so a
     * non-null result means an alarm intent was made and not cancelled.
     */
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, mServiceBLE.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * Uses the same intent and request code 0 as isServiceAlarmOn, so both refer to one
     * PendingIntent. The RTC alarm fires once at now + time and does not wake the device. Turning
     * it off cancels the PendingIntent as well, so isServiceAlarmOn returns false afterwards.
     */
    public static void setServiceAlarm(Context context, boolean isOn, int time) {
        Intent i = new Intent(context, mServiceBLE.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (isOn) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT client.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Runs the delayed command writes; separate from mHandler, which handles scan timing and state
     * messages.
     */
    Handler handler;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        Log.i(TAG, "----------- INSTANCE + OK -----------");
        commandArray = new ArrayList<String>();
        commandByteArray = new ArrayList<byte[]>();
        instance = this;
        initForParser();
        // Listens on the same action the service broadcasts on, so it also receives its own
        // broadcasts but reacts only to the two alarm messages.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing MESSAGE extra reads as 0.
                switch (intent.getIntExtra("MESSAGE", 0)) {

                    case IncludeFile.MESSAGE_DATA_ALARMA_ENABLE:
                        findLeak(true);
                        break;
                    case IncludeFile.MESSAGE_DATA_ALARMA_DISABLE:
                        findLeak(false);
                        break;
                }
            }
        };

        IntentFilter intfil = new IntentFilter("com.sydaro.tktpms");
        getApplicationContext().registerReceiver(br, intfil);

        // Created on the main thread in onCreate, so messages posted by GATT callbacks through
        // setState are handled there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    case IncludeFile.MESSAGE_STATE_CHANGE:
                        int state = msg.arg1;
                        // arg1 carries a serviceConnectionState ordinal, broadcast as
                        // MESSAGE_BODY.
                        send_message(IncludeFile.MESSAGE_STATE_CHANGE, state);
                        break;
                    case IncludeFile.MESSAGE_DATA_RECEIVED:
                        update_data();
                        break;
                    case IncludeFile.MESSAGE_TOAST:
                        String message = msg.getData().getString("MESSAGE_BODY");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
                        send_message(IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED);
                        break;
                    case IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED:
                        send_message(IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED);
                        break;
                    case IncludeFile.MESSAGE_SETTINGS_UPDATED:
                        send_message(IncludeFile.MESSAGE_SETTINGS_UPDATED);
                        break;
                    case IncludeFile.MESSAGE_RIGHT_PINCODE:
                        Toast.makeText(getApplicationContext(), "PINCODE right", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_WRONG_PINCODE:
                        Toast.makeText(getApplicationContext(), "PINCODE wrong", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_PINCODE_CHANGED:
                        Toast.makeText(getApplicationContext(), "PINCODE changed", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_BT_NAME_CHANGED:
                        Toast.makeText(getApplicationContext(), "BT name changed", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_RESET_ENABLED:
                        Toast.makeText(getApplicationContext(), "Reset mode enabled", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_LEARNING_MODE_ENABLED:
                        Toast.makeText(getApplicationContext(), "Learning mode enabled", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_LEARNING_MODE_DISABLED:
                        Toast.makeText(getApplicationContext(), "Learning mode disabled", Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_POSITIONS_CHANGED:
                        Toast.makeText(getApplicationContext(), "POSITIONS CHANGED", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    private void initForParser() {
        parser = new mParser(getApplication());
    }

    /**
     * The alarm sound plays only when alarms are enabled in preferences; a disable message, or
     * alarms turned off, stops it.
     */
    private void findLeak(boolean isLeak) {
        if (!isLeak) {
            mPlayer.stopPlay();
        } else {
            if (PrefStatic.getAlarmEnable(getApplicationContext())) {
                mPlayer.play(getApplicationContext(), R.raw.alarm);
            } else {
                mPlayer.stopPlay();
            }
        }
    }

    List<String> commandArray;

    List<byte[]> commandByteArray;

    /**
     * Each queued command schedules one run that writes and removes the head of the queue. The
     * delay is computed when scheduled: 100 ms for the first command, 1100 ms for a second queued
     * while the first waits, 2100 ms for a third, spacing writes about a second apart. When a run
     * finds no connection, it clears the whole queue, so the runs still pending find it empty.
     */
    public void sendCommandNew() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectedToTarget && commandByteArray.size() > 0) {

                    byte[] value = commandByteArray.get(0);
                    String s = "";
                    // Builds an upper-case hex string only for the log.
                    for (int i = 0; i < value.length; i++) {
                        s += String.format("%02X", value[i]);
                    }
                    Log.e("TEST", s);
                    write(commandByteArray.get(0));
                    commandByteArray.remove(0);
                } else {
                    commandByteArray.clear();
                }
            }
        }, 100 + (commandByteArray.size() - 1) * 1000);

    }

    /**
     * Looks up the service and characteristic again on the current GATT client instead of using
     * mCharacteristic, and writes without waiting for a response. A false status means the
     * Bluetooth stack did not accept the write; nothing retries it.
     */
    public void write(byte[] b) {
        if (mCharacteristic != null) {
            BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(mUUIDservice);
            if (mBluetoothGattService == null) {
                Log.e(TAG, "service not found!");
                return;
            }

            BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(mUUIDCharacteristic);

            if (mBluetoothGattCharacteristic == null) {
                Log.e(TAG, "char not found!");
                return;
            }
            mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGattCharacteristic.setValue(b);
            boolean status = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
            if (!status) {
                Log.e(TAG, "Characteristic write false" + b);
            } else {
                Log.d(TAG, "Characteristic write true" + b);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "----------- INSTANCE + NULL -----------");
        // Cleared first so isServiceRunning and isConnected report false while shutdown proceeds.
        instance = null;
        connectedToTarget = false;
        boolean setAlarmServiceOn = false;
        Log.i(TAG, "SERVICE onDestroy background mode: " + PrefStatic.isBackgroundService(getApplicationContext()));
        Log.i(TAG, "SERVICE onDestroy is activity run: " + PrefStatic.isActivityRunning(getApplicationContext()));
        // With background mode or a running activity and a stored MAC, a restart is scheduled in
        // SERVICE_INTERVAL ms; the restarted service opens its own GATT connection, so this one is
        // closed. In every other case the alarm is cancelled.
        if (PrefStatic.isBackgroundService(getApplicationContext()) || PrefStatic.isActivityRunning(getApplicationContext())) {
            if (!PrefStatic.getReceiverMac(getApplicationContext()).equals("")) {
                setAlarmServiceOn = true;

                setState(IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal());
                close();
            } else {
                setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
                close();
            }
        } else {
            setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
            if (mBluetoothGatt != null) {
                close();
            }
        }
        // Runs on every path: with setAlarmServiceOn false it cancels any pending restart.
        setServiceAlarm(this, setAlarmServiceOn, SERVICE_INTERVAL);
        // Unregistered on the application context, matching the context used to register it.
        getApplicationContext().unregisterReceiver(br);
        super.onDestroy();
    }

    /**
     * bleAdapter stays null until connect runs findAdapter, so a close before the first connect
     * only logs the warning.
     */
    public void disconnect() {
        if (bleAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Nulling the client after closing it makes the next stopLeScan open a new one through
     * connectGatt instead of reusing a closed handle.
     */
    public void close() {
        disconnect();

        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand service");

        address = PrefStatic.getReceiverMac(getApplicationContext());
        // A sticky restart delivers a null intent
        if (intent != null) {
            // An intent without MSG_MODE_SEND is treated as a start request.
            IncludeFile.Mode_Service_Work mode_service_work = IncludeFile.Mode_Service_Work.fromInteger(intent.getIntExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_START.ordinal()));

            switch (mode_service_work) {
                case SERVICE_START:
                    Log.i(TAG, "SERVICE_START");
                    PrefStatic.setConnectionStatus(getApplicationContext(), 2);
                    connect();
                    break;
                case SERVICE_WRITE:
                    Log.i(TAG, "SERVICE_WRITE");
                    try {
                        byte[] value = intent.getByteArrayExtra("SENSOR_COMMAND");
                        Log.i(TAG, "SENDINGCOMMAND: " + value);
                        commandByteArray.add(value);
                        sendCommandNew();
                    } catch (Exception ex) {
                        Log.e(TAG, "FUCK" + ex.getMessage());
                    }
                    break;
                case SERVICE_MUTE:
                    // The mute flag uses the same SENSOR_COMMAND key as writes, but as a boolean.
                    boolean muted = intent.getBooleanExtra("SENSOR_COMMAND", false);
                    mute(muted);
                    break;
            }
        }
        // START_STICKY makes the system restart the service after it is killed.
        return START_STICKY;
    }

    public void mute(boolean muted) {
        mPlayer.setMute(muted);
    }

    /**
     * Fetches the adapter on each call; it does nothing when Bluetooth is off and only logs when
     * no receiver MAC is stored. The CONNECTING state is broadcast right after the scan begins.
     */
    public synchronized void connect() {
        findAdapter();
        if (bleAdapter.isEnabled()) {
            if (!address.equals("")) {
                startScan();
                setState(IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal());
            } else {
                Log.e(TAG, "adress isn't valid");
            }
        }
    }

    private final static long SCAN_PERIOD = 2000;

    /**
     * Uses the legacy startLeScan with this service as callback; the posted runnable stops the
     * scan after SCAN_PERIOD, 2000 ms.
     */
    void startScan() {
        bleAdapter.startLeScan(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLeScan();
            }
        }, SCAN_PERIOD);

    }

    void stopLeScan() {
        Log.d(TAG, "stopLeScan()");
        bleAdapter.stopLeScan(this);
        if (discovered_service) {
            Log.d(TAG, "connectGatt()");
            // autoConnect true waits for the device to come into range instead of timing out. The
            // handle is kept, so a later scan reconnects it instead of opening another client, and
            // close() before discovery closes it.
            if (mBluetoothGatt == null) {
                mBluetoothGatt = mDevice.connectGatt(getApplicationContext(), true, btleGattCallback);
            } else {
                mBluetoothGatt.connect();
            }
        }
    }

    void findAdapter() {
        bleAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Broadcasts only the MESSAGE code on the shared action; the two-argument form adds an int
     * MESSAGE_BODY.
     */
    private void send_message(int message) {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.putExtra("MESSAGE", message);
        sendBroadcast(intent);
    }

    private void send_message(int message, int state) {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.putExtra("MESSAGE", message);
        intent.putExtra("MESSAGE_BODY", state);
        sendBroadcast(intent);
    }

    private void update_data() {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.putExtra("MESSAGE", IncludeFile.MESSAGE_DATA_RECEIVED);
        sendBroadcast(intent);
    }

    /**
     * arg2 is -1 and not read by mHandler; only what and arg1 matter.
     */
    private synchronized void setState(int state) {
        mHandler.obtainMessage(IncludeFile.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null) {
            String devName = device.getName();
            if (devName != null) {
                String devStr = device.getAddress();
                if (devStr.equals(address)) {
                    Log.i(TAG, "onLeScan");
                    discovered_service = true;
                    mDevice = device;
                }
            }
        }
    }

    /**
     * These callbacks run on a Bluetooth binder thread, so UI work is passed to mHandler through
     * setState.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // this will get called when the device sends a notification
            byte[] data = characteristic.getValue();
            String s = "";
            for (int i = 0; i < data.length; i++) {
                s += String.format("%02X", data[i]);
            }
            Log.i(TAG, "onCharacteristicChanged " + s);

            // Each notification chunk goes to the parser, which keeps an incomplete frame until
            // the next chunk completes it.
            parser.append_data(data);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // this will get called when a device connects or disconnects
            switch (newState) {
                // Clearing mCharacteristic stops writes until the next discovery, and the scan
                // restarts and then reconnects the same GATT client.
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, "onConnectionStateChange() STATE_DISCONNECTED");
                    mCharacteristic = null;
                    connectedToTarget = false;
                    setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
                    startScan();
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG, "onConnectionStateChange() STATE_CONNECTED");
                    // Sets the connected flag, but writes still wait until discovery sets
                    // mCharacteristic.
                    gatt.discoverServices();
                    connectedToTarget = true;
                    setState(IncludeFile.serviceConnectionState.STATE_CONNECTED.ordinal());
                    break;
                default:
                    Log.i(TAG, "onConnectionStateChange() ????");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // this will get called after the client initiates a BluetoothGatt.discoverServices() call
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        // Every descriptor gets the notify value, but only the client
                        // configuration descriptor (2902) of the ffe1 characteristic is written.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Characters 4 to 8 of a 128-bit UUID built on the Bluetooth base UUID are
                        // its 16-bit short form; "0000ffe1-0000-1000-8000-00805f9b34fb" gives
                        // "ffe1".
                        String shortUUID = characteristic.getUuid().toString().substring(4, 8);
                        // The null check keeps only the first match; because a disconnect clears
                        // mCharacteristic, discovery after a reconnect sets it again.
                        if (shortUUID.equals("ffe1") && mCharacteristic == null
                                && descriptor.getUuid().toString().substring(4, 8).equals("2902")) {
                            Log.i(TAG, "onServicesDiscovered() mUUIDCharacteristic fond");
                            // Writing the 2902 descriptor asks the device to send notifications,
                            // while setCharacteristicNotification makes the local stack deliver
                            // them to onCharacteristicChanged; both are needed.
                            gatt.writeDescriptor(descriptor);
                            gatt.setCharacteristicNotification(characteristic, true);
                            mBluetoothGatt = gatt;
                            mCharacteristic = characteristic;

                            mUUIDservice = service.getUuid();
                            mUUIDCharacteristic = characteristic.getUuid();
                            // Once the characteristic is known, a pin-code check for "0000" is
                            // queued through CommandManager.
                            byte[] command = CommandManager.get(getApplicationContext()).protocol.checkPinCode("0000");
                            CommandManager.get(getApplicationContext()).addCommand(command);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // this is called after we initiate a BluetoothGatt.readCharacteristic() call
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead GATT_SUCCESS");
            } else {
                // process FAIL
                Log.e(TAG, "onCharacteristicRead GATT_FAIL");
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // this is called after we initiate a BluetoothGatt.writeCharacteristic() call
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite GATT_SUCCESS");
            } else {
                // process FAIL
                Log.e(TAG, "onCharacteristicWrite GATT_FAIL");
            }
        }
    };
}
