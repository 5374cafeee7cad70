/*
 * Dialog that asks the classic service for nearby trailer names, collects the replies from
 * broadcasts into a NewTrailer list and shows them as rows. A tap on a row sends a connect command
 * for the chosen trailer. The receiver is registered in startLearning, which runs from
 * onCreateDialog, and is removed either on a tap or in onDestroy.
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
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("InflateParams")
public class FragmentTrailerConnectD extends DialogFragment {
	public static final String EXTRA_POSITION = "com.sydaro.android.temptiresscheme.position";
	BroadcastReceiver br;
	TextView tv_title_finding_trailers;
	Context mContext;
	private ArrayAdapter<String> mFondTrailersArrayAdapter;
	ListView trailersListView;
	NewTrailer mNewTrailer;
	Protocol protocol;
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Unregistering first stops further list updates after the choice; it also makes the
			// later unregister in onDestroy throw, which is caught there.
			getActivity().unregisterReceiver(br);
			// The row position indexes mNewTrailer directly because updateAdapter adds one row per
			// trailer in the same order.
			String address = mNewTrailer.getId(position);
			byte[] command = protocol.setTrailerConnect(address);
			getActivity().startService(new Intent(getActivity(), mService.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
			.putExtra("SENSOR_COMMAND", command));
			mFondTrailersArrayAdapter.clear();
			tv_title_finding_trailers.setText(getString(R.string.sensor_paired));
			AudioPlayer mPlayer = new AudioPlayer();
			mPlayer.playOneTimes(mContext,R.raw.connect);
		}
	};
	
	/**
	 * Rebuilds every row from mNewTrailer and plays the connect sound only when the row count
	 * grew. For example, 2 rows before and 3 after plays it once, while a rebuild to the same 2
	 * rows stays silent.
	 */
	public void updateAdapter() {
		int size = mFondTrailersArrayAdapter.getCount();
		mFondTrailersArrayAdapter.clear();
		for (int j = 0; j < mNewTrailer.getCount(); j++) {
			String pknumber = Integer.toString(mNewTrailer.getPkgCount(j));
			this.mFondTrailersArrayAdapter.add("trailer name: "+ mNewTrailer.getId(j)	+ "\npakages count: "	+ pknumber);
		}
		if(mFondTrailersArrayAdapter.getCount() > size)
		{
			AudioPlayer mPlayer = new AudioPlayer();
			mPlayer.playOneTimes(mContext,R.raw.connect);
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_trailer_connect, null);
		mFondTrailersArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.device_name);
		trailersListView = v.findViewById(R.id.fondTrailers);
		trailersListView.setAdapter(mFondTrailersArrayAdapter);
		trailersListView.setOnItemClickListener(mDeviceClickListener);
		mContext = getActivity();
		protocol = CommandManager.get(mContext).protocol;
		tv_title_finding_trailers = v.findViewById(R.id.tv_title_finding_trailers);
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int msg = intent.getIntExtra("MESSAGE", 0);
				switch (msg) {
				case IncludeFile.MESSAGE_NEW_TRAILER:
					// Each trailer in the broadcast is appended to the accumulated list before the
					// rows are rebuilt.
					NewTrailer trailers = intent.getParcelableExtra("param_data");
					int num = trailers.getCount(); 
					for(int i = 0;i<num;i++)
					{
						mNewTrailer.addTrailer(trailers.getPkgCount(i), trailers.getId(i));
					}
					updateAdapter();
					break;
				}
			}
		};
		startLearning();
		return new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle(R.string.trailer_connection_mode)
				.setPositiveButton(android.R.string.cancel, null).create();
	}

	private void startLearning() {
        // The receiver is registered, and mNewTrailer created, before the trailer-name request is
        // sent, so both are ready when replies come.
        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(br, filter);
		mNewTrailer = new NewTrailer(mContext);
		byte[] command = protocol.getTrailerNames();
		getActivity().startService(new Intent(getActivity(), mService.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
			.putExtra("SENSOR_COMMAND", command));
	}

	public void onDestroy() {
		super.onDestroy();
		// Guarded because a tap in the list has already unregistered br, and a second unregister
		// throws IllegalArgumentException.
		try {
			getActivity().unregisterReceiver(br);
		} catch (IllegalArgumentException ex) {
		}
	}

	/**
	 * The position is stored as a Serializable Integer under EXTRA_POSITION.
	 */
	public static FragmentTrailerConnectD newInstance(int position) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_POSITION, Integer.valueOf(position));
		FragmentTrailerConnectD fragment = new FragmentTrailerConnectD();
		fragment.setArguments(args);
		return fragment;
	}
}
