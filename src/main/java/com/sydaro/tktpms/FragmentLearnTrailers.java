/*
 * Runs a trailer connection dialog. On creation it registers a broadcast receiver and has mService
 * send a connection settings command. It then lists the trailers reported back by broadcasts and
 * sends a connect command for the one the user taps. It keeps two record sets: NewTrailer for
 * older receivers, and NewTrailerV2 for hardware version 4 and up or TK2 units. The same version
 * test picks which set fills the list and which command a tap builds. The receiver is unregistered
 * on a tap and again, guarded, when the fragment is destroyed.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("InflateParams")
public class FragmentLearnTrailers extends DialogFragment {

    Context mContext;

    private ArrayAdapter<String> mFondSensorsArrayAdapter;
    TextView mTextView;
    BroadcastReceiver mReceiver;
    ListView pairedListView;
    NewTrailer mNewTrailer;
    NewTrailerV2 mNewTrailerV2;
    /**
     * Hardware version, read once in onCreateDialog; a value below 4 on a non-TK2 unit selects the
     * older trailer format.
     */
    int versionHwReceiver;

    public static FragmentLearnTrailers newInstance(int tireId) {
        Bundle args = new Bundle();
        FragmentLearnTrailers fragment = new FragmentLearnTrailers();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * List positions match indexes in the record set chosen by the same version test in
     * updateAdapter, which adds one row per record in order.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Stops further broadcasts, so the list is not refilled after a trailer is picked.
            getActivity().unregisterReceiver(mReceiver);

            byte[] command = null;
            if (versionHwReceiver < 4 && !PrefStatic.isTK2(getActivity())) {
                String trailerId = mNewTrailer.getId(position);
                command = CommandManager.get(getActivity()).protocol.setTrailerConnect(trailerId);
                mNewTrailer.clear();
            } else {
                // The V2 id is sent as lowercase hexadecimal text, so an id of 255 becomes "ff".
                command = CommandManager.get(getActivity()).protocol.setTrailer1ConnectV2(Integer.toString(mNewTrailerV2.getId(position), 16));
            }

            // Commands reach the device through mService in write mode, with the bytes under
            // SENSOR_COMMAND.
            Intent intent = new Intent(getActivity(), mService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
                    .putExtra("SENSOR_COMMAND", command);
            getActivity().startService(intent);
            mFondSensorsArrayAdapter.clear();
            mTextView.setText(getString(R.string.sensor_paired));
            AudioPlayer player = new AudioPlayer();
            player.playOneTimes(mContext, R.raw.connect);
        }
    };

    public void updateAdapter() {
        // Remembering the count from before the rebuild lets the sound play only when rows were
        // added.
        int listCount = mFondSensorsArrayAdapter.getCount();
        mFondSensorsArrayAdapter.clear();
        // Same test as in the click handler, so the rows and the tap command always refer to the
        // same record set.
        if (versionHwReceiver >= 4 || PrefStatic.isTK2(getActivity())) {
            for (int i = 0; i < mNewTrailerV2.getCount(); i++) {
                mFondSensorsArrayAdapter.add( "name: " + mNewTrailerV2.getName1(i) + mNewTrailerV2.getName2(i) + "\n" +
                        "mac: " + mNewTrailerV2.getMac(i));
            }
        } else {
            for (int i = 0; i < mNewTrailer.getCount(); i++) {
                String count = Integer.toString(mNewTrailer.getPkgCount(i));
                mFondSensorsArrayAdapter.add("trailer id: " + mNewTrailer.getId(i) + "\n" +
                        "count: " + count);
            }
        }

        // For example, going from 2 rows to 3 plays the connect sound once; a list that stays the
        // same or shrinks stays silent.
        if (mFondSensorsArrayAdapter.getCount() > listCount) {
            AudioPlayer player = new AudioPlayer();
            player.playOneTimes(mContext, R.raw.connect);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_learning_mode_trailer, null);
        versionHwReceiver = PrefStatic.getHwVersion(getActivity());
        mFondSensorsArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.device_name);
        pairedListView = v.findViewById(R.id.fondSensors);
        pairedListView.setAdapter(mFondSensorsArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        // Must be set before startLearning, which builds both record sets with it.
        mContext = getActivity();
        mTextView = v.findViewById(R.id.tvLearningStatus);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Messages other than the two trailer kinds fall through the switch and change
                // nothing.
                int msg = intent.getIntExtra("MESSAGE", 0);
                switch (msg) {
                    // trailers found by older receivers
                    case IncludeFile.MESSAGE_NEW_TRAILER:
                        // Each reported trailer is passed to addTrailer on the accumulated set, so
                        // the list is rebuilt from everything received so far.
                        NewTrailer trailers = intent.getParcelableExtra("param_data");
                        int countData = trailers.getCount();
                        for (int i = 0; i < countData; i++) {
                            int pkgCount = trailers.getPkgCount(i);
                            String trailerId = trailers.getId(i);
                            mNewTrailer.addTrailer(pkgCount, trailerId);
                        }
                        updateAdapter();
                        break;
                    // trailers found in connection mode
                    case IncludeFile.MESSAGE_NEW_TRAILER_V2:
                        NewTrailerV2 trailersV2 = intent.getParcelableExtra("param_data");
                        for (int i = 0; i < trailersV2.getCount(); i++) {
                            mNewTrailerV2.addTrailer(trailersV2.getMac(i),
                                    trailersV2.getName1(i),
                                    trailersV2.getName2(i),
                                    trailersV2.getId(i),
                                    trailersV2.getTrailerType(i));
                        }
                        updateAdapter();
                        break;
                }
            }
        };
        // The receiver is created above because startLearning registers it.
        startLearning();
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.trailer_connection_mode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private void startLearning() {

        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(mReceiver, filter);

        // Each new search starts with fresh record sets.
        mNewTrailer = new NewTrailer(mContext);
        mNewTrailerV2 = new NewTrailerV2(mContext);

        // The settings command is sent through mService in write mode, the same way as a connect
        // command.
        byte[] command = CommandManager.get(getActivity()).protocol.setTrailerSettingsConnect(1, 1, 0);
        Intent intent = new Intent(getActivity(), mService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
                .putExtra("SENSOR_COMMAND", command);
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A list tap may already have unregistered the receiver, which makes Android throw
        // IllegalArgumentException here; that exception is ignored.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was already unregistered
        }
    }
}
