/*
 * Lists Bluetooth devices and makes the chosen one the stored receiver. It switches between a
 * classic discovery path and a low energy (LE) scan path using the BLE_SUPPORTED flag, which is
 * read once in onCreate. The scan button clears the new-device list and starts one of the two
 * searches. Classic discovery reports results through mReceiver. The LE scan ends after
 * SCAN_PERIOD and reports devices as broadcasts to messageReceiver. Tapping a row forgets the
 * current receiver, parses the address and name from the row text and passes them to connect,
 * which stores them and restarts the services. The three receivers registered in onCreate are
 * unregistered in onDestroy.
 */
package com.sydaro.tktpms;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Set;
import java.util.Vector;

/**
 * Both scan paths share state here: allDevices and mNewDevicesArrayAdapter are cleared together,
 * and in classic mode they are also filled together, so a list position can index into allDevices.
 */
public class FragmentSettingsBT extends Fragment {

    private static final long SCAN_PERIOD = 10000;  //scan the bluetooth device during 10s
	private static final String TAG = "DeviceListActivity";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

    public BluetoothAdapter mBtAdapter;
	/**
	 * In classic mode each device sits at the same index as its row in mNewDevicesArrayAdapter,
	 * which lets the click listener map a tapped position to a BluetoothDevice. In LE mode it is
	 * handed to the scan callback in onCreate.
	 */
	public Vector<BluetoothDevice> allDevices;

    /**
     * The rows are plain strings, so a tap yields only text, and the address and name have to be
     * parsed back out of it.
     */
    public ArrayAdapter<String> mPairedDevicesArrayAdapter;
    public ArrayAdapter<String> mNewDevicesArrayAdapter;

    TextView tv_connection_status;
    TextView bt_name;
	private DataChopper mDataChopper;

    public ListAdapter mAdapter;
    ListView newDevicesListView;
    ImageButton scanButton;

    BroadcastReceiver messageReceiver;
    Handler mHandler;
    boolean new_devices = false;

    leScanCallback mCallback;
    /**
     * Every later choice between the LE and classic paths follows this value, including which
     * service class is stopped and started.
     */
    boolean BLE_SUPPORTED=false;

    ProgressBar pb_update;
    RelativeLayout rl_bt_name_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        allDevices = new Vector<>();

        mDataChopper = new DataChopper(getActivity(), 0);

        // Handles the app's own broadcasts. A state change refreshes the status line, and in LE
        // mode each found device arrives as a message body that is appended to the new-device
        // list.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("MESSAGE", 0);

