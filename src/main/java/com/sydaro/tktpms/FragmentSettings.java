/*
 * Settings screen fragment that inflates its layout, sends taps on each settings row through one
 * shared click listener to a dedicated activity, and shows or hides sections based on the
 * connection check, the stored work mode and the stored hardware version. In onCreate it registers
 * a broadcast receiver and sets itself as the static delegate on three other classes, and
 * onDestroy undoes both. Every refresh funnels into updateMode, which runs on the UI thread and
 * reads the view fields assigned in onCreateView. The quick start guide row copies a PDF asset to
 * external storage, asking for write permission first if needed, and opens it in a viewer.
 */
package com.sydaro.tktpms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import delegates.DelegateDeviceConnected;
import delegates.DelegateFWUpdated;
import delegates.DelegateUpdateVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The suppression covers the literal /sdcard path built in openFile.
 */
@SuppressLint("SdCardPath")
public class FragmentSettings extends Fragment implements DelegateFWUpdated, DelegateDeviceConnected, DelegateUpdateVersion {

	Handler mHandler;
	RelativeLayout groupAxleFormula, groupSensorLearning, groupInspection;
	RelativeLayout groupAxleFormulaTrailer, groupBLConnection, groupSystem, groupInformation;
	RelativeLayout rl_system_settings, rl_tires, rl_dbg;
	RelativeLayout rl_trailer_name_edit2, rl_trailer2_name_edit2, rl_axle_editor2;
	RelativeLayout rl_sensor_swap_history;
	LinearLayout ll_axle_trailer_settings;
	
	LinearLayout groupParameters, ll_learning, ll_axle_settings;
	
	TextView tv_bt_device_name, tv_trailer_name, tv_work_mode;
	TextView tv_trailer_connect_disconnect, tv_trailer2_connect_disconnect, tv_trailer3_connect_disconnect;
	RelativeLayout rl_trailer_settings, rl_trailer2_settings, rl_trailer3_settings, rl_axle_editor;
	RelativeLayout rl_learn_sensor, rl_remove_sensors;
	RelativeLayout rl_inspections, rl_change_position;
	private LinearLayout ll_inspection;
	BroadcastReceiver mReceiver;
	
	private OutputStream outputExternal;
	private InputStream inputExternal;

	private String filePath;
	private final static int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

	/**
	 * Hardware version cached from preferences in onCreate and refreshed by each updateMode run;
	 * updateTrailerName reads this cached copy instead of preferences.
	 */
	int versionFwReceiver;
	
