package com.sydaro.tktpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

/**
 * BLE scan callback of FragmentSettingsBT. Like BleService, each named device is added to the
 * given list once and reported as message type 20 with name and address on two lines.
 */
public class leScanCallback implements BluetoothAdapter.LeScanCallback {

    private Vector<BluetoothDevice> devices;
    private Context context;

    public void addValues(Vector<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null && !devices.contains(device) && (device.getName() != null)) {
            devices.add(device);
            Intent intent = new Intent("com.sydaro.tktpms");
            intent.setPackage(context.getPackageName());
            intent.putExtra("MESSAGE", IncludeFile.MESSAGE_NEW_BLE_DEVICE);
            intent.putExtra("MESSAGE_BODY", device.getName() + "\n" + device.getAddress());
            context.sendBroadcast(intent);
        }
    }
}
