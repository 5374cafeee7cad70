/*
 * Shows the system settings screen: check boxes mirror stored preferences, and text views show the
 * app version, the hardware version, the truck id and how many measurements are still unsent. Row
 * taps open other screens, start the black-box service in a chosen mode, or queue receiver
 * commands on the shared CommandManager. Two broadcast receivers registered in onCreate refresh
 * the unsent count and show flashing progress. The mServiceWork delegates, attached in onStart and
 * cleared in onDestroy, push hardware version and truck id changes onto the UI thread. A stored
 * easter-egg flag decides whether a group of engineering rows is visible.
 */
package com.sydaro.tktpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import delegates.DelegateTruckIDUpdated;
import delegates.DelegateUpdateVersion;

public class FragmentSettingsSystem extends Fragment implements DelegateUpdateVersion,DelegateTruckIDUpdated {


    boolean BLE_SUPPORTED  = false;

    CheckBox cb_background_work;
    CheckBox cb_notification_enable;
    CheckBox cb_keep_screen_on;
    CheckBox cb_scroll_enable;
    CheckBox cb_display_battery;
    CheckBox cb_forced_location;
    CheckBox cb_cloud_work;
    CheckBox cb_vertical_mode;

    /**
     * Both receivers are registered with the activity in onCreate and unregistered in onDestroy,
     * so each must keep its registration for the whole fragment lifetime.
     */
    BroadcastReceiver mReceiver;
    BroadcastReceiver mReceiver2;

    RelativeLayout rl_change_pin;
    RelativeLayout rl_set_pin;
    RelativeLayout rl_web_service;
    RelativeLayout rl_update_new_pkg;
    RelativeLayout rl_reset_pin;

    RelativeLayout rl_apk_version;
    RelativeLayout rl_update_hw;
    RelativeLayout rl_downgrade_hw;
    RelativeLayout rl_remove_measures;
    RelativeLayout rl_put_id_to_receiver;
    RelativeLayout rl_get_receiver_id;
    RelativeLayout rl_display_battery;
    /**
     * Taken from the shared CommandManager in onCreate; it builds the byte commands that the click
     * handlers queue back on that same CommandManager.
     */
    private Protocol protocol;

    RelativeLayout rl_send_id_to_email;
    RelativeLayout rl_send_data_to_cloud;
    RelativeLayout rl_message_us;
    /**
     * Shows the row count from getNewMeasurement, or "OK" when it is zero; refreshed in
     * onCreateView, by both receivers and by the update-package tap.
     */
    TextView tv_count_new_data;

    TextView tv_apk_version;
    /**
     * Holds "v1.<n>" normally but is overwritten with "<n>%" while flash-block progress broadcasts
     * arrive, until the next version update or view rebuild.
     */
    TextView tv_hw_version;
    TextView tv_truck_id;
    RelativeLayout rl_service_fw;




    /**
     * Called by mServiceWork through the delegate set in onStart, which may not be on the UI
     * thread, so the text change is posted to the UI thread.
     */
    @Override
    public void updateVersion(int version) {
        updateVersionOnUiThread(version);
    }

    @Override
    public void updateTruckID(String val) {
        updateTruckIDOnUiThread(val);
    }

