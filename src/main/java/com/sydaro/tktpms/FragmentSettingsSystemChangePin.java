/*
 * Takes a PIN typed by the user and sends it to the receiver when the fragment is destroyed; the
 * same field also switches the hidden engineering menu. A tap on the easter-egg label compares the
 * field with two fixed codes, and onDestroy queues a set-PIN command only while a connection
 * exists.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentSettingsSystemChangePin extends Fragment {
    EditText et_change_pin;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_system_change_pin,container,false);
        TextView tv_easter_egg = v.findViewById(R.id.lt_easter_egg);
        tv_easter_egg.setOnClickListener(mListener);
        et_change_pin = v.findViewById(R.id.et_change_pin);
        et_change_pin.setText("");
        RelativeLayout rl_back = v.findViewById(R.id.rl_setting_change_pin_back);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefStatic.implementBackButtonPressed(getActivity());
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lt_easter_egg:
                    // Only an exact match counts: the first code sets the flag, the second clears
                    // it, and any other text leaves it unchanged; the system settings screen
                    // applies it the next time its view is built.
                    if (et_change_pin.getText().toString().equals("157")) {
                        PrefStatic.setEasterEgg(getContext(),true);
                    } else if (et_change_pin.getText().toString().equals("751")) {
                        PrefStatic.setEasterEgg(getContext(),false);
                    }
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the field takes focus and the soft keyboard is forced open so the PIN
        // can be typed at once.
        et_change_pin.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void onDestroy() {
        // The PIN is sent when the screen is destroyed, not by a button, so without a connection
        // the typed value is dropped.
        if (ProtocolTK.checkConnection(getActivity())) {
            updatePinCode();
        }
        super.onDestroy();
    }

    private void updatePinCode() {
        // Nothing is queued when the text equals the stored hardware name or is not exactly four
        // characters long, e.g. "12345" or "12".
        if (!PrefStatic.getHwName(getActivity()).equals(et_change_pin.getText().toString())) {
            if (et_change_pin.getText().length() == 4) {
                byte[] command = CommandManager.get(getActivity()).protocol
                        .setPinCode(et_change_pin.getText().toString());
                CommandManager.get(getActivity()).addCommand(command);
            }
        }
    }
}
