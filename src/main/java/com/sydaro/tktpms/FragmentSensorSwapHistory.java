/*
 * Lists the entries of SensorSwapHistory, which also serves as this fragment's list adapter, and
 * lets the user reset those changes. In onCreate the fragment registers itself as the delegate for
 * timer updates, clear notices and restorer progress, and onDestroy removes those registrations
 * again. Each callback posts its UI work through runOnUiThread before touching views. A progress
 * report of PROGRESS_MAX hides the progress bar and timer row and clears the history, which ends
 * the reset.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import features.SensorSwapHistory;
import features.SensorSwapRestorer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FragmentSensorSwapHistory extends ListFragment implements SensorSwapHistory.DelegateUpdateSensorSwapHistory,
		SensorSwapHistory.DelegateClearSensorSwapHistory,
		SensorSwapRestorer.DelegateSensorSwapRestorerProgress {

	/**
	 * Progress value that counts as a finished reset; reaching it triggers the cleanup branch in
	 * progressUpdate.
	 */
	private static final int PROGRESS_MAX = 100;
	private String mainResetTimerStr;
	private RelativeLayout rlResetTimer;
	private Button btResetChanges;
	private TextView tvResetTimer;
	private ProgressBar pgReset;
	private RelativeLayout rlBack;
	/**
	 * A single Date is reused for every timer update instead of allocating a new one per tick.
	 */
	private Date date = new Date();
	/**
	 * The formatter is set to UTC in onCreate, so a millisecond count is shown as time after
	 * midnight. For example, 90000 displays as 90 seconds past midnight in the locale's time
	 * style.
	 */
	private DateFormat dateFormat = SimpleDateFormat.getTimeInstance();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The restorer delegate is a static field, so only the most recently created instance
		// receives progress; onDestroy sets it back to null.
		SensorSwapRestorer.delegateProgress = this;
		mainResetTimerStr = getResources().getString(R.string.reset_timer_text) + ": ";
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		super.onCreate(savedInstanceState);
		// Both history delegates point at this fragment until onDestroy sets them to null.
		SensorSwapHistory.get(getActivity()).delegateUpdate = this;
		SensorSwapHistory.get(getActivity()).delegateClear = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SensorSwapRestorer.delegateProgress = null;
		SensorSwapHistory.get(getActivity()).delegateUpdate = null;
		SensorSwapHistory.get(getActivity()).delegateClear = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_swap_history, container, false);
		rlResetTimer = view.findViewById(R.id.rl_reset_timer);
		tvResetTimer = view.findViewById(R.id.tv_reset_timer);
		btResetChanges = view.findViewById(R.id.bt_reset_changes);
		pgReset = view.findViewById(R.id.pg_reset);
		rlBack = view.findViewById(R.id.rl_back);

		btResetChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SensorSwapHistory.get(getActivity()).resetChanges();
			}
		});
		rlBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});
		toggleMessage();
		setListAdapter(SensorSwapHistory.get(getActivity()));
		return view;
	}
	/**
	 * Shows the reset timer row only while the history has at least one entry. The work is posted
	 * to the UI thread because clear() calls this method from a delegate callback.
	 */
	void toggleMessage() {
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if (SensorSwapHistory.get(getActivity()).getCount() != 0)
					rlResetTimer.setVisibility(View.VISIBLE);
				else {
					rlResetTimer.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void update(final long time) {
		date.setTime(time);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvResetTimer.setText(mainResetTimerStr + dateFormat.format(date));
			}
		});
	}

	@Override
	public void clear() {
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				SensorSwapHistory.get(getActivity()).notifyDataSetChanged();
			}
		});
		toggleMessage();
	}

	@Override
	public void progressUpdate(final int progress) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(pgReset.getVisibility() == View.GONE && getListAdapter().getCount() != 0) {
					pgReset.setVisibility(View.VISIBLE);
				}
				if (progress == PROGRESS_MAX) {
					pgReset.setVisibility(View.GONE);
					rlResetTimer.setVisibility(View.GONE);
					SensorSwapHistory.get(getActivity()).clear();
				}
				pgReset.setProgress(progress);
			}
		});
	}
}