	/**
	 * Registers delegates and the broadcast receiver before any view exists, so callbacks arriving
	 * early still land in updateMode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These static slots hold one fragment at a time; onDestroy sets them back to null so the
		// other classes stop calling into a destroyed fragment.
		FragmentUpdateFirmware.delegateFWUpdated = this;
		FragmentTiresSchemeV2.delegateDeviceConnected = this;	//for FragmentTiresSchemeV2
		mServiceWork.delegateUpdateVersion = this;
		
		mHandler = new Handler();
		// Handles app broadcasts by the int extra MESSAGE: an axle scheme change reruns
		// updateMode, a settings change refreshes the trailer name label, and a sensor ID message
		// opens an email chooser.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int msg = intent.getIntExtra("MESSAGE", 0);
				switch(msg) {
				case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
					updateMode();
					break;
				case IncludeFile.MESSAGE_SETTINGS_UPDATED:
					tv_trailer_name.setText(PrefStatic.getTrailerName(getActivity()));
					break;
				case IncludeFile.MESSAGE_DATA_SENSORS_ID:
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		            emailIntent.setType("text/html");
		            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"service@mail.example"});
		            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, PrefStatic.getHwName(getActivity()));
		            // Body is receiver MAC, CRLF, hardware name, a blank line, then every tire's
		            // sensor ID followed by a tab; with two tires it reads
		            // "mac\r\nname\r\n\r\nid0\tid1\t".
		            String body=PrefStatic.getReceiverMac(context)+"\r\n";
		            body+=PrefStatic.getHwName(getActivity())+"\r\n\r\n";
		            for(int i = 0; i < Truck.get(context).getTireCount(); i++){
		                body += Truck.get(context).getSensorId(i)+"\t"; 
		            }
		            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		            context.startActivity(Intent.createChooser(emailIntent,"Send mail..."));
					break;
				}
			}
		};
		
		// Only intents whose action is exactly the package name reach the receiver.
		getActivity().registerReceiver(mReceiver, new IntentFilter("com.sydaro.tktpms"));
		versionFwReceiver = PrefStatic.getHwVersion(getActivity());
	}
	
	/**
	 * Looks up each row, attaches mListener to the clickable ones and fills the device and trailer
	 * name labels from preferences before the first updateMode call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		groupParameters = v.findViewById(R.id.groupParameters);
		groupAxleFormula = v.findViewById(R.id.groupAxleFormula);
		groupAxleFormulaTrailer = v.findViewById(R.id.groupAxleFormulaTrailer);
		groupSensorLearning = v.findViewById(R.id.groupSensorLearning);
		groupInspection = v.findViewById(R.id.groupInspection);

		RelativeLayout rlButtonBT = v.findViewById(R.id.rlSettingsBt);
		rlButtonBT.setOnClickListener(mListener);
		RelativeLayout rl_pressure_and_temperature = v.findViewById(R.id.rl_pressure_and_temperature);
		rl_pressure_and_temperature.setOnClickListener(mListener);
		
		tv_bt_device_name = v.findViewById(R.id.tv_bt_device_name);
		tv_bt_device_name.setText(PrefStatic.getHwName(getActivity()));
		tv_trailer_name = v.findViewById(R.id.tv_trailer_name);
		tv_trailer_name.setText(PrefStatic.getTrailerName(getActivity()));
		tv_trailer_connect_disconnect = v.findViewById(R.id.tv_trailer_connect_disconnect);
		tv_trailer2_connect_disconnect = v.findViewById(R.id.tv_trailer2_connect_disconnect);
		tv_trailer3_connect_disconnect = v.findViewById(R.id.tv_trailer3_connect_disconnect);
		
		RelativeLayout rl_work_mode = v.findViewById(R.id.rl_work_mode);

		rl_work_mode.setOnClickListener(mListener);
		rl_axle_editor = v.findViewById(R.id.rl_axle_editor);
		rl_axle_editor2 = v.findViewById(R.id.rl_axle_editor2);
		rl_trailer_name_edit2 = v.findViewById(R.id.rl_trailer_name_edit2);
		
		rl_learn_sensor = v.findViewById(R.id.rl_learn_sensor);
		rl_remove_sensors = v.findViewById(R.id.rl_remove_sensor);
		rl_change_position = v.findViewById(R.id.rl_change_position);
		rl_system_settings = v.findViewById(R.id.rl_system_settings);
		rl_sensor_swap_history = v.findViewById(R.id.rl_sensor_swap_history);
		rl_dbg = v.findViewById(R.id.rl_dbg);
		// The debug row stays in the layout with its listener attached, but is only visible when
		// isEasterEgg returns true.
		if (!PrefStatic.isEasterEgg(getActivity())) {
			rl_dbg.setVisibility(View.GONE);
		}

		RelativeLayout rl_quick_start_guide = v.findViewById(R.id.rl_quick_start_guide);
		rl_quick_start_guide.setOnClickListener(mListener);
		
		tv_work_mode = v.findViewById(R.id.tv_work_mode);
		ll_axle_settings = v.findViewById(R.id.ll_axle_settings);
		rl_trailer_settings = v.findViewById(R.id.rl_trailer_settings);
		rl_trailer2_settings = v.findViewById(R.id.rl_trailer2_settings);
		rl_trailer3_settings = v.findViewById(R.id.rl_trailer3_settings);
		ll_learning = v.findViewById(R.id.ll_learning);
		ll_axle_trailer_settings = v.findViewById(R.id.ll_axle_trailer_settings);

		rl_trailer_settings.setOnClickListener(mListener);
		rl_trailer2_settings.setOnClickListener(mListener);
		rl_trailer3_settings.setOnClickListener(mListener);
		rl_axle_editor.setOnClickListener(mListener);
		rl_axle_editor2.setOnClickListener(mListener);
		rl_trailer_name_edit2.setOnClickListener(mListener);
		rl_learn_sensor.setOnClickListener(mListener);
		rl_remove_sensors.setOnClickListener(mListener);
		rl_change_position.setOnClickListener(mListener);
		rl_system_settings.setOnClickListener(mListener);
		rl_sensor_swap_history.setOnClickListener(mListener);
		rl_dbg.setOnClickListener(mListener);
		

		rl_inspections = v.findViewById(R.id.rl_inspections);
		rl_inspections.setOnClickListener(mListener);
		rl_tires = v.findViewById(R.id.rl_tires);
		rl_tires.setOnClickListener(mListener);
		// On the UI thread runOnUiThread runs the block at once, so here ll_inspection is still
		// null; updateMode skips it and the lines below set its visibility instead.
		updateMode();

		RelativeLayout rl_settings_back = v.findViewById(R.id.rl_settings_back);
		rl_settings_back.setOnClickListener(mListener);
		
		ll_inspection = v.findViewById(R.id.ll_inspection);
		// Inspections stay hidden when the hardware version is below 9 unless isTK2 is true;
		// updateMode repeats this test using the protocol class instead of isTK2.
		if(PrefStatic.getHwVersion(getActivity()) < 9 && !PrefStatic.isTK2(getActivity()))
			ll_inspection.setVisibility(View.GONE);
		else
			ll_inspection.setVisibility(View.VISIBLE);

		return v;
	}

	/**
	 * One listener for every settings row; the view ID picks which activity to start, and IDs not
	 * listed do nothing.
	 */
	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()) {
			case R.id.rlSettingsBt:
				intent = new Intent(getActivity(), FragmentActivitySettingsBluetooth.class);
				startActivity(intent);
				break;
			case R.id.rl_system_settings:
				intent = new Intent(getActivity(), FragmentActivitySettingsSystem.class);
				startActivity(intent);
				break;
			case R.id.rl_pressure_and_temperature:
				intent = new Intent(getActivity(), FragmentActivityPressureTemperature.class);
				startActivity(intent);
				break;
			case R.id.rl_tires:
				intent = new Intent(getActivity(), FragmentActivityTires.class);
				startActivity(intent);
				break;
			case R.id.rl_work_mode:
				intent = new Intent(getActivity(), FragmentActivitySettingsMode.class);
				startActivity(intent);
				break;
			case R.id.rl_trailer_settings:
				intent = new Intent(getActivity(), FragmentActivitySettingsTrailers.class);
				// The three trailer rows open the same activity and differ only in the index 0, 1
				// or 2 saved first with setTrailerSelect.
				PrefStatic.setTrailerSelect(getContext(), 0);

					startActivity(intent);
				break;
			case R.id.rl_trailer2_settings:
				intent = new Intent(getActivity(), FragmentActivitySettingsTrailers.class);
				PrefStatic.setTrailerSelect(getContext(), 1);
					startActivity(intent);
				break;
				case R.id.rl_trailer3_settings:
					intent = new Intent(getActivity(), FragmentActivitySettingsTrailers.class);
					PrefStatic.setTrailerSelect(getContext(), 2);
					startActivity(intent);
					break;
			case R.id.rl_axle_editor:
				intent = new Intent(getActivity(), FragmentActivitySettingsAxleConfigurator.class);
				startActivity(intent);
				break;
			case R.id.rl_axle_editor2:
				intent = new Intent(getActivity(), FragmentActivitySettingsAxleConfigurator.class);
				startActivity(intent);
				break;
			case R.id.rl_trailer_name_edit2:
				intent = new Intent(getActivity(), FragmentActivitySettingsTrailersNameEdit.class);
				startActivity(intent);
				break;
			case R.id.rl_learn_sensor:
				intent = new Intent(getActivity(), FragmentActivityLearnSensors.class);
				startActivity(intent);
				break;
			case R.id.rl_remove_sensor:
				intent = new Intent(getActivity(), FragmentActivityRemoveSensors.class);
				startActivity(intent);
				break;
			case R.id.rl_change_position:
				intent = new Intent(getActivity(), FragmentActivityChangeSensors.class);
				startActivity(intent);
				break;
			case R.id.rl_sensor_swap_history:
				intent = new Intent(getActivity(), FragmentActivitySensorSwapHistory.class);
				startActivity(intent);
				break;
			case R.id.rl_dbg:
				intent = new Intent(getActivity(), ActivityDebug.class);
				startActivity(intent);
				break;
			case R.id.rl_quick_start_guide:
				// Starts no activity directly; openFile may first ask for storage permission.
				openFile();
				break;
			case R.id.rl_inspections:
				intent = new Intent(getActivity(), FragmentActivityInspectionsList.class);
				startActivity(intent);
				break;
			case R.id.rl_settings_back:
				// Back is handed to PrefStatic instead of finishing the activity here.
				PrefStatic.implementBackButtonPressed(getActivity());
				break;
			}
		}
	};
	
	/**
	 * Sets the connected or not-selected labels for each trailer. Below version 4 without TK2 only
	 * trailer 1 is set, based on whether its stored connected name is empty; otherwise the connect
	 * flags of trailers 1 and 2 are used. For example, version 12 takes the second branch and also
	 * passes the check for trailer 3.
	 */
	private void updateTrailerName(){
		if(versionFwReceiver < 4 && !PrefStatic.isTK2(getActivity())){
			if(PrefStatic.getTrailer1NameConnected(getActivity()).equals(""))
				tv_trailer_connect_disconnect.setText(getResources().getString(R.string.not_selected));
			else
				tv_trailer_connect_disconnect.setText(getResources().getString(R.string.selected));
		}
		else{			
			if(!PrefStatic.getTrailer1Connect(getActivity()))
				tv_trailer_connect_disconnect.setText(getResources().getString(R.string.not_selected));
			else
				tv_trailer_connect_disconnect.setText(getResources().getString(R.string.selected));
			
			if(!PrefStatic.getTrailer2Connect(getActivity()))
				tv_trailer2_connect_disconnect.setText(getResources().getString(R.string.not_selected));
			else
				tv_trailer2_connect_disconnect.setText(getResources().getString(R.string.selected));
		}
		// Trailer 3's label is only touched above version 11, matching updateMode, which only
		// shows the trailer 3 row from version 12.
		if(versionFwReceiver > 11){
			if(!PrefStatic.getTrailer3Connect(getActivity()))
				tv_trailer3_connect_disconnect.setText(getResources().getString(R.string.not_selected));
			else
				tv_trailer3_connect_disconnect.setText(getResources().getString(R.string.selected));
		}
	}

	/**
	 * Recomputes which sections are visible. Called from onCreateView, onResume, the receiver and
	 * all three delegate callbacks.
	 */
	private void updateMode() {
		// Delegate callbacks may come from other threads, so all view changes are posted to the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IncludeFile.WORK_MODE workMode = IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(getActivity()));
				Protocol protocol = CommandManager.get(getContext().getApplicationContext()).protocol;

				// Without a connection the five main groups are hidden and the rows inside them
				// keep whatever visibility they had last.
				if(!ProtocolTK.checkConnection(getActivity())) {
					// hide all according elements
					setMostDataVisible(false);
					return;
				}
				setMostDataVisible(true);

				// Null until onCreateView has run past its own inspection lookup.
				if (ll_inspection != null)
					if(PrefStatic.getHwVersion(getActivity()) < 9 && protocol.getClass() != ProtocolTK2.class)
						ll_inspection.setVisibility(View.GONE);
					else
						ll_inspection.setVisibility(View.VISIBLE);

				// Refreshed before the switch so the trailer row checks use the current hardware
				// version.
				versionFwReceiver = PrefStatic.getHwVersion(getActivity());
				
				// If fromInteger yields null, the groups are shown but the mode label and rows
				// keep their previous state.
				if(workMode == null)
					return;
				
				// TRUCK shows the truck's trailer rows and hides trailer axle settings, the three
				// trailer modes do the reverse, and RETRANSMITTER hides learning and both axle
				// sections.
				switch(workMode) {
				case TRUCK:
					tv_work_mode.setText(getResources().getString(R.string.truck));
					ll_axle_settings.setVisibility(View.VISIBLE);
					rl_trailer_settings.setVisibility(View.VISIBLE);

					// Trailer 2 appears from version 4 and trailer 3 from version 12; for example
					// version 8 shows trailers 1 and 2 only.
					if(versionFwReceiver < 4)
						rl_trailer2_settings.setVisibility(View.GONE);
					else
						rl_trailer2_settings.setVisibility(View.VISIBLE);
					
					if(versionFwReceiver < 12)
						rl_trailer3_settings.setVisibility(View.GONE);
					else
						rl_trailer3_settings.setVisibility(View.VISIBLE);
					
					ll_learning.setVisibility(View.VISIBLE);
					rl_axle_editor.setVisibility(View.VISIBLE);
					ll_axle_trailer_settings.setVisibility(View.GONE);
					break;
					
				case TRAILER:
					tv_work_mode.setText(getResources().getString(R.string.trailer));
					ll_axle_settings.setVisibility(View.GONE);
					rl_trailer_settings.setVisibility(View.GONE);
					rl_trailer2_settings.setVisibility(View.GONE);
					rl_trailer3_settings.setVisibility(View.GONE);
					ll_learning.setVisibility(View.VISIBLE);
					rl_axle_editor.setVisibility(View.VISIBLE);
					ll_axle_trailer_settings.setVisibility(View.VISIBLE);

					break;

				case TRAILER2:
					tv_work_mode.setText(getResources().getString(R.string.trailer2));
					ll_axle_settings.setVisibility(View.GONE);
					rl_trailer_settings.setVisibility(View.GONE);
					rl_trailer2_settings.setVisibility(View.GONE);
					rl_trailer3_settings.setVisibility(View.GONE);
					ll_learning.setVisibility(View.VISIBLE);
					rl_axle_editor.setVisibility(View.VISIBLE);
					ll_axle_trailer_settings.setVisibility(View.VISIBLE);
					break;

				case TRAILER3:
					tv_work_mode.setText(getResources().getString(R.string.trailer3));
					ll_axle_settings.setVisibility(View.GONE);
					rl_trailer_settings.setVisibility(View.GONE);
					rl_trailer2_settings.setVisibility(View.GONE);
					rl_trailer3_settings.setVisibility(View.GONE);
					ll_learning.setVisibility(View.VISIBLE);
					rl_axle_editor.setVisibility(View.VISIBLE);
					ll_axle_trailer_settings.setVisibility(View.VISIBLE);
					break;

				case RETRANSMITTER:
					tv_work_mode.setText(getResources().getString(R.string.retransmitter));
					ll_axle_settings.setVisibility(View.GONE);
					rl_trailer_settings.setVisibility(View.GONE);
					rl_trailer2_settings.setVisibility(View.GONE);
					rl_trailer3_settings.setVisibility(View.GONE);
					ll_learning.setVisibility(View.GONE);
					rl_axle_editor.setVisibility(View.GONE);
					ll_axle_trailer_settings.setVisibility(View.GONE);
					break;
				}
			}

			// Toggles only the five top-level groups; rows inside them are set by the switch in
			// run.
			private void setMostDataVisible(boolean visible) {
				int visibility = visible ? View.VISIBLE : View.GONE;

				groupParameters.setVisibility(visibility);
				groupAxleFormula.setVisibility(visibility);
				groupAxleFormulaTrailer.setVisibility(visibility);
				groupSensorLearning.setVisibility(visibility);
				groupInspection.setVisibility(visibility);
			}
		});
	}

	/**
	 * Unregisters with the same activity used in onCreate, so the receiver is paired one to one
	 * with the fragment's lifetime.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		FragmentUpdateFirmware.delegateFWUpdated = null;
		FragmentTiresSchemeV2.delegateDeviceConnected = null;	//for FragmentTiresSchemeV2
		mServiceWork.delegateUpdateVersion = null;
	}

	/**
	 * Rereads the device name and trailer states each time the screen returns, since the launched
	 * settings activities may have changed them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		tv_bt_device_name.setText(PrefStatic.getHwName(getActivity()));
		updateTrailerName();
		updateMode();
	}

	/**
	 * When write permission is missing it only requests it, and onRequestPermissionsResult calls
	 * this method again once granted. When granted, it replaces the PDF on external storage with a
	 * fresh copy from assets and opens it with any app that handles application/pdf.
	 */
	private void openFile() {
		if (ContextCompat.checkSelfPermission(
				getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_WRITE_EXTERNAL_STORAGE);

		}else {

            File file = new File("/sdcard/quck_start_guide_eng.pdf");
			// Installs an empty VM policy, replacing any StrictMode VM checks set earlier, so
			// handing a file URI to another app is not flagged.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			// Both branches end in a fresh copy; an existing file is deleted first so the asset
			// version always wins.
			if (!file.exists())
				CopyAssetsbrochure();
			else {
				file.delete();
				CopyAssetsbrochure();
			}
			String PATH = Environment.getExternalStorageDirectory().getPath();
			File file2 = new File(PATH + "/quck_start_guide_eng.pdf");
			// The viewer starts in a new task with CLEAR_TOP set; if no app can show PDFs a short
			// toast is shown instead.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file2), "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				getActivity().startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(getActivity(), "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Lists the asset root and copies the first entry whose name matches the guide file, ignoring
	 * case, to the external storage root under that same name.
	 */
	private void CopyAssetsbrochure() {
		AssetManager assetManager = getActivity().getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
		}

		for(int i=0; i<files.length; i++) {
			if (files[i].equalsIgnoreCase("quck_start_guide_eng.pdf")) {
				try {
					InputStream in = assetManager.open(files[i]);
					String PATH = Environment.getExternalStorageDirectory().getPath();
					OutputStream out = new FileOutputStream(PATH+ "/"+files[i]);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					// Returns after the first match, so at most one file is copied per call.
					return;
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Only the storage request code is handled; a denied or cancelled request leaves an empty or
	 * non-granted result and nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openFile();
				}
				break;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 and leaves closing to the caller; a
	 * 2500-byte file takes writes of 1024, 1024 and 452 bytes.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * All three delegate callbacks only trigger a full updateMode refresh.
	 */
	@Override
	public void onFWUpdated() {
		updateMode();
	}

	@Override
	public void onDeviceConnected() {
		updateMode();
	}

	/**
	 * The version argument is not used; updateMode rereads the hardware version from preferences.
	 */
	@Override
	public void updateVersion(int version) {
		updateMode();
	}
}
