/*
 * Runs learning mode for one position: creating the dialog registers a broadcast receiver, builds
 * an empty NewSensor store and queues setLearnMode(1) through the shared CommandManager. Each
 * new-sensor broadcast is copied into the store and redrawn as list rows. Tapping a row queues a
 * set-ID command, stops listening and shows the paired status. A chronometer queues a tire-info
 * request about every ten seconds, and onDestroy queues setLearnMode(0).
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
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("InflateParams")
public class FragmentLearningD extends DialogFragment {
    ListView pairedListView;
    TextView mTextView;
    BroadcastReceiver br;
    NewSensor myNewSensor;

    Button closeButton;
    Chronometer chronoDialog;
    public static final String EXTRA_POSITION = "com.sydaro.android.temptiresscheme.position";
    private int position;
    private ArrayAdapter<String> mFondSensorsArrayAdapter;


    Context mContext;
    Protocol protocol;


    /**
     * Rebuilds every row from myNewSensor rather than appending, so the list always mirrors the
     * store. The previous row count only decides whether the connect sound plays: 2 rows before
     * and 3 after plays it, while 3 and 3 does not.
     */
    public void updateAdapter() {
        int lastCount = mFondSensorsArrayAdapter.getCount();
        mFondSensorsArrayAdapter.clear();
        for (int i=0; i < myNewSensor.getCount(); i++){
            String s = Converter.pressure8bitToString(myNewSensor.getPressure(i), IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(getActivity())));
            mFondSensorsArrayAdapter.add((getString(R.string.sensor_id)) + myNewSensor.getId(i) +"\n" +
                    (getString(R.string.sensor_pressure)) + s);
        }
        // Звук добавления нового сенсора
        if (mFondSensorsArrayAdapter.getCount() > lastCount) {
            AudioPlayer audioPlayer = new AudioPlayer();
            audioPlayer.playOneTimes(mContext, R.raw.connect);
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The receiver is dropped before the list is cleared, so a late broadcast cannot
            // refill it. onDestroy later tries to unregister again, and the
            // IllegalArgumentException this throws is caught there.
            getActivity().unregisterReceiver(br);

            String SID = myNewSensor.getChangedId(position);
            // The listener's own position parameter is the tapped row, so the outer-class
            // qualifier is needed to reach the position argument the dialog was created with.
            byte [] command = CommandManager.get(getActivity()).protocol.setSensorID(FragmentLearningD.this.position, SID);

            sendCommand(command);

            myNewSensor.clear();
            mFondSensorsArrayAdapter.clear();
            mTextView.setText(getString(R.string.sensor_paired));
            // The dialog is already shown at this point, so its positive button exists and can be
            // relabelled from cancel to OK.
            AlertDialog dialog = (AlertDialog) getDialog();
            Button closeButton1 = dialog.getButton(Dialog.BUTTON_POSITIVE);
            closeButton1.setText(R.string.ask_ok);
            AudioPlayer audioPlayer = new AudioPlayer();
            audioPlayer.playOneTimes(mContext, R.raw.connect);
        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_learning_mode, null);

        protocol =  CommandManager.get(getContext()).protocol;

        // CHRONO
        chronoDialog = v.findViewById(R.id.chronometerDialogLearning);
        chronoDialog.start();
        chronoDialog.setOnChronometerTickListener(chronoListenerDialog);

        Bundle args = getArguments();
        // The argument is unboxed to int, so the fragment must be built through newInstance or
        // this line fails on a missing value.
        position = (int) args.getSerializable(EXTRA_POSITION);
        mFondSensorsArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.device_name_white);

        // Kак только адаптер изменит информацию, поменяется спсок
        pairedListView = v.findViewById(R.id.fondSensors);
        pairedListView.setAdapter(mFondSensorsArrayAdapter);


        pairedListView.setOnItemClickListener(mDeviceClickListener);

        mContext = getActivity();
        mTextView = v.findViewById(R.id.tvLearningStatus);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int msg = intent.getIntExtra("MESSAGE", 0);

                if (msg == IncludeFile.MESSAGE_NEW_SENSOR) {
                    NewSensor sensors = intent.getParcelableExtra("param_data");

                    // Each incoming entry is copied into the dialog's own store, so rows build up
                    // across broadcasts instead of being replaced by the latest one.
                    for (int i=0; i< sensors.getCount();i++) {
                        int pressure = sensors.getPressure(i);
                        String id =  sensors.getId(i);
                        myNewSensor.addSensor(pressure,id);
                    }

                    updateAdapter();
                }

            }
        };

        // Runs after br and mContext are assigned, since it registers br and builds the store with
        // mContext.
        startLearning();


        // attach the dialog's layout to the dialog
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.learning_mode)
                .setPositiveButton(android.R.string.cancel, null)
                .create();
        closeButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void startLearning() {

        IntentFilter intFilt = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(br, intFilt);

        myNewSensor = new NewSensor(mContext);

        byte[] value = CommandManager.get(getActivity()).protocol.setLearnMode(1);
        CommandManager.get(getActivity()).addCommand(value);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The off command is queued before unregistering. It is therefore still sent when a row
        // tap has already removed the receiver and unregisterReceiver throws.
        try {
            byte[] command = CommandManager.get(getActivity()).protocol.setLearnMode(0);
            CommandManager.get(getActivity()).addCommand(command);
            getActivity().unregisterReceiver(br);
        } catch (IllegalArgumentException e){

        }
    }


    private void sendCommand(String data) {
        getActivity().startService(new Intent(getActivity(), mService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal()).
                putExtra("SENSOR_COMMAND", data));
    }

    private void sendCommand(byte [] data) {
        CommandManager.get(getActivity()).addCommand(data);
    }


    /**
     * The chronometer ticks about once a second. On the first tick after more than 10 000 ms since
     * the base, the base is reset to now, which restarts the count, and one tire-info command is
     * queued.
     */
    public Chronometer.OnChronometerTickListener chronoListenerDialog = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();

            if (elapsedMillis > 10000L) { //если время вышло
                chronometer.setBase(SystemClock.elapsedRealtime());
                CommandManager.get(getContext()).addCommand(protocol.getTireInfo(getContext(), 1));
            }
        }
    };


    public static FragmentLearningD newInstance(int position) {

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_POSITION, position);

        FragmentLearningD fragment = new FragmentLearningD();
        fragment.setArguments(args);
        return fragment;
    }
}
