package com.sydaro.tktpms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cloud.CloudServer;
import receiver.StandInReceiver;

/** Issue 7, jobs 6-8: pressure and temperature limits, trailers, system settings, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSystemTest {
    private static final CloudServer cloud = new CloudServer();

    static {
        // mServiceBlackBox reads its address once; the cloud's stand-in keeps it on this machine.
        try {
            System.setProperty("cloud.url", "http://127.0.0.1:" + cloud.start(0));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppHost host;
    private ActivityController<FragmentActivitySettingsNew> hubController;
    private Activity hub;

    /** Starts the app with the stand-in receiver (PIN, hardware version) and opens the settings hub. */
    private void start(Class<? extends Protocol> protocol, String pin, int hw) {
        host = new AppHost(protocol);
        CommandManager.reset(host.app); // a new start of the app, after an earlier test's
        host.receiver.pin = pin;
        host.receiver.hwVersion = hw;
        host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        assertTrue(waitFor(() -> mService.isConnected() && PrefStatic.getHwVersion(host.app) == hw && Truck.get(host.app).getAxleCount() == 2));
        hub = (hubController = Robolectric.buildActivity(FragmentActivitySettingsNew.class).setup()).get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private boolean waitFor(BooleanSupplier condition) {
        return host.waitFor(condition, 60000);
    }

    /** Taps the row and opens the activity it starts; the controller closes it as Android would. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(Activity from, int row) throws Exception {
        from.findViewById(row).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(Activity a) {
        return (T) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The mode that mServiceBlackBox was asked for (frames from the receiver start mServiceWork in between). */
    private int askedOfBlackBox() {
        Intent i;
        do i = shadowOf(host.app).getNextStartedService();
        while (i != null && !mServiceBlackBox.class.getName().equals(i.getComponent().getClassName()));
        assertNotNull(i);
        return i.getIntExtra("MSG_MODE_SEND", -1);
    }

    /** Job 6: units are saved at once; limits for all axles, then per axle, reach the receiver. */
    @Test
    public void pressureAndTemperatureLimits() throws Exception {
        start(ProtocolTK.class, "0000", 9);
        Activity pt = open(hub, R.id.rl_pressure_and_temperature).get();
        pt.findViewById(R.id.b_kPa).performClick();
        assertEquals(IncludeFile.PRESSURE_DIMENSIONS.KPA.ordinal(), PrefStatic.getPressureDim(pt));
        FragmentSettingsPressureTemperature f = fragment(pt);
        assertTrue(f.cb_for_all_axles.isChecked());
        f.al_min_pressure.get(0).setCurrentItem(80); // 800 kPa
        f.al_max_pressure.get(0).setCurrentItem(90); // 900 kPa
        f.al_max_temperature.get(0).setCurrentItem(90); // 90 C
        assertEquals("800", f.al_tv_pressure_min.get(0).getText().toString());
        f.bt_change_pressure.performClick();
        // in counts of 1400/512 kPa, even (the receiver keeps half)
        StandInReceiver.Unit truck = host.receiver.truck;
        assertTrue(waitFor(() -> Arrays.equals(truck.pMin, new int[]{292, 292}) && Arrays.equals(truck.pMax, new int[]{328, 328})
                && Arrays.equals(truck.tMax, new int[]{90, 90})));

        f.cb_for_all_axles.performClick();
        assertEquals(2, f.al_max_temperature.size());
        f.al_max_temperature.get(1).setCurrentItem(70);
        f.bt_change_pressure.performClick();
        assertTrue(waitFor(() -> Arrays.equals(truck.tMax, new int[]{90, 70})));
        assertArrayEquals(new int[]{292, 292}, truck.pMin);
    }

    /** The limits need the right PIN; entering it (SetPin) opens the gate. */
    @Test
    public void limitsWaitForTheRightPin() throws Exception {
        start(ProtocolTK.class, "1234", 9);
        assertFalse(PrefStatic.getRightPinCode(hub));
        Activity pt = open(hub, R.id.rl_pressure_and_temperature).get();
        FragmentSettingsPressureTemperature f = fragment(pt);
        f.al_max_temperature.get(0).setCurrentItem(95);
        f.bt_change_pressure.performClick();
        assertEquals(pt.getString(R.string.setRightPinCode), ShadowToast.getTextOfLatestToast());

        Activity system = open(hub, R.id.rl_system_settings).get();
        Activity setPin = open(system, R.id.rl_set_pin).get();
        ((TextView) setPin.findViewById(R.id.et_set_pin)).setText("1234");
        setPin.findViewById(R.id.rl_set_pin_code_admin).performClick();
        assertTrue(waitFor(() -> PrefStatic.getRightPinCode(host.app)));
        assertEquals(80, host.receiver.truck.tMax[0]); // the refused limits never went out
        f.bt_change_pressure.performClick();
        assertTrue(waitFor(() -> host.receiver.truck.tMax[0] == 95));
    }

    /** Job 7 over ProtocolTK2: a trailer heard for trailer 1 is found and picked for trailer 2 (id, name, MAC); trailer 3 has no commands there; name edit. */
    @Test
    public void trailersOverTK2() throws Exception {
        start(ProtocolTK2.class, "0000", 12);
        StandInReceiver.Unit t2 = host.receiver.addTrailer(0x0102, "AA:BB:CC:DD:EE:01",
                PrefStatic.convertTrailerNameToLong("TRAILER2", 8), PrefStatic.convertTrailerNameToLong("NORTH", 8), 0, 1);
        host.receiver.startReadings(500);
        // heard first while searching for trailer 1, it is still found for trailer 2
        ActivityController<Activity> tr1 = open(hub, R.id.rl_trailer_settings);
        tr1.get().findViewById(R.id.ib_button_scan_trailer).performClick();
        ListView list1 = tr1.get().findViewById(R.id.lv_new_trailers);
        assertTrue(waitFor(() -> list1.getCount() == 1));
        tr1.pause().stop().destroy();
        Activity tr = open(hub, R.id.rl_trailer2_settings).get();
        tr.findViewById(R.id.cb_trailer).performClick();
        assertTrue(waitFor(() -> PrefStatic.getTrailer2Connect(host.app)));
        tr.findViewById(R.id.ib_button_scan_trailer).performClick();
        ListView list = tr.findViewById(R.id.lv_new_trailers);
        assertTrue(waitFor(() -> list.getCount() == 1));
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("name: TRAILER2NORTH"));
        list.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> "AA:BB:CC:DD:EE:01".equalsIgnoreCase(PrefStatic.getTrailer2Mac(host.app))
                && host.receiver.slot[1][1] == 0));
        assertSame(t2, host.receiver.connected[1]);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x01}, t2.mac);
        assertEquals("TRAILER2NORTH", PrefStatic.getTrailer2NameConnected(host.app));

        // trailer 3: the receiver reports one; picking it must not connect it as trailer 2
        host.receiver.addTrailer(0x0203, "AA:BB:CC:DD:EE:02", PrefStatic.convertTrailerNameToLong("THIRD", 8), 0, 0);
        Activity tr3 = open(hub, R.id.rl_trailer3_settings).get();
        tr3.findViewById(R.id.ib_button_scan_trailer).performClick();
        host.receiver.slot[2][1] = 1;
        ListView list3 = tr3.findViewById(R.id.lv_new_trailers);
        assertTrue(waitFor(() -> list3.getCount() == 2)); // trailer 2 is heard too
        list3.performItemClick(null, list3.getAdapter().getItem(0).toString().startsWith("name: THIRD") ? 0 : 1, 0);
        host.receiver.slot[2][1] = 0;

        ActivityController<Activity> edit = open(hub, R.id.rl_trailer_name_edit2);
        ((TextView) edit.get().findViewById(R.id.et_trailer_name)).setText("AB-12");
        edit.pause().stop().destroy();
        assertTrue(waitFor(() -> PrefStatic.getTrailerName(host.app).equals("AB-12")));
        assertSame(t2, host.receiver.connected[1]);
    }

    /** Job 7 over ProtocolTK with a receiver before version 4: one trailer, found by number; its number edited. */
    @Test
    public void trailerOverTKVersion3() throws Exception {
        start(ProtocolTK.class, "0000", 3);
        StandInReceiver.Unit t = host.receiver.addTrailer(0x12345, "AA:BB:CC:DD:EE:03", 0, 0, 0, 1);
        host.receiver.startReadings(500);
        Activity tr = open(hub, R.id.rl_trailer_settings).get();
        tr.findViewById(R.id.cb_trailer).performClick();
        assertTrue(waitFor(() -> host.receiver.slot[0][0] == 1));
        tr.findViewById(R.id.ib_button_scan_trailer).performClick();
        ListView list = tr.findViewById(R.id.lv_new_trailers);
        assertTrue(waitFor(() -> list.getCount() == 1));
        // stopped and searched again: the last search's rows go, the trailer is listed when heard again
        tr.findViewById(R.id.pb_update_trailer).performClick();
        assertTrue(waitFor(() -> host.receiver.slot[0][1] == 0));
        tr.findViewById(R.id.ib_button_scan_trailer).performClick();
        assertEquals(0, list.getCount());
        assertTrue(waitFor(() -> list.getCount() == 1));
        list.performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> text(tr, R.id.tv_trailer_name).equals("12345") && host.receiver.slot[0][1] == 0));
        assertSame(t, host.receiver.connected[0]);

        ActivityController<Activity> edit = open(hub, R.id.rl_trailer_name_edit2);
        TextView name = edit.get().findViewById(R.id.et_trailer_name);
        name.setText("AB1");
        assertEquals("", name.getText().toString()); // digits only before version 4
        name.setText("678901");
        edit.pause().stop().destroy();
        assertTrue(waitFor(() -> PrefStatic.getTrailerName(host.app).equals("67890")));
        assertEquals("067890", host.receiver.trailerNumber);
    }

    /** Job 8: check boxes, pending measurements and upload, versions, message us, receiver update, driver. */
    @Test
    public void systemSettings() throws Exception {
        start(ProtocolTK.class, "0000", 9);
        Activity system = open(hub, R.id.rl_system_settings).get();
        int[] boxes = {R.id.cb_background_work, R.id.cb_cloud_work, R.id.cb_notification_enable, R.id.cb_keep_screen_on_enable,
                R.id.cb_scroll_enable, R.id.cb_display_battery, R.id.cb_force_location_enable, R.id.cb_vertical_mode};
        List<Predicate<Context>> prefs = Arrays.asList(PrefStatic::isBackgroundService, PrefStatic::isCloudService,
                PrefStatic::isNotificationEnable, PrefStatic::isKeepScreenOn, PrefStatic::isScroll, PrefStatic::isDisplayBattery,
                PrefStatic::isForcedLocation, PrefStatic::isVerticalMode);
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = system.findViewById(boxes[i]);
            for (int k = 0; k < 2; k++) {
                box.performClick();
                assertEquals(system.getResources().getResourceEntryName(boxes[i]), box.isChecked(), prefs.get(i).test(host.app));
            }
        }
        host.pump();

        int pending = DBHelper.getInstance(host.app).getNewMeasurement().getCount();
        assertTrue(pending > 0);
        assertEquals(Integer.toString(pending), text(system, R.id.tv_count_new_data));
        system.findViewById(R.id.rl_update_new_pkg).performClick();
        assertEquals(IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_DATA.ordinal(), askedOfBlackBox());
        system.findViewById(R.id.rl_update_hw).performClick();
        assertEquals(IncludeFile.Mode_Service_BlackBox.SERVICE_CHECK_UPDATES.ordinal(), askedOfBlackBox());

        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName, text(system, R.id.tv_apk_version));
        assertEquals("v1.9", text(system, R.id.tv_hw_version));
        system.findViewById(R.id.rl_message_us).performClick();
        Intent mail = shadowOf(system).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(AppHost.MAC, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // driver name and phone: both are needed
        ActivityController<Activity> web = open(system, R.id.rl_web_service);
        ((TextView) web.get().findViewById(R.id.et_web_service_name)).setText("Ivan");
        web.pause().stop().destroy();
        assertEquals("", PrefStatic.getDriverName(host.app));
        web = open(system, R.id.rl_web_service);
        ((TextView) web.get().findViewById(R.id.et_web_service_name)).setText("Ivan");
        ((TextView) web.get().findViewById(R.id.et_web_service_phone)).setText("+100200");
        web.pause().stop().destroy();
        assertEquals("Ivan", PrefStatic.getDriverName(host.app));
        assertEquals("+100200", PrefStatic.getDriverPhone(host.app));
        assertEquals(IncludeFile.Mode_Service_BlackBox.SERVICE_CHANGE_DRIVER_NAME.ordinal(), askedOfBlackBox());
    }

    /** Job 8: change PIN, 157/751 and the engineering menu, reset, service firmware code 117. */
    @Test
    public void pinEngineeringMenuAndServiceFirmware() throws Exception {
        start(ProtocolTK.class, "0000", 9);
        Activity system = open(hub, R.id.rl_system_settings).get();
        assertFalse(system.findViewById(R.id.rl_remove_measures).isShown());
        for (String code : new String[]{"4321", "157"}) {
            ActivityController<Activity> change = open(system, R.id.rl_change_pin);
            ((TextView) change.get().findViewById(R.id.et_change_pin)).setText(code);
            change.get().findViewById(R.id.lt_easter_egg).performClick();
            change.pause().stop().destroy();
        }
        assertTrue(waitFor(() -> host.receiver.pin.equals("4321")));
        assertTrue(PrefStatic.isEasterEgg(host.app));
        open(system, R.id.rl_reset_pin).get().findViewById(R.id.rl_reset_pin_code).performClick();
        assertTrue(waitFor(() -> host.receiver.pin.equals("0000")));

        system = open(hub, R.id.rl_system_settings).get();
        assertTrue(system.findViewById(R.id.rl_remove_measures).isShown());
        // sensor ids: kept for the e-mail (the hub's job), then put back to a receiver that lost them
        hubController.pause().stop().destroy(); // under Robolectric its receiver gets no activity to start the e-mail from
        system.findViewById(R.id.rl_send_id_to_email).performClick();
        assertTrue(waitFor(() -> DBHelper.getInstance(host.app).getSensorIds(AppHost.MAC).getCount() == 6));
        for (StandInReceiver.Tyre t : host.receiver.truck.tyres) t.id = 0;
        system.findViewById(R.id.rl_put_id_to_receiver).performClick();
        StandInReceiver.Tyre[] tyres = host.receiver.truck.tyres;
        assertTrue(waitFor(() -> tyres[0].id == 0x0A000001 && tyres[5].id == 0x0A000006));

        system.findViewById(R.id.rl_remove_measures).performClick();
        assertEquals(0, DBHelper.getInstance(host.app).getNewMeasurement().getCount());
        system.findViewById(R.id.rl_get_receiver_id).performClick();
        assertEquals(IncludeFile.Mode_Service_BlackBox.SERVICE_GET_RECEIVER_ID.ordinal(), askedOfBlackBox());

        Activity debug = open(Robolectric.buildActivity(FragmentActivitySettingsNew.class).setup().get(), R.id.rl_dbg).get();
        assertTrue(debug instanceof ActivityDebug);

        system.findViewById(R.id.rl_service_fw).performClick();
        host.pump();
        TextView code = system.findViewById(R.id.et_service_uf);
        code.setText("116");
        system.findViewById(R.id.b_service_fw).performClick();
        assertEquals("Incorrect update code, try again", text(system, R.id.tv_update_firmware));
        code.setText("117");
        host.receiver.garbledBlock = 26; // the last block is refused once and sent again
        system.findViewById(R.id.b_service_fw).performClick();
        assertTrue(waitFor(() -> host.receiver.fwVersion == 2));
        assertEquals(27, host.receiver.flashBlocks); // 1404 hex digits in blocks of 52
    }

    /** Job 8 over ProtocolTK2: the receiver id from the cloud goes to the receiver; code 117, then the cloud's firmware, flash through the queue. */
    @Test
    public void receiverIdAndServiceFirmwareOverTK2() throws Exception {
        start(ProtocolTK2.class, "0000", 9);
        PrefStatic.setEasterEgg(host.app, true);
        Activity system = open(hub, R.id.rl_system_settings).get();
        system.findViewById(R.id.rl_get_receiver_id).performClick();
        assertTrue(waitFor(() -> host.receiver.receiverId == 1)); // the cloud's first id

        system.findViewById(R.id.rl_service_fw).performClick();
        host.pump();
        ((TextView) system.findViewById(R.id.et_service_uf)).setText("117");
        system.findViewById(R.id.b_service_fw).performClick();
        assertTrue(waitFor(() -> host.receiver.fwVersion == 2));
        assertEquals(26, host.receiver.flashBlocks); // 1404 hex digits in blocks of 54

        // then the cloud's newer firmware, the second flash of this run: again in blocks of 54
        String hex = "";
        for (int i = 0; i < 28 * 54 / 2; i++) hex += String.format("%02x", i & 0xff);
        cloud.setFirmwareTK2(10, hex);
        system.findViewById(R.id.rl_update_hw).performClick();
        Activity offer = started(UpdateFirmwareDialogActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> host.receiver.fwVersion == 3));
        assertEquals(28, host.receiver.flashBlocks);
        assertTrue(offer.isFinishing());
    }

    /** Waits for the app to start an activity of this class (a service starts it) and opens it as Android would. */
    private <T extends Activity> T started(Class<T> cls) {
        Intent[] i = {null};
        assertTrue(cls.getSimpleName(), waitFor(() -> {
            for (Intent n; i[0] == null && (n = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                if (n.getComponent() != null && n.getComponent().getClassName().equals(cls.getName())) i[0] = n;
            }
            return i[0] != null;
        }));
        return Robolectric.buildActivity(cls, i[0]).setup().get();
    }
}