    /**
     * Needs the fragment to be attached, since getActivity() supplies the UI thread; if the view
     * has not been created yet, tv_truck_id is null and the id is dropped.
     */
    private void updateTruckIDOnUiThread(final String val) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tv_truck_id != null)
                tv_truck_id.setText(val);

            }
        });
    }


    /**
     * Uses the same format as onCreateView, so a version of 7 shows as "v1.7"; unlike the truck id
     * path there is no null check, so it relies on the view already existing.
     */
    private void updateVersionOnUiThread(final int val) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_hw_version.setText( "v1." + Integer.toString(val));

            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();

        // Both delegates are single fields on mServiceWork, so whichever fragment starts last
        // receives the callbacks until onDestroy sets them back to null.
        mServiceWork.delegateUpdateVersion = this;

        mServiceWork.delegateTruckIDUpdated = this;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BLE_SUPPORTED  = PrefStatic.isBleSupported(getActivity());
        protocol = CommandManager.get(getActivity()).protocol;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                int msg = intent.getIntExtra("MESSAGE", 0);
                switch (msg) {
                    case IncludeFile.MESSAGE_DATA_RECEIVED:
                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRUCK:
                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER1:
                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER2:
                    // Any of these data messages re-counts unsent measurements: 12 rows show "12",
                    // none shows "OK"; the cursor is closed right after counting so each broadcast
                    // doesn't leave one open.
                    case IncludeFile.MESSAGE_DATA_SENSORS_ID: {
                        Cursor c = DBHelper.getInstance(getContext()).getNewMeasurement();
                        int count = c.getCount();
                        if (count > 0) tv_count_new_data.setText(Integer.toString(count));
                        else tv_count_new_data.setText("OK");
                        c.close();
                        break;

                    }
                    // 30 carries a progress percentage in MESSAGE_BODY
                    case IncludeFile.MESSAGE_FLASH_BLOCK_FINISHED: {
                        // The progress defaults to 0 when the extra is missing; 45 is shown as
                        // "45%" in the hardware version field.
                        int percentage = intent.getIntExtra("MESSAGE_BODY",0);
                        tv_hw_version.setText("" + percentage + "%");
                        break;

                    }
                }

            }
        };
        // Only broadcasts carrying exactly this action reach mReceiver; the handler writes to
        // views that are only assigned in onCreateView.
        IntentFilter intentFilter = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(mReceiver, intentFilter);

        // Second channel on a different action: it refreshes the same count after new data or a
        // cloud upload, so the number falls once data has been sent.
        mReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                int msg = intent.getIntExtra("MESSAGE", 0);
                switch (msg) {
                    case IncludeFile.MESSAGE_DATA_RECEIVED:
                    case IncludeFile.MESSAGE_DATA_SENT_TO_CLOUD:
                        Cursor c = DBHelper.getInstance(getContext()).getNewMeasurement();
                        int count = c.getCount();
                        if (count > 0) tv_count_new_data.setText(Integer.toString(count));
                        else tv_count_new_data.setText("OK");
                        c.close();
                        break;

                }

            }
        };
        IntentFilter intentFilter2 = new IntentFilter("com.sydaro2.tktpms");
        getActivity().registerReceiver(mReceiver2, intentFilter2);





    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View v = inflater.inflate(R.layout.fragment_settings_system, container, false);

        cb_background_work = v.findViewById(R.id.cb_background_work);
        cb_cloud_work = v.findViewById(R.id.cb_cloud_work);
        cb_notification_enable = v.findViewById(R.id.cb_notification_enable);
        cb_keep_screen_on = v.findViewById(R.id.cb_keep_screen_on_enable);
        cb_scroll_enable = v.findViewById(R.id.cb_scroll_enable);
        cb_display_battery = v.findViewById(R.id.cb_display_battery);
        cb_forced_location = v.findViewById(R.id.cb_force_location_enable);
        cb_vertical_mode = v.findViewById(R.id.cb_vertical_mode);

        rl_change_pin = v.findViewById(R.id.rl_change_pin);
        rl_set_pin = v.findViewById(R.id.rl_set_pin);
        rl_reset_pin = v.findViewById(R.id.rl_reset_pin);
        rl_web_service = v.findViewById(R.id.rl_web_service);
        rl_update_new_pkg = v.findViewById(R.id.rl_update_new_pkg);
        rl_update_hw = v.findViewById(R.id.rl_update_hw);
        rl_downgrade_hw = v.findViewById(R.id.rl_downgrade_hw);
        rl_remove_measures = v.findViewById(R.id.rl_remove_measures);
        rl_get_receiver_id = v.findViewById(R.id.rl_get_receiver_id);
        rl_display_battery = v.findViewById(R.id.rl_display_battery);


        tv_count_new_data = v.findViewById(R.id.tv_count_new_data);

        tv_apk_version = v.findViewById(R.id.tv_apk_version);
        rl_apk_version = v.findViewById(R.id.rl_apk_version);
        tv_hw_version = v.findViewById(R.id.tv_hw_version);
        tv_truck_id = v.findViewById(R.id.tv_truck_id);
        rl_send_data_to_cloud = v.findViewById(R.id.rl_send_data_to_cloud);
        rl_message_us = v.findViewById(R.id.rl_message_us);
        rl_service_fw = v.findViewById(R.id.rl_service_fw);

        // If the package lookup fails the screen shows the "0.0.0" default instead of a version
        // name.
        PackageInfo pInfo = null;
        String version = "0.0.0";
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tv_apk_version.setText(version);

        // The stored hardware version is shown with the same "v1." prefix as
        // updateVersionOnUiThread, e.g. 3 becomes "v1.3".
        int hwVersion = PrefStatic.getHwVersion(getContext());
        tv_hw_version.setText("v1." + Integer.toString(hwVersion));

        // These two rows must be looked up before the engineering-menu branch below, because both
        // hide and display change their visibility.
        rl_send_id_to_email = v.findViewById(R.id.rl_send_id_to_email);
        rl_send_id_to_email.setOnClickListener(mListener);

        rl_put_id_to_receiver = v.findViewById(R.id.rl_put_id_to_receiver);
        rl_put_id_to_receiver.setOnClickListener(mListener);


        // The flag is read once per view creation, so a change made on the change-PIN screen shows
        // only when this view is built again.
        if (PrefStatic.isEasterEgg(getContext())) {
            displayIngeneerMenu();
        } else {
            hideIngeneerMenu();
        }

         rl_remove_measures.setOnClickListener(mListener);
        // Each box is checked before its listener is attached so restoring the saved state doesn't
        // fire cbListener, which would write the preference back or, for cloud work, restart the
        // service.
        cb_background_work.setChecked(PrefStatic.isBackgroundService(getActivity()));
        cb_background_work.setOnCheckedChangeListener(cbListener);

        cb_cloud_work.setChecked(PrefStatic.isCloudService(getActivity()));
        cb_cloud_work.setOnCheckedChangeListener(cbListener);

        cb_notification_enable.setChecked(PrefStatic.isNotificationEnable(getActivity()));
        cb_notification_enable.setOnCheckedChangeListener(cbListener);

        cb_keep_screen_on.setChecked(PrefStatic.isKeepScreenOn(getActivity()));
        cb_keep_screen_on.setOnCheckedChangeListener(cbListener);

        cb_scroll_enable.setChecked(PrefStatic.isScroll(getActivity()));
        cb_scroll_enable.setOnCheckedChangeListener(cbListener);

        cb_display_battery.setChecked(PrefStatic.isDisplayBattery(getActivity()));
        cb_display_battery.setOnCheckedChangeListener(cbListener);
        cb_forced_location.setChecked(PrefStatic.isForcedLocation(getActivity()));
        cb_forced_location.setOnCheckedChangeListener(cbListener);
        cb_vertical_mode.setChecked(PrefStatic.isVerticalMode(getActivity()));
        cb_vertical_mode.setOnCheckedChangeListener(cbListener);



        rl_update_hw.setOnClickListener(mListener);
        rl_downgrade_hw.setOnClickListener(mListener);
        rl_change_pin.setOnClickListener(mListener);
        rl_reset_pin.setOnClickListener(mListener);
        rl_web_service.setOnClickListener(mListener);
        rl_set_pin.setOnClickListener(mListener);
        rl_apk_version.setOnClickListener(mListener);
        rl_service_fw .setOnClickListener(mListener);

        rl_update_new_pkg.setOnClickListener(mListener);
        rl_get_receiver_id.setOnClickListener(mListener);
        // Initial truck id from the Truck instance; later changes arrive through updateTruckID.
        tv_truck_id.setText(Truck.get(getActivity()).getId());
        rl_display_battery.setOnClickListener(mListener);
        rl_message_us.setOnClickListener(mListener);
        RelativeLayout rl_back = v.findViewById(R.id.rl_setting_system_back);
        rl_back.setOnClickListener(mListener);

        // Initial unsent count, using the same "OK"-when-zero rule as the receivers.
        Cursor c = DBHelper.getInstance(getContext()).getNewMeasurement();
        int count = c.getCount();
        if (count > 0) tv_count_new_data.setText(Integer.toString(count));
        else tv_count_new_data.setText("OK");
        c.close();

        return v;
    }

    /**
     * Hides the seven engineering rows with GONE so they take no layout space; displayIngeneerMenu
     * lists the same seven rows and both lists have to stay in step.
     */
    private void hideIngeneerMenu() {
        rl_send_id_to_email.setVisibility(View.GONE);
        rl_put_id_to_receiver.setVisibility(View.GONE);
        rl_remove_measures.setVisibility(View.GONE);
        rl_get_receiver_id.setVisibility(View.GONE);
        rl_downgrade_hw.setVisibility(View.GONE);
        rl_display_battery.setVisibility(View.GONE);
        rl_send_data_to_cloud.setVisibility(View.GONE);
    }
    private void displayIngeneerMenu() {
        rl_send_id_to_email.setVisibility(View.VISIBLE);
        rl_put_id_to_receiver.setVisibility(View.VISIBLE);
        rl_remove_measures.setVisibility(View.VISIBLE);
        rl_get_receiver_id.setVisibility(View.VISIBLE);
        rl_downgrade_hw.setVisibility(View.VISIBLE);
        rl_display_battery.setVisibility(View.VISIBLE);
        rl_send_data_to_cloud.setVisibility(View.VISIBLE);
    }



    /**
     * Opens a chooser for an ACTION_SEND e-mail to the support address, with the stored receiver
     * MAC as its subject.
     */
    private void messageUs() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/html");

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

        email.putExtra(Intent.EXTRA_SUBJECT, PrefStatic.getReceiverMac(getActivity()));

        startActivity(Intent.createChooser(email, "Send e-mail..."));
    }

    /**
     * Reads the check box rather than taking a value, so a tap on the battery row stores the box's
     * current state without toggling it.
     */
    public void displayBatteryPressed() {
        PrefStatic.setDisplayBattery(getActivity(),cb_display_battery.isChecked());
    }

    /**
     * One listener for every check box, dispatched by view id; each case stores the new state in
     * its own preference.
     */
    public CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {

                case R.id.cb_background_work:
                    PrefStatic.setBackgroundService(getActivity(),isChecked);
                    break;
                case R.id.cb_cloud_work:
                    PrefStatic.setCloudService(getActivity(),isChecked);
                    // After storing the preference, the alarm is switched to match and the service
                    // is started with the update-data mode in both directions; the mode travels as
                    // the enum ordinal, so reordering Mode_Service_BlackBox changes the number
                    // sent.
                    mServiceBlackBox.setServiceAlarm(getActivity(),isChecked);
                    getActivity()
                            .startService(new Intent(getActivity(), mServiceBlackBox.class)
                                    .putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal()));

                    break;
                case R.id.cb_force_location_enable:
                    PrefStatic.setForcedLocation(getActivity(),isChecked);
                    break;
                case R.id.cb_vertical_mode:
                    PrefStatic.setVerticalMode(getActivity(),isChecked);
                    break;


                case R.id.cb_display_battery:
                    displayBatteryPressed();
                    break;

                case R.id.cb_notification_enable:
                    PrefStatic.setNotificationEnable(getActivity(),isChecked);
                    break;
                case R.id.cb_keep_screen_on_enable:
                    PrefStatic.setKeepScreenOn(getActivity(),isChecked);
                    break;
                case R.id.cb_scroll_enable:
                    PrefStatic.setScroll(getActivity(),isChecked);
                    // Changing scroll also raises the axle-scheme-updated flag, so code that reads
                    // that flag treats the layout as changed.
                    PrefStatic.setAxleSchemeUpdated(getContext(),true);
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * One click handler for every row, dispatched by view id: PIN and web-service rows open
     * activities, the firmware row adds a fragment, and the others call the service, the database
     * or the command queue.
     */
    public View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentTransaction fTrans;
            switch (v.getId()) {
                case R.id.rl_reset_pin: {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsSystemResetPin.class);
                    startActivity(intent);
                    break;
                }
                case R.id.rl_change_pin: {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsSystemChangePin.class);
                    startActivity(intent);
                    break;
                }
                case R.id.rl_set_pin: {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsSystemSetPin.class);
                    startActivity(intent);
                    break;
                }
                case R.id.rl_web_service: {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsSystemWebService.class);
                    startActivity(intent);
                    break;
                }
                case R.id.rl_service_fw:
                    // The firmware fragment is added into the activity's vs_service container with
                    // add, not replace, and without a back-stack entry.
                    FragmentActivitySettingsUpdateFirmware mfrag = new FragmentActivitySettingsUpdateFirmware();
                    fTrans = getFragmentManager().beginTransaction();
                    fTrans.add(R.id.vs_service, mfrag);
                    fTrans.commit();
                    break;
                case R.id.rl_setting_system_back:
                    PrefStatic.implementBackButtonPressed(getActivity());
                    break;
                // Here the raw count is shown, so zero appears as "0" rather than "OK", before the
                // service is asked to upload data.
                case R.id.rl_update_new_pkg:
                    Cursor c = DBHelper.getInstance(getContext()).getNewMeasurement();
                    tv_count_new_data.setText(Integer.toString(c.getCount()));
                    c.close();
                    getActivity()
                            .startService(new Intent(getActivity(), mServiceBlackBox.class)
                                    .putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal()));
                    break;
                case R.id.rl_display_battery:
                    displayBatteryPressed();
                    break;
                case R.id.rl_apk_version:
                    getActivity().getPackageName();
                    getActivity()
                            .startService(new Intent(getActivity(), mServiceBlackBox.class)
                                    .putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_BlackBox.SERVICE_GET_APP_LAST_VERSION.ordinal()));
                    break;
                case R.id.rl_send_id_to_email:
                    // Works only while connected: the receiver record for the stored MAC is
                    // deleted and inserted again, then one getSensorId command is queued per tire
                    // index, e.g. 6 tires queue indexes 0 to 5.
                    if (ProtocolTK.checkConnection(getActivity())) {
                        String macId = PrefStatic.getReceiverMac(getContext());
                        long rd = DBHelper.getInstance(getContext()).deleteReceiver(macId);
                        Log.d("SensorId","delete count:" + rd);
                        long id = DBHelper.getInstance(getContext()).insertReceiver(macId);
                        Log.d("SensorId","insered count:" + id);
                        for (int i = 0; i < Truck.get(getActivity()).getTireCount() ; i++) {
                            byte[] command = protocol.getSensorId(i);
                            CommandManager.get(getActivity()).addCommand(command);
                        }
                    }
                    break;
                case R.id.rl_put_id_to_receiver:
                    // Queues one setSensorID command per stored row for the current MAC, using its
                    // POS and SENSOR_ID columns; count is the number queued, and an empty cursor
                    // fails moveToFirst, so nothing is queued and the toast shows 0.
                    int count = 0;
                    String macId = PrefStatic.getReceiverMac(getContext());
                    Cursor cur = DBHelper.getInstance(getContext()).getSensorIds(macId);

                    Log.d("SensorId","sensors read count:" + cur.getCount());
                    if (cur.moveToFirst()) {
                        do {
                            int pos = cur.getInt(cur.getColumnIndex("POS"));
                            String sensor = cur.getString(cur.getColumnIndex("SENSOR_ID"));
                            Log.d("SensorId","read sensor pos:" + pos + " sensorId:" + sensor);
                            byte[] command = protocol.setSensorID(pos,sensor);
                            CommandManager.get(getActivity()).addCommand(command);
                            count++;
                        }
                        while (cur.moveToNext());
                    }
                    cur.close();
                    Toast.makeText(getContext(),"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd " + count + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",Toast.LENGTH_LONG).show();
                    break;
                case R.id.rl_message_us:
                    messageUs();
                    break;
                case R.id.rl_remove_measures:
                    new DataChopper(getActivity(), 0).removeMeasures();
                    break;
                case R.id.rl_get_receiver_id:
                    getActivity()
                    .startService(new Intent(getActivity(), mServiceBlackBox.class)
                            .putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_BlackBox.SERVICE_GET_RECEIVER_ID.ordinal()));
                    break;
                case R.id.rl_update_hw:
                    getActivity()
                            .startService(new Intent(getActivity(), mServiceBlackBox.class)
                                    .putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_BlackBox.SERVICE_CHECK_UPDATES.ordinal()));

                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Unregisters both receivers and detaches both delegates, so mServiceWork stops calling into this
     * fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // so this depends on onCreate having registered both on the same activity.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mReceiver2);
        mServiceWork.delegateUpdateVersion = null;
        mServiceWork.delegateTruckIDUpdated = null;

    }
}
