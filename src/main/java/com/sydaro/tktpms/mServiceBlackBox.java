/*
 * Uploads stored pressure and temperature measurements, inspections and vehicle layouts to a cloud
 * server, and fetches receiver ids, firmware and app version data from it, all from a background
 * Android service. An AlarmManager entry starts the service every minute. Other components start
 * it with a MSG_MODE_SEND extra that raises one of the request flags. On each start,
 * onStartCommand starts at most one request: it wraps a command and its database cursors in a
 * justForAsyncTask and runs it through HttpSendPost off the main thread. postData turns the
 * command into form fields with fillDataToSend, posts them, and hands the JSON reply to
 * parseResponse, which marks the sent rows as uploaded and clears serviceIsBusy. After a parsed
 * reply the service starts itself again unless the server refused an upload, so queued batches go
 * out back to back.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import features.AppVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each start of this service may launch one HTTP request. serviceIsBusy blocks further requests
 * until the reply has been parsed or the request has failed. The boolean flags below remember work
 * asked for while a request was still running.
 */
public class mServiceBlackBox extends Service {
    /**
     * Mirrors the cloud-service preference. It gates every upload branch of onStartCommand and is
     * refreshed from preferences whenever it is found false.
     */
    private static boolean serviceIsRunEnable;
    /**
     * Holds the live service between onCreate and onDestroy, so isServiceRunning can tell whether
     * a service object currently exists in this process.
     */
    private static mServiceBlackBox instance;
    /**
     * Server-side driver id. It is static, so it survives a new service object in the same
     * process. Zero means no id yet, and in that state onStartCommand asks for one instead of
     * uploading data.
     */
    private static int driverId;
    /**
     * Once the measurement count reaches this value the rate-app preference turns true: a count of
     * 30000 gives true, 29999 gives false.
     */
    private static final int ENOUGH_DATA_FOR_RATE_APP = 30000;
    /**
     * Server root, read from the cloud.url system property with a built-in fallback. getHttpLink
     * appends each endpoint path to it.
     */
    private static final String BASE_URL = System.getProperty("cloud.url", "https://cloud.tpms.example");
    /**
     * Alarm repeat period in milliseconds: 1000 × 60 = 60000, one minute.
     */
    private static final int INTERVAL = 1000 * 60;
    /**
     * Length of a MAC address stored as bare hex digits with no separators. Only strings of
     * exactly this length are reformatted with colons before sending.
     */
    private static final int MAC_LENGTH = 12;

    /**
     * Handler bound to the main thread's looper, because it is created in onCreate. It is used
     * only to delay sendTrainDesign by three seconds.
     */
    private Handler mPeriodicEventHandler;
    /**
     * Row ids of the measurement batch most recently put into a request. parseMeasures marks
     * exactly these rows as uploaded when the server answers ok, so the list must not change
     * between building the request and parsing the reply.
     */
    private ArrayList<Long> packagesIds;
    /**
     * Train layout ids of the last trainDesign request. parseTrainDesign marks them uploaded on
     * success.
     */
    private ArrayList<Integer> packagesTrainsIds;
    /**
     * Vehicle type ids of the last trainDesign request, read from the vehicle cursor.
     * parseTrainDesign marks them uploaded together with the train ids.
     */
    private ArrayList<Integer> packagesVehicleIds;
    /**
     * Inspection ids put into the last inspection request. parseInspection passes them to the
     * database once the server accepts them.
     */
    private ArrayList<Long> packagesInspectionIds;
    private ArrayList<Integer> packagesLocations;
    /**
     * Truck layout ids of the last newDesign request. parseTruckDesign marks them uploaded on an
     * ok reply.
     */
    private ArrayList<Integer> packagesTruckDesignIds;
    int designQueue = 0;

    /**
     * Flag to check if http requests pending (not completed)
     * to not start new services until any http request is busy
     * serviceIsBusy = false - service is free
     * serviceIsBusy = true - service is busy and cant make new requests
     */
    private boolean serviceIsBusy;

    /**
     * Flags to identify what have to do service
     */
    private boolean truckDesign = false;
    /**
     * Pending train layout upload, seeded from preferences in onCreate. When chosen, the upload
     * runs through doPeriodicTask three seconds later rather than at once.
     */
    private boolean trainDesign = false;
    /**
     * Pending inspection upload, seeded from preferences. onStartCommand decides whether to send
     * inspections from the database count, not from this flag.
     */
    private boolean inspections = false;
    /**
     * One-shot request flags. Each is raised by a start command and cleared by its sender just
     * before the request runs, so a later start does not repeat it.
     */
    private boolean getReceiverIdFlag = false;
    private boolean checkUpdatesFlag = false;
    private boolean getUpdateFlag = false;
    private boolean getLastAppVersionFlag = false;
    /**
     * Raised by SERVICE_RECEIVER_VERSION. It takes precedence over every other upload job while
     * the cloud service is enabled and the device is online.
     */
    private boolean isUpdateFW = false;

    /**
     * Installed app version name, or "not found" when the package lookup fails. It is refreshed
     * each time idDriver, checkUpdates or getUpdate fields are built.
     */
    private String verName;

    /**
     * Request kinds. getHttpLink maps each one to an endpoint; fillDataToSend and parseResponse
     * switch on it to build the form and read the reply.
     */
    public enum COMMANDS {
        idDriver,
        newDesign,
        insertMeasure,
        trailerDesign,
        trainDesign,
        inspection,
        checkUpdates,
        getUpdate,
        getReceiverId,
        locations,
        getLastAppVer,
        updateFW;

        /**
         * Maps 0 to 11 onto the constants in declaration order, which matches their ordinals; for
         * example, 5 gives inspection.
         */
        public static COMMANDS fromInteger(int x) {
            switch (x) {
                case 0:
                    return idDriver;
                case 1:
                    return newDesign;
                case 2:
                    return insertMeasure;
                case 3:
                    return trailerDesign;
                case 4:
                    return trainDesign;
                case 5:
                    return inspection;
                case 6:
                    return checkUpdates;
                case 7:
                    return getUpdate;
                case 8:
                    return getReceiverId;
                case 9:
                    return locations;
                case 10:
                    return getLastAppVer;
                case 11:
                    return updateFW;
            }
            // Any value outside 0 to 11, such as -1 or 12, yields null.
            return null;
        }

    }

    /**
     * True only while an instance has been created and not yet destroyed.
     */
    public static boolean isServiceRunning() {
        return (instance != null);
    }

