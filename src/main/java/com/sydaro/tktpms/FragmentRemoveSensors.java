/*
 * Shows a screen for removing the sensor at one tire position, which is passed in as a fragment
 * argument. newInstance stores the position in the arguments bundle. The remove button reads that
 * position back and, only after the PIN check passes, queues a protocol command that sets that
 * position's sensor ID. It then overwrites the position's stored readings, saves them and
 * broadcasts a clear message so other components can refresh. The back button hands control to
 * PrefStatic.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class FragmentRemoveSensors extends Fragment {
	static final String TAG = "FragmentRemoveSensors";

	private static final String DIALOG_LEARNING =   "learning";

	private static final int REQUEST_DATE = 0;
	public static final String EXTRA_TIRE_ID = "com.sydaro.rnctpms.tire_id";

	private Button bLearningBack;

	/**
	 * Stores the tire position in the arguments bundle rather than a field, because Android keeps
	 * a fragment's arguments when it recreates the fragment, so the remove handler still finds the
	 * position under EXTRA_TIRE_ID.
	 */
	public static FragmentRemoveSensors newInstance(int pos) {
		
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, pos);

		FragmentRemoveSensors fragment = new FragmentRemoveSensors();
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_remove_sensors, parent, false);

		bLearningBack = v.findViewById(R.id.bLearningBack);
		bLearningBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});

		Button bRemove = v.findViewById(R.id.bRemove);
		bRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the PIN check fails, nothing is queued, changed or broadcast; the user only
				// sees a toast.
				if (PrefStatic.getRightPinCode(getActivity())) {
					int pos = getArguments().getInt(FragmentRemoveSensors.EXTRA_TIRE_ID);

					// The command bytes are built by the same CommandManager instance that then
					// queues them, so the message matches that manager's protocol.
					Protocol protocol = CommandManager.get(getContext().getApplicationContext()).protocol;
					CommandManager.get(getContext().getApplicationContext()).addCommand(protocol.setSensorID(pos, "00000000"));
					Toast.makeText(getActivity(), R.string.sensor_removed, Toast.LENGTH_SHORT).show();
					Truck.get(getContext().getApplicationContext()).getTires();
					// The readings are overwritten before saveTruckAxleTires so the saved data
					// already holds them, and the broadcast only goes out after the save.
					mServiceWork.getTruck().get(pos).setPressure(511);
					mServiceWork.getTruck().get(pos).setTemperature(200);
					mServiceWork.saveTruckAxleTires();
					// Receivers of this action get message code 32, with the tire position under
					// MSG_CLR_SENSOR_INFO_POS.
					Intent i = new Intent("com.sydaro.tktpms");
					i.putExtra("MESSAGE", IncludeFile.MESSAGE_CLEAR_SENSOR_INFO);
					i.putExtra("MSG_CLR_SENSOR_INFO_POS", pos);
					getContext().sendBroadcast(i);
				}
				else {
					Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();
				}
			}
		});

		return v;
	}

	private void showLearningDialog() {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentLearningD learning = FragmentLearningD.newInstance(PrefStatic.getCurrentTire(getActivity()));
		learning.setTargetFragment(FragmentRemoveSensors.this, REQUEST_DATE);
		learning.show(fm, DIALOG_LEARNING);
	}

	private void showLearningDialogId() {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentLearningDid learning = FragmentLearningDid.newInstance(PrefStatic.getCurrentTire(getActivity()));
		learning.setTargetFragment(FragmentRemoveSensors.this, REQUEST_DATE);
		learning.show(fm, DIALOG_LEARNING);
	}

}
