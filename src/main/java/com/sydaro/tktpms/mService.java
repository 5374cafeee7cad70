/*
 * Keeps a Bluetooth RFCOMM link to a tire-pressure receiver alive as an Android service, and
 * relays what travels over it to the rest of the app as package-restricted broadcasts. A start
 * intent makes connect() launch a ConnectThread. When the socket opens, that thread hands it to
 * connected(), which starts a ConnectedThread that reads bytes into the parser, drives firmware
 * flashing and plays the tire alarm sound. Outgoing commands arrive as start intents and wait in
 * commandByteArray, and the main-thread handler sends them one at a time. Worker threads report
 * through mHandler, which turns their messages into broadcasts or toasts. When the link is lost,
 * the service stops itself and onDestroy may schedule an AlarmManager restart.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import delegates.DelegateNextCommand;
import delegates.DelegateUpdateFirmwareProgress;

import features.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;

public class mService extends Service {

    /**
     * Delay in milliseconds used both as the repeat period of the PushNextCommandTask timer and as
     * the restart delay that onDestroy passes to setServiceAlarm.
     */
    public static final int SERVICE_INTERVAL = 5000;

    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    /**
     * Set in onCreate and cleared at the start of onDestroy, so isServiceRunning() and
     * getInstance() reflect whether this service object is alive.
     */
    private static mService instance = null;

    // Debugging
    private static final String TAG = "mServiceA";
    /**
     * True only between connected() and the next connect() or onDestroy; sendCommandNew drops the
     * whole queue while it is false.
     */
    public static boolean connectedToTarget = false;
    /**
     * Shared notification ID, so createNotification replaces any earlier notification and
     * removeNotification cancels it.
     */
    public static final int NOTIF_ID = 1;

    private static boolean alarmOn;

    public BluetoothAdapter bleAdapter;

    /**
     * Created in onCreate, which runs on the main thread, so any runnable posted here, even from
     * the Timer or the reader thread, runs on the main looper.
     */
    Handler handler;
    /**
     * Only one timer exists at a time: SERVICE_WRITE creates it when it is null, and
     * PushNextCommandTask cancels and nulls it once the pin-check flag is cleared.
     */
    private Timer mTimer;
    private PushNextCommandTask mTask;

    /**
     * While true, every PushNextCommandTask tick queues a pin check and an info request;
     * ConnectedThread sets it through sendCheckPin when a link opens.
     */
    public static Boolean isSendCheckPinCode = false;

    private RunManager mRunManager;

    /**
     * Tire indices that were alarmed at the previous check, one list per vehicle unit; they let
     * the check methods tell new alarms from ones already reported.
     */
    private List<Integer> prevTruckAlarmList = new ArrayList<Integer>();
    private List<Integer> prevTrailerAlarmList = new ArrayList<Integer>();
    private List<Integer> prevTrailer2AlarmList = new ArrayList<Integer>();
    private List<Integer> prevTrailer3AlarmList = new ArrayList<Integer>();

    /**
     * JSON files that ConnectedThread resets to 20 blank tires each time a link opens, one file
     * per unit.
     */
    private static final String FILENAME = "axelsTiresInfoWork1.json";
    private static final String FILENAME_TRAILER = "axelsTiresInfoTrailerWork1.json";
    private static final String FILENAME_TRAILER2 = "axelsTiresInfoTrailer2Work1.json";
    private static final String FILENAME_TRAILER3 = "axelsTiresInfoTrailer3Work1.json";

    /**
     * Called by the check methods when a tire enters alarm that was not alarmed at the previous
     * check.
     */
    public interface DelegateEnableAlarm {
        void enableAlarm();
    }

    static DelegateEnableAlarm delegateEnableAlarm;

    /**
     * Set in onCreate from CommandManager and used once there to push the first queued command.
     */
    private static DelegateNextCommand delegateNextCommand;

    /**
     * Optional listener; when set, the reader thread reports flashing progress to it, and reports
     * 100 when flashing ends.
     */
    public static DelegateUpdateFirmwareProgress delegateUpdateFirmwareProgress;

    /**
     * Only sets the flag; the queuing itself happens in PushNextCommandTask on each timer tick.
     */
    public static void sendCheckPin(){
        isSendCheckPinCode = true;
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }
    public static boolean isConnected() {
        return connectedToTarget;
    }
    /**
     * Get singleton instance. Be aware that it might return null if service is
     * not running.
     */
    public static mService getInstance() {
        return instance;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating an intent, so this reports whether
     * setServiceAlarm left a matching PendingIntent behind; setServiceAlarm's else branch cancels
     * it, which makes this false.
     */
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, mService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Intent intent = new Intent(getApplicationContext(),mService.class);
        PendingIntent resendIntent = PendingIntent.getService(getApplicationContext(),0,intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,1000,resendIntent);
    }

    /**
     * Arms a one-shot RTC_WAKEUP restart msInterval milliseconds from now, but only when isOn is
     * true, a receiver MAC is saved and the service is not running. In every other case it cancels
     * both the alarm and the PendingIntent. For example, with isOn true, a saved MAC and interval
     * 5000, the service restarts about 5 s later.
     */
    public static void setServiceAlarm(Context context, boolean isOn, int msInterval) {
        Log.d("mServiceA", "setServiceAlarm "+isOn+" interval = "+msInterval);

        Intent i = new Intent(context, mService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (isOn && !PrefStatic.getReceiverMac(context).equals("") && !isServiceRunning()) {

            // Cancelling first makes sure only one pending restart exists; set() would replace a
            // matching alarm anyway.
            alarmManager.cancel(pi);

            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + msInterval, pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Does nothing unless the forced-location preference is on; any exception from the provider
     * query leaves gps_enabled false, so updates start only when GPS is reported enabled.
     */
    public void checkLocation(Context context) {

        final Context appContext = context.getApplicationContext();

        if (!PrefStatic.isForcedLocation(context)) {
            return;
        }

        LocationManager locationManager = (LocationManager) appContext
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled) {
            RunManager.get(appContext.getApplicationContext())
                    .startLocationUpdates();
        }
    }

    /**
     * checkLocation may already start updates, but this method then starts them again without any
     * condition, so location updates begin on every onCreate whatever the preference says.
     */
    private void setupLocation() {
        checkLocation(this);

        RunManager.get(getApplicationContext()).startLocationUpdates();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents and static accessors; binding returns no
        // interface.
        return null;
    }

	public static final String uuidStr = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * The standard Serial Port Profile UUID; ConnectThread uses it to create the RFCOMM socket to
	 * the receiver.
	 */
	public static UUID uuid = UUID.fromString(uuidStr);
	
	// Member fields
    private BluetoothAdapter mAdapter = null;
    /**
     * Both thread references are replaced only inside synchronized methods or blocks on the
     * service, and write() and mute() lock the same monitor before using mConnectedThread.
     */
    ConnectThread mConnectThread;
    ConnectedThread mConnectedThread;

    BluetoothDevice device = null;


    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        setupLocation();

        delegateNextCommand = CommandManager.get(getApplicationContext());

        handler = new Handler();

        mRunManager = RunManager.get(getApplicationContext());


        commandByteArray = new ArrayList<byte[]>();

        instance = this;

        // Receives messages from the connection threads and setState, and runs them on the main
        // thread. Most cases rebroadcast the message to the UI, and some show a toast.
        // MESSAGE_WRITE and MESSAGE_NEW_TRAILER_V2 are accepted and ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case IncludeFile.MESSAGE_STATE_CHANGE:
                        // arg1 holds the serviceConnectionState ordinal passed to setState; it is
                        // forwarded as MESSAGE_BODY.
                        int state = msg.arg1;
                        send_message(IncludeFile.MESSAGE_STATE_CHANGE,state);
                        break;
                    case IncludeFile.MESSAGE_DATA_RECEIVED:
                        update_data();
                        break;
                    case IncludeFile.MESSAGE_WRITE:

                        break;
                    case IncludeFile.MESSAGE_TOAST:

                        String message_body = msg.getData().getString("MESSAGE_BODY");
                        Toast.makeText(getApplicationContext(), message_body, Toast.LENGTH_SHORT).show();
                        break;
                    case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
                        send_message(IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED);
                        break;
                    case IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED:
                        send_message(IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED);
                        break;
                    // Both messages are rebroadcast, settings updated first and then sensor IDs.
                    case IncludeFile.MESSAGE_SETTINGS_UPDATED:
                        send_message(IncludeFile.MESSAGE_SETTINGS_UPDATED);
                        send_message(IncludeFile.MESSAGE_DATA_SENSORS_ID);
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
                    case IncludeFile.MESSAGE_NEW_TRAILER_V2:
                        break;
                    case IncludeFile.MESSAGE_RIGHT_PINCODE:
                        Toast.makeText(getApplicationContext(), "PINCODE right", Toast.LENGTH_SHORT).show();
                        break;

                    case IncludeFile.MESSAGE_DATA_SENSORS_ID:
                        send_message(IncludeFile.MESSAGE_DATA_SENSORS_ID);
                        break;
                    case IncludeFile.MESSAGE_FLASH_BLOCK_FINISHED:
                        // arg1 is the flashing progress value, passed through unchanged as
                        // MESSAGE_BODY.
                        int progress = msg.arg1;
                        send_message(IncludeFile.MESSAGE_FLASH_BLOCK_FINISHED, progress);
                        break;
                }
            }
        };

        // Starts the command manager's queue as soon as the service exists, before any connection
        // is made.
        if(delegateNextCommand != null) {
            delegateNextCommand.pushNextCommand(getApplicationContext());
        }
    }

    /**
     * FIFO of raw commands waiting to be written; it is filled by onStartCommand and drained one
     * entry per runnable posted by sendCommandNew.
     */
    List<byte[]> commandByteArray;

    @SuppressLint("NewApi")
    @TargetApi(16)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            return START_STICKY;
        }
        int mode_send = intent.getIntExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_START.ordinal());
        switch (IncludeFile.Mode_Service_Work.fromInteger(mode_send)) {
            case SERVICE_START:
                // Connection status 2 is written while connecting or disconnected; ConnectThread
                // writes 1 once the socket is open.
                PrefStatic.setConnectionStatus(getApplicationContext(), 2);

                connect();

                break;
            case SERVICE_WRITE:

                if (mConnectedThread != null) {
                    try {
                        // The periodic push timer starts lazily on the first write after a pin
                        // check was requested: first tick after 2 s, then every SERVICE_INTERVAL
                        // (5000 ms).
                        if(mTimer == null && isSendCheckPinCode){
                            mTimer = new Timer();
                            mTimer.schedule(new PushNextCommandTask(), 2*1000, SERVICE_INTERVAL);
                        }

                        // If SENSOR_COMMAND is missing, cmd is null and the catch below logs the
                        // exception, so nothing is queued.
                        byte[] cmd = intent.getByteArrayExtra("SENSOR_COMMAND");

                        // Builds an uppercase hex dump for the log; bytes {0x55, 0xAA} give
                        // "55AA".
                        String s = "";
                        for (int i = 0; i < cmd.length; i++) {
                            s += String.format("%02X", cmd[i]);
                        }
                        Log.i("Sending to receiver: ", s);

                        // Commands for ProtocolTK are logged as UTF-8 text; commands for any other
                        // protocol are logged as the hex dump.
                        if(CommandManager.get(this).protocol.getClass() == ProtocolTK.class)
                        {
                            Debug.get().addCommand("tk1 rq: " + new String(cmd, "UTF-8"));
                        }
                        else
                        {
                            Debug.get().addCommand("tk2 rq: " + s);
                        }

                        commandByteArray.add(cmd);
                        sendCommandNew();
                    } catch (Exception e) {
                        Log.e("mServiceA", "FUCK: "+e.getMessage());
                    }
                }
                break;
            case SERVICE_MUTE:
                if (mConnectedThread != null) {
                    mute(intent
                            .getBooleanExtra("SENSOR_COMMAND", false));
                }
                break;
            case SERVICE_WRITE_BYTE:
                if (mConnectedThread != null) {
                    String cmdStr = intent.getStringExtra("SENSOR_COMMAND");
                    // The string is hex that Flasher converts into the byte framing it uses for
                    // flashing blocks.
                    commandByteArray.add(Flasher.hexStringToByteArray55AAStatic(cmdStr));
                    sendCommandNew();

                }

                break;
        }

        // This pending intent is built but not used by anything that follows.
        Intent notificationIntent = new Intent(this, mService.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        return START_STICKY;
    }

    /**
     * Schedules one send of the queue head on the main handler. The delay grows with the queue so
     * bursts are spaced out: 100 + (size - 1) * 500 ms, so the first queued command goes after 100
     * ms and a third queued command after 1100 ms. Each runnable sends and removes exactly one
     * entry. If the link is down when it runs, it clears the whole queue. With an empty queue the
     * delay is negative and the runnable only clears the queue.
     */
    public void sendCommandNew(){
        handler.postDelayed(new Runnable(){
            public void run() {
                if(connectedToTarget && commandByteArray.size()>0) {
                    write(commandByteArray.get(0));
                    commandByteArray.remove(0);
                }else{
                    commandByteArray.clear();
                }
            }

        }, 100+(commandByteArray.size()-1) * 500);
    }

    @Override
    public void onDestroy() {

        // Cleared first because setServiceAlarm refuses to arm the alarm while isServiceRunning()
        // is true.
        instance = null;

        boolean isAlreadyStarted = false;

        connectedToTarget = false;

        // Closing the sockets here also makes a blocked reader thread fail with IOException, which
        // stops its loop and unregisters its receivers.
        destroy_threads();

        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((PrefStatic.isBackgroundService(getApplicationContext()) || PrefStatic
                .isActivityRunning(getApplicationContext()))) {

            if (!PrefStatic.getReceiverMac(getApplicationContext()).equals("")
                    && mAdapter.isEnabled()) {
                isAlreadyStarted = true;
                setState(IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal());
            } else {
                setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
            }
        } else {
            setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
        }

        setServiceAlarm(this, isAlreadyStarted, SERVICE_INTERVAL);

        super.onDestroy();
    }

    // Handler of the service's state messages.
    Handler mHandler;

    /**
     * Posts the new state to mHandler, which rebroadcasts it, and also runs change_notification,
     * which may play a sound or notify CommandManager of a disconnect.
     */
    public synchronized void setState(int state) {
        mHandler.obtainMessage(IncludeFile.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();

        change_notification(state);
    }

    /**
     * Does nothing when Bluetooth is off or no receiver MAC is saved. Otherwise it tears down both
     * threads, marks the link down and starts a new ConnectThread. Discovery is cancelled first
     * because it slows RFCOMM connects.
     */
    public synchronized void connect() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter.isEnabled()) {

            PrefStatic.setConnectionStatus(getApplicationContext(), 2);

            String address = PrefStatic.getReceiverMac(getApplicationContext());

            if (address != null && !address.equals("")) {
                BluetoothDevice device = mAdapter.getRemoteDevice(address);

                destroy_threads();
                connectedToTarget = false;

                mAdapter.cancelDiscovery();

                mConnectThread = new ConnectThread(device);
                mConnectThread.start();

                setState(IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal());
            }

        }
    }

    /**
     * Called from ConnectThread on its own thread. ConnectThread nulls mConnectThread before
     * calling this, so destroy_threads here closes only an older connected socket and never the
     * one just opened.
     */
    public synchronized void connected(BluetoothSocket socket,
                                       BluetoothDevice server) {

        destroy_threads();

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        connectedToTarget = true;

        setState(IncludeFile.serviceConnectionState.STATE_CONNECTED.ordinal());
    }

    /**
     * Each cancel closes a socket. Because ConnectedThread.cancel also sets the disconnected
     * state, calling this while linked broadcasts a disconnect.
     */
    private void destroy_threads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Stopping the service runs onDestroy, and that is where a retry may be scheduled through
     * setServiceAlarm.
     */
    private void connectionFailed() {
        stopSelf();
    }

    private void connectionLost() {
        stopSelf();
    }

    /**
     * Null commands are ignored. The lock keeps mConnectedThread from being swapped by connect()
     * or connected() during the write, and it serializes writers from the main handler and the
     * reader thread.
     */
    public void write(byte[] out) {
        if (out == null) {
            return;
        }
        synchronized (this) {
            mConnectedThread.write(out);
        }
    }

    public void mute(boolean mute) {
        synchronized (this) {
            mConnectedThread.mute(mute);
        }
    }

    /**
     * Runs on the Timer thread. While a pin check is pending, each tick queues a "0000" pin check
     * and an info request. Once the flag is false, the timer cancels itself and clears mTimer so
     * that a later SERVICE_WRITE can start a new one. Every tick, including the last, pushes the
     * next command.
     */
    private class PushNextCommandTask extends TimerTask {
        @Override
        public void run() {
            if(isSendCheckPinCode) {
                CommandManager.get(getApplicationContext()).addCommand(CommandManager.get(getApplicationContext()).protocol.checkPinCode("0000"));
                CommandManager.get(getApplicationContext()).addCommand(CommandManager.get(getApplicationContext()).protocol.getInfo());
            }else if(mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }

            CommandManager.get(getApplicationContext()).pushNextCommand(getApplicationContext());
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * If socket creation throws, mmSocket stays null, and connect() in run() then fails with a
         * NullPointerException instead of taking the IOException path.
         */
        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            try {
                tmp = mmDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
            }
            mmSocket = tmp;
        }

        /**
         * connect() blocks until the link opens or fails. On failure the socket is closed and the
         * service stops. On success the service's mConnectThread is cleared under the lock before
         * connected() is called.
         */
        public void run() {
            setName("ConnectThread");

            mAdapter.cancelDiscovery();

            try {
                mmSocket.connect();
            } catch (IOException e) {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                }
                connectionFailed();
                return;
            }

            synchronized (mService.this) {
                mConnectThread = null;
            }

            connected(mmSocket, mmDevice);

            PrefStatic.setConnectionStatus(getApplicationContext(), 1);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Owns the open socket for the life of one link. Its run() loop does the reading, parsing,
     * flashing and alarm handling, and write(), mute() and cancel() are called from other threads.
     */
    private class ConnectedThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private AudioPlayer mPlayer;

        private TruckAxleTireSerializerJson mSerializer;
        private TruckAxleTireSerializerJson mSerializerTrailer;
        private TruckAxleTireSerializerJson mSerializerTrailer2;
        private TruckAxleTireSerializerJson mSerializerTrailer3;

        mParser parser;

        Flasher mFlasher;

        /**
         * Latest location fix from the location receiver; 0 until the first fix arrives. Each
         * block of received data is tagged with it.
         */
        double lat, lon, alt;

        BroadcastReceiver receiver;
        BroadcastReceiver brNewLocation;

        public ConnectedThread(BluetoothSocket socket) {
            mPlayer = new AudioPlayer();
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            lat = lon = alt = 0;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            // Broadcasts param_status 0 on the app's own action as soon as the streams are taken.
            Intent intent = new Intent("com.sydaro.tktpms");
            intent.setPackage(getPackageName());
            intent.putExtra("param_status", 0);
            sendBroadcast(intent);

            parser = new mParser(getApplication());
        }

        public void run() {

            // Reads up to 8196 bytes at a time; only the bytes actually read are copied and given
            // to the parser.
            byte[] buffer = new byte[8196];
            int bytes;

            // Listens on the service's own broadcast action, so it also receives every
            // send_message; only the alarm enable and disable messages are acted on, and the
            // enable case also runs change_notification with the alarm state.
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {

                    int message = intent.getIntExtra("MESSAGE", 0);

                    switch (message) {
                        case IncludeFile.MESSAGE_DATA_ALARMA_ENABLE:
                            findLeak();
                            change_notification(IncludeFile.serviceConnectionState.STATE_ALARM.ordinal());
                            break;
                        case IncludeFile.MESSAGE_DATA_ALARMA_DISABLE:
                            findLeak();
                            break;
                    }

                }
            };

            IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
            getApplicationContext().registerReceiver(receiver, filter);

            brNewLocation = new LocationReceiver() {

                @Override
                protected void onLocationReceived(Context context, Location loc) {
                    lat = loc.getLatitude();
                    lon = loc.getLongitude();
                    alt = loc.getAltitude();

                    Log.d("DBG LOCATION: ", lat + " : " + lon + " : " + alt);
                    Debug.get().addCommand("DBG LOCATION: " + lat + " : " + lon + " : " + alt);
                }
            };
            // Location fixes come from RunManager's updates, which are started just below and in
            // setupLocation.
            getApplicationContext().registerReceiver(brNewLocation, new IntentFilter("com.sydaro.tktpms.ACTION_LOCATION"));

            // Trailer receiver IDs are reset to -1 and a train-design refresh is flagged, so the
            // new session learns its trailers from scratch.
            PrefStatic.setReceiverMacIDtrailer1(getApplication(), -1);
            PrefStatic.setReceiverMacIDtrailer2(getApplication(), -1);
            PrefStatic.setReceiverMacIDtrailer3(getApplication(), -1);

            PrefStatic.setTrainDesignUpdate(getApplication(), true);

            // Setting the flag before queuing makes PushNextCommandTask repeat the pin check and
            // info request until the flag is cleared.
            sendCheckPin();

            byte[] command = CommandManager.get(getApplicationContext()).protocol.checkPinCode("0000");
            CommandManager.get(getApplicationContext()).addCommand(command);
            sendCommandNew();

            CommandManager.get(getApplicationContext()).pushNextCommand(getApplicationContext());

            // Twenty blank TruckAxleTire entries are saved to each of the four files, which resets
            // the stored tire data for the new session.
            ArrayList<TruckAxleTire> tireList = new ArrayList<TruckAxleTire>();
            mSerializer = new TruckAxleTireSerializerJson(getApplicationContext(), FILENAME);
            mSerializerTrailer = new TruckAxleTireSerializerJson(getApplicationContext(), FILENAME_TRAILER);
            mSerializerTrailer2 = new TruckAxleTireSerializerJson(getApplicationContext(), FILENAME_TRAILER2);
            mSerializerTrailer3 = new TruckAxleTireSerializerJson(getApplicationContext(), FILENAME_TRAILER3);
            for (int i = 0; i < 20; i++) {
                tireList.add(new TruckAxleTire());
            }

            try {
                mSerializer.saveTruckAxle(tireList, "");
                mSerializerTrailer.saveTruckAxle(tireList, "");
                mSerializerTrailer2.saveTruckAxle(tireList, "");
                mSerializerTrailer3.saveTruckAxle(tireList, "");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mRunManager.startLocationUpdates();

            // The loop ends only on an IOException from read(), which closing the socket in
            // cancel() causes. Each pass appends received data and then advances the flashing
            // state that the parser reports.
            while (true) {
                try {

                    bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        byte[] b = Arrays.copyOfRange(buffer, 0, bytes);
                        parser.setLatLon(lat, lon, alt);
                        parser.append_data(b);
                    }
                    // A block was acknowledged: on an error flag the flasher steps back to repeat
                    // the last block. Then it either sends the next block with progress, or sends
                    // stop-flash, clears the stored firmware and reports 100.
                    if(parser.isReadyToFlash() && mFlasher != null)
                    {
                        if(parser.isErrorToFlash()){
                            mFlasher.repeatLastBlock();
                            parser.setErrorToFlash(false);
                        }
                        parser.setReadyToFlash(false);
                        if(mFlasher.isFlashProceed()){
                            String block = mFlasher.getNewBlock(getApplicationContext());
                            if(delegateUpdateFirmwareProgress != null){
                                delegateUpdateFirmwareProgress.updateProgress(mFlasher.getProcessStatus());
                            }

                            send_message(IncludeFile.MESSAGE_FLASH_BLOCK_FINISHED, mFlasher.getProcessStatus());
                            write(mFlasher.hexStringToByteArray55AA(getApplicationContext(), block));
                        }else{
                            byte[] stopFlashCmd = CommandManager.get(getApplicationContext()).protocol.stopFlash();
                            PrefStatic.setFirmware(getApplicationContext(), "");
                            if(delegateUpdateFirmwareProgress != null){
                                delegateUpdateFirmwareProgress.updateProgress(100);
                            }
                            write(stopFlashCmd);
                        }
                    }else {
                        // The parser asked to start flashing: with no stored firmware, the request
                        // is dropped. Otherwise a new Flasher begins and its first block is
                        // written.
                        if(parser.isStartToFlash())
                        {
                            String firmware = PrefStatic.getFirmware(getApplication());
                            if(firmware.equals("")){
                                parser.setStartToFlash(false);
                                continue;
                            }

                            mFlasher = new Flasher(getApplicationContext(), firmware);
                            mFlasher.startFlash();
                            parser.setStartToFlash(false);

                            String block = mFlasher.getNewBlock(getApplicationContext());
                            write(mFlasher.hexStringToByteArray55AA(getApplicationContext(), block));
                        }
                    }
                } catch (IOException e) {
                    // stopSelf leads to onDestroy and a possible restart; the receivers registered
                    // at the top of run() are removed here so they do not leak.
                    connectionLost();
                    getApplicationContext().unregisterReceiver(receiver);
                    getApplicationContext().unregisterReceiver(brNewLocation);
                    break;
                }
            }
        }

        /**
         * Cancels the shared push timer and clears mTimer so the next SERVICE_WRITE can start a
         * new one.
         */
        private void stopTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Waits 10 ms before every write. Write failures are swallowed, so only the reader's
         * IOException reports a lost link. The MESSAGE_WRITE posted afterwards is ignored by
         * mHandler.
         */
        public void write(byte[] buffer) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                mmOutStream.write(buffer);

                mHandler.obtainMessage(IncludeFile.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();

            } catch (IOException e) {
            }
        }

        /**
         * Sets the player's mute, then broadcasts alarm enable when muting and alarm disable when
         * unmuting. Both broadcasts reach this thread's receiver, which reruns findLeak.
         */
        public void mute(boolean mute) {
            mPlayer.setMute(mute);
            if(mute){
                update_data(IncludeFile.MESSAGE_DATA_ALARMA_ENABLE);
            }else{
                update_data(IncludeFile.MESSAGE_DATA_ALARMA_DISABLE);
            }
        }

        private void update_data(int message) {
            Intent intent = new Intent("com.sydaro.tktpms");
            intent.setPackage(getPackageName());
            intent.putExtra("MESSAGE", message);
            sendBroadcast(intent);
        }

        /**
         * Collects the truck tires whose alarm equals 1. If any of them was not alarmed at the
         * last check, it calls the delegate and turns the alarm preference on, once per call. For
         * example, previous {2} and now {2, 5} re-enable, while previous {2, 5} and now {2} do
         * not. Returns true only when no tire is alarmed.
         */
        private boolean checkTruck() {
            boolean isNoProblem = true;
            List<Integer> problemTireList = new ArrayList<Integer>();
            for (int i = 0; i < Truck.get(getApplicationContext()).getTires()
                    .size(); i++) {
                if (Truck.get(getApplicationContext()).getTires().get(i)
                        .getAlarm() == 1) {
                    problemTireList.add(i);
                    isNoProblem = false;
                }
            }

            for (int i = 0; i < problemTireList.size(); i++) {
                if (!prevTruckAlarmList.contains(problemTireList.get(i))) {
                    if(delegateEnableAlarm != null) {
                        delegateEnableAlarm.enableAlarm();
                    }
                    PrefStatic.setAlarmEnable(getApplicationContext(), true);
                    break;
                }
            }

            // Replacing the list means a tire whose alarm clears and later returns counts as new
            // again.
            prevTruckAlarmList = problemTireList;

            return isNoProblem;
        }


        /**
         * Same rule as checkTruck, applied to the first trailer's tires and prevTrailerAlarmList.
         */
        private boolean checkTrailer1() {
            boolean isNoProblem = true;

            List<Integer> problemTireList = new ArrayList<Integer>();

            for (int i = 0; i < Trailer.get(getApplicationContext())
                    .getTires().size(); i++) {
                if (Trailer.get(getApplicationContext()).getTires()
                        .get(i).getAlarm() == 1) {
                    problemTireList.add(i);
                    isNoProblem = false;
                }
            }

            for (int i = 0; i < problemTireList.size(); i++) {
                if (!prevTrailerAlarmList.contains(problemTireList.get(i))) {
                    if(delegateEnableAlarm != null) {
                        delegateEnableAlarm.enableAlarm();
                    }
                    PrefStatic.setAlarmEnable(getApplicationContext(), true);
                    break;
                }
            }

            prevTrailerAlarmList = problemTireList;

            return isNoProblem;
        }

        /**
         * Same rule as checkTruck, applied to the second trailer's tires and
         * prevTrailer2AlarmList.
         */
        private boolean checkTrailer2() {

            boolean isNoProblem = true;

            List<Integer> problemTireList = new ArrayList<Integer>();

            for (int i = 0; i < Trailer2.get(getApplicationContext())
                    .getTires().size(); i++) {
                if (Trailer2.get(getApplicationContext()).getTires()
                        .get(i).getAlarm() == 1) {
                    problemTireList.add(i);
                    isNoProblem = false;
                }
            }

            for (int i = 0; i < problemTireList.size(); i++) {
                if (!prevTrailer2AlarmList.contains(problemTireList.get(i))) {
                    if(delegateEnableAlarm != null) {
                        delegateEnableAlarm.enableAlarm();
                    }
                    PrefStatic.setAlarmEnable(getApplicationContext(), true);
                    break;
                }
            }

            prevTrailer2AlarmList = problemTireList;

            return isNoProblem;
        }

        /**
         * Same rule as checkTruck, applied to the third trailer's tires and prevTrailer3AlarmList.
         */
        private boolean checkTrailer3() {
            boolean isNoProblem = true;

            List<Integer> problemTireList = new ArrayList<Integer>();

            for (int i = 0; i < Trailer3.get(getApplicationContext())
                    .getTires().size(); i++) {
                if (Trailer3.get(getApplicationContext()).getTires()
                        .get(i).getAlarm() == 1) {
                    problemTireList.add(i);
                    isNoProblem = false;
                }
            }

            for (int i = 0; i < problemTireList.size(); i++) {
                if (!prevTrailer3AlarmList.contains(problemTireList.get(i))) {
                    if(delegateEnableAlarm != null) {
                        delegateEnableAlarm.enableAlarm();
                    }
                    PrefStatic.setAlarmEnable(getApplicationContext(), true);
                    break;
                }
            }

            prevTrailer3AlarmList = problemTireList;

            return isNoProblem;
        }



        /**
         * Checks the truck and every trailer, so that a new alarm on any unit re-enables the sound.
         * The sound plays only if an alarm was found and the alarm preference is on.
         */
        private void findLeak() {

            boolean flag;

            flag = checkTruck();

            // The non-short-circuit &= makes all four checks run, so every unit's previous alarm
            // list is updated even after an earlier unit has reported a problem.
            flag &= checkTrailer1();

            flag &= checkTrailer2();

            flag &= checkTrailer3();

            if (flag) {
                mPlayer.stopPlay();
            } else {
                if (PrefStatic.getAlarmEnable(getApplicationContext())) {
                    mPlayer.play(getApplicationContext(), R.raw.alarm);
                } else {
                    mPlayer.stopPlay();
                }
            }
        }

        /**
         * Plays the alarm only when alarm is true and the alarm preference is on; in every other
         * case it stops playback.
         */
        private void findLeak(boolean alarm) {
            if (PrefStatic.getAlarmEnable(getApplicationContext())) {
                if (!alarm) {
                    mPlayer.stopPlay();
                } else {
                    mPlayer.play(getApplicationContext(), R.raw.alarm);
                }
            } else {
                mPlayer.stopPlay();
            }
        }

        /**
         * If closing the socket throws, the disconnected state and the connection status are not
         * written.
         */
        public void cancel() {
            try {
                mPlayer.stopPlay();
                mmSocket.close();
                setState(IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal());
                PrefStatic.setConnectionStatus(getApplicationContext(), 2);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Notifies CommandManager of any disconnect whatever the app's state. A sound plays once only
     * when the app is not in front and notifications are enabled; connected and disconnected play
     * the same sound.
     */
    void change_notification(int state) {

        boolean foreground = checkApp();

        if(state == IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal())
        {
            CommandManager.get(this).disconnected();
        }

        if (!foreground
                && PrefStatic.isNotificationEnable(getApplicationContext())) {

            AudioPlayer mPlayer = new AudioPlayer();

            switch (IncludeFile.serviceConnectionState.fromInteger(state)) {
                case STATE_CONNECTED:
                    mPlayer.playOneTimes(getApplicationContext(), R.raw.connect);
                    break;
                case STATE_DISCONNECTED:
                    mPlayer.playOneTimes(getApplicationContext(), R.raw.connect);
                    break;
                default:
                    break;
            }
        }
    }

    public void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(NOTIF_ID);
    }

    /**
     * Uses the fixed NOTIF_ID, so each call replaces the previous notification. Tapping it opens
     * the splash screen through a TaskStackBuilder back stack and dismisses the notification.
     */
    public void createNotification(String status) {
        Resources res = getApplicationContext().getResources();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(new Intent(this, ActivitySplashScreen.class));
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
                .setContentTitle(res.getString(R.string.app_name))
                .setContentText(status).setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIF_ID, mBuilder.build());
    }

    /**
     * Reports whether the app is in front. It checks the top task's package, or on API 21 and
     * above with no task list, the first running process's package list. The loop returns on its
     * first entry, so only that process is examined.
     */
    public boolean checkApp() {
        ActivityManager am = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);

        boolean isActivityFound = false;

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (taskInfo == null) {
            if (Build.VERSION.SDK_INT >= 21) {
                List<ActivityManager.RunningAppProcessInfo> procInfos = am
                        .getRunningAppProcesses();

                if (procInfos == null || procInfos.size() == 0) {
                    return false;
                }

                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    return checkProcesses(processInfo);
                }
            }
            return false;
        } else {
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            componentInfo.getPackageName();
            if (componentInfo.getPackageName().equalsIgnoreCase(
                    "com.sydaro.tktpms")) {
                isActivityFound = true;
            }
        }

        return isActivityFound;
    }

    /**
     * Matches the app's package against the process's package list, ignoring case.
     */
    private boolean checkProcesses(ActivityManager.RunningAppProcessInfo procInfo) {
        String[] pkgList = procInfo.pkgList;

        for (int i = 0; i < pkgList.length; ++i) {
            String pkg = pkgList[i];
            if (pkg.equalsIgnoreCase("com.sydaro.tktpms")) {
                Log.d("mService", "com.sydaro.tktpms running");
                return true;
            }
        }

        return false;
    }

    /**
     * Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier intent of this kind, so older
     * holders of it stop working.
     */
    public PendingIntent getPendingIntent() {

        Intent notificationIntent = new Intent(this, FragmentActivityMain.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(
                getApplicationContext(), 1, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Broadcasts are limited to this package, and every listener on the action, including the
     * ConnectedThread receiver, gets them.
     */
    private void send_message(int message) {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Same as the one-argument form, with body carried as the MESSAGE_BODY int extra.
     */
    private void send_message(int message, int body) {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE", message);
        intent.putExtra("MESSAGE_BODY", body);
        sendBroadcast(intent);
    }

    /**
     * Tells listeners that new data arrived; it runs when mHandler receives MESSAGE_DATA_RECEIVED.
     */
    private void update_data() {
        Intent intent = new Intent("com.sydaro.tktpms");
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE", IncludeFile.MESSAGE_DATA_RECEIVED);
        sendBroadcast(intent);
    }
}
