/*
 * Offers one action, which queues the protocol's reset command through CommandManager, and a back
 * row. Both rows share mListener, which dispatches on the view id.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FragmentSettingsSystemResetPin extends Fragment
{
	boolean  BLE_SUPPORTED = false;

	public FragmentSettingsSystemResetPin()
	{

	}

	RelativeLayout rl_reset_pin_code;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_system_reset_pin, container, false);

		rl_reset_pin_code = view.findViewById(R.id.rl_reset_pin_code);
		rl_reset_pin_code.setOnClickListener(mListener);

		((RelativeLayout) view.findViewById(R.id.rl_setting_reset_pin_back)).setOnClickListener(mListener);

		return view;
	}

	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_setting_reset_pin_back:
					PrefStatic.implementBackButtonPressed(getActivity());
					break;
				case R.id.rl_reset_pin_code:
					resetPin();
					break;
			}
		}
	};

	public void resetPin()
	{
		// Nothing is queued when checkConnection returns false, so a tap while disconnected has no
		// effect.
		if( ProtocolTK.checkConnection(getActivity()) ) {
			// The command bytes come from whichever protocol CommandManager holds at tap time, and
			// they are queued rather than sent here.
			byte[] command = CommandManager.get(getActivity()).protocol.setReset();
			CommandManager.get(getActivity()).addCommand(command);
		}
	}
}
