/*
 * Shows a settings screen where the user picks a receiver work mode, with a check icon marking the
 * selected row. The mode starts from the stored preference and is changed by row clicks, which
 * only update the field `mode` and the icons. When the fragment is destroyed, a set-work-mode
 * command is queued through `CommandManager`, but only if the selection differs from the stored
 * value. Some trailer rows are hidden depending on the receiver hardware version unless the device
 * is TK2.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FragmentSettingsMode extends Fragment {

    /**
     * Read once in `onCreate`; decides whether `onDestroy` checks the BLE service connection or
     * the other one.
     */
    boolean BLE_SUPPORTED = false;
    RelativeLayout rlTruck, rlTrailer, rlTrailer2, rlTrailer3, rlRetransmitter;
    ImageButton ibTruck, ibTrailer, ibTrailer2, ibTrailer3, ibRetransmitter;
    int versionHwReceiver;
    /**
     * Pending selection, seeded from the stored work mode. `updateMode` compares it against the
     * stored value to decide whether anything is sent.
     */
    IncludeFile.WORK_MODE mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
        mode = IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(getActivity()));
        versionHwReceiver = PrefStatic.getHwVersion(getActivity());
    }


    /**
     * The chosen mode is only sent when the relevant connection reports connected; otherwise the
     * selection made on this screen is dropped without notice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(BLE_SUPPORTED){
            if (!mServiceBLE.isConnected()) {
                return;
            }
        }else {
            if (!mService.isConnected()) return;
        }
        updateMode();
    }

    /**
     * Sends a command only when the stored mode and `mode` differ. If the pin-code preference is
     * not set, a toast is shown and nothing is queued.
     */
    private void updateMode() {
        if (IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(getActivity())) != mode) {
            if (PrefStatic.getRightPinCode(getActivity())) {
            // The enum ordinal is the value sent, so reordering the WORK_MODE constants changes
            // what the receiver gets.
            byte[] command = CommandManager.get(getActivity()).protocol.setWorkMode(mode.ordinal());
            CommandManager.get(getActivity()).addCommand(command);
            }else Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();

        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View layoutModeView = inflater.inflate(R.layout.fragment_settings_mode, container, false);
        ibTruck = layoutModeView.findViewById(R.id.ib_truck);
        ibTrailer = layoutModeView.findViewById(R.id.ib_trailer);
        ibTrailer2 = layoutModeView.findViewById(R.id.ib_trailer2);
        ibTrailer3 = layoutModeView.findViewById(R.id.ib_trailer3);
        ibRetransmitter = layoutModeView.findViewById(R.id.ib_retransmitter);
        rlTruck = layoutModeView.findViewById(R.id.rl_truck);
        rlTrailer = layoutModeView.findViewById(R.id.rl_trailer);
        rlTrailer2 = layoutModeView.findViewById(R.id.rl_trailer2);
        rlTrailer3 = layoutModeView.findViewById(R.id.rl_trailer3);
        rlRetransmitter = layoutModeView.findViewById(R.id.rl_retransmitter);
        rlRetransmitter.setVisibility(View.GONE);
        // For example, hardware version 3 hides both extra trailer rows, versions 4 to 11 show
        // only trailer 2, and version 12 or higher shows both. TK2 always shows both.
        if(versionHwReceiver < 4 && !PrefStatic.isTK2(getActivity())){
            rlTrailer2.setVisibility(View.GONE);
        }else rlTrailer2.setVisibility(View.VISIBLE);
        if(versionHwReceiver < 12 && !PrefStatic.isTK2(getActivity())){
            rlTrailer3.setVisibility(View.GONE);
        }else rlTrailer3.setVisibility(View.VISIBLE);
        rlTruck.setOnClickListener(mListener);
        rlTrailer.setOnClickListener(mListener);
        rlTrailer2.setOnClickListener(mListener);
        rlTrailer3.setOnClickListener(mListener);
        rlRetransmitter.setOnClickListener(mListener);
        RelativeLayout rlBack = layoutModeView.findViewById(R.id.rl_setting_mode_back);

        rlBack.setOnClickListener(mListener);
        // All icons are cleared first, so exactly one icon is visible for the current mode.
        setInvisible();
        // A null mode from the stored value falls back to TRUCK for display and selection.
        if(mode == null) mode = IncludeFile.WORK_MODE.TRUCK;
        switch (mode){
            case TRUCK:
                ibTruck.setVisibility(View.VISIBLE);
                break;
            case TRAILER:
                ibTrailer.setVisibility(View.VISIBLE);
                break;
            case RETRANSMITTER:
                ibRetransmitter.setVisibility(View.VISIBLE);
                break;
            case TRAILER2:
                ibTrailer2.setVisibility(View.VISIBLE);
                break;
            case TRAILER3:
                ibTrailer3.setVisibility(View.VISIBLE);
                break;
        }
      return layoutModeView;
    }

    /**
     * Hides all five check icons; it must run before one is made visible, or several rows would
     * appear selected.
     */
    private void setInvisible(){
        ibTruck.setVisibility(View.GONE);
        ibTrailer.setVisibility(View.GONE);
        ibTrailer2.setVisibility(View.GONE);
        ibTrailer3.setVisibility(View.GONE);
        ibRetransmitter.setVisibility(View.GONE);
    }

    /**
     * A row click only records the choice in `mode` and moves the icon; nothing is sent here. The
     * back row leaves `mode` unchanged and delegates to the shared back-button handler.
     */
    public View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setInvisible();
            switch (v.getId()){
                case R.id.rl_truck:
                    ibTruck.setVisibility(View.VISIBLE);
                    mode = IncludeFile.WORK_MODE.TRUCK;
                    break;
                case R.id.rl_trailer:
                    ibTrailer.setVisibility(View.VISIBLE);
                    mode = IncludeFile.WORK_MODE.TRAILER;
                    break;
                case R.id.rl_trailer2:
                    ibTrailer2.setVisibility(View.VISIBLE);
                    mode = IncludeFile.WORK_MODE.TRAILER2;
                    break;
                case R.id.rl_trailer3:
                    ibTrailer3.setVisibility(View.VISIBLE);
                    mode = IncludeFile.WORK_MODE.TRAILER3;
                    break;
                case R.id.rl_retransmitter:
                    ibRetransmitter.setVisibility(View.VISIBLE);
                    mode = IncludeFile.WORK_MODE.RETRANSMITTER;
                    break;
                case R.id.rl_setting_mode_back:
                    PrefStatic.implementBackButtonPressed(getActivity());
                    break;
            }


        }
    };


}
