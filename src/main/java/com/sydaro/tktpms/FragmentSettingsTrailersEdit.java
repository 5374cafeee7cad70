/*
 * Removes the current trailer link by queuing a protocol command, chosen by the stored trailer
 * selection, followed by a query for the connected trailer id. onCreate caches the protocol, the
 * BLE support flag and the selection. The remove row acts only while the matching connection, BLE
 * or the classic service, reports that it is connected.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FragmentSettingsTrailersEdit extends Fragment
{
	boolean  BLE_SUPPORTED = false;
	int trailerSelect = 0;

	public FragmentSettingsTrailersEdit()
	{

	}

	RelativeLayout rl_trailer_name_remove;
	RelativeLayout rl_trailer_name_remove_back;

	/**
	 * Cached once in onCreate, so a protocol that CommandManager holds later is not picked up by
	 * this fragment.
	 */
	private Protocol protocol;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		protocol = CommandManager.get(getActivity()).protocol;

		BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
		trailerSelect = PrefStatic.getTrailerSelect(getContext());
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_trailers_edit, container, false);

		rl_trailer_name_remove = view.findViewById(R.id.rl_trailer_name_remove);
		rl_trailer_name_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The BLE flag decides which service's connection state gates removal; a tap while
				// disconnected does nothing.
				if (BLE_SUPPORTED)
				{
					if (mServiceBLE.isConnected())
					{
						removeTrailer();
					}
				} else
				{
					if (mService.isConnected())
					{
						removeTrailer();
					}
				}
			}
		});

		rl_trailer_name_remove_back = view.findViewById(R.id.rl_trailer_name_remove_back);
		rl_trailer_name_remove_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});

		return view;
	}

	public void removeTrailer()
	{
		byte[] command = null;
		// Selection 0 sends a trailer-number command with a fixed string; any other selection
		// sends a vehicle name of -1 for both halves.
		if( trailerSelect == 0 ) command = protocol.setTrailerNumber("FFFFF");
		else command = protocol.setVehicleName(-1L, -1L);

		CommandManager.get(getActivity()).addCommand(command);
		// Queued second, so it follows the change command in the queue.
		command = protocol.getTrailerIdConnected();
		CommandManager.get(getActivity()).addCommand(command);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
