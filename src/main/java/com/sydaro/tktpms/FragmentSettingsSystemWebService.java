/*
 * Edits the driver name and phone, loaded from preferences into two fields, and saves them when
 * the fragment is destroyed rather than on the save tap. The save row and the back row both only
 * navigate back, and the write happens in onDestroy through updateDriver. When either value has
 * changed and both are non-empty, the new values are stored and the driver id is reset to 0.
 * mServiceBlackBox is then started with a mode extra saying that the driver name changed.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class FragmentSettingsSystemWebService extends Fragment
{
	EditText et_web_service_name;
	EditText et_web_service_phone;

	public FragmentSettingsSystemWebService()
	{

	}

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
		View view = inflater.inflate(R.layout.fragment_settings_system_web_service, container, false);

		et_web_service_name = view.findViewById(R.id.et_web_service_name);
		et_web_service_phone = view.findViewById(R.id.et_web_service_phone);

		et_web_service_name.setText(PrefStatic.getDriverName(getActivity()));
		et_web_service_phone.setText(PrefStatic.getDriverPhone(getActivity()));


		((RelativeLayout) view.findViewById(R.id.rl_setting_web_service_back)).setOnClickListener(mListener);
		((RelativeLayout) view.findViewById(R.id.rl_web_service_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});
		return view;

	}

	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_setting_web_service_back:
					PrefStatic.implementBackButtonPressed(getActivity());
					break;
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		et_web_service_name.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

	}

	@Override
	public void onDestroy()
	{
		// Runs on every destroy, so leaving by back, by save or by any other path goes through the
		// same check.
		updateDriver();
		super.onDestroy();
	}

	private void updateDriver()
	{
		String mName = et_web_service_name.getText().toString();
		String mPhone = et_web_service_phone.getText().toString();
		// Example: stored name "Ann" and phone "123", fields "Ann" and "456": the phone differs,
		// so the block is entered. If both fields match, nothing is written or sent.
		if (	(!(mName.equals(PrefStatic.getDriverName(getActivity()))))
					||
				(!(mPhone.equals(PrefStatic.getDriverPhone(getActivity()))))
			)
		{
			// Both fields must be non-empty; clearing either one discards the edit and keeps the
			// old stored pair.
			if (!mName.equals("") && !mPhone.equals(""))
			{
				PrefStatic.setDriverName(getActivity(), mName);
				PrefStatic.setDriverPhone(getActivity(), mPhone);
				// The id is reset to 0 together with the new name and phone, before the service is
				// started.
				PrefStatic.setDriverId(getActivity(), 0);


				// The extra carries the enum ordinal, so the receiving side has to decode it with
				// the same enum order.
				getActivity().startService(
						new Intent(
								getActivity().getApplicationContext(),
								mServiceBlackBox.class
						).putExtra(
								"MSG_MODE_SEND",
								IncludeFile.Mode_Service_BlackBox.SERVICE_CHANGE_DRIVER_NAME.ordinal()
						)
				);
			}
		}
	}
}
