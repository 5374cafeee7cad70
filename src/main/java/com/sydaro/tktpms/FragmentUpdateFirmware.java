/*
 * Shows firmware update progress reported by mService and acts as a watchdog. A 60 s countdown,
 * restarted on every progress report, finishes the activity with a toast if reports stop. Reaching
 * 100 percent also finishes the activity. onDestroy detaches from the service and notifies the
 * static delegateFWUpdated.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import delegates.DelegateFWUpdated;
import delegates.DelegateUpdateFirmwareProgress;

public class FragmentUpdateFirmware extends Fragment implements DelegateUpdateFirmwareProgress {
	
	private static final long TIMER_TICK = 1000L;
	
	private static final long TIMEOUT = 60000L;
	
	private static final int PROGRESS_MAX = 100;
	
	private CountDownTimer timer;

	
	private TextView statusTV;
	
	private ProgressBar progressBar;
	
	public static DelegateFWUpdated delegateFWUpdated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The watchdog starts here, before the view exists, so the first 60 s window includes the
		// wait for the first report.
		createTimer();
		timer.start();
	}
	
	private void createTimer() {
		timer = new CountDownTimer(TIMEOUT, TIMER_TICK) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			
			}
			
			@Override
			public void onFinish() {
				getActivity().finish();
				String message = getString(R.string.abc_action_bar_home_description);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// From here until onDestroy the service reports progress through this delegate.
		mService.delegateUpdateFirmwareProgress = this;
		View v = inflater.inflate(R.layout.fragment_update_firmware, container, false);
		statusTV = v.findViewById(R.id.statusString);
		progressBar = v.findViewById(R.id.progressBar);
		progressBar.setMax(PROGRESS_MAX);
		return v;
	}
	

	@Override
	public void updateProgress(int val) {
		progressBar.setProgress(val);
		if(statusTV!=null)
			{
				updateStatusOnUiThread(val);
			}
		// Example: a report of 100 finishes the activity, while a report of 42 shows the status
		// text followed by 42% and restarts the 60 s window.
		if(val == PROGRESS_MAX) {
			getActivity().finish();
		}
		restartTimer();
	}
	
	/**
	 * The status text is set through runOnUiThread; with val 42 it reads the updating_status
	 * string, a space, then 42%.
	 */
	private void updateStatusOnUiThread(final int val) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String firstPart = getText(R.string.updating_status).toString();
				String status = firstPart + " " + Integer.toString(val) + "%";
				statusTV.setText(status);
			}
		});
	}
	
	/**
	 * Cancel then start restarts the countdown from the full 60 s.
	 */
	private void restartTimer() {
		timer.cancel();
		timer.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mService.delegateUpdateFirmwareProgress = null;
		timer.cancel();
		// Fires on every destroy, whether the update finished, timed out or the screen was left.
		if(delegateFWUpdated != null) {
			delegateFWUpdated.onFWUpdated();
		}
	}
}
