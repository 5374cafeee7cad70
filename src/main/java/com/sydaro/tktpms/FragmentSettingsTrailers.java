/*
 * Settings screen for one trailer slot: it turns the slot on or off, scans for trailers and binds
 * the one the user taps. The slot is chosen by trailerSelect: 0 is the first trailer, 1 is the
 * second, and any other value is the third. Each command has a V2 form and a V1 form. The V2 form
 * is used when the hardware version is above 3 or the protocol is ProtocolTK2. The scan button
 * calls startLearning, which registers the scan receiver and creates fresh result lists. Scan
 * broadcasts fill those lists and updateAdapter rebuilds the visible rows. Tapping a row stores
 * the trailer, queues the connect commands and ends learning. The result lists are null until
 * startLearning has run.
 */
package com.sydaro.tktpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentSettingsTrailers extends Fragment {

    /**
     * Enable checkbox for the selected slot; its checked state is the first argument of every
     * settings command sent from this screen.
     */
    CheckBox cb_trailer;
    /**
     * Hidden once the view is built, but its checked state is still sent as the third argument of
     * each settings command.
     */
    CheckBox cb_auto_trailer;
    ImageButton scanButton;
    ProgressBar pb_update;
    BroadcastReceiver mReceiverNewTrailer;
    BroadcastReceiver mReceiverTrailerNameChanged;
    /**
     * V1 scan results; created in startLearning and read by updateAdapter and the V1 click path.
     */
    NewTrailer mNewTrailer;
    /**
     * V2 scan results, merged by id in the scan receiver; row positions in the list view index
     * straight into this list.
     */
    NewTrailerV2 mNewTrailerV2;
    /**
     * Read once in onCreate; a value above 3 selects the V2 commands even when the protocol is not
     * ProtocolTK2.
     */
    int versionHwReceiver;
    ListView lv_new_trailers;
    /**
     * Holds one display row per scan result, in the same order as the active result list, so a
     * clicked position is also a result index.
     */
    private ArrayAdapter<String> mFondTrailersArrayAdapter;
    RelativeLayout rl_trailer_name;
    TextView tv_trailer_name;
    TextView tv_trailer_selected;
    private DataChopper mDataChopper;
    /**
     * Shared between the scan receiver and the click listener; each use closes it in a finally
     * block.
     */
    Cursor cursor;
    /**
     * Slot index from preferences; every branch treats 0 and 1 explicitly and any other value as
     * the third trailer.
     */
    int trailerSelect = 0;
    /**
     * True while mReceiverNewTrailer is registered; it stops startLearning from registering twice
     * and tells onDestroy whether to unregister.
     */
    boolean registered = false;

    public FragmentSettingsTrailers() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        versionHwReceiver = PrefStatic.getHwVersion(getActivity());
        // DataChopper maps trailer MAC strings to ids that are stored in the per-slot receiver
        // preferences.
        mDataChopper = new DataChopper(getActivity(),0);

        // Handles scan results; it is registered only between startLearning and a row tap or
        // onDestroy.
        mReceiverNewTrailer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to 0, and a message value that matches no case is
                // ignored.
                int message = intent.getIntExtra("MESSAGE", 0);
                switch (message){
                    case IncludeFile.MESSAGE_NEW_TRAILER:
                        // Every V1 entry in the broadcast is handed to addTrailer; any duplicate
                        // handling belongs to NewTrailer.
                        NewTrailer trailers = intent.getParcelableExtra("param_data");
                        int count = trailers.getCount();
                        for (int i=0; i < count; i++) {
                            int pkgCount = trailers.getPkgCount(i);
                            String trailerId = trailers.getId(i);
                            mNewTrailer.addTrailer(pkgCount,trailerId);
                        }
                        updateAdapter();
                        break;
                    case IncludeFile.MESSAGE_NEW_TRAILER_V2:
                        NewTrailerV2 trailerV2 = intent.getParcelableExtra("param_data");
                        // This local copy of the slot index shadows the field for the rest of this
                        // case.
                        int trailerSelect = FragmentSettingsTrailers.this.trailerSelect;
                        boolean add;

                        // For each incoming trailer, a match by id updates the stored entry in
                        // place and blocks adding it again, so repeated broadcasts refresh entries
                        // instead of duplicating them.
                        for (int i=0; i < trailerV2.getCount(); i++) {
                            add = true;
                            if (mNewTrailerV2.getCount() != 0){
                                for (int k=0; k < mNewTrailerV2.getCount(); k++) {
                                    if(trailerV2.getId(i) == mNewTrailerV2.getId(k)){
                                        mNewTrailerV2.updateTrailer(k,trailerV2.getMac(i),trailerV2.getName1(i),
                                                trailerV2.getName2(i),trailerV2.getId(i),trailerV2.getTrailerType(i));
                                        add = false;
                                    }
                                }
                            }
                            if(add){
                                // Only new trailers whose type ordinal equals the slot index are
                                // added; for example, with trailerSelect 1 a trailer of type
                                // ordinal 2 is dropped. Updates to an existing id skip this check.
                                if(trailerSelect == trailerV2.getTrailerType(i).ordinal())
                                    mNewTrailerV2.addTrailer(trailerV2.getMac(i),trailerV2.getName1(i),
                                            trailerV2.getName2(i),trailerV2.getId(i),trailerV2.getTrailerType(i));
                            }

                            // Backfill pass: any stored entry with an empty MAC or name part gets
                            // the blank fields from its database row. Fields that are already
                            // non-empty are never overwritten. The pass runs once per incoming
                            // trailer, so a batch of three repeats it three times.
                            for (int k=0; k < mNewTrailerV2.getCount(); k++) {
                                if(mNewTrailerV2.getMac(k).equals("") || mNewTrailerV2.getName1(k).equals("")
                                        || mNewTrailerV2.getName2(k).equals("")){
                                    cursor = DBHelper.getInstance(getContext())
                                            .queryTrailer(mNewTrailerV2.getId(k));
                                    try {
                                        // When the id has no database row, the blanks stay, and
                                        // the click listener later refuses to bind that entry.
                                        if (cursor.getCount() > 0) {
                                            String str;
                                            cursor.moveToFirst();
                                            if(mNewTrailerV2.getMac(k).equals("")) {
                                                int columnMacIndex = cursor.getColumnIndex("COLUMN_TRAILER_MAC");
                                                String trailerMac = cursor.getString(columnMacIndex);
                                                mNewTrailerV2.updateMac(k, trailerMac);
                                            }
                                            Log.d("Tesst","MacNew:" + mNewTrailerV2.getMac(k));

                                            Log.d("Tesst","Name1:" + mNewTrailerV2.getName1(k));
                                            if(mNewTrailerV2.getName1(k).equals("")) {
                                                int columnName1Index = cursor.getColumnIndex("COLUMN_TRAILER_NAME_P1");
                                                String trailerName1 = cursor.getString(columnName1Index);
                                                mNewTrailerV2.updateNamePart1(k, trailerName1);
                                            }
                                            Log.d("Tesst","Name1New:" + mNewTrailerV2.getName1(k));

                                            Log.d("Tesst","Name2:" + mNewTrailerV2.getName2(k));
                                            if(mNewTrailerV2.getName2(k).equals("")) {
                                                int columnName2Index = cursor.getColumnIndex("COLUMN_TRAILER_NAME_P2");
                                                String trailerName2 = cursor.getString(columnName2Index);
                                                mNewTrailerV2.updateNamePart2(k, trailerName2);
                                            }

                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                        // The adapter is rebuilt once per broadcast, after the whole batch has
                        // been merged.
                        updateAdapter();
                        break;
                }
            }
        };

        // Lives from onCreate to onDestroy and refreshes the shown trailer name when settings
        // change.
        mReceiverTrailerNameChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("MESSAGE", 0);

                switch (message){
                    case IncludeFile.MESSAGE_SETTINGS_UPDATED:
                        updateTrailerName();
                        break;
                }
            }
        };

        // Both receivers listen on the same action and tell messages apart by the MESSAGE extra.
        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(mReceiverTrailerNameChanged, filter);

        // Read before the view exists, because onCreateView and updateTrailerName branch on it.
        trailerSelect = PrefStatic.getTrailerSelect(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_trailer, container, false);

        cb_trailer = view.findViewById(R.id.cb_trailer);
        cb_auto_trailer = view.findViewById(R.id.cb_auto_trailer);
        rl_trailer_name = view.findViewById(R.id.rl_trailer_name);
        lv_new_trailers = view.findViewById(R.id.lv_new_trailers);
        tv_trailer_name = view.findViewById(R.id.tv_trailer_name);
        tv_trailer_selected = view.findViewById(R.id.tv_trailer_selected);

        mFondTrailersArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.device_name);
        lv_new_trailers.setAdapter(mFondTrailersArrayAdapter);
        lv_new_trailers.setOnItemClickListener(mDeviceClickListener);

        // The label and the stored auto-connect flag depend on the slot. setChecked here runs
        // before the listeners are attached, so it queues no command.
        if(trailerSelect == 0){
            cb_trailer.setText(R.string.trailer);
            cb_auto_trailer.setChecked(PrefStatic.getTrailerConnectAuto(getActivity()));
        }else if(trailerSelect == 1){
            cb_trailer.setText(R.string.trailer2);
            cb_auto_trailer.setChecked(PrefStatic.getTrailer2ConnectAuto(getActivity()));
        }else{
            cb_trailer.setText(R.string.trailer3);
            cb_auto_trailer.setChecked(PrefStatic.getTrailer3ConnectAuto(getActivity()));
        }
        cb_auto_trailer.setVisibility(View.GONE);
        // The listeners are attached before cb_trailer is restored below, so restoring a state
        // that differs from the layout's initial state fires cbListener and queues a settings
        // command.
        cb_trailer.setOnCheckedChangeListener(cbListener);
        cb_auto_trailer.setOnCheckedChangeListener(cbListener);
        scanButton = view.findViewById(R.id.ib_button_scan_trailer);
        pb_update = view.findViewById(R.id.pb_update_trailer);
        // The progress bar stays hidden except during learning; clicking it calls stopLearning, so
        // it also serves as the stop control.
        pb_update.setVisibility(View.GONE);
        scanButton.setOnClickListener(mListener);
        pb_update.setOnClickListener(mListener);

        boolean trailerConnect;
        // This V2 check uses PrefStatic.isTK2, while the other methods test the protocol class.
        if(versionHwReceiver>3 || PrefStatic.isTK2(getActivity())){
            if(trailerSelect == 0){
                trailerConnect = PrefStatic.getTrailer1Connect(getActivity());
            }else if(trailerSelect == 1){
                trailerConnect = PrefStatic.getTrailer2Connect(getActivity());
            }else{
                trailerConnect = PrefStatic.getTrailer3Connect(getActivity());
            }
        }else{
                trailerConnect = PrefStatic.getTrailerConnect(getActivity());
        }
        // The stored connect flag decides which controls are enabled. The result list is not
        // touched here; only cbListener enables or disables it.
        cb_trailer.setChecked(trailerConnect);
        cb_auto_trailer.setEnabled(trailerConnect);
        rl_trailer_name.setEnabled(trailerConnect);
        scanButton.setEnabled(trailerConnect);
        pb_update.setEnabled(trailerConnect);

        updateTrailerName();

        RelativeLayout rl_back = view.findViewById(R.id.rl_settings_trailer_back1);
        rl_back.setOnClickListener(mListener);

        return view;
    }

    /**
     * Under V2 it shows the slot's stored connected name, and under V1 the single stored name. An
     * empty name shows the not-available text and the not-selected label.
     */
    private void updateTrailerName(){

        String name = "";
        //V2
        if(versionHwReceiver>3 || CommandManager.get(getActivity()).protocol.getClass() == ProtocolTK2.class){
            if(trailerSelect == 0){
                name = PrefStatic.getTrailer1NameConnected(getActivity());
            }else if(trailerSelect == 1){
                name = PrefStatic.getTrailer2NameConnected(getActivity());
            }else{
                name = PrefStatic.getTrailer3NameConnected(getActivity());
            } //V1
        }else{
            name = PrefStatic.getTrailerName(getActivity());
        }

        if(name.equals("")){
            name = getActivity().getResources().getString(R.string.not_available);
            tv_trailer_selected.setText(getActivity().getResources().getString(R.string.not_selected));
        }else{
            tv_trailer_selected.setText(getActivity().getResources().getString(R.string.selected));
        }
        tv_trailer_name.setText(name);

    }

    /**
     * Starts scanning. It registers the scan receiver once, discards earlier results by creating
     * new lists, and queues a settings command whose second argument is 1. It then swaps the scan
     * button for the progress bar.
     */
    private void startLearning(){

        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        if(!registered) {
            getActivity().registerReceiver(mReceiverNewTrailer, filter);
            registered = true;
        }

        mNewTrailer = new NewTrailer(getActivity());
        mNewTrailerV2 = new NewTrailerV2(getActivity());
        // The adapter must be emptied along with the lists, or old rows would point at positions
        // that no longer exist.
        mFondTrailersArrayAdapter.clear();

        byte[] command;

        Protocol protocol = CommandManager.get(getActivity()).protocol;
        if(versionHwReceiver>3 || protocol.getClass() == ProtocolTK2.class){
            if(trailerSelect == 0){
                command = protocol.setTrailer1SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 1,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }else if(trailerSelect == 1){
                command = protocol.setTrailer2SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 1,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }else{
                command = protocol.setTrailer3SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 1,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }
        }else {
            command = protocol.setTrailerSettingsConnect(cb_trailer.isChecked() ? 1 : 0,1,
                    cb_auto_trailer.isChecked() ? 1 : 0);
        }
        // The checkbox states are read when the command is built, so they are sent unchanged
        // alongside the learning flag.
        CommandManager.get(getActivity()).addCommand(command);
        scanButton.setVisibility(View.GONE);
        pb_update.setVisibility(View.VISIBLE);

    }

    /**
     * Mirrors startLearning with 0 as the second argument. It leaves the scan receiver registered;
     * the row tap or onDestroy unregisters it, and a later startLearning reuses the registration.
     */
    private void stopLearning(){

        byte[] command;

        Protocol protocol = CommandManager.get(getActivity()).protocol;
        if(versionHwReceiver>3 || protocol.getClass() == ProtocolTK2.class){
            if(trailerSelect == 0){
                command = protocol.setTrailer1SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }else if(trailerSelect == 1){
                command = protocol.setTrailer2SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }else{
                command = protocol.setTrailer3SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                        cb_auto_trailer.isChecked() ? 1 : 0);
            }
        }else {
            command = protocol.setTrailerSettingsConnect(cb_trailer.isChecked() ? 1 : 0,0,
                    cb_auto_trailer.isChecked() ? 1 : 0);
        }
        CommandManager.get(getActivity()).addCommand(command);

        scanButton.setVisibility(View.VISIBLE);
        pb_update.setVisibility(View.GONE);

    }

    //собитие на кнопки CheckBox
    public CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            Protocol protocol = CommandManager.get(getActivity()).protocol;
            byte[] command;

            // The auto branch picks V2 only by hardware version, with no ProtocolTK2 test. The
            // enable branch checks both. Both branches send 0 as the learning argument.
            switch (buttonView.getId()) {
                case R.id.cb_auto_trailer:
                    if(versionHwReceiver>3){
                        if(trailerSelect == 0){
                            // The new auto state comes from isChecked, while the enable state is
                            // read from the other checkbox.
                            command = protocol.setTrailer1SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                                    isChecked ? 1 : 0);
                        }else if(trailerSelect == 1){
                            command = protocol.setTrailer2SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                                    isChecked ? 1 : 0);
                        }else{
                            command = protocol.setTrailer3SettingsConnectV2(cb_trailer.isChecked() ? 1 : 0, 0,
                                    isChecked ? 1 : 0);
                        }
                    }else {
                        command = protocol.setTrailerSettingsConnect(cb_trailer.isChecked() ? 1 : 0,0,
                                isChecked ? 1 : 0);
                    }
                    CommandManager.get(getActivity()).addCommand(command);
                    break;

                case R.id.cb_trailer:
                    // Every related control follows the enable box, including the result list,
                    // which onCreateView never sets.
                    cb_auto_trailer.setEnabled(isChecked);
                    rl_trailer_name.setEnabled(isChecked);
                    scanButton.setEnabled(isChecked);
                    pb_update.setEnabled(isChecked);
                    lv_new_trailers.setEnabled(isChecked);

                    // The new enable state is taken from isChecked and the auto flag from its
                    // checkbox.
                    if(versionHwReceiver>3 || protocol.getClass() == ProtocolTK2.class){
                        if(trailerSelect == 0){
                            command = protocol.setTrailer1SettingsConnectV2(isChecked ? 1 : 0, 0,
                                    cb_auto_trailer.isChecked() ? 1 : 0);
                        }else if(trailerSelect == 1){
                            command = protocol.setTrailer2SettingsConnectV2(isChecked ? 1 : 0, 0,
                                    cb_auto_trailer.isChecked() ? 1 : 0);
                        }else{
                            command = protocol.setTrailer3SettingsConnectV2(isChecked ? 1 : 0, 0,
                                    cb_auto_trailer.isChecked() ? 1 : 0);
                        }
                    }else {
                        command = protocol.setTrailerSettingsConnect(isChecked ? 1 : 0,0,
                                cb_auto_trailer.isChecked() ? 1 : 0);
                    }
                    CommandManager.get(getActivity()).addCommand(command);
                    break;
            }
        }
    };

    public View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Start and stop act only when checkConnection returns true; otherwise the click
                // changes nothing.
                case R.id.ib_button_scan_trailer:
                    if (ProtocolTK.checkConnection(getActivity())) {
                        startLearning();
                    }
                    break;
                case R.id.pb_update_trailer:
                    if (ProtocolTK.checkConnection(getActivity())) {
                        stopLearning();
                    }
                    break;
                case R.id.rl_settings_trailer_back1:
                    PrefStatic.implementBackButtonPressed(getActivity());
                    break;
            }
        }
    };

    /**
     * The row position indexes directly into the V2 or V1 list, because updateAdapter adds rows in
     * list order.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long itemId) {
            Protocol protocol = CommandManager.get(getActivity()).protocol;
            if(versionHwReceiver>3 || protocol.getClass() == ProtocolTK2.class){
                int id = mNewTrailerV2.getId(position);
                String mac = mNewTrailerV2.getMac(position);
                String name1 = mNewTrailerV2.getName1(position);
                String name2 = mNewTrailerV2.getName2(position);
                int type = mNewTrailerV2.getTrailerType(position).ordinal();

                // An entry missing its MAC or either name part is ignored, and learning and the
                // receiver stay active.
                if (!(mac.equals(""))
                        && !(name1.equals(""))
                        && !(name2.equals(""))) {
                }else{
                    return;
                }

                // The receiver is unregistered and the flag cleared first, so onDestroy does not
                // unregister it a second time.
                getActivity().unregisterReceiver(mReceiverNewTrailer);
                registered = false;

                cursor = DBHelper.getInstance(getContext()).queryTrailer(id);
                try {
                    // An existing row gets only its name parts updated, and the MAC id is stored
                    // only if DataChopper already knows the MAC. A new row is inserted with its
                    // type, and the MAC is added to DataChopper when missing, so the slot
                    // preference is set in both sub-cases.
                    if (cursor.getCount() > 0) {

                        DBHelper.getInstance(getContext())
                                .updateUpload(
                                        id,
                                        name1,
                                        name2
                                );
                        int macId;
                        if(mDataChopper.checkMac(mac)) {
                            macId = mDataChopper.getMac(mac);
                            if(trailerSelect == 0){
                                PrefStatic.setReceiverMacIDtrailer1(getActivity(), macId);
                            }else if(trailerSelect == 1){
                                PrefStatic.setReceiverMacIDtrailer2(getActivity(), macId);
                            }else{
                                PrefStatic.setReceiverMacIDtrailer3(getActivity(), macId);
                            }
                        }else{/*ya ne vzuy tut mac esli v baze net mac*/}

                    } else {
                        DBHelper.getInstance(getContext())
                                .insertTrailer(
                                        id,
                                        mac,
                                        name1,
                                        name2,
                                        type
                                );
                        int macId;
                        if(mDataChopper.checkMac(mac)) {
                            macId = mDataChopper.getMac(mac);
                            if(trailerSelect == 0){
                                PrefStatic.setReceiverMacIDtrailer1(getActivity(), macId);
                            }else if(trailerSelect == 1){
                                PrefStatic.setReceiverMacIDtrailer2(getActivity(), macId);
                            }else{
                                PrefStatic.setReceiverMacIDtrailer3(getActivity(), macId);
                            }
                        }else{
                            mDataChopper.insertMac(mac);
                            macId = mDataChopper.getMac(mac);
                            if(trailerSelect == 0){
                                PrefStatic.setReceiverMacIDtrailer1(getActivity(), macId);
                            }else if(trailerSelect == 1){
                                PrefStatic.setReceiverMacIDtrailer2(getActivity(), macId);
                            }else{
                                PrefStatic.setReceiverMacIDtrailer3(getActivity(), macId);
                            }
                        }
                    }
                }finally {
                    cursor.close();
                }


                byte[] command;

                if(trailerSelect == 0) {

                     // The id is sent as a lowercase hex string; for example, id 255 becomes "ff".
                     command = protocol.setTrailer1ConnectV2(Integer.toString(id, 16));
                    CommandManager.get(getActivity()).addCommand(command);

                    // Each name part is converted with a width argument of 8 before sending. The
                    // connect, name and MAC commands are queued in that order, and stopLearning
                    // queues the stop command after them.
                    command = protocol.setTrailer1NameV2(PrefStatic.convertTrailerNameToLong(name1, 8),
                             PrefStatic.convertTrailerNameToLong(name2, 8));
                    CommandManager.get(getActivity()).addCommand(command);

                     command = protocol.setTrailer1MacV2(mac);
                    CommandManager.get(getActivity()).addCommand(command);

                } else if(trailerSelect == 1) {

                     command = protocol.setTrailer2ConnectV2(Integer.toString(id, 16));
                    CommandManager.get(getActivity()).addCommand(command);

                    command = protocol.setTrailer2NameV2(PrefStatic.convertTrailerNameToLong(name1, 8),
                             PrefStatic.convertTrailerNameToLong(name2, 8));
                    CommandManager.get(getActivity()).addCommand(command);

                     command = protocol.setTrailer2MacV2(mac);
                    CommandManager.get(getActivity()).addCommand(command);

                } else {

                    command = protocol.setTrailer3ConnectV2(Integer.toString(id, 16));
                    CommandManager.get(getActivity()).addCommand(command);

                    command = protocol.setTrailer3NameV2(PrefStatic.convertTrailerNameToLong(name1, 8),
                            PrefStatic.convertTrailerNameToLong(name2, 8));
                    CommandManager.get(getActivity()).addCommand(command);

                    command = protocol.setTrailer3MacV2(mac);
                    CommandManager.get(getActivity()).addCommand(command);

                }
                stopLearning();

            }else{
                getActivity().unregisterReceiver(mReceiverNewTrailer);
                registered = false;


                // V1 binds by the tapped entry's id; the list is cleared after the id has been
                // read.
                byte[] command = protocol.setTrailerConnect(mNewTrailer.getId(position));
                mNewTrailer.clear();
                CommandManager.get(getActivity()).addCommand(command);
                stopLearning();

            }

            // On both paths the results, the rows and the adapter are emptied and the connect
            // sound plays once.
            mNewTrailer.clear();
            mNewTrailerV2.clear();
            mFondTrailersArrayAdapter.clear();
            new AudioPlayer().playOneTimes(getActivity(), R.raw.connect);
        }
    };

    /**
     * Rebuilds every row from the active list. V2 rows join both name parts and show the MAC; V1
     * rows show the id and package count. The sound plays only when the row count grows: 2 rows
     * before and 3 after plays it, while a batch that only updates entries stays silent.
     */
    public void updateAdapter(){
        int oldCount = mFondTrailersArrayAdapter.getCount();
        mFondTrailersArrayAdapter.clear();
        if(versionHwReceiver>3 || CommandManager.get(getActivity()).protocol.getClass() == ProtocolTK2.class){
            for (int i=0; i < mNewTrailerV2.getCount(); i++){
                String counts = "name: "+mNewTrailerV2.getName1(i)+mNewTrailerV2.getName2(i)+"\nmac: "+mNewTrailerV2.getMac(i);
                mFondTrailersArrayAdapter.add(counts);
            }
        }else{
            for (int i=0; i < mNewTrailer.getCount(); i++){
                String counts = Integer.toString(mNewTrailer.getPkgCount(i));
                mFondTrailersArrayAdapter.add(
                        "trailer name: "+mNewTrailer.getId(i)+"\npakages count: "+counts);
            }
        }
        if(mFondTrailersArrayAdapter.getCount() > oldCount) {
            new AudioPlayer().playOneTimes(getActivity(), R.raw.connect);
        }
    }

    /**
     * If learning left the scan receiver registered, it queues the stop command and unregisters
     * it. The name receiver is always unregistered, matching its registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(registered) {
            stopLearning();
            getActivity().unregisterReceiver(mReceiverNewTrailer);
        }
        getActivity().unregisterReceiver(mReceiverTrailerNameChanged);

    }



}
