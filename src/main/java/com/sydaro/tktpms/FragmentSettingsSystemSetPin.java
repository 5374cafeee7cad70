/*
 * Lets the user enter a PIN and queues a pin-check command, built by the current protocol, through
 * CommandManager. The field is prefilled from preferences. A tap on the set row sends the typed
 * text, the reset row sends the fixed string "0000", and the back row returns through PrefStatic.
 * onResume focuses the field and forces the soft keyboard open.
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

public class FragmentSettingsSystemSetPin extends Fragment
{
	public FragmentSettingsSystemSetPin()
	{

	}

	EditText et_set_pin;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_system_set_pin, container, false);

		et_set_pin = view.findViewById(R.id.et_set_pin);
		// Prefilled with the stored code, so sending without editing resends that code.
		et_set_pin.setText(PrefStatic.getPinCode(getContext()));

		((RelativeLayout) view.findViewById(R.id.rl_reset_set_code_admin)).setOnClickListener(mListener);
		((RelativeLayout) view.findViewById(R.id.rl_set_pin_code_admin)).setOnClickListener(mListener);

		((RelativeLayout) view.findViewById(R.id.rl_setting_set_pin_back)).setOnClickListener(mListener);

		return view;
	}

	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_setting_set_pin_back:
					PrefStatic.implementBackButtonPressed(getActivity());
					break;
				case R.id.rl_set_pin_code_admin:
					checkPinCode(et_set_pin.getText().toString());
					break;
				case R.id.rl_reset_set_code_admin:
					// Sends the fixed value whatever the field holds.
					checkPinCode("0000");
					break;
				// Toggles the easter-egg preference: one typed value sets it true, another sets it
				// false, and any other text changes nothing.
				case R.id.lt_easter_egg:
					if (et_set_pin.getText().toString().equals("157"))
					{
						PrefStatic.setEasterEgg(getContext(), true);
					}
					if (et_set_pin.getText().toString().equals("751"))
					{
						PrefStatic.setEasterEgg(getContext(), false);
					}
					break;
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		// Focus is requested before toggleSoftInput so the keyboard attaches to the PIN field;
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		et_set_pin.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void checkPinCode(String pinCode)
	{
		// The text goes to the protocol exactly as passed in; this method checks neither its
		// length nor its characters.
		byte[] command = CommandManager.get(getActivity()).protocol.checkPinCode(pinCode);
		CommandManager.get(getActivity()).addCommand(command);
	}
}
