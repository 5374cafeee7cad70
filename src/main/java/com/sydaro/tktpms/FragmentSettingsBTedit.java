/*
 * Edits the stored hardware name and offers a forget-device action. Typed characters pass through
 * filter, which admits only letters, digits, '-' and '_' and toggles tv_err. When the fragment is
 * destroyed and forget_device has not run, a changed, non-empty name is trimmed, cut if too long
 * and queued in CommandManager as three protocol commands. forget_device sets the flag that skips
 * this, clears the stored receiver and vehicle state, stops the service for the current mode and
 * goes back.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import features.Debug;

import java.util.regex.Pattern;

public class FragmentSettingsBTedit extends Fragment {

    EditText et_bt_name;
    RelativeLayout rl_forget_device;
    TextView tv_err;

    boolean BLE_SUPPORTED=false;
    boolean forget_device = false;

    /**
     * An insertion that contains any character outside the class is dropped whole by returning an
     * empty string. For example, pasting "ab c" inserts nothing because of the space. Returning
     * null keeps the insertion unchanged.
     */
    InputFilter filter = new InputFilter() {  //Text input filter.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Pattern.compile("[-_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890]").matcher(String.valueOf(source.charAt(i))).matches()) {
                    setTvErrVisibility(true);
                    return "";
                }
            }
            setTvErrVisibility(false);
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decides which service class forget_device stops.
        BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_bt_edit, container, false);

        et_bt_name = v.findViewById(R.id.et_bt_name);
        et_bt_name.setFilters(new InputFilter[]{filter});
        et_bt_name.setText(PrefStatic.getHwName(getActivity()));

        rl_forget_device = v.findViewById(R.id.rl_forget_device);
        // Only the forget row is routed through mListener; its switch handles no other id.
        rl_forget_device.setOnClickListener(mListener);

        tv_err = v.findViewById(R.id.tv_err);

        RelativeLayout rl_back = v.findViewById(R.id.rl_blueTooth_change_name_back);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefStatic.implementBackButtonPressed(getActivity());
            }
        });

        return v;
    }

    public View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.rl_forget_device: {
                    forget_device();
                }break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the name field and forces the soft keyboard open each time the screen resumes.
        et_bt_name.requestFocus();
        InputMethodManager input= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onDestroy() {
        // Skipped after forget_device, so no rename is queued for a forgotten device.
        if (!forget_device) {
            // The raw text is compared with the stored name, but the trimmed text is what gets
            // queued.
            if (!PrefStatic.getHwName(getActivity()).equals(et_bt_name.getText().toString())) {
                String hwName = et_bt_name.getText().toString().trim();
                // A name that is empty after trimming is not queued. super.onDestroy still has to
                // run before returning.
                if (hwName.length() == 0 ) {
                    Toast.makeText(getContext(), R.string.bt_name_shouldnot_be_empty, Toast.LENGTH_SHORT).show();
                    super.onDestroy();
                    return;
                }

                // Names longer than 9 characters are cut to their first 8. For example, a
                // 12-character name is queued as 8 characters, while a 9-character name is queued
                // unchanged.
                if (hwName.length() > 9) {
                    hwName = hwName.substring(0, 8);
                }

                // The same name is built into three commands by protocol, and each is added to the
                // CommandManager queue in this order.
                Protocol protocol=CommandManager.get(getActivity()).protocol;

                byte[] command = protocol.setBluetoothName(hwName);
                CommandManager.get(getActivity()).addCommand(command);

                command = protocol.setBTNambRemote(hwName);
                CommandManager.get(getActivity()).addCommand(command);

                command = protocol.setBTNameRemote(hwName);
                CommandManager.get(getActivity()).addCommand(command);
                Toast.makeText(getActivity(), R.string.pin_bt_name_changed, Toast.LENGTH_SHORT).show();
            }
        }
        super.onDestroy();
    }

    /**
     * tv_err is bound only after setFilters and setText in onCreateView, so the filter first runs
     * while tv_err is still null and this check skips that call. The visibility change is posted
     * to the UI thread.
     */
    private void setTvErrVisibility(final boolean visible) {
        if (tv_err == null)
            return;
        final int visibility = visible ? View.VISIBLE : View.GONE;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_err.setVisibility(visibility);
            }
        });
    }

    //====Forget me Method====
    public void forget_device() {
        Debug.reset();
        PrefStatic.setReceiverMacID(getActivity(), 0);
        PrefStatic.setReceiverMac(getActivity(), "");
        PrefStatic.setMeasureID(getActivity(), 0);
        PrefStatic.putHwName(getActivity(), "");

        // Set so that onDestroy, which follows leaving the screen, skips the rename.
        forget_device = true;
        String text= getResources().getString(R.string.device_forgotten);
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        if (BLE_SUPPORTED) {
            getActivity().stopService(new Intent(getActivity(), mServiceBLE.class));
        } else {
            getActivity().stopService(new Intent(getActivity(), mService.class));
        }
        PrefStatic.implementBackButtonPressed(getActivity());
        // After going back, the truck and the first two trailers are cleared and their connect and
        // auto-connect flags are turned off.
        Truck.get(getActivity()).clearTruck();
        Trailer.get(getActivity()).clearTrailer();
        Trailer2.get(getActivity()).clearTrailer();
        PrefStatic.setTrailerConnect(getActivity(), false);
        PrefStatic.setTrailerConnectAuto(getActivity(), false);
        PrefStatic.setTrailer2Connect(getActivity(), false);
        PrefStatic.setTrailer2ConnectAuto(getActivity(), false);
    }
}
