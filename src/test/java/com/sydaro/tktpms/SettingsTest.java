package com.sydaro.tktpms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;

/** The settings hub and the screens it opens (issue 7, jobs 1-5 and 9), against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int WAIT = 60000;
    private AppHost host;
    private Activity main, hub;

    /** Opens the app from its launcher, waits for the receiver's info and opens the hub from the main screen. */
    private void open(Class<? extends Protocol> protocol, int hwVersion, int workMode) {
        open(protocol, hwVersion, workMode, "0000");
    }

    private void open(Class<? extends Protocol> protocol, int hwVersion, int workMode, String receiverPin) {
        host(protocol);
        host.receiver.pin = receiverPin;
        host.receiver.hwVersion = hwVersion;
        host.receiver.workMode = workMode;
        main = host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        assertTrue(host.waitFor(() -> mService.isConnected() && PrefStatic.getWorkMode(host.app) == workMode
                && Truck.get(host.app).getAxleCount() == host.receiver.truck.axles.length, WAIT));
        hub = click(main, R.id.b_settings).get();
    }

    private void host(Class<? extends Protocol> protocol) {
        host = new AppHost(protocol);
        CommandManager.reset(host.app); // as in a new process: no protocol left from the previous test
        // location was granted at an earlier start (while its request is open, Android refuses any other)
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Clicks a row and opens the activity it starts, as Android would. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> click(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the screen's back row; Android then destroys the finished screen. */
    private void back(ActivityController<Activity> c, int id) {
        c.get().findViewById(id).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /** The next activity started with this action (the screens also ask Android for permissions). */
    private Intent started(String action) {
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    private boolean shows(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** Job 1: header texts, trailer rows by hardware version, the sensor ids by e-mail (MESSAGE 29). */
    @Test
    public void hubShowsReceiverState() {
        open(ProtocolTK.class, 12, 1);
        assertEquals("TPMS", text(hub, R.id.tv_bt_device_name));
        assertEquals("Truck", text(hub, R.id.tv_work_mode));
        assertTrue(shows(hub, R.id.rl_trailer_settings) && shows(hub, R.id.rl_trailer2_settings) && shows(hub, R.id.rl_trailer3_settings));
        assertEquals("Not selected", text(hub, R.id.tv_trailer3_connect_disconnect));
        assertFalse(shows(hub, R.id.ll_axle_trailer_settings));

        // the engineering menu's "send sensor ids": the receiver's ids come back and the hub opens the e-mail chooser
        PrefStatic.setEasterEgg(host.app, true);
        // Android hands the hub's receiver the hub as its context (Robolectric hands it the sender's)
        FragmentSettings f = (FragmentSettings) ((FragmentActivity) hub).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        BroadcastReceiver r = f.mReceiver;
        hub.unregisterReceiver(r);
        hub.registerReceiver(f.mReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { r.onReceive(hub, i); }
        }, new IntentFilter("com.sydaro.tktpms"));
        click(hub, R.id.rl_system_settings).get().findViewById(R.id.rl_send_id_to_email).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue(host.waitFor(() -> (chooser[0] = started(Intent.ACTION_CHOOSER)) != null, WAIT));
        String body = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(AppHost.MAC + "\r\nTPMS\r\n\r\n0A000001\t0A000002\t0A000003\t0A000004\t0A000005\t0A000006\t", body);
    }

    /** Jobs 1 and 4 over ProtocolTK: an old receiver (hardware 3) as retransmitter; choosing truck sends setWorkMode and the reply redraws the hub.
     * The back row leaves the hidden keyboard hidden. */
    @Test
    public void workModeTk() {
        open(ProtocolTK.class, 3, 3);
        assertEquals("Retransmitter", text(hub, R.id.tv_work_mode));
        assertFalse(shows(hub, R.id.ll_axle_settings) || shows(hub, R.id.ll_learning));
        ActivityController<Activity> mode = click(hub, R.id.rl_work_mode);
        assertFalse(shows(mode.get(), R.id.rl_trailer2) || shows(mode.get(), R.id.rl_trailer3));
        mode.get().findViewById(R.id.rl_truck).performClick();
        back(mode, R.id.rl_setting_mode_back);
        assertFalse(shadowOf((InputMethodManager) hub.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertTrue(host.waitFor(() -> "Truck".equals(text(hub, R.id.tv_work_mode)), WAIT));
        assertEquals(1, host.receiver.workMode);
        assertTrue(shows(hub, R.id.rl_trailer_settings) && shows(hub, R.id.ll_learning));
        assertFalse(shows(hub, R.id.rl_trailer2_settings) || shows(hub, R.id.rl_trailer3_settings));
    }

    /** Jobs 1 and 4 over ProtocolTK2: trailer 3 mode, then the trailer name in the header (MESSAGE 10). */
    @Test
    public void workModeTk2() {
        open(ProtocolTK2.class, 9, 1);
        ActivityController<Activity> mode = click(hub, R.id.rl_work_mode);
        mode.get().findViewById(R.id.rl_trailer3).performClick();
        back(mode, R.id.rl_setting_mode_back);
        assertTrue(host.waitFor(() -> "Trailer 3".equals(text(hub, R.id.tv_work_mode)), WAIT));
        assertEquals(5, host.receiver.workMode);
        assertTrue(shows(hub, R.id.ll_axle_trailer_settings));
        assertFalse(shows(hub, R.id.ll_axle_settings));

        ActivityController<Activity> name = click(hub, R.id.rl_trailer_name_edit2);
        ((EditText) name.get().findViewById(R.id.et_trailer_name)).setText("TRL-7");
        back(name, R.id.rl_trailer_name_edit_back);
        assertTrue(host.waitFor(() -> "TRL-7".equals(text(hub, R.id.tv_trailer_name)), WAIT));
    }

    /** Jobs 4 and 5: the receiver's PIN is not the app's, so neither the work mode nor the axles are sent. */
    @Test
    public void wrongPinSendsNothing() {
        open(ProtocolTK.class, 9, 1, "1234");
        assertFalse(PrefStatic.getRightPinCode(host.app));
        ActivityController<Activity> mode = click(hub, R.id.rl_work_mode);
        mode.get().findViewById(R.id.rl_trailer).performClick();
        back(mode, R.id.rl_setting_mode_back);
        assertNothingSent();
        ActivityController<Activity> axles = click(hub, R.id.rl_axle_editor);
        axles.get().findViewById(R.id.b_axle_count_4).performClick();
        back(axles, R.id.rl_axle_editor_back);
        assertNothingSent();
    }

    private void assertNothingSent() {
        assertEquals("Enter the right PIN code in System settings first", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) assertFalse(i.hasExtra("SENSOR_COMMAND"));
    }

    /** Job 2, classic Bluetooth: discovery lists unbonded 00:0E:0E devices; a pick bonds the device of its row (after a
     * second scan too), stores it and restarts the link; picking the paired receiver connects to it again. */
    @Test
    public void bluetoothDiscovery() {
        open(ProtocolTK.class, 9, 1);
        Activity s = click(hub, R.id.rlSettingsBt).get();
        assertEquals("Connected", text(s, R.id.tv_connection_status));
        ListView paired = s.findViewById(R.id.paired_devices), found = s.findViewById(R.id.new_devices);
        assertEquals("TPMS (" + AppHost.MAC + ")", paired.getItemAtPosition(0));
        BluetoothDevice x = device("00:0E:0E:00:00:02", "TPMS-X"), y = device("00:0E:0E:00:00:03", "TPMS-Y");
        scan(s, x, device("00:11:22:33:44:55", "PHONE"), host.device);
        assertEquals(1, found.getCount());
        assertEquals("TPMS-X (00:0E:0E:00:00:02)", found.getItemAtPosition(0));
        scan(s, y);
        int oldId = PrefStatic.getReceiverMacID(host.app);
        pick(found, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, y.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, x.getBondState());
        assertEquals("00:0E:0E:00:00:03", PrefStatic.getReceiverMac(host.app));
        assertEquals("TPMS-Y", PrefStatic.getHwName(host.app));
        assertEquals(new DataChopper(host.app, 0).getMac("00:0E:0E:00:00:03"), PrefStatic.getReceiverMacID(host.app));
        assertNotEquals(oldId, PrefStatic.getReceiverMacID(host.app));

        pick(paired, 0);
        relink();
        assertTrue(host.waitFor(() -> mService.isConnected() && "Connected".equals(text(s, R.id.tv_connection_status)), WAIT));
        assertEquals(AppHost.MAC, PrefStatic.getReceiverMac(host.app));
        assertEquals(oldId, PrefStatic.getReceiverMacID(host.app));
    }

    /** Job 2: tapping the "none paired" or "none found" row keeps the stored receiver and its link. */
    @Test
    public void bluetoothPlaceholdersDoNothing() {
        open(ProtocolTK.class, 9, 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        Activity s = click(hub, R.id.rlSettingsBt).get();
        ListView paired = s.findViewById(R.id.paired_devices), found = s.findViewById(R.id.new_devices);
        scan(s);
        assertEquals("No paired devices", paired.getItemAtPosition(0));
        assertEquals("No devices found", found.getItemAtPosition(0));
        pick(paired, 0);
        pick(found, 0);
        assertEquals(AppHost.MAC, PrefStatic.getReceiverMac(host.app));
        assertEquals("TPMS", PrefStatic.getHwName(host.app));
        assertNull(shadowOf(host.app).getNextStoppedService());
    }

    /** Jobs 1 and 2 on a phone with BLE, no link yet: the hub hides the receiver's rows; the scan reports through leScanCallback; a pick stores the device and arms mServiceBLE;
     * leaving the screen during a scan ends it. */
    @Test
    public void bluetoothLeScan() {
        host(ProtocolTK.class);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        main = host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        hub = click(main, R.id.b_settings).get();
        // no link to a receiver yet: the hub hides what needs one
        assertFalse(shows(hub, R.id.groupParameters) || shows(hub, R.id.groupAxleFormula) || shows(hub, R.id.groupSensorLearning));
        assertTrue(shows(hub, R.id.rlSettingsBt) && shows(hub, R.id.rl_system_settings));
        ActivityController<Activity> bt = click(hub, R.id.rlSettingsBt);
        Activity s = bt.get();
        assertFalse(shows(s, R.id.paired_devices));
        s.findViewById(R.id.ib_button_scan).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("00:0E:0E:00:00:02", "TPMS-B"), -60, new byte[0]);
        host.pump();
        ListView found = s.findViewById(R.id.new_devices);
        assertEquals("TPMS-B\n00:0E:0E:00:00:02", found.getItemAtPosition(0));
        pick(found, 0);
        assertEquals("00:0E:0E:00:00:02", PrefStatic.getReceiverMac(host.app));
        assertEquals("TPMS-B", PrefStatic.getHwName(host.app));
        assertTrue(mServiceBLE.isServiceAlarmOn(host.app));

        // a new scan, left before anything is found; its ten seconds pass
        s.findViewById(R.id.ib_button_scan).performClick();
        back(bt, R.id.rl_blueTooth_connection_back);
        host.clock(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setCreatedBond(true);
        return d;
    }

    /** Taps scan; Android's discovery finds these devices and finishes. */
    private void scan(Activity s, BluetoothDevice... devices) {
        s.findViewById(R.id.ib_button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        for (BluetoothDevice d : devices) host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.pump();
    }

    private void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The restarted link service gets a new socket joined to the receiver. */
    private void relink() {
        host.receiver.drop();
        assertTrue(host.waitFor(() -> ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == null, WAIT));
        host.link();
    }

    /** Job 3 over ProtocolTK: only allowed characters are taken; leaving sends the new name; an empty name is refused. */
    @Test
    public void receiverNameTk() {
        open(ProtocolTK.class, 9, 1);
        Activity bt = click(hub, R.id.rlSettingsBt).get();
        ActivityController<Activity> edit = click(bt, R.id.rl_bt_name_edit);
        EditText name = edit.get().findViewById(R.id.et_bt_name);
        assertEquals("TPMS", name.getText().toString());
        name.getText().append(" ");
        assertTrue(shows(edit.get(), R.id.tv_err));
        name.getText().append("-2");
        assertFalse(shows(edit.get(), R.id.tv_err));
        back(edit, R.id.rl_blueTooth_change_name_back);
        assertEquals("Receiver name changed", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> "TPMS-2".equals(host.receiver.btName), WAIT));

        edit = click(bt, R.id.rl_bt_name_edit);
        ((EditText) edit.get().findViewById(R.id.et_bt_name)).setText("");
        back(edit, R.id.rl_blueTooth_change_name_back);
        assertEquals("The receiver name should not be empty", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) assertFalse(i.hasExtra("SENSOR_COMMAND"));
    }

    /** Job 3 over ProtocolTK2: the rename, then forget device clears the stored receiver and stops the link. */
    @Test
    public void receiverNameTk2() {
        open(ProtocolTK2.class, 9, 1);
        Activity bt = click(hub, R.id.rlSettingsBt).get();
        ActivityController<Activity> edit = click(bt, R.id.rl_bt_name_edit);
        ((EditText) edit.get().findViewById(R.id.et_bt_name)).setText("Cab_1");
        back(edit, R.id.rl_blueTooth_change_name_back);
        assertTrue(host.waitFor(() -> "Cab_1".equals(host.receiver.btName), WAIT));

        edit = click(bt, R.id.rl_bt_name_edit);
        edit.get().findViewById(R.id.rl_forget_device).performClick();
        assertEquals("Device forgotten", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        assertEquals("", PrefStatic.getReceiverMac(host.app));
        assertEquals(0, PrefStatic.getReceiverMacID(host.app));
        assertTrue(host.waitFor(() -> !mService.isServiceRunning(), WAIT));
    }

    /** Job 5 over ProtocolTK: three axles, the third double; the receiver's formula redraws the main scheme. Back to two
     * axles of the same types: the truck's tyre list drops the third axle's tyres. */
    @Test
    public void axleEditorTk() {
        axleEditor(ProtocolTK.class);
        ActivityController<Activity> axles = click(hub, R.id.rl_axle_editor);
        axles.get().findViewById(R.id.b_axle_count_2).performClick();
        back(axles, R.id.rl_axle_editor_back);
        assertTrue(host.waitFor(() -> host.receiver.truck.axles.length == 2 && count(main.getWindow().getDecorView(), R.id.pressureValue) == 8, WAIT));
        assertEquals(8, Truck.get(host.app).getTires().size());
    }

    /** Job 5 over ProtocolTK2. */
    @Test
    public void axleEditorTk2() {
        axleEditor(ProtocolTK2.class);
    }

    private void axleEditor(Class<? extends Protocol> protocol) {
        open(protocol, 9, 1);
        assertEquals(6, count(main.getWindow().getDecorView(), R.id.pressureValue));
        ActivityController<Activity> axles = click(hub, R.id.rl_axle_editor);
        Activity a = axles.get();
        assertTrue(shows(a, R.id.ll_1_1) && shows(a, R.id.ll_2_2) && !shows(a, R.id.ll_3_1) && !shows(a, R.id.ll_3_2));
        a.findViewById(R.id.b_axle_count_3).performClick();
        assertTrue(shows(a, R.id.ll_3_2)); // a new axle takes the last one's type
        a.findViewById(R.id.ll_1_1).performClick();
        assertTrue(shows(a, R.id.ll_1_2));
        back(axles, R.id.rl_axle_editor_back);
        assertTrue(host.waitFor(() -> host.receiver.truck.axles.length == 3 && count(main.getWindow().getDecorView(), R.id.pressureValue) == 12, WAIT));
        assertArrayEquals(new int[]{1, 1, 1}, host.receiver.truck.axles);
    }

    /** Job 9: the guide asks for storage, and after the grant copies the PDF and opens a viewer; without a viewer it says so. */
    @Test
    public void quickStartGuide() {
        open(ProtocolTK.class, 9, 1);
        hub.findViewById(R.id.rl_quick_start_guide).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(hub).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        File pdf = new File(Environment.getExternalStorageDirectory(), "quck_start_guide_eng.pdf");
        assertEquals(pdf.getPath(), view.getData().getPath());
        assertTrue(pdf.length() > 0);

        shadowOf(host.app).checkActivities(true);
        hub.findViewById(R.id.rl_quick_start_guide).performClick();
        assertEquals("NO Pdf Viewer", ShadowToast.getTextOfLatestToast());
    }

    static int count(View v, int id) {
        int n = v.getId() == id && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
        return n;
    }
}
