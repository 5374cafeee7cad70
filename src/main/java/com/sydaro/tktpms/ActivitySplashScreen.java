package com.sydaro.tktpms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Launcher. Records the Android version, the phone's Bluetooth features and address (the web
 * service reports them, and BLE support picks mServiceBLE over mService), then opens the main screen.
 */
public class ActivitySplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        boolean ble = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        PrefStatic.setAndroidVersion(this, Build.VERSION.RELEASE);
        PrefStatic.setAndroidBluetoothFeature(this, pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        PrefStatic.setAndroidBluetoothLEFeature(this, ble);
        PrefStatic.setBleSupported(this, ble);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) PrefStatic.setPhoneMac(this, adapter.getAddress());

        startActivity(new Intent(this, FragmentActivityTiresScheme.class));
        finish();
    }
}
