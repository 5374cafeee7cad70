/*
 * Main tools panel of the TPMS screen. On creation it sets up the rating prompt and arms either
 * the Bluetooth LE or the classic sensor service, chosen by a stored flag. It also registers a
 * broadcast receiver whose state-change messages refresh connectStatus. A background thread posts
 * changeImage to a main-thread Handler every 500 ms, so the connect button shows a connected,
 * disconnected or blinking connecting icon from that shared field. The mute button toggles the
 * persisted alarm flag and forwards the new state to the active service, and a chronometer queues
 * a tire info request about every half minute.
 */
package com.sydaro.tktpms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.concurrent.TimeUnit;

@SuppressLint("InflateParams")
public class FragmentTools extends Fragment implements mService.DelegateEnableAlarm{
	
	// debug
	private static final boolean SIMULATION_ENABLE = false;

	// system static
	private static final String KEY_MODE = "KEY_MODE";
	/**
	 * Bundle keys, with KEY_MODE above, that onSaveInstanceState writes and onCreateView reads
	 * back.
	 */
	private static final String KEY_STATUS_CONNECTION = "KEY_STATUS_CONNECTION";
	private static final String KEY_VIEW_MODE = "KEY_VIEW_MODE";
	
		// Location permissions
		private static final String[] LOCATION_PERMS={
		        Manifest.permission.ACCESS_FINE_LOCATION
		    };
		
	// view
	private ImageButton bSound;
	private ImageButton bConnect;
	private ImageButton bConnection;
	private Chronometer chronometer;

	private ImageButton bTemperature;
	/**
	 * View mode cycled by the temperature button; updateView keeps it in 0..2 by wrapping any
	 * value above 2 back to 0.
	 */
	int temperatureMode = 0;

	/**
	 * Mirrors the alarm flag after each toggle and is sent to the service as SENSOR_COMMAND with
	 * the mute request.
	 */
	boolean bSoundClicked = false;
	private BluetoothAdapter mBluetoothAdapter = null;

	private RunManager mRunManager;

	private int mMode = 0;
	/**
	 * Flips on every changeImage call while the state is connecting, which produces the blink.
	 */
	boolean pingPongConnection = false;
	int service_state = 0;
	/**
	 * Ordinal of IncludeFile.serviceConnectionState. It is written by updateBTconnectionStatus and
	 * by restored state, and read every 500 ms by changeImage.
	 */
	int connectStatus = 0;

	BroadcastReceiver br;
	
	/**
	 * Created in onCreate on the main thread, so runnables the image thread posts through it run
	 * on that thread and may touch views.
	 */
	Handler h;
	Context mContext;
	private showImageThread showImageThread;
	SettingsApp mSettingsApp;
	SettingsJsonSerializer mSettingsSerializer;
	Protocol protocol;
	
	/**
	 * Read from preferences in onCreate; selects mServiceBLE over mService for starting, stopping
	 * and muting.
	 */
	boolean BLE_SUPPORTED = false;
	
	//listeners
			public Chronometer.OnChronometerTickListener chronoListener = new Chronometer.OnChronometerTickListener() {  
				  
			    public void onChronometerTick(Chronometer chrono) {  
			        // Time since the base, which is reset each time a request is queued. Ticks
			        // arrive about once a second, so the 30000 ms threshold fires on the first
			        // tick past 30 s, roughly every 31 s.
			        long time = SystemClock.elapsedRealtime() - chrono.getBase();  
			        // request tire info every 30 seconds
			        if(time>30000L){
	    				// Resetting the base before queuing keeps the next request a full interval
	    				// away.
	    				chrono.setBase(SystemClock.elapsedRealtime());
	    				CommandManager.get(getContext()).addCommand(CommandManager.get(getContext()).protocol.getTireInfo(getContext(), 1));
			        }
			    }  
			};