    /**
     * FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent when none
     * matches. A non-null result therefore means an earlier setServiceAlarm(context, true) left
     * one registered and it was not cancelled.
     */
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, mServiceBlackBox.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }


    /**
     * Turning the alarm on schedules a start of this service now and every INTERVAL after. Turning
     * it off cancels both the alarm and the PendingIntent, so isServiceAlarmOn then reports false.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, mServiceBlackBox.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        if (isOn) {
            // RTC alarms use wall-clock time and do not wake a sleeping device. The first start is
            // due immediately because the trigger time is the current time.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    INTERVAL, pi);
            serviceIsRunEnable = true;
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
        // In both branches the flag ends up equal to the stored cloud-service preference, so the
        // alarm state alone does not enable uploads.
        serviceIsRunEnable = PrefStatic.isCloudService(context);
    }

    /**
     * Promotes the service to the foreground first, then creates the id lists and the handler. The
     * job flags are seeded from preferences, so work saved before a restart is picked up on the
     * first start.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        //startForeground code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service launched with startForegroundService must call startForeground soon after
            // it starts, so this runs before any other setup. Android 8.0 and later also need a
            // notification channel.
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }

        // Created on the main thread, so tasks posted to it run on the main looper.
        mPeriodicEventHandler = new Handler();
        packagesIds = new ArrayList<Long>();
        packagesTrainsIds = new ArrayList<Integer>();
        packagesVehicleIds = new ArrayList<Integer>();
        packagesInspectionIds = new ArrayList<Long>();
        packagesLocations = new ArrayList<Integer>();
        packagesTruckDesignIds = new ArrayList<Integer>();
        // From here on isServiceRunning reports true.
        instance = this;
        serviceIsRunEnable = PrefStatic.isCloudService(getApplicationContext());
        // Each preference records that local data of that kind changed and still needs uploading.
        truckDesign = PrefStatic.isAxleSchemeUpdatedWeb(getApplicationContext());
        trainDesign = PrefStatic.isTrainDesignUpdatedWeb(getApplicationContext());
        inspections = PrefStatic.isInspectionUpdatedWeb(getApplicationContext());
    }

    /**
     * Builds a silent channel (IMPORTANCE_NONE) and a minimum-priority ongoing notification. It
     * then enters the foreground with notification id 1, the same id the pre-8.0 branch uses.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        // The channel id must match the one passed to the NotificationCompat.Builder below, or the
        // notification has no channel to post in.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("App is running")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(1, notification);
    }

    /**
     * Removes any pending delayed train layout upload so it cannot run against a destroyed
     * service. It also clears the static instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        instance = null;
    }

    /**
     * Converts the MSG_MODE_SEND extra into a flag, then tries the one-shot requests before the
     * upload jobs. Every path that sends a request sets serviceIsBusy first, so the second block
     * sees busy and skips. As a result, one start issues at most one request. A start with no
     * extra defaults to SERVICE_UPDATE_DATA, which raises no flag and just runs the upload chain.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IncludeFile.Mode_Service_BlackBox task = IncludeFile.Mode_Service_BlackBox.fromInteger(intent.getIntExtra
                ("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal()));

        switch (task) {
            case SERVICE_GET_RECEIVER_ID:
                getReceiverIdFlag = true;
                break;
            case SERVICE_CHECK_UPDATES:
                checkUpdatesFlag = true;
                break;
            case SERVICE_GET_UPDATE:
                getUpdateFlag = true;
                break;
            // Forgetting the driver id makes a later start register the driver again through
            // getDriverId. This start returns without sending anything.
            case SERVICE_CHANGE_DRIVER_NAME:
                driverId = 0;
                return START_NOT_STICKY;
            // All four scheme modes share one flag, because sendTruckDesign uploads every unsent
            // truck layout row at once.
            case SERVICE_UPDATE_SCHEME_TRUCK:
            case SERVICE_UPDATE_SCHEME_TRAILER1:
            case SERVICE_UPDATE_SCHEME_TRAILER2:
            case SERVICE_UPDATE_SCHEME_TRAILER3:
                truckDesign = true;
                break;
            case SERVICE_UPDATE_TRAIN_DESIGN:
                trainDesign = true;
                break;
            case SERVICE_UPDATE_INSPECTION:
                inspections = true;
                break;
            case SERVICE_GET_APP_LAST_VERSION:
                getLastAppVersionFlag = true;
                break;
            case SERVICE_RECEIVER_VERSION:
                isUpdateFW = true;
                break;
            case SERVICE_UPDATE_DATA:
            default:
                break;
        }

        // One-shot requests run even when the cloud service is disabled or the device is offline,
        // because this block checks neither.
        if (!serviceIsBusy) {
            if (getReceiverIdFlag) {
                getReceiverId();
            } else if (checkUpdatesFlag) {
                checkUpdates();
            } else if (getUpdateFlag) {
                getUpdate();
            } else if (getLastAppVersionFlag) {
                getLastAppVersion();
            }
        }

        // Upload priority when free: firmware update, then truck layouts, then train layouts, then
        // driver registration, then inspections, then measurements.
        if (serviceIsRunEnable) {
            if (isOnline()) {
                if (!serviceIsBusy) {
                    if (isUpdateFW) {
                        updateFW();
                    } else if (truckDesign) {
                        sendTruckDesign();
                    } else if (trainDesign) {
                        // Marking busy before posting keeps starts that arrive during the
                        // three-second delay from launching a competing request.
                        serviceIsBusy = true;
                        mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
                    } else {
                        // Data uploads need a driver id, so while it is zero each start asks the
                        // server for one instead.
                        if (driverId == 0) {
                            getDriverId();
                        } else {

                            // Refreshes the rate-app preference on each upload pass before data is
                            // sent.
                            checkReachEnoughDataForRateApp();

                            // Pending inspections take precedence, so measurements are sent only
                            // once the inspection count query returns zero.
                            if (getInspectionsCount() > 0) {
                                sendInspections();
                            } else {
                                uploadDataToServer();
                            }
                        }
                    }
                }
            }
        } else {
            // While disabled, the flag is re-read on each start, so enabling the preference takes
            // effect on the next alarm without a restart.
            serviceIsRunEnable = PrefStatic.isCloudService(getApplicationContext());
        }
        return START_NOT_STICKY;
    }

    /**
     * Reads the "count" column of the first row. A null or empty cursor gives 0. The cursor is
     * always closed when it exists.
     */
    public int getInspectionsCount() {
        Cursor c = DBHelper.getInstance(getApplicationContext()).getInspectionsCount();
        int count = 0;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(c.getColumnIndex("count"));
            }
            c.close();
        }
        return count;
    }

    /**
     * Updates the preference only when the count query returns a row; a null or empty cursor
     * leaves the stored value unchanged.
     */
    private void checkReachEnoughDataForRateApp() {
        Cursor c = DBHelper.getInstance(getApplicationContext()).getMeasurementCount();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int count = c.getInt(c.getColumnIndex("count"));
                PrefStatic.setEnoughDataForRate(getApplicationContext(), count >= ENOUGH_DATA_FOR_RATE_APP);
            }
            c.close();
        }
    }

    /**
     * The flag is cleared before the task starts, so even a failed request is not retried
     * automatically; a new SERVICE_GET_RECEIVER_ID start is needed.
     */
    private void getReceiverId() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.getReceiverId);
        serviceIsBusy = true;
        getReceiverIdFlag = false;
        new HttpSendPost().execute(a);
    }

    private void getUpdate() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.getUpdate);
        serviceIsBusy = true;
        getUpdateFlag = false;
        new HttpSendPost().execute(a);
    }

    private void checkUpdates() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.checkUpdates);
        serviceIsBusy = true;
        checkUpdatesFlag = false;
        new HttpSendPost().execute(a);
    }

    private void getLastAppVersion() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.getLastAppVer);
        serviceIsBusy = true;
        getLastAppVersionFlag = false;
        new HttpSendPost().execute(a);
    }

    /**
     * Unlike the other one-shot senders, no flag is cleared here. The request repeats on every
     * start until parseIdDriver stores a non-zero id.
     */
    private void getDriverId() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.idDriver);
        serviceIsBusy = true;
        new HttpSendPost().execute(a);
    }

    /**
     * Clears isUpdateFW so the firmware request runs once per SERVICE_RECEIVER_VERSION start.
     */
    private void updateFW() {
        justForAsyncTask a = new justForAsyncTask();
        a.setCommand(COMMANDS.updateFW);
        serviceIsBusy = true;
        isUpdateFW = false;
        new HttpSendPost().execute(a);
    }

    /**
     * Sends every unsent truck layout row in one newDesign request. The cursor passes to
     * fillDataToSend, which closes it. When there are no rows, the pending flag and its preference
     * are cleared instead.
     */
    private void sendTruckDesign() {
        Cursor c = DBHelper.getInstance(getApplicationContext()).queryNewTruckDesign();
        if ((c != null) && (c.getCount() > 0)) {
            justForAsyncTask a = new justForAsyncTask();
            a.setCommand(COMMANDS.newDesign);
            a.setCursor(c);
            serviceIsBusy = true;
            new HttpSendPost().execute(a);
        } else {
            if (c.getCount() > 0) {
                truckDesign = true;
            } else {
                truckDesign = false;
            }
            // Clearing the preference keeps onCreate from re-arming the truck layout job after a
            // restart when nothing is left to send.
            PrefStatic.setAxleSchemeUpdatedWeb(getApplicationContext(), false);
        }
    }

    /**
     * When the inspection cursor has at least one row, it is handed to the request and closed
     * later by fillDataToSend. Otherwise busy is cleared so the next start can proceed.
     */
    private void sendInspections() {
        Cursor c = DBHelper.getInstance(getApplicationContext()).queryInspections();
        if (c.moveToFirst()) {
            justForAsyncTask a = new justForAsyncTask();
            a.setCommand(COMMANDS.inspection);
            a.setCursor(c);
            serviceIsBusy = true;
            new HttpSendPost().execute(a);
        } else {
            serviceIsBusy = false;
        }
        // Cleared whether or not a request started; pending inspections are found again from the
        // database count.
        inspections = false;
    }

    /**
     * Runs on the main thread through doPeriodicTask, after onStartCommand has already set busy.
     * It must therefore clear busy itself when there is nothing to send, or no further request
     * could start.
     */
    private void sendTrainDesign() {
        Cursor newTrainDesign = DBHelper.getInstance(getApplicationContext()).queryTrainDesign();
        Cursor newVehicleType = DBHelper.getInstance(getApplicationContext()).queryVehicleType();

        // A request is sent when either cursor has rows, and both cursors go along so new layouts
        // and new vehicle types travel together.
        if (((newTrainDesign != null) && (newTrainDesign.getCount() > 0))
                || ((newVehicleType != null) && (newVehicleType.getCount() > 0))) {
            justForAsyncTask a = new justForAsyncTask();
            a.setCommand(COMMANDS.trainDesign);
            a.setCursor(newTrainDesign);
            a.setCursor2(newVehicleType);
            serviceIsBusy = true;
            new HttpSendPost().execute(a);
        } else {

            if (newTrainDesign.getCount() > 69) {
                trainDesign = true;
            } else {
                trainDesign = false;
            }

            trainDesign = false;
            // Releases the busy flag that onStartCommand set before scheduling this method.
            serviceIsBusy = false;
            PrefStatic.setTrainDesignUpdatedWeb(getApplicationContext(), false);
        }
    }

    /**
     * Sends a batch of unsent measurements together with the full MAC table. When no new rows
     * exist nothing is sent and busy stays false.
     */
    private void uploadDataToServer() {
        Cursor c = DBHelper.getInstance(getApplicationContext()).getNewMeasurement();
        if ((c != null) && (c.getCount() > 0)) {
            // Queried only when there are measurements to send. fillDataToSend closes it after
            // adding every row.
            Cursor measureTpmsMacs = DBHelper.getInstance(getApplicationContext()).getMacs();
            justForAsyncTask a = new justForAsyncTask();
            a.setCursor(c);
            a.setCursor2(measureTpmsMacs);
            a.setCommand(COMMANDS.insertMeasure);
            serviceIsBusy = true;
            new HttpSendPost().execute(a);
        }
    }

    /**
     * Uses the active default network, so a connection that is still being set up already counts
     * as online.
     */
    public boolean isOnline() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        if (netInfo == null) {
            // No active network means offline. getActiveNetworkInfo returns null when there is no
            // default network.
            return false;
        } else return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The point of this method is to return an IBinder that gives access
        // to this service, but since our service cannot be bound to,
        // we can just return null.
        return null;
    }

    /**
     * Posts the toast through a Handler of the calling thread's looper. It is called from
     * onPostExecute, which runs on the main thread, so the toast shows there.
     */
    private void showToast(final String message) {
        // show toast
        Handler mainThread = new Handler();
        mainThread.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Carries one request from the sender methods to postData: the command plus up to two cursors.
     * fillDataToSend closes the cursors once it has read them.
     */
    private class justForAsyncTask {
        COMMANDS command;
        Cursor cursor;
        Cursor cursor2;

        void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        Cursor getCursor() {
            return this.cursor;
        }

        void setCursor2(Cursor cursor2) {
            this.cursor2 = cursor2;
        }

        Cursor getCursor2() {
            return this.cursor2;
        }

        void setCommand(COMMANDS command) {
            this.command = command;
        }

        COMMANDS getCommand() {
            return this.command;
        }

        /**
         * Endpoint for the command. For checkUpdates and getUpdate the path depends on the exact
         * runtime class of the current protocol object.
         */
        String getHttpLink() {
            switch (this.command) {
                case idDriver:
                    return BASE_URL + "/v1/apiDriver";
                case newDesign:
                    return BASE_URL + "/v1/apiNewDesign";
                case insertMeasure:
                    return BASE_URL + "/v1/apiNew";
                case trailerDesign:
                    return BASE_URL + "/v1/apiDesignTrailer";
                case trainDesign:
                    return BASE_URL + "/v1/apiLink";
                case inspection:
                case locations:
                    return BASE_URL + "/DataHandler";
                case checkUpdates:
                    // getClass() comparison matches only these exact classes. A subclass of either
                    // protocol falls through to the fallback link below.
                    if (CommandManager.get(getApplicationContext()).protocol.getClass() == ProtocolTK.class) {
                        return BASE_URL + "/sync/checkHW";
                    } else if (CommandManager.get(getApplicationContext()).protocol.getClass() == ProtocolTK2.class) {
                        return BASE_URL + "/sync/checkHWTK2";
                    }
                    // Unknown protocol: falls back to the app version link
                    return BASE_URL + "/sync/getLastAppVer";
                case getUpdate:
                    if (CommandManager.get(getApplicationContext()).protocol.getClass() == ProtocolTK.class) {
                        return BASE_URL + "/sync/getHW";
                    } else if (CommandManager.get(getApplicationContext()).protocol.getClass() == ProtocolTK2.class) {
                        return BASE_URL + "/sync/getHWTK2";
                    }
                    // Unknown protocol: falls back to the receiver id link
                    return BASE_URL + "/sync/getReceiverId";
                case getReceiverId:
                    return BASE_URL + "/sync/getReceiverId";
                case getLastAppVer:
                    return BASE_URL + "/sync/getLastAppVer";
                case updateFW:
                    return BASE_URL + "/sync/updateFW";
            }
            return "";
        }
    }

    /**
     * Runs postData on a background thread. A non-empty error string returned by the server is
     * shown as a toast on the main thread afterward.
     */
    private class HttpSendPost extends AsyncTask<justForAsyncTask, Void, Void> {

        String error;

        /**
         * error is reset before the call so a thrown exception leaves it empty, and onPostExecute
         * then shows nothing.
         */
        @Override
        protected Void doInBackground(justForAsyncTask... params) {
            try {
                error = "";
                justForAsyncTask a = params[0];
                error = postData(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only errors taken from the reply's "error" field reach this point; network and parse
         * failures return an empty string.
         */
        @Override
        protected void onPostExecute(Void param) {
            if (!error.equals("")) {
                showToast(error);
            }
        }
    }

    /* Runnable Object - sends the train design after a delay */
    private Runnable doPeriodicTask = new Runnable() {
        // Scheduled by onStartCommand three seconds after busy is set. onDestroy removes it if it
        // is still pending.
        public void run() {
            sendTrainDesign();
        }
    };

    /**
     * Appends the form fields for the request's command. Array-style names ending in "[]" are
     * added once per row, in the same order for every field, so index i of each array describes
     * the same database row. The command's id list is cleared first and refilled with the ids
     * being sent.
     */
    private void fillDataToSend(List<NameValuePair> nameValuePairs, justForAsyncTask a) throws
            UnsupportedEncodingException {
        switch (a.getCommand()) {
            // Location requests carry no fields.
            case locations:
                break;
            // Registers the driver with the phone Bluetooth MAC, name, phone, app and Android
            // versions, and two Bluetooth capability bits.
            case idDriver:
                NameValuePair param;
                try {
                    PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext()
                            .getPackageName(), 0);
                    verName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    verName = "not found";
                    e.printStackTrace();
                }

                String bluetoothMac = PrefStatic.getPhoneMac(getApplicationContext());
                param = new BasicNameValuePair("BlueToothMac", bluetoothMac);
                nameValuePairs.add(param);

                // The name is URL-encoded here and then form-encoded again by
                // UrlEncodedFormEntity. A space, for example, becomes "+" here and "%2B" in the
                // body.
                String driverName = URLEncoder.encode(PrefStatic.getDriverName(getApplicationContext()), "UTF-8");
                param = new BasicNameValuePair("Name", driverName);
                nameValuePairs.add(param);

                String driverPhone = PrefStatic.getDriverPhone(getApplicationContext());
                param = new BasicNameValuePair("Phone", driverPhone);
                nameValuePairs.add(param);

                String appVer = verName;
                param = new BasicNameValuePair("AppVer", appVer);
                nameValuePairs.add(param);

                String androidVer = PrefStatic.getAndroidVersion(getApplicationContext());
                param = new BasicNameValuePair("AndroidVer", androidVer);
                nameValuePairs.add(param);

                // Capability bits are sent as the strings "1" and "0".
                String bluetoothFeature = PrefStatic.isAndroidBluetoothFeature(getApplicationContext()) ? "1" : "0";
                param = new BasicNameValuePair("BluetoothFeature", bluetoothFeature);
                nameValuePairs.add(param);

                String bluetoothLEFeature = PrefStatic.isAndroidBluetoothLEFeature(getApplicationContext()) ? "1" : "0";
                param = new BasicNameValuePair("BluetoothLEFeature", bluetoothLEFeature);
                nameValuePairs.add(param);

                break;
            // Builds one measurement batch. Header fields are followed by up to 70 rows from the
            // measurement cursor, then every row of the MAC table. Both cursors are closed in
            // finally blocks even if reading a column throws.
            case insertMeasure:
                // Cleared so parseMeasures marks only the rows in this batch as uploaded.
                packagesIds.clear();

                Cursor c = a.getCursor();
                Cursor tMacs = a.getCursor2();

                try {
                    String pressureDim = Integer.toString(PrefStatic.getPressureDim(getApplicationContext()));
                    param = new BasicNameValuePair("pDim", pressureDim);
                    nameValuePairs.add(param);

                    String driverId = Integer.toString(this.driverId);
                    param = new BasicNameValuePair("driverId", driverId);
                    nameValuePairs.add(param);

                    String language = Locale.getDefault().getLanguage();
                    param = new BasicNameValuePair("lang", language);
                    nameValuePairs.add(param);

                    // "version" and "Number" both carry the fixed value 1.
                    int versionApi = 1;
                    String version = Integer.toString(versionApi);
                    param = new BasicNameValuePair("version", version);
                    nameValuePairs.add(param);

                    String number = Integer.toString(versionApi);
                    param = new BasicNameValuePair("Number", number);
                    nameValuePairs.add(param);
                    int counter = 0;
                    if (c.moveToFirst()) {
                        // A single "id" field with value 0 is sent once, and only when at least
                        // one measurement row exists.
                        String id = Integer.toString(0);
                        param = new BasicNameValuePair("id", id);
                        nameValuePairs.add(param);
                        // Each row adds ten array fields; its id is kept in packagesIds and is not
                        // sent.
                        do {
                            long mId = c.getLong(c.getColumnIndex("id"));
                            packagesIds.add(mId);
                            int mPosition = c.getInt(c.getColumnIndex("position"));
                            int mAlarm = c.getInt(c.getColumnIndex("alarm"));
                            int mPressure = c.getInt(c.getColumnIndex("pressure"));
                            int mTemperature = c.getInt(c.getColumnIndex("temperature"));
                            int mIdMac = c.getInt(c.getColumnIndex("idmac"));
                            Long mDate = c.getLong(c.getColumnIndex("_date"));
                            double mLat = c.getDouble(c.getColumnIndex("lat"));
                            double mLon = c.getDouble(c.getColumnIndex("lon"));
                            double mAlt = c.getDouble(c.getColumnIndex("alt"));
                            int mVoltage = c.getInt(c.getColumnIndex("voltage"));

                            String date = Long.toString(mDate);
                            param = new BasicNameValuePair("date[]", date);
                            nameValuePairs.add(param);
                            String pressure = Integer.toString(mPressure);
                            param = new BasicNameValuePair("pressure[]", pressure);
                            nameValuePairs.add(param);
                            String alarm = Integer.toString(mAlarm);
                            param = new BasicNameValuePair("alarm[]", alarm);
                            nameValuePairs.add(param);
                            String temperature = Integer.toString(mTemperature);
                            param = new BasicNameValuePair("temperature[]", temperature);
                            nameValuePairs.add(param);
                            String position = Integer.toString(mPosition);
                            param = new BasicNameValuePair("position[]", position);
                            nameValuePairs.add(param);
                            String idmac = Integer.toString(mIdMac);
                            param = new BasicNameValuePair("idmac[]", idmac);
                            nameValuePairs.add(param);
                            String latitude = Double.toString(mLat);
                            param = new BasicNameValuePair("lat[]", latitude);
                            nameValuePairs.add(param);
                            String longitude = Double.toString(mLon);
                            param = new BasicNameValuePair("lon[]", longitude);
                            nameValuePairs.add(param);
                            String altitude = Double.toString(mAlt);
                            param = new BasicNameValuePair("alt[]", altitude);
                            nameValuePairs.add(param);
                            String voltage = Integer.toString(mVoltage);
                            param = new BasicNameValuePair("voltage[]", voltage);
                            nameValuePairs.add(param);

                            // Post-increment compares the old value: rows 1 to 69 see 0 to 68 and
                            // continue, and the 70th row sees 69 and breaks. A batch therefore
                            // never exceeds 70 rows, and the rest waits for the next request.
                            if (counter++ >= 69)
                                break;
                        } while (c.moveToNext());
                    }
                } finally {
                    // The cursor is closed even when moveToFirst finds no rows.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }

                // Every MAC row is sent with no cap. The id[] fields here are MAC table ids and
                // are separate from the single measurement "id" field.
                try {
                    if (tMacs.moveToFirst()) {
                        do {
                            int mId = tMacs.getInt(tMacs.getColumnIndex("id"));
                            String address = tMacs.getString(tMacs.getColumnIndex("address"));
                            String id = Long.toString(mId);
                            param = new BasicNameValuePair("id[]", id);
                            nameValuePairs.add(param);
                            // A 12-character address is split into six pairs joined by colons, for
                            // example "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Addresses of any
                            // other length are sent as stored.
                            if (address.length() == MAC_LENGTH) {
                                address = address.substring(0, 2) + ":"
                                        + address.substring(2, 4) + ":"
                                        + address.substring(4, 6) + ":"
                                        + address.substring(6, 8) + ":"
                                        + address.substring(8, 10) + ":"
                                        + address.substring(10, 12);
                            }
                            param = new BasicNameValuePair("macAddress[]", address);
                            nameValuePairs.add(param);
                        } while (tMacs.moveToNext());
                    }
                } finally {
                    if (tMacs != null && !tMacs.isClosed()) {
                        tMacs.close();
                    }
                }
                break;
            // Sends every pending inspection row with its tires, odometer, design, creator,
            // receiver MAC and an optional odometer photo.
            case inspection:
                packagesInspectionIds.clear();

                Cursor inspectionsByFlag = a.getCursor();

                try {
                    if (inspectionsByFlag.moveToFirst()) {
                        do {
                            long inspectionId = inspectionsByFlag.getLong(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_ID"));
                            packagesInspectionIds.add(inspectionId);

                            long inspectionDate = inspectionsByFlag.getLong(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_DATE"));
                            long inspectionOdometer = inspectionsByFlag.getLong(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_ODOMETER"));
                            String inspectionDesign = inspectionsByFlag.getString(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_DESIGN"));
                            String receiverMac = inspectionsByFlag.getString(inspectionsByFlag.getColumnIndex("COLUMN_REF_INSPECTION_MAC"));
                            long inspectionCreatorId = inspectionsByFlag.getLong(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_CREATOR"));
                            byte[] blob = inspectionsByFlag.getBlob(inspectionsByFlag.getColumnIndex("COLUMN_INSPECTION_ODOMETER_PICTURE"));
                            // The photo blob is Base64-encoded; a null blob stays null.
                            byte[] picture = blob == null ? null : Base64.encode(blob, Base64.DEFAULT);

                            if (receiverMac.length() == MAC_LENGTH) {
                                receiverMac = receiverMac.substring(0, 2) + ":"
                                        + receiverMac.substring(2, 4) + ":"
                                        + receiverMac.substring(4, 6) + ":"
                                        + receiverMac.substring(6, 8) + ":"
                                        + receiverMac.substring(8, 10) + ":"
                                        + receiverMac.substring(10, 12);
                            }

                            // A missing photo is sent as the literal text "null", so the field is
                            // still present and keeps the arrays aligned.
                            String pic = picture == null ? "null" : new String(picture, "UTF-8");
                            // The tires go as one JSON string per inspection, built from that
                            // inspection's tire rows.
                            String tires = getInspectionTirePairs(inspectionId).toString();
                            param = new BasicNameValuePair("inspectionTires[]", tires);
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("date[]", Long.toString(inspectionDate));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("odometer[]", Long.toString(inspectionOdometer));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("design[]", inspectionDesign);
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("creator[]", Long.toString(inspectionCreatorId));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("picture[]", pic);
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("mac[]", receiverMac);
                            nameValuePairs.add(param);
                        } while (inspectionsByFlag.moveToNext());
                    }
                } catch (JSONException e) {
                    // A JSON failure stops adding rows, but the fields already added still go out.
                    // The finally block closes the cursor either way.
                    e.printStackTrace();
                } finally {
                    inspectionsByFlag.close();
                }

                break;
            // Sends unsent truck layout rows, one set of seven array fields per axle row.
            case newDesign:
                packagesTruckDesignIds.clear();

                Cursor cursorTruck = a.getCursor();

                try {
                    if (cursorTruck.moveToFirst()) {
                        int counter = 0;
                        do {
                            int mId = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_TRUCK_DESIGN_ID"));
                            packagesTruckDesignIds.add(mId);

                            String mac = cursorTruck.getString(cursorTruck.getColumnIndex("address"));
                            int axleNum = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_AXLE_NUM"));
                            int axleTypeOrd = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_AXLE_TYPE"));
                            int pressureMin = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_MIN_PRESSURE"));
                            int pressureMax = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_MAX_PRESSURE"));
                            int temperatureMax = cursorTruck.getInt(cursorTruck.getColumnIndex("COLUMN_MAX_TEMPERATURE"));
                            Long mDate = cursorTruck.getLong(cursorTruck.getColumnIndex("_date"));

                            param = new BasicNameValuePair("Axle_num[]", Integer.toString(axleNum));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("Axle_type[]", Integer.toString(axleTypeOrd));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("Min_pressure[]", Integer.toString(pressureMin));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("Max_pressure[]", Integer.toString(pressureMax));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("Max_temperature[]", Integer.toString(temperatureMax));
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("Mac_receiver[]", mac);
                            nameValuePairs.add(param);
                            param = new BasicNameValuePair("date[]", Long.toString(mDate));
                            nameValuePairs.add(param);

                            // The counter breaks when its old value reaches 70, so up to 71 rows
                            // go into one request.
                            if (counter++ >= 70)
                                break;
                        } while (cursorTruck.moveToNext());
                    }
                } finally {
                    cursorTruck.close();
                }
                break;
            // Sends train layouts and vehicle types in one form. Either cursor may be null, and
            // each one that exists is read and closed independently.
            case trainDesign:
                packagesTrainsIds.clear();
                packagesVehicleIds.clear();

                if (a.getCursor() != null) {

                    Cursor cursorTrain = a.getCursor();

                    try {
                        if (cursorTrain.moveToFirst()) {
                            int counter = 0;
                            do {

                                String newdate = cursorTrain.getString(cursorTrain.getColumnIndex("_date"));
                                String newtruckmac = cursorTrain.getString(cursorTrain.getColumnIndex
                                        ("COLUMN_TRUCK_MAC"));
                                String newtrailer1mac = cursorTrain.getString(cursorTrain.getColumnIndex("COLUMN_TRAILER1_MAC"));
                                String newtrailer2mac = cursorTrain.getString(cursorTrain.getColumnIndex("COLUMN_TRAILER2_MAC"));
                                String newtrailer3mac = cursorTrain.getString(cursorTrain.getColumnIndex("COLUMN_TRAILER3_MAC"));

                                int idTrain = cursorTrain.getInt(cursorTrain.getColumnIndex("COLUMN_TRAIN_DESIGN_ID"));
                                packagesTrainsIds.add(idTrain);

                                param = new BasicNameValuePair("date[]", newdate);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("truckMac[]", newtruckmac);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("trailer1Mac[]", newtrailer1mac);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("trailer2Mac[]", newtrailer2mac);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("trailer3Mac[]", newtrailer3mac);
                                nameValuePairs.add(param);

                                // Caps train rows at 71 per request: the break happens when the
                                // old counter value is 70.
                                if (counter++ >= 70)
                                    break;
                            } while (cursorTrain.moveToNext());
                        }
                    } finally {
                        cursorTrain.close();
                    }
                }

                // Vehicle type rows use separate field names, so the server can tell them apart
                // from train rows in the same form.
                if (a.getCursor2() != null) {

                    Cursor cursorVehicle = a.getCursor2();

                    try {
                        if (cursorVehicle.moveToFirst()) {
                            int counter = 0;
                            do {
                                String newdate = cursorVehicle.getString(cursorVehicle.getColumnIndex("_date"));
                                String newmac = cursorVehicle.getString(cursorVehicle.getColumnIndex
                                        ("COLUMN_VEHICLE_MAC"));
                                String newtype = cursorVehicle.getString(cursorVehicle.getColumnIndex
                                        ("COLUMN_VEHICLE_TYPE"));

                                // The vehicle id is read from the COLUMN_TRAIN_DESIGN_ID column of
                                // the vehicle cursor and later passed to updateVehicleTypeUpload.
                                int idVehicle = cursorVehicle.getInt(cursorVehicle.getColumnIndex("COLUMN_TRAIN_DESIGN_ID"));
                                packagesVehicleIds.add(idVehicle);

                                param = new BasicNameValuePair("dateVehicle[]", newdate);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("macVehicle[]", newmac);
                                nameValuePairs.add(param);
                                param = new BasicNameValuePair("typeVehicle[]", newtype);
                                nameValuePairs.add(param);

                                // The break comes when the old counter value is 50, so at most 51
                                // vehicle rows are sent per request.
                                if (counter++ >= 50)
                                    break;
                            } while (cursorVehicle.moveToNext());
                        }
                    } finally {
                        cursorVehicle.close();
                    }
                }

                break;
            // Builds the trailer form from the in-memory Trailer object instead of a cursor.
            // Axle_num is the axle's index, starting at 0.
            case trailerDesign:
                int axleCount = Trailer.get(getApplicationContext()).getAxleCount();
                String macReceiver = PrefStatic.getReceiverMac(getApplicationContext());

                param = new BasicNameValuePair("Mac_receiver", macReceiver);
                nameValuePairs.add(param);

                for (int j = 0; j < axleCount; j++) {
                    param = new BasicNameValuePair("Axle_num[]", Integer.toString(j));
                    nameValuePairs.add(param);
                    param = new BasicNameValuePair("Axle_type[]", Integer.toString(Trailer.get(getApplicationContext()).getAxles().get(j).getAxleTypeOrdinal()));
                    nameValuePairs.add(param);
                    param = new BasicNameValuePair("Min_pressure[]", Integer.toString(Trailer.get(getApplicationContext()).getAxles().get(j).getPressureMin()));
                    nameValuePairs.add(param);
                    param = new BasicNameValuePair("Max_pressure[]", Integer.toString(Trailer.get(getApplicationContext()).getAxles().get(j).getPressureMax()));
                    nameValuePairs.add(param);
                    // parseInt requires the trailer name to be a decimal integer, otherwise it
                    // throws NumberFormatException. The same "Number" field is added once for each
                    // axle.
                    param = new BasicNameValuePair("Number", Integer.toString(Integer.parseInt(PrefStatic.getTrailerName(getApplicationContext()))));
                    nameValuePairs.add(param);
                }
                break;
            // Asks the server for the id of the receiver whose MAC is stored in preferences.
            case getReceiverId:
                String mac = PrefStatic.getReceiverMac(getApplicationContext());
                param = new BasicNameValuePair("mac", mac);
                nameValuePairs.add(param);
                break;
            // Both firmware requests send only the installed app version; the endpoint chosen by
            // getHttpLink selects the firmware line.
            case checkUpdates:
            case getUpdate:
                try {
                    PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext()
                            .getPackageName(), 0);
                    verName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    verName = "not found";
                    e.printStackTrace();
                }
                param = new BasicNameValuePair("AppVer", verName);
                nameValuePairs.add(param);
                break;
            // Sends the receiver MAC with its firmware version, converted to text by appending an
            // empty string.
            case updateFW:
                String receiverMac = PrefStatic.getReceiverMac(getApplicationContext());
                param = new BasicNameValuePair("mac", receiverMac);
                nameValuePairs.add(param);
                String firmwareVersion = PrefStatic.getHwVersion(getApplicationContext()) + "";
                param = new BasicNameValuePair("fw", firmwareVersion);
                nameValuePairs.add(param);
                break;
            case getLastAppVer:
                break;
        }
    }

    /**
     * Gathers one inspection's tires into a JSON object of parallel arrays, where index i of every
     * array is the same tire row; for example, two tire rows give arrays of length two. The keys
     * are written in finally, so they exist even when reading a row throws.
     */
    private JSONObject getInspectionTirePairs(long ID) throws JSONException {
        Cursor c = DBHelper.getInstance(getApplicationContext()).getTires(ID);
        JSONObject jso = new JSONObject();
        JSONArray jTiresBrand = new JSONArray();
        JSONArray jTiresModel = new JSONArray();
        JSONArray jTiresSize = new JSONArray();
        JSONArray jTiresId = new JSONArray();
        JSONArray jTiresTread = new JSONArray();
        JSONArray jTiresTirePlacement = new JSONArray();
        JSONArray jTiresPressure = new JSONArray();

        try {
            if (c.moveToFirst()) {
                do {
                    String brand = c.getString(c.getColumnIndex("COLUMN_TIRE_BRAND"));
                    String model = c.getString(c.getColumnIndex("COLUMN_TIRE_MODEL"));
                    String size = c.getString(c.getColumnIndex("COLUMN_TIRE_SIZE"));
                    String id = c.getString(c.getColumnIndex("COLUM_TIRE_ID"));
                    String tread = c.getString(c.getColumnIndex("COLUMN_TIRE_TREAD_DEPTH"));
                    int tirePlacement = c.getInt(c.getColumnIndex("COLUMN_TIRE_NUM"));
                    int pressure = c.getInt(c.getColumnIndex("COLUMN_TIRE_PRESSURE"));

                    jTiresBrand.put(brand);
                    jTiresModel.put(model);
                    jTiresSize.put(size);
                    jTiresId.put(id);
                    jTiresTread.put(tread);
                    jTiresTirePlacement.put(tirePlacement);
                    jTiresPressure.put(pressure);
                } while (c.moveToNext());
            }
        } finally {
            // Arrays are attached after the loop, so a row that fails partway leaves some arrays
            // one entry longer than others.
            jso.put("brand", jTiresBrand);
            jso.put("model", jTiresModel);
            jso.put("size", jTiresSize);
            jso.put("id", jTiresId);
            jso.put("treadDepth", jTiresTread);
            jso.put("num", jTiresTirePlacement);
            jso.put("pressure", jTiresPressure);

            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return jso;
    }

    /**
     * Posts the form for a command and reads the whole reply as one JSON object. It then restarts
     * the service for the next job. Network and parse failures clear busy and return an empty
     * string. Only a server "error" text returned by a parse method comes back non-empty.
     */
    public String postData(justForAsyncTask a) throws JSONException {
        String error = "";
        // Create a new HttpClient and Post Header
        HttpClient httpclient = new DefaultHttpClient();

        String link = a.getHttpLink();
        HttpPost httppost = new HttpPost(link);

        StringBuilder sb = new StringBuilder();
        // Add your data
        try {
            // The 2 is only an initial capacity; the list grows as fillDataToSend adds fields.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            fillDataToSend(nameValuePairs, a);
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(ent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            InputStream is = response.getEntity().getContent();

            // Lines are joined with no separators, which keeps a JSON body intact because its line
            // breaks are whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String result = sb.toString();
            JSONObject jsonObject = new JSONObject(result);

            // parseResponse clears busy after its parse method returns normally. A JSONException
            // from a parse method skips that and lands in the JSONException catch below.
            error = parseResponse(jsonObject, a);

            // An upload the server refused is not sent again at once: the periodic run tries it again.
            if (!jsonObject.optString("result", "ok").equals("ok") && EnumSet.of(COMMANDS.insertMeasure,
                    COMMANDS.inspection, COMMANDS.newDesign, COMMANDS.trainDesign, COMMANDS.trailerDesign).contains(a.getCommand())) {
                return error;
            }

            // The restart is tagged SERVICE_UPDATE_DATA, so onStartCommand runs the upload chain
            // again at once instead of waiting for the next alarm. A reply without a "result" key
            // counts as ok, because optString defaults to "ok".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, mServiceBlackBox.class).putExtra("MSG_MODE_SEND",
                        IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal()));
            } else {
                startService(new Intent(this, mServiceBlackBox.class).putExtra("MSG_MODE_SEND",
                        IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal()));
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException and has to be caught first. It
            // clears busy, and the next start retries.
            serviceIsBusy = false;
        } catch (IOException e) {
            // Every IOException, including UnsupportedEncodingException from fillDataToSend, ends
            // with busy cleared and error still empty, so no toast appears.
            String ex = e.toString();
            String ex2 = "org.apache.http.conn.HttpHostConnectException: Connection to" +
                    BASE_URL +
                    "refused";

            String ex3 = "org.apache.http.conn.HttpHostConnectException: Connection to " +
                    "http://10.10.4.20:80" + " refused";

            if (ex.equals(ex2)) {
            } else if (ex.equals(ex3)) {
            }
            serviceIsBusy = false;
        } catch (JSONException e) {
            // Reached when the body is not a JSON object or a parse method could not find a
            // required key. The raw reply is logged under the tag "cloud".
            Log.e("cloud", sb.toString());
            serviceIsBusy = false;
        }
        return error;
    }

    /**
     *
     * @param jsonObject - http post respone in json format
     * @param a          - justForAsyncTask, request command
     * @return result string with error or empty
     * @throws JSONException
     */
    private String parseResponse(JSONObject jsonObject, justForAsyncTask a) throws JSONException {
        String result = "";
        // Dispatches the reply to the parser for the request's command. A JSONException from the
        // parser is passed up to postData unchanged.
        switch (a.getCommand()) {
            case locations:
                break;
            case idDriver:
                result = parseIdDriver(jsonObject);
                break;
            case newDesign:
                result = parseTruckDesign(jsonObject);
                break;
            case trainDesign:
                result = parseTrainDesign(jsonObject);
                break;
            case inspection:
                result = parseInspection(jsonObject);
                break;
            case insertMeasure:
                result = parseMeasures(jsonObject);
                // An accepted measurement batch starts the service again while the cloud
                // preference is on, so the next batch follows without waiting for the alarm.
                if (PrefStatic.isCloudService(getApplicationContext()) && jsonObject.optString("result").equals("ok")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(getApplicationContext().getApplicationContext(), mServiceBlackBox.class));
                    } else {
                        startService(new Intent(getApplicationContext().getApplicationContext(), mServiceBlackBox.class));
                    }
                }
                break;
            case trailerDesign:
                result = parseTrailerDesign(jsonObject);
                break;
            case checkUpdates:
                result = parseCheckUpdates(jsonObject);
                break;
            case getUpdate:
                result = parseGetUpdate(jsonObject);
                break;
            case updateFW:
                result = parseUpdateFW(jsonObject);
                break;
            case getReceiverId:
                result = parseGetReceiverId(jsonObject);
                break;
            case getLastAppVer:
                result = parseGetLastAppVer(jsonObject);
            default:
                break;
        }
        // Reached only when the chosen parser returned normally. It frees the service for the next
        // request.
        serviceIsBusy = false;
        return result;
    }

    /**
     * Compares the server's version string with the installed versionName through AppVersion and
     * opens the update dialog only when the server reports a greater version. It always returns an
     * empty string.
     */
    private String parseGetLastAppVer(JSONObject jsonObject) {

        try {
            serviceIsBusy = false;
            // A missing key throws JSONException, which is caught below. Busy has already been
            // cleared above.
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                String fw = (String) jsonObject.get("version");
                AppVersion serverVersion = new AppVersion(fw);

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    AppVersion currentVersion = new AppVersion(pInfo.versionName);

                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service rather than from an activity.
                    if(serverVersion.isGreaterThan(currentVersion)) {
                        Intent i = new Intent(getApplicationContext(), UpdateAppDialogActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * On an ok reply, converts the returned id string to an int, has the current protocol build
     * the matching command bytes, and queues them on CommandManager for the receiver.
     */
    private String parseGetReceiverId(JSONObject jsonObject) {

        try {
            serviceIsBusy = false;
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                String id = (String) jsonObject.get("id");

                // Integer.parseInt throws NumberFormatException if the id text is not a decimal
                // integer.
                byte[] addToQueue = CommandManager.get(getApplicationContext()).protocol.setReceiverID(Integer.parseInt(id));
                CommandManager.get(getApplicationContext()).addCommand(addToQueue);
            }
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * Opens the firmware update dialog in a new task and passes the server's latest version as the
     * "receiver_latest_version" extra.
     */
    private void showDialogUpdateFirmware(int version){
        Intent i = new Intent(this, UpdateFirmwareDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("receiver_latest_version", version);
        startActivity(i);
    }

    /**
     * Offers a firmware update only when the server's integer version is strictly greater than the
     * stored hardware version; for example, 12 against 10 opens the dialog with 12, and 10 against
     * 10 does nothing.
     */
    private String parseCheckUpdates(JSONObject jsonObject) throws JSONException {
        try {
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                int fw = jsonObject.getInt("version");
                if(fw > PrefStatic.getHwVersion(getApplicationContext())){
                    showDialogUpdateFirmware(fw);
                }
            }
            serviceIsBusy = false;
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * Stores the firmware text from an ok reply and starts flashing when it is non-empty. Any
     * other result stores an empty string, which clears a previously stored firmware.
     */
    private String parseGetUpdate(JSONObject jsonObject) throws JSONException {
        try {
            String res = (String) jsonObject.get("result");
            String last_firmware = "";
            if (res.equals("ok")) {
                last_firmware = (String) jsonObject.get("firmware");
            }
            PrefStatic.setFirmware(getApplicationContext(), last_firmware);
            // Flashing begins by queuing the protocol's start-flash command for the receiver.
            if (!last_firmware.equals("")) {
                byte[] bytes = CommandManager.get(getApplicationContext()).protocol.startFlash();
                CommandManager.get(getApplicationContext()).addCommand(bytes);
            }
            serviceIsBusy = false;
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * Marks the batch's rows as uploaded only on an ok result. The data-sent broadcast goes out
     * whatever the result was.
     */
    private String parseMeasures(JSONObject jsonObject) throws JSONException {
        try {
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                // An empty id list skips the database call, for example after a batch that had no
                // rows.
                if (packagesIds.size() > 0) {
                    DBHelper.getInstance(getApplicationContext()).updateUpload(packagesIds);
                }
            }
            dataSentNotif(IncludeFile.MESSAGE_DATA_SENT_TO_CLOUD);
            serviceIsBusy = false;
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * A non-empty "error" string is returned and ends up in a toast. Otherwise an ok result marks
     * the sent truck rows as uploaded and clears the pending flag and its preference.
     */
    private String parseTruckDesign(JSONObject jsonObject) throws JSONException {
        // Both "error" and "result" must be present. A missing key throws JSONException, which
        // postData catches and logs.
        String er = (String) jsonObject.get("error");
        if (er.equals("")) {
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                DBHelper.getInstance(getApplicationContext()).updateTruckDesignUpload(packagesTruckDesignIds);
                truckDesign = false;
                PrefStatic.setAxleSchemeUpdatedWeb(getApplicationContext(), false);
            }
        } else {
            return er;
        }
        return "";
    }

    /**
     * After an ok result, the sent train and vehicle rows are marked uploaded. The train query is
     * then run again: if rows remain, trainDesign stays set so the next start sends another batch
     * three seconds later.
     */
    private String parseTrainDesign(JSONObject jsonObject) throws JSONException {
        String er = (String) jsonObject.get("error");
        if (er.equals("")) {
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                DBHelper.getInstance(getApplicationContext()).updateTrainDesignUpload(packagesTrainsIds);
                DBHelper.getInstance(getApplicationContext()).updateVehicleTypeUpload(packagesVehicleIds);
                PrefStatic.setTrainDesignUpdatedWeb(getApplicationContext(), false);

                // The cursor is used only for its row count here.
                Cursor c = DBHelper.getInstance(getApplicationContext()).queryTrainDesign();
                if ((c != null) && (c.getCount() > 0)) {
                    trainDesign = true;
                    serviceIsBusy = false;
                } else {
                    trainDesign = false;
                }
            }
        } else {
            return er;
        }
        return "";
    }

    /**
     * On an ok result, passes the sent inspection ids to the database. A non-empty "error" string
     * is returned for a toast instead.
     */
    private String parseInspection(JSONObject jsonObject) throws JSONException {
        String er = (String) jsonObject.get("error");
        if (er.equals("")) {
            String res = (String) jsonObject.get("result");
            if (res.equals("ok")) {
                DBHelper.getInstance(getApplicationContext()).inspectionUploaded(packagesInspectionIds);
            }
        } else {
            return er;
        }
        return "";
    }

    /**
     * On an ok result, clears the trailer scheme preference so that trailer scheme is no longer
     * flagged for upload.
     */
    private String parseTrailerDesign(JSONObject jsonObject) throws JSONException {
        String er = (String) jsonObject.get("error");
        if (er.equals("")) {
            if (((String) jsonObject.get("result")).equals("ok")) {
                PrefStatic.setAxleSchemeUpdatedWebTrailer(getApplicationContext(), false);
            }
        } else {
            return er;
        }
        return "";
    }

    /**
     * Requires a "result" key but ignores its value. Busy is cleared whether or not the key is
     * present.
     */
    private String parseUpdateFW(JSONObject jsonObject) throws JSONException {
        try {
            String res = (String) jsonObject.get("result");
            serviceIsBusy = false;
        } catch (JSONException e) {
            serviceIsBusy = false;
        }
        return "";
    }

    /**
     * Reads DriverId as a string. A JSON null leaves the current id unchanged, and a non-string
     * value makes the cast throw ClassCastException.
     */
    private String parseIdDriver(JSONObject jsonObject) throws JSONException {
        String er = (String) jsonObject.get("error");
        if (er.equals("")) {
            if (!jsonObject.isNull("DriverId")) {
                // Integer.parseInt throws NumberFormatException on non-numeric text.
                driverId = Integer.parseInt((String) jsonObject.get("DriverId"));
                // Only a non-zero id is saved. A returned "0" leaves driverId at zero, so the next
                // start asks again.
                if (driverId != 0) {
                    PrefStatic.setDriverId(getApplicationContext(), driverId);
                }
            }
        } else {
            return er;
        }
        return "";
    }

    /**
     * Broadcasts the given message code as the "MESSAGE" extra so listeners in the app can react
     * to a finished upload.
     */
    private void dataSentNotif(int message) {
        Intent intent = new Intent("com.sydaro2.tktpms");
        intent.putExtra("MESSAGE", message);
        sendBroadcast(intent);
    }
}
