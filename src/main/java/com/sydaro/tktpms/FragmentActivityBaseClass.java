/*
 * Base activity for single-fragment screens. onCreate inflates the layout from getLayoutResId and
 * puts the subclass's getFragment result in R.id.fragmentContainer. Each onResume asks for
 * location permissions on API 23+, then runs the weekly cloud version check and starts location
 * updates through RunManager; 100 ms later it checks that GPS and Bluetooth are on. If either is
 * off, a dialog that can't be cancelled appears, and its exit button closes the task's activities.
 * Results return through onRequestPermissionsResult and onActivityResult, matched by the request
 * codes used when asking.
 */
package com.sydaro.tktpms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class FragmentActivityBaseClass extends FragmentActivity implements FragmentTiresScheme.Callbacks {
    /**
     * Request code that links requestPermissions(Context) to its case in
     * onRequestPermissionsResult; the request it tags asks for both fine and coarse location.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    // week of year, so the cloud version check runs once a week
    private static final DateFormat dateFormat = new SimpleDateFormat("w");
    private static final int MONDAY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        // The fragment is created only when the container is empty. After recreation the
        // FragmentManager has already restored the earlier fragment, so getFragment isn't called
        // again and no second copy is added.
        if (fragment == null) {
            fragment = getFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * Asks for both location permissions at once if either is missing. The inner call resolves to
     * the framework's requestPermissions(String[], int). Fine location is listed first, so
     * grantResults[0] in onRequestPermissionsResult reports that permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    void requestPermissions(Context c) {
        if ((ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ||
                (ContextCompat.checkSelfPermission(c,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {


            requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION },
                    MY_PERMISSION_ACCESS_COARSE_LOCATION);
        }
    }

    public void  checkLocation(final Activity a)
    {
        // Returns at once unless PrefStatic reports location as forced, so neither the dialog nor
        // the location updates below run in that case.
        if (!PrefStatic.isForcedLocation(a)) return;

        LocationManager lm = (LocationManager)a.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;

        // Any exception from the provider query leaves gpsEnabled false, which leads to the
        // disabled-location dialog.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        if(!gpsEnabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(a);
            dialog.setMessage(R.string.geolocation_disabled_message);
            dialog.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    //show system settings for location
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    a.startActivity(myIntent);

                }
            });
            dialog.setNegativeButton(R.string.exit, (paramDialogInterface, paramInt) -> {
                // finishAffinity needs API 16; below that, pressing exit only dismisses the
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    a.finishAffinity();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dialog.setOnDismissListener(dialog1 -> {
                });
            }
            AlertDialog alert = dialog.create();
            // Back presses and outside taps don't close the dialog, so the user has to choose
            // between opening settings and exiting.
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);
            alert.show();
        } else RunManager.get(getApplicationContext()).startLocationUpdates();
    }

    public void checkBluetooth(Activity a) {
        // Bluetooth

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Is Bluetooth supported on this device?
        if (mBluetoothAdapter != null) {

            // Is Bluetooth turned off?
            if (!mBluetoothAdapter.isEnabled()) {
                createDialogEnableBluetooth(a);
            }
        }
    }

    private void createDialogEnableBluetooth(Activity a) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setMessage(R.string.bluetooth_disabled_message);

        // Enabling goes through the system enable request, so the user's answer comes back to
        // onActivityResult under REQUEST_ENABLE_BT.
        dialog.setPositiveButton(R.string.enable_bluetooth, (paramDialogInterface, paramInt) -> {

            askEnableBluetooth();

        });
        dialog.setNegativeButton(R.string.exit, (paramDialogInterface, paramInt) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                a.finishAffinity();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.setOnDismissListener(dialog1 -> {
            });
        }
        AlertDialog alert = dialog.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This is the request code used by askEnableBluetooth().
        if (requestCode == IncludeFile.REQUEST_ENABLE_BT) {
            // If the user turned Bluetooth on, mService is stopped and rescheduled through
            // setServiceAlarm. If they declined, every activity in the task is closed on API 16+.
            switch (resultCode) {
                case RESULT_OK:

                    //Bluetooth Adapter is turned ON by user - restart the service
                    stopService(new Intent(this, mService.class));

                    mService.setServiceAlarm(this, true, 5000);

                    break;
                case RESULT_CANCELED:

                    //Bluetooth Adapter is not turned ON by user
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    private void askEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, IncludeFile.REQUEST_ENABLE_BT);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(getApplicationContext());
        }
        FragmentActivity act = this;

        // Posts both checks to the main thread 100 ms after this point. act is captured because
        // inside the anonymous Runnable, this would refer to the Runnable.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                checkLocation(act);
                checkBluetooth(act);
            }
        }, 100);

        checkLastAppVerOnCloud();

        // Location updates start on every resume, whatever checkLocation decides.
        RunManager.get(getApplicationContext()).startLocationUpdates();
    }


    boolean checkLastAppVerOnCloud()
    {
        Calendar c = Calendar.getInstance();
        Date dateNow = new Date(System.currentTimeMillis()); // current date

        c.setTime(dateNow);

        // Compares the stored week number with the current one. For example, if "14" is stored and
        // today formats as "15", the version request is sent and "15" is saved; later resumes in
        // the same week skip it.
        if (!PrefStatic.getLastDateCheckCloudAppVersion(this).equals(dateFormat.format(dateNow))) {


            // The mode is sent as the enum ordinal, so reordering Mode_Service_BlackBox changes
            // the number mServiceBlackBox receives.
            startService(new Intent(this, mServiceBlackBox.class).putExtra("MSG_MODE_SEND",
                    IncludeFile.Mode_Service_BlackBox.SERVICE_GET_APP_LAST_VERSION.ordinal()));

            PrefStatic.setLastDateCheckCloudAppVersion(this, dateFormat.format(dateNow));
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COARSE_LOCATION: {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // denied and shows the blocking dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    RunManager.get(getApplicationContext()).startLocationUpdates();
                } else {
                    // permission denied
                    Dialog alert = createDialog();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                    alert.show();

                }
            }
        }
    }

    /**
     * Builds the permission-denied dialog without showing it. Its only button closes every
     * activity in the task.
     */
    public Dialog createDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        return new AlertDialog.Builder(this)
                .setView(inflater.inflate(R.layout.dialog_location_permission_denied, null))
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ask_ok, new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishAffinity();
                    }

                }
                ).create();
    }

    /**
     * Supplies the fragment for R.id.fragmentContainer. It is called from onCreate after
     * setContentView, so subclasses can already look up views of their layout here.
     */
    protected abstract Fragment getFragment();

    /**
     * An overriding layout must contain R.id.fragmentContainer, because onCreate adds the fragment
     * there.
     */
    protected int getLayoutResId() {
        return R.layout.activity_one_panel;
    }
}