	public View.OnClickListener mylistener = new View.OnClickListener() {
		public void onClick(View paramView) {
			switch (paramView.getId()) {
			case R.id.b_mute:
				// Location updates are started on every mute press, before the alarm toggle.
				mRunManager = RunManager.get(getActivity());
			    mRunManager.startLocationUpdates();
				// The toggle runs first, so bSoundClicked already holds the new state when it is
				// put into the service intent below.
				if (PrefStatic.getAlarmEnable(getActivity())) {
					disableAlarm();
				} else {
					enableAlarm();
				}
				// Sends SERVICE_MUTE to whichever service the stored BLE flag selects; only the
				// classic intent also carries FLAG_ACTIVITY_NEW_TASK.
				if(BLE_SUPPORTED)
					getActivity().startService(new Intent(mContext, mServiceBLE.class)
					.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_MUTE.ordinal())
					.putExtra("SENSOR_COMMAND", bSoundClicked));
				else
					getActivity().startService(
							new Intent(mContext, mService.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.putExtra("MSG_MODE_SEND",IncludeFile.Mode_Service_Work.SERVICE_MUTE.ordinal()).putExtra("SENSOR_COMMAND", bSoundClicked));
				break;
			case R.id.b_settings:
				showMenu();
				break;
			case R.id.b_temprerature:
				// Stepping past 2 wraps to 0 inside updateView: 2 becomes 3, then 0, and the 100
				// icon shows again.
				temperatureMode++;
				updateView();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posted by showImageThread every 500 ms to redraw the connection icon from connectStatus.
	 */
	Runnable updateProgress = new Runnable() {
		public void run() {
			changeImage();
		}
	};
	
	/**
	 * Posted once after the image thread's loop ends, leaving the connection icon in its enabled
	 * look.
	 */
	Runnable updateProgressConnected = new Runnable() {
		public void run() {
			bConnection.setBackgroundResource(R.drawable.connect_en);
		}
	};
	
	public void removeNotification() {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}
	


	/**
	 * Prompts only when PrefStatic reports enough data. monitor() records the launch, and the
	 * dialog then shows only if AppRate's install-day, launch-count and remind-interval conditions
	 * are met.
	 */
	private void appRateSetup() {
		if (PrefStatic.isEnoughDataForRate(getActivity())) {
			AppRate.with(getActivity().getApplicationContext())
					.setInstallDays(0)
					.setLaunchTimes(1)
					.setRemindInterval(2)
					.setShowLaterButton(true)
					.setDebug(false)
					.setOnClickButtonListener(
							new OnClickButtonListener() {
								@Override
								public void onClickButton(int which) {
									Log.d("response notify",Integer.toString(which));
								}
							}).monitor();

			AppRate.showRateDialogIfMeetsConditions(getActivity());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		protocol = CommandManager.get(getContext()).protocol;
		if (!SIMULATION_ENABLE) {
			appRateSetup();
			mService.setServiceAlarm(getActivity(), true, 1000);
			setHasOptionsMenu(true);
			// The activity is marked running only once a receiver MAC has been stored; an empty
			// MAC string leaves the flag untouched.
			if (!PrefStatic.getReceiverMac(getActivity()).equals("")) {
				PrefStatic.setActivityRunning(getActivity(), true);
			}
			mSettingsSerializer = new SettingsJsonSerializer(getActivity(),
					"settingsApp");
			BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
			h = new Handler();

			// Started here and stopped in onDestroy; until then it posts to h every 500 ms.
			showImageThread = new showImageThread(h);
			showImageThread.start();

			mContext = getActivity().getApplicationContext();
			// The black-box alarm is first turned off. It is re-armed below only when the cloud
			// service preference is on and a Bluetooth adapter exists and is enabled.
			mServiceBlackBox.setServiceAlarm(getActivity(), false);
	        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	        if (!mServiceBlackBox.isServiceAlarmOn(mContext)) {
	        	if(PrefStatic.isCloudService(mContext)) {
	        		if(mBluetoothAdapter != null) {
	        			if(mBluetoothAdapter.isEnabled()) {
	                		mServiceBlackBox.setServiceAlarm(getActivity(), true);
	        			}
	        		}
	        	}
	        } 

			// The classic service is armed with a 0 argument only when it is stopped, not
			// connected, a MAC is stored and Bluetooth is enabled. The BLE branch checks the first
			// three conditions only.
			boolean serviceStopped = !mService.isServiceRunning();
			boolean notConnected = !mService.isConnected();
			boolean hasReceiverMac = !PrefStatic.getReceiverMac(getActivity()).equals(
					"");
			boolean bluetoothEnabled = false;
			if (mBluetoothAdapter != null) {
				bluetoothEnabled = mBluetoothAdapter.isEnabled();
			}
			if(BLE_SUPPORTED)
			{
				if (!mServiceBLE.isServiceRunning() && !mServiceBLE.isConnected() && hasReceiverMac)
					mServiceBLE.setServiceAlarm(getActivity(), true, 0);
			}
			else
			{
				if (serviceStopped && notConnected && hasReceiverMac && bluetoothEnabled)
					mService.setServiceAlarm(getActivity(), true, 0);
			}
	        
	        // Without an adapter the activity finishes and onCreate returns before br is created,
	        // which is why onDestroy checks br for null.
	        if (mBluetoothAdapter == null) {
	            showToast("Bluetooth is not available");
	            PrefStatic.setConnectionStatus(mContext, 0);
	            getActivity().finish();
	            return;
	        }
	        
			br = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	// Only state-change and toast messages are handled; any other code falls
	            	// through with no effect.
	            	switch (intent.getIntExtra("MESSAGE", 0)) {
	            		case IncludeFile.MESSAGE_STATE_CHANGE:
	            			// Only recomputes connectStatus; the icon follows on the image
	            			// thread's next 500 ms post.
	            			updateBTconnectionStatus();
	            			return;
	            		case IncludeFile.MESSAGE_TOAST:
	            			showToast(intent.getStringExtra("MESSAGE_BODY"));
	            			return;
	    				}
	            	}
	        };
	        
			IntentFilter filter = new IntentFilter(
					"com.sydaro.tktpms");
			// Unregistered in onDestroy.
			getActivity().registerReceiver(br, filter);
		}
	}
	
	/**
	 * Connected wins. Otherwise the state is disconnected only when the service is neither running
	 * nor has its alarm armed, and connecting in every other case, which makes the icon blink.
	 * Example: a BLE service that is not connected and not running but has its alarm armed gives
	 * STATE_CONNECTING.
	 */
	private void updateBTconnectionStatus() {
		if (PrefStatic.isBleSupported(getActivity())) {
			if(mServiceBLE.isConnected())
			{
				connectStatus = IncludeFile.serviceConnectionState.STATE_CONNECTED.ordinal();
			}
			else
			if (!mServiceBLE.isServiceRunning() && !mServiceBLE.isServiceAlarmOn(getActivity())) {
				connectStatus = IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal();
			} else {
				connectStatus = IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal();
			}
		} else {
			if(mService.isConnected())
			{
				connectStatus = IncludeFile.serviceConnectionState.STATE_CONNECTED.ordinal();
			}
			else
			if (!mService.isServiceRunning() && !mService.isServiceAlarmOn(getActivity())) {
				connectStatus = IncludeFile.serviceConnectionState.STATE_DISCONNECTED.ordinal();
			} else {
				connectStatus = IncludeFile.serviceConnectionState.STATE_CONNECTING.ordinal();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
					
		View localView = paramLayoutInflater.inflate(R.layout.tools_fragment,null);
		bTemperature= localView.findViewById(R.id.b_temprerature);
		bTemperature.setClickable(true);
		bTemperature.setOnClickListener(mylistener);
		bTemperature.setVisibility(View.GONE);
		
		chronometer = localView.findViewById(R.id.chronometer);
		chronometer.setOnChronometerTickListener(chronoListener);
		// Started at once; its tick listener schedules the periodic tire info request.
		chronometer.start();
		
		bSound= localView.findViewById(R.id.b_mute);
		bSound.setClickable(true);
		bSound.setOnClickListener(mylistener);
		
	    bConnect = localView.findViewById(R.id.b_connect);
	    bConnect.setClickable(true);
	    // Clicks on b_connect reach mylistener's default branch and do nothing.
	    bConnect.setOnClickListener(mylistener);
	    
	    if (PrefStatic.getAlarmEnable(getActivity()))
	    {
	    	bSound.setBackgroundResource(R.drawable.sound_checked);
	    } else {
	    	bSound.setBackgroundResource(R.drawable.sound_unchecked);
	    }
	    
	    // Same view as bConnect; changeImage and updateProgressConnected draw the connection state
	    // on it.
	    bConnection = localView.findViewById(R.id.b_connect);

	    ImageButton bSettings = localView.findViewById(R.id.b_settings);
	    bSettings.setOnClickListener(mylistener);

		// Saved values restore mode and status, but the data-view preference read next always
		// replaces temperatureMode.
		if (paramBundle != null) {
			this.mMode = paramBundle.getInt("KEY_MODE", 0);
			this.temperatureMode = paramBundle.getInt(KEY_VIEW_MODE, temperatureMode);
			this.connectStatus = paramBundle.getInt(KEY_STATUS_CONNECTION, 0);
			updateView();
		}
		temperatureMode = (PrefStatic.getDataView(getActivity()));
		updateView();
		// Computes the initial status; the icon appears on the next image-thread post.
		updateBTconnectionStatus();
		return localView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The service can call enableAlarm through this static delegate from onResume until
		// onDestroy clears it.
		mService.delegateEnableAlarm = this;
		

	}

	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		super.onSaveInstanceState(paramBundle);
		paramBundle.putInt(KEY_MODE, mMode);
		paramBundle.putInt(KEY_VIEW_MODE, temperatureMode);
		paramBundle.putInt(KEY_STATUS_CONNECTION, connectStatus);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mService.delegateEnableAlarm = null;
		// Only on a real finish, not a configuration change, is the running flag cleared and the
		// service stopped. The stop is skipped when background service is enabled.
		if (getActivity().isFinishing()) 
		{
			PrefStatic.setActivityRunning(getActivity(), false);
			if (!PrefStatic.isBackgroundService(getActivity())) 
			{
				stopTpmsService();
			}
		}
		// Ends the blink loop after its current 500 ms sleep.
		showImageThread.stopShowImage();
		if (br != null)
			getActivity().unregisterReceiver(br);
	}
	
	/**
	 * Re-arms the selected service with a 0 argument, the same call onCreate uses.
	 */
	private void startTpmsService() {
		if(BLE_SUPPORTED)
			mServiceBLE.setServiceAlarm(getActivity(), true, 0);
		else
			mService.setServiceAlarm(getActivity(), true, 0);
	}
	
	private void stopTpmsService() {
		if(BLE_SUPPORTED)
			getActivity().stopService(new Intent(this.mContext, mServiceBLE.class));
		else
		{
			Log.e("closeService", "closeServiceFragmentTools");
			getActivity().stopService(new Intent(this.mContext, mService.class));
		}
	}

	private void showToast(String message) {
		Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
	}
	
	private void showToast(int message) {
		Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
		super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
		paramMenuInflater.inflate(R.menu.menu_tbr, paramMenu);
	}
	
	/**
	 * Icon, persisted flag and bSoundClicked change together, so the next mute press and the
	 * service intent see the same state.
	 */
	private void disableAlarm() {
		this.bSound.setBackgroundResource(R.drawable.sound_unchecked);
		PrefStatic.setAlarmEnable(getActivity(), false);
		bSoundClicked = false;
	}

	/**
	 * Also reachable from mService through DelegateEnableAlarm; it updates the icon, the
	 * preference and bSoundClicked but sends nothing back to the service.
	 */
	@Override
	public void enableAlarm() {
		PrefStatic.setAlarmEnable(getActivity(), true);
		this.bSound.setBackgroundResource(R.drawable.sound_checked);
		bSoundClicked = true;
	}

	/**
	 * Maps 0, 1 and 2 to the 100, 66 and 33 icons. Values above 2 reset to 0 first, and values
	 * below 0 leave the icon as it was.
	 */
	private void updateView() {
        if(temperatureMode> 2){
        	temperatureMode = 0;        	
        } 
        if(temperatureMode == 0){
			this.bTemperature.setBackgroundResource(R.drawable.view_100);
		} else if(temperatureMode == 1){
			this.bTemperature.setBackgroundResource(R.drawable.view_66);
		} else if(temperatureMode == 2){
			this.bTemperature.setBackgroundResource(R.drawable.view_33);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settingsMenu:
			Intent settingsIntent = new Intent(getActivity(), FragmentActivitySettingsNew.class);
			startActivity(settingsIntent);
			return true;
		case R.id.sensorLearn:
			Intent learnIntent = new Intent(getActivity(), FragmentActivityLearnSensors.class);
			startActivity(learnIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens settings the same way as the settingsMenu item; any exception from startActivity is
	 * swallowed.
	 */
	private void showMenu() {
		try {
			Intent settingsIntent = new Intent(getActivity(),
					FragmentActivitySettingsNew.class);
			startActivity(settingsIntent);
		} catch (Exception e) {
		}
	}
	
    /**
     * After a successful device pick the service is stopped and then re-armed, so it restarts.
     * Other request codes and results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case IncludeFile.REQUEST_CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
            	stopTpmsService();
            	startTpmsService();
            }
            break;
        }
    }

	public void changeImage() {
	    // Example while connecting: pingPongConnection false draws connect_en and flips to true,
	    // and 500 ms later connect_dis is drawn, so the icon blinks with a 1 s period.
	    switch (IncludeFile.serviceConnectionState.fromInteger(connectStatus)) {
		case STATE_DISCONNECTED:
			bConnection.setBackgroundResource(R.drawable.connect_dis);
			break;
		case STATE_CONNECTED:
			bConnection.setBackgroundResource(R.drawable.connect_en);
			break;
		case STATE_CONNECTING:
			if (pingPongConnection) {
				bConnection.setBackgroundResource(R.drawable.connect_dis);
			} else {
				bConnection.setBackgroundResource(R.drawable.connect_en);
			}
			pingPongConnection = !pingPongConnection;
			break;
			
		default:
			break;
		}
	}




/**
 * Timer thread that drives the connection icon. show is volatile so that stopShowImage, called on
 * the main thread, is seen by the loop.
 */
private class showImageThread extends Thread {
	
		volatile boolean show = true;
		private Handler h;
	
	public showImageThread(Handler h) {
		this.h = h;
	}
	public void run() {
		try {
			// Each pass sleeps 500 ms, then queues updateProgress on the Handler's thread. An
			// interrupt ends the loop without the final connected post.
			while (show) {
				TimeUnit.MILLISECONDS.sleep(500L);
				h.post(updateProgress);
			}
			h.post(updateProgressConnected);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void stopShowImage() {
		show = false;
	}
}
	
}