                switch (message) {
                    case IncludeFile.MESSAGE_STATE_CHANGE:
                        updateBtStatus();
                        break;
                    case IncludeFile.MESSAGE_NEW_BLE_DEVICE:
                        String name = intent.getStringExtra("MESSAGE_BODY");
                        mNewDevicesArrayAdapter.add(name);
                        break;
                    default:break;
                }
            }
        };
        // Only broadcasts with exactly this action string reach messageReceiver, and it stays
        // registered until onDestroy.
        IntentFilter messageFilter = new IntentFilter("com.sydaro.tktpms");
        getActivity().registerReceiver(messageReceiver ,messageFilter);

        mHandler= new Handler();

        BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
        // The LE callback is created only when LE is supported, and it receives the same
        // allDevices vector and activity.
        if (BLE_SUPPORTED) {
            mCallback = new leScanCallback();
            mCallback.addValues(allDevices, getActivity());
        }

		// mReceiver is registered twice: once for the found and bond-change actions, and once for
		// discovery finished. The single unregisterReceiver call in onDestroy removes both
		// registrations.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		getActivity().registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        //Allow for automatic PIN pairing
		String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
        // pinReceiver answers the system pairing request with a fixed PIN, so pairing with a found
        // device needs no typed PIN.
        filter = new IntentFilter(PAIRING_REQUEST);
        getActivity().registerReceiver(pinReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_bt, container, false);

        scanButton = v.findViewById(R.id.ib_button_scan);

        bt_name = v.findViewById(R.id.tv_bt_name);
        bt_name.setText(PrefStatic.getHwName(getActivity()));

        pb_update = v.findViewById(R.id.pb_update);
        pb_update.setVisibility(View.GONE);

        tv_connection_status = v.findViewById(R.id.tv_connection_status);
        // Called only after tv_connection_status is bound, because updateBtStatus writes into it.
        updateBtStatus();

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the list and allDevices together keeps their positions aligned for the
				// click listener.
				mNewDevicesArrayAdapter.clear();
				allDevices.clear();
				doDiscovery();
				new_devices =true;
                // The button stays hidden and the progress bar shown until classic discovery
                // finishes or stopLeScan runs.
                scanButton.setVisibility(View.GONE);
                pb_update.setVisibility(View.VISIBLE);
			}
		});

        rl_bt_name_edit = v.findViewById(R.id.rl_bt_name_edit);
        rl_bt_name_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BLE_SUPPORTED) {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsBluetoothEdit.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), FragmentActivitySettingsBluetoothEdit.class);
                    startActivity(intent);
                }
            }
        });

		// Both lists use the same row layout, so a tapped row is a single TextView whose text
		// mDeviceClickListener parses.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.device_name);

		ListView pairedListView = v.findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		newDevicesListView = v.findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Bonded devices are listed only on the classic path. Each row has the form name
        // (address), the same form the click listener parses back.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (!BLE_SUPPORTED) {
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    mPairedDevicesArrayAdapter.add(device.getName() + " (" + device.getAddress() + ")");
                    // When a bonded device has the stored receiver address but a different name,
                    // the stored name is updated and shown.
                    if (PrefStatic.getReceiverMac(getActivity()).equals(device.getAddress())) {
                        if (!PrefStatic.getHwName(getActivity()).equals(device.getName())) {
                            PrefStatic.putHwName(getActivity(), device.getName());
                            bt_name.setText(PrefStatic.getHwName(getActivity()));
                        }
                    }
                }
            } else {
                // The placeholder row keeps the list from being empty, and the click listener
                // ignores it by comparing text.
                String noDevices = getResources().getText(R.string.none_paired).toString();
                mPairedDevicesArrayAdapter.add(noDevices);
            }
        }

        // Plain lexical order on the whole row text, so rows sort by name first and then by the
        // address in parentheses.
        Comparator<String> compare_device_name = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        };

        mPairedDevicesArrayAdapter.sort(compare_device_name);
        // With notify-on-change enabled, each later add or clear redraws the list.
        mPairedDevicesArrayAdapter.setNotifyOnChange(true);

        RelativeLayout rl_back = v.findViewById(R.id.rl_blueTooth_connection_back);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefStatic.implementBackButtonPressed(getActivity());
            }
        });

        // In LE mode the paired section is hidden, since it was never filled above.
        if (BLE_SUPPORTED) {
            TextView tv_paired_devices = v.findViewById(R.id.tv_paired_devices);
            tv_paired_devices.setVisibility(View.GONE);
            pairedListView.setVisibility(View.GONE);
        }

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the name when returning from the edit screen, which may have changed or cleared
        // the stored name.
        bt_name.setText(PrefStatic.getHwName(getActivity()));
    }

    /**
     * Reads the service class for the current mode. The text is connected if that service reports
     * a connection. Otherwise it is disconnected when the service is neither running nor has its
     * alarm set, or when no receiver MAC is stored. In every other case it is connecting. Because
     * && binds tighter than ||, an empty MAC alone gives disconnected even while the service is
     * running.
     */
    public void updateBtStatus() {
        String macStr = PrefStatic.getReceiverMac(getActivity());
        if (BLE_SUPPORTED) {
            if (mServiceBLE.isConnected()) {
                tv_connection_status.setText(getResources().getString(R.string.bt_status_connected));
            } else {
                if (!mServiceBLE.isServiceRunning() && !mServiceBLE.isServiceAlarmOn(getActivity()) || macStr.equals("")) {
                    tv_connection_status.setText(getResources().getString(R.string.bt_status_disconnected));
                } else {
                    tv_connection_status.setText(getResources().getString(R.string.bt_status_connecting));
                }
            }
        } else {
            if (mService.isConnected()) {
                tv_connection_status.setText(getResources().getString(R.string.bt_status_connected));
            } else {
                if (!mService.isServiceRunning() && !mService.isServiceAlarmOn(getActivity()) || macStr.equals("")) {
                    tv_connection_status.setText(getResources().getString(R.string.bt_status_disconnected));
                } else {
                    tv_connection_status.setText(getResources().getString(R.string.bt_status_connecting));
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        getActivity().unregisterReceiver(messageReceiver);
		// Unregister broadcast listeners
		getActivity().unregisterReceiver(mReceiver);
		getActivity().unregisterReceiver(pinReceiver);
		// a low energy scan still running ends with the screen, and its pending stop with it
		mHandler.removeCallbacksAndMessages(null);
		if (BLE_SUPPORTED) {
			mBtAdapter.stopLeScan(mCallback);
		}
	}

    /**
     * The LE path ends itself through the delayed stop posted in startLeScan.
     */
    private void doDiscovery() {
        if (BLE_SUPPORTED) {
            startLeScan();
        } else {
            // A running classic discovery is cancelled first, so startDiscovery begins a fresh
            // round.
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();
        }
    }

    // Handle the on item click listener for devices in the list view
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Placeholder rows are matched against both placeholder strings by text and do nothing
            // when tapped.
            String nonePaired = getResources().getText(R.string.none_paired).toString();
            TextView tv = (TextView) v;
            if (nonePaired.equals(tv.getText().toString()) || getResources().getText(R.string.none_found).toString().equals(tv.getText().toString())) {
                return;
            }

            // The current receiver and all truck and trailer state are cleared before connect
            // stores the new receiver.
            forgetDevice();

            if (BLE_SUPPORTED) {
                stopLeScan();
            } else {
                // Cancel discovery because its costly and we're about to connect
                mBtAdapter.cancelDiscovery();
                // Only rows in the new-device list are paired here; a tap on the bonded list skips
                // pairDevice. The bound check covers a row with no device behind it in allDevices.
                if (av == newDevicesListView) {
                    if (position >= allDevices.size()) {
                        return;
                    }
                    BluetoothDevice device = allDevices.elementAt(position);
                    pairDevice(device);
                }
            }

            String itemText = tv.getText().toString();
            String address;
            String name;

            if (BLE_SUPPORTED) {
                // the address is the last 17 characters, preceded by the name and one separator
                address = itemText.substring(itemText.length() - 17, itemText.length());
                // Example: a 22-character row made of a 4-character name, one separator and the
                // address gives the address as substring(5, 22) and the name as substring(0, 4).
                name = itemText.substring(0, itemText.length() - 18);
            } else {
                // the entry is "name (address)"
                address = itemText.substring(itemText.length() - 18, itemText.length() - 1);
                // Example: a 4-character name, the two characters before the address, a
                // 17-character address and the closing parenthesis make 24 characters. The address
                // is then substring(6, 23) and the name substring(0, 4).
                name = itemText.substring(0, itemText.length() - 20);
            }

            if (!BLE_SUPPORTED) {
                connect(address, name);
            }else {
                connect(address, name);
            }
        }
    };

    // The BroadcastReceiver that listens for discovered devices, bond state changes,
    // and restores the scan button when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The first 8 characters cover the first three colon-separated octets of the
                // address, which the classic branch filters on.
                String macPrefix= device.getAddress().substring(0, 8);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // add the name and the MAC address of the object to the arrayAdapter
                    if(BLE_SUPPORTED) {
                        //All BLE modules can be found.
                        mNewDevicesArrayAdapter.add(device.getName() + " (" + device.getAddress() + ")");
                        allDevices.add(device);
                    } else {
                        if(!macPrefix.equals("00:0E:0B")) {
                            // only devices with the 00:0E:0E address prefix are listed
                            if (macPrefix.equals("00:0E:0E")) {
                                mNewDevicesArrayAdapter.add(device.getName() + " (" + device.getAddress() + ")");
                                allDevices.add(device);
                            }
                        }
                    }
                }
            }

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery is over, so the scan button returns. If nothing matched, a none-found
                // placeholder row is added.
                scanButton.setVisibility(View.VISIBLE);
                pb_update.setVisibility(View.GONE);
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }

            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                // connect runs with the device's address and name when bonding ends either bonded
                // or with no bond. The intermediate bonding state is ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device.getBondState()== BluetoothDevice.BOND_BONDED){
                    String address = device.getAddress();
                    String name = device.getName();
                    connect(address, name);
                }
                else if(device.getBondState()==BluetoothDevice.BOND_NONE){
                    String address = device.getAddress();
                    String name = device.getName();
                    connect(address, name);
                }
            }
        }
    };

    /**
     * Takes the device from the pairing request and calls convertPinToBytes and setPin through
     * reflection with a fixed PIN. Any exception is caught and ignored.
     */
    private final BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String TAG_BLUETOOTH = "android.bluetooth.device.extra.DEVICE";
                BluetoothDevice device = intent.getParcelableExtra(TAG_BLUETOOTH);
                //----Pin----
                String pin="1234";

                byte[] pinBytes;
                Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                // convertPinToBytes is static, so invoke does not use the object passed as its
                // receiver.
                pinBytes = (byte[]) convertPinToBytes.invoke(BluetoothDevice.class, pin);
                Method setPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
                setPin.invoke(device, new Object[]{pinBytes});
            } catch (Exception e) {
            }
        }
    };

	/**
	 * Starts the LE scan and schedules stopLeScan SCAN_PERIOD milliseconds later on mHandler. The
	 * scan ends there unless a tapped row stops it earlier.
	 */
	@TargetApi(18)
	void startLeScan(){
		mBtAdapter.startLeScan(mCallback);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopLeScan();
			}
		},SCAN_PERIOD);
	}

	/**
	 * Ends the LE scan and restores the same view as classic discovery finishing. When a row tap
	 * has already stopped the scan, the delayed post runs this again, and the placeholder is still
	 * only added if the list is empty.
	 */
	@TargetApi(18)
	void stopLeScan(){
		mBtAdapter.stopLeScan(mCallback);
        scanButton.setVisibility(View.VISIBLE);
        pb_update.setVisibility(View.GONE);
        if (mNewDevicesArrayAdapter.getCount() == 0) {
            String noDevices = getResources().getText(R.string.none_found).toString();
            mNewDevicesArrayAdapter.add(noDevices);
        }
	}

    /**
     * Resets the stored receiver MAC, its id, the measure id and the name. It then clears the
     * truck and all three trailers, turns off each trailer's connect and auto-connect flags,
     * blanks their connected names and resets CommandManager.
     */
    public void forgetDevice() {
        PrefStatic.setReceiverMacID(getActivity(), 0);
        PrefStatic.setReceiverMac(getActivity(), "");
        PrefStatic.setMeasureID(getActivity(), 0);
        PrefStatic.putHwName(getActivity(), "");
        String text = getResources().getString(R.string.device_forgotten);
        Truck.get(getActivity()).clearTruck();
        Trailer.get(getActivity()).clearTrailer();
        Trailer2.get(getActivity()).clearTrailer();
        Trailer3.get(getActivity()).clearTrailer();
        PrefStatic.setTrailerConnect(getActivity(), false);
        PrefStatic.setTrailerConnectAuto(getActivity(), false);
        PrefStatic.setTrailer1NameConnected(getActivity(), "");
        PrefStatic.setTrailer2Connect(getActivity(), false);
        PrefStatic.setTrailer2ConnectAuto(getActivity(), false);
        PrefStatic.setTrailer2NameConnected(getActivity(), "");
        PrefStatic.setTrailer3Connect(getActivity(), false);
        PrefStatic.setTrailer3ConnectAuto(getActivity(), false);
        PrefStatic.setTrailer3NameConnected(getActivity(), "");
        CommandManager.reset(getActivity());
    }

    /**
     * The order is: stop the running service, store the new address, a zero measure id and the
     * name, and store the receiver id from mDataChopper. Then flag the axle scheme, start
     * mServiceBlackBox in the update-scheme-truck mode, clear the truck and start the service
     * again.
     */
    public void connect(String address, String name) {

        // Needs an address of at least 11 characters. For a colon-separated MAC, the two
        // substrings are its third and fourth octets.
        Log.e("test substring", address.substring(6, 8) + " " + address.substring(9, 11));

        stopTpmsService();

		PrefStatic.setReceiverMac(getActivity(), address);
        PrefStatic.setMeasureID(getActivity(), 0);
        PrefStatic.putHwName(getActivity(), name);

		// Both branches end by storing the id that mDataChopper returns for this address; an
		// unknown address is inserted first.
		if(mDataChopper.checkMac(address)){
			int id = mDataChopper.getMac(address);
	        PrefStatic.setReceiverMacID(getActivity(), id);
		} else {
			mDataChopper.insertMac(address);
			int id = mDataChopper.getMac(address);
	        PrefStatic.setReceiverMacID(getActivity(), id);
		}

        PrefStatic.setAxleSchemeUpdatedWeb(getActivity(), true);

        Intent intent = null;
        // From Android O on, a service started this way must be started with
        // startForegroundService. Older versions use startService with the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(getActivity().getApplicationContext(), mServiceBlackBox.class);
            intent.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRUCK.ordinal());
            getActivity().startForegroundService(intent);
        } else {
            intent = new Intent(getActivity().getApplicationContext(), mServiceBlackBox.class);
            intent.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRUCK.ordinal());
            getActivity().startService(intent);
        }

        Truck.get(getActivity()).clearTruck();

        startTpmsService(address, name);
	}

    /**
     * Shows the new name. On the LE path the alarm is switched on directly. On the classic path it
     * is switched off first, then switched on only when the service is not connected, has no alarm
     * on and is not running.
     */
    private void startTpmsService(String address, String name) {
        bt_name.setText(name);
        if (BLE_SUPPORTED) {
            mServiceBLE.setServiceAlarm(getActivity(), true, 0);
        } else {
            mService.setServiceAlarm(getActivity(), false, 0);
            boolean mService_isConnected = mService.isConnected();
            boolean mService_isServiceAlarmOn = mService.isServiceAlarmOn(getActivity());
            boolean mService_isServiceRunning = mService.isServiceRunning();
            if (!mService_isConnected && !mService_isServiceAlarmOn && !mService_isServiceRunning) {
                mService.setServiceAlarm(getActivity(), true, 0);
            }
        }
    }

    /**
     * Stops the service class that matches the mode. connect calls this before storing the new
     * receiver.
     */
    private void stopTpmsService() {
        if (BLE_SUPPORTED) {
            getActivity().stopService(new Intent(getActivity(), mServiceBLE.class));
        } else {
            Log.e("closeService", "closeServiceSettingsBT");
            getActivity().stopService(new Intent(getActivity(), mService.class));
        }
    }

    //====PairDevice Method====
	private void pairDevice(BluetoothDevice device) {
        // createBond is called through reflection. A failure is only logged, and the click still
        // goes on to connect.
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
