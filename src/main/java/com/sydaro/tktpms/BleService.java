/*
 * Runs a BLE scan for SCAN_PERIOD when its handler receives MSG_START_SCAN and reports results by
 * broadcast. Each named device that is found, and each change of state, is sent as an intent with
 * action com.sydaro.tktpms, limited to this app's package, with MESSAGE and MESSAGE_BODY extras.
 * onBind returns null, so clients cannot bind to it.
 */
package com.sydaro.tktpms;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Bluetooth scan service
 */
@TargetApi(18)
public class BleService extends Service implements BluetoothAdapter.LeScanCallback
{
	public static final String TAG = "BleService";

	public enum State
	{
		/**
		 * The ordinal is sent as the state message body, so reordering these constants changes the
		 * integers that receivers see.
		 */
		UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING
	}

	static final int MSG_REGISTER = 1;
	static final int MSG_UNREGISTER = 2;
	static final int MSG_START_SCAN = 3;
	static final int MSG_STATE_CHANGED = 4;
	static final int MSG_DEVICE_FOUND = 5;
	public static final String KEY_MAC_ADDRESSES = "KEY_MAC_ADDRESSES";

	/**
	 * In milliseconds, so a scan stops after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Keyed by MAC address and cleared at the start of each scan, so each device is reported once
	 * per scan.
	 */
	private final Map<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();

	private BluetoothAdapter mBluetooth = null;
	private State mState = State.UNKNOWN;
	private final IncomingHandler mHandler = new IncomingHandler(this);

		private static class IncomingHandler extends Handler {
			/**
			 * Held weakly, so queued messages do not keep a destroyed service alive; messages that
			 * arrive after it is gone are dropped.
			 */
			private final WeakReference<BleService> mService;

			public IncomingHandler(BleService service) {
				mService = new WeakReference<BleService>(service);
			}

			@Override
			public void handleMessage(Message msg) {
				BleService service = mService.get();
				if (service != null) {
					switch (msg.what) {
					case MSG_REGISTER:
						break;
					case MSG_UNREGISTER:
						break;
					case MSG_START_SCAN:
						service.startScan();
						break;
					default:
						super.handleMessage(msg);
					}
				}
			}
		}

		private void startScan() {
			mDevices.clear();
			setState(State.SCANNING);
			if (mBluetooth == null) {
				BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetooth = manager.getAdapter();
			}
			// If there is no adapter or it is disabled, the state moves from SCANNING to
			// BLUETOOTH_OFF and no scan or timeout is started.
			if (mBluetooth == null || !mBluetooth.isEnabled()) {
				setState(State.BLUETOOTH_OFF);
				return;
			}
			// The timeout is posted before the scan starts. After SCAN_PERIOD it stops the scan
			// and goes IDLE, but only if the state is still SCANNING.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				if (mState == State.SCANNING)
				{
					mBluetooth.stopLeScan(BleService.this);
					setState(State.IDLE);
				}
				}
			}, SCAN_PERIOD);
			mBluetooth.startLeScan(this);
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Devices with no name are skipped. The body is the name and the address separated by
			// a newline.
			if (device != null && !mDevices.containsValue(device) && (device.getName() != null)) {
				mDevices.put(device.getAddress(), device);
				// report found device
				send_message(IncludeFile.MESSAGE_NEW_BLE_DEVICE, device.getName() + "\n" + device.getAddress());
			}
		}

		private void setState(State state) {
			// Broadcasts only on a real change, so setting SCANNING twice sends one message.
			if (mState != state) {
				mState = state;
				Message msg = getStateMessage();
				if (msg != null) {
					// report scan state change
					send_message(IncludeFile.MESSAGE_BLE_STATUS, msg.arg1);
				}
			}
		}

		private Message getStateMessage() {
			Message msg = Message.obtain(null, MSG_STATE_CHANGED);
			if (msg != null) {
				msg.arg1 = mState.ordinal();
			}
			return msg;
		}

		private void send_message (int service_msg, String msg_body){
			Intent intent = new Intent("com.sydaro.tktpms");
			intent.setPackage(getPackageName());
			intent.putExtra("MESSAGE", service_msg);
			intent.putExtra("MESSAGE_BODY", msg_body);
			sendBroadcast(intent);
		}

		/**
		 * The int overload carries state ordinals, so receivers must read MESSAGE_BODY with
		 * getIntExtra.
		 */
		private void send_message (int service_msg, int msg_body){
			Intent intent = new Intent("com.sydaro.tktpms");
			intent.setPackage(getPackageName());
			intent.putExtra("MESSAGE", service_msg);
			intent.putExtra("MESSAGE_BODY", msg_body);
			sendBroadcast(intent);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
}
