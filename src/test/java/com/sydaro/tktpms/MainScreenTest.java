/*
 * Robolectric tests that start the app from ActivitySplashScreen and check the screen it hands
 * over to: its two fragments, the mute, settings and connect buttons, the 30-second tyre info
 * request, the confirmation on back, the driver data dialog, the location and Bluetooth prompts
 * and the rate prompt. Each test calls open, which builds an AppHost for the chosen protocol class
 * and sets the shadow Bluetooth adapter before the splash screen runs, since the prompts depend on
 * that state. Helpers read what the UI shows: a view's background resource, broadcast message
 * codes, the dialog showing a given message and visible text anywhere in a view tree. tearDown
 * stops the host's receiver readings and then the host.
 */
package com.sydaro.tktpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The main screen's own jobs, each from the launcher (ActivitySplashScreen opens FragmentActivityTiresScheme). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The one Robolectric application that PrefStatic, the shadows and the string lookups all
     * share; host stays null until open runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true"); // a resumed activity's window is visible
        // A filled name and phone let the launcher go on to the main screen;
        // driverDataDialogNeedsNameAndPhone blanks both and gets CollectDriverDataDialogActivity
        // instead.
        PrefStatic.setDriverName(app, "Ivan");
        PrefStatic.setDriverPhone(app, "+100");
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before open assigns host.
        if (host != null) { host.receiver.stopReadings(); host.stop(); }
    }

    /**
     * The adapter state must be set before the splash screen is built, because the main screen
     * checks Bluetooth as it resumes; host.next takes the splash screen and returns the activity
     * it goes on to.
     */
    private Activity open(Class<? extends Protocol> protocol, boolean bluetoothOn) {
        host = new AppHost(protocol);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
    }

    /**
     * Waits until the link service reports a connection and a hardware version above zero has been
     * stored, so the tests that need it start from a connected receiver.
     */
    private Activity openConnected() {
        Activity main = open(ProtocolTK.class, true);
        assertTrue(host.waitFor(() -> mService.isConnected() && PrefStatic.getHwVersion(app) > 0, 30000)); // connected, info read
        return main;
    }

    /**
     * Icons change by swapping the background drawable, so the resource it was created from tells
     * states apart, such as sound_checked and sound_unchecked.
     */
    private static int resId(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Looks at every broadcast recorded since the last clear; an intent without a "MESSAGE" extra
     * reads as 0, so a message code of 0 would also match such intents.
     */
    private boolean broadcast(int message) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("MESSAGE", 0) == message);
    }

    /**
     * Returns null when no showing AlertDialog has the resource's text as its message, which the
     * waitFor conditions rely on; String.valueOf turns a missing message into "null" instead of
     * throwing.
     */
    private AlertDialog shown(int message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        return null;
    }

    /**
     * Idling the main looper runs the button's listener and anything it posts before the caller
     * asserts.
     */
    private void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; isShown requires
     * the view and all its ancestors to be visible.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void launcherOpensToolsAndSchemeWithLiveReadings() {
        Activity main = open(ProtocolTK.class, true);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.fragmentContainer) instanceof FragmentTools);
        assertTrue(fm.findFragmentById(R.id.fragmentSecondContainer) instanceof FragmentTiresSchemeV2);
        for (int id : new int[]{R.id.b_mute, R.id.b_settings, R.id.b_connect}) assertTrue(main.findViewById(id).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no prompt: Bluetooth on, no rate data, location not forced

        // Truck tyre 0 gets raw pressure 400 and 37 degrees, so once readings flow the scheme must
        // show "37°".
        host.receiver.setReading(0, 0, 400, 37);
        host.receiver.startReadings(500);
        assertTrue(host.waitFor(() -> shows(main.getWindow().getDecorView(), "37°"), 30000));
        assertTrue(host.waitFor(() -> resId(main.findViewById(R.id.b_connect)) == R.drawable.connect_en, 5000));
        TextView pressure = main.findViewById(R.id.pressureValue);
        // While the link is up the pressure text is drawn in #bbff00; after the drop the test
        // waits for #bebebe.
        assertEquals(Color.parseColor("#bbff00"), pressure.getCurrentTextColor());
        // the link drops: the scheme greys out
        host.receiver.drop();
        assertTrue(host.waitFor(() -> pressure.getCurrentTextColor() == Color.parseColor("#bebebe"), 20000));
    }

    @Test
    public void muteFlipsAlarmSettingAndIconAndTellsTheLinkService() {
        Activity main = openConnected();
        View mute = main.findViewById(R.id.b_mute);
        // The alarm starts enabled, so the first click turns it off and the second turns it back
        // on.
        assertEquals(R.drawable.sound_checked, resId(mute));
        // Clearing before each click means only the broadcast caused by that click can satisfy the
        // next wait; 28 follows muting and 27 follows unmuting.
        shadowOf(app).clearBroadcastIntents();
        mute.performClick();
        assertFalse(PrefStatic.getAlarmEnable(app));
        assertEquals(R.drawable.sound_unchecked, resId(mute));
        assertTrue(host.waitFor(() -> broadcast(28), 10000)); // mService.mute(false)
        shadowOf(app).clearBroadcastIntents();
        mute.performClick();
        assertTrue(PrefStatic.getAlarmEnable(app));
        assertEquals(R.drawable.sound_checked, resId(mute));
        assertTrue(host.waitFor(() -> broadcast(27), 10000));
    }

    @Test
    public void settingsButtonAndOptionsMenuOpenTheirScreens() {
        Activity main = open(ProtocolTK.class, true);
        main.findViewById(R.id.b_settings).performClick();
        // The settings button starts FragmentActivitySettingsNew, which host.next returns; the two
        // menu items are then checked through the started-activity queue.
        assertTrue(host.next(main) instanceof FragmentActivitySettingsNew);
        Menu menu = shadowOf(main).getOptionsMenu(); // menu_tbr
        // onMenuItemSelected returns true when the item is handled.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settingsMenu)));
        assertEquals(FragmentActivitySettingsNew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.sensorLearn)));
        assertEquals(FragmentActivityLearnSensors.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void every30SecondsTheChronometerAsksTheTyreInfo() {
        // ProtocolTK2 is used because the test waits for PrefStatic.isTK2 and for the tyre list
        // before changing the receiver's brand data.
        open(ProtocolTK2.class, true);
        assertTrue(host.waitFor(() -> mService.isConnected() && PrefStatic.isTK2(app) && Truck.get(app).getTireCount() > 0, 30000));
        host.receiver.truck.tyres[0].info[0] = new byte[9]; // the brand the receiver holds for tyre 0
        // The condition never holds, so this only lets the host run for its whole time limit; the
        // result is ignored.
        host.waitFor(() -> false, 1000);
        assertEquals("", Truck.get(app).getTires().get(0).getBrand()); // not asked yet
        // Moving the main looper clock 31 seconds ahead passes the 30-second tick, which makes the
        // app ask for the tyre info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The nine zero bytes set on the receiver come back as the brand "000000000000".
        assertTrue(host.waitFor(() -> "000000000000".equals(Truck.get(app).getTires().get(0).getBrand()), 20000));
    }

    @Test
    public void backAsksBeforeLeaving() {
        Activity main = open(ProtocolTK.class, true);
        // The same ACTION_DOWN back event is sent twice: the first dialog is dismissed with the
        // negative button, the second is confirmed.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning), shadowOf(ask).getTitle().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        // The second back press shows a new dialog, so the latest one is looked up again; only the
        // positive button finishes the screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void driverDataDialogNeedsNameAndPhone() {
        // With both fields blank, the activity that comes after the main screen is the driver data
        // dialog.
        PrefStatic.setDriverName(app, "");
        PrefStatic.setDriverPhone(app, "");
        Activity main = open(ProtocolTK.class, true), driver = host.next(main);
        assertTrue(driver instanceof CollectDriverDataDialogActivity);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = d.findViewById(R.id.et_web_service_name), phone = d.findViewById(R.id.et_web_service_phone);
        // Each pair leaves one field empty; the positive button must keep the dialog open and
        // store nothing.
        for (String[] np : new String[][]{{"Ivan", ""}, {"", "+100"}}) {
            name.setText(np[0]);
            phone.setText(np[1]);
            click(d, DialogInterface.BUTTON_POSITIVE);
            assertTrue(d.isShowing());
            assertEquals("", PrefStatic.getDriverName(app));
        }
        // The phone field still holds "+100" from the last pass of the loop, so setting the name
        // completes the pair.
        name.setText("Ivan");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertTrue(driver.isFinishing());
        assertEquals("Ivan", PrefStatic.getDriverName(app));
        assertEquals("+100", PrefStatic.getDriverPhone(app));
        // Drains the started services looking for mServiceBlackBox with
        // SERVICE_CHANGE_DRIVER_NAME's ordinal; the default of -1 matches no ordinal.
        boolean sent = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            sent |= i.getComponent().getClassName().equals(mServiceBlackBox.class.getName())
                    && i.getIntExtra("MSG_MODE_SEND", -1) == IncludeFile.Mode_Service_BlackBox.SERVICE_CHANGE_DRIVER_NAME.ordinal();
        assertTrue(sent);
    }

    @Test
    public void resumeAsksLocationPermissionAndPromptsForGpsAndBluetooth() {
        // Forced location with GPS off and Bluetooth off makes the screen request fine location
        // and show both prompts together.
        PrefStatic.setForcedLocation(app, true);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity main = open(ProtocolTK.class, false);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(host.waitFor(() -> shown(R.string.geolocation_disabled_message) != null && shown(R.string.bluetooth_disabled_message) != null, 5000));
        click(shown(R.string.geolocation_disabled_message), DialogInterface.BUTTON_POSITIVE);
        // The positive button of the geolocation prompt opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        click(shown(R.string.bluetooth_disabled_message), DialogInterface.BUTTON_NEGATIVE); // exit
        assertTrue(main.isFinishing());
    }

    @Test
    public void enablingBluetoothFromThePromptStartsTheLink() {
        Activity main = open(ProtocolTK.class, false);
        assertTrue(host.waitFor(() -> shown(R.string.bluetooth_disabled_message) != null, 5000));
        click(shown(R.string.bluetooth_disabled_message), DialogInterface.BUTTON_POSITIVE);
        // The positive button of the Bluetooth prompt asks Android to turn Bluetooth on and waits
        // for the result.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // the user turns Bluetooth on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is turned on before RESULT_OK is delivered, so the screen stays open and the
        // link connects.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        assertTrue(host.waitFor(mService::isConnected, 30000));
    }

    @Test
    public void ratePromptWhenEnoughData() {
        // With this flag set, the rate library's dialog appears as soon as the main screen opens.
        PrefStatic.setEnoughDataForRate(app, true);
        open(ProtocolTK.class, true);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(app.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
    }
}
