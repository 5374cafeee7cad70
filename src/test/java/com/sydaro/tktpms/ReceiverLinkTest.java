package com.sydaro.tktpms;

import static com.sydaro.tktpms.IncludeFile.serviceConnectionState.STATE_CONNECTED;
import static com.sydaro.tktpms.IncludeFile.serviceConnectionState.STATE_CONNECTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sydaro.tktpms.Simulations.LotsDataSimulation;
import com.sydaro.tktpms.Simulations.PunctureSimulation;
import com.sydaro.tktpms.Simulations.TemperatureRiseSimulation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.Supplier;

/** The link to the receiver: connecting (RFCOMM, BLE), live readings on the schemes, alarms, stored readings, simulations. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverLinkTest {
    private static final long WAIT = 40000;
    private static final int CONNECTING = STATE_CONNECTING.ordinal(), CONNECTED = STATE_CONNECTED.ordinal();
    private AppHost host;
    private FragmentActivity main;
    private FragmentTiresSchemeV2 scheme;

    @After
    public void stop() {
        host.stop();
    }

    /** Opens the app from its launcher as a user does: the main screen with the tools bar and the scheme. */
    private void open() {
        main = (FragmentActivity) host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        scheme = (FragmentTiresSchemeV2) main.getSupportFragmentManager().findFragmentById(R.id.fragmentSecondContainer);
    }

    private FragmentTools tools() {
        return (FragmentTools) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The receiver holds trailer 7 (two double axles) in slot 1 and takes its sensors. */
    private void trailerInSlot1() {
        host.receiver.connected[0] = host.receiver.addTrailer(7, "00:0E:0E:00:00:07", 0, 0, 1, 1);
        host.receiver.slot[0][0] = 1;
    }

    private static TextView view(STruck unit, int tyre, int id) {
        return (TextView) unit.getWheelLayouts().get(tyre).findViewById(id);
    }

    /** The truck (0) or trailer 1..3 as the main scheme draws it. */
    private STruck unit(int unit) {
        STrailerTrain t = scheme.trailerTrain;
        return unit == 0 ? t.getTruck() : unit == 1 ? t.getTrailer1() : unit == 2 ? t.getTrailer2() : t.getTrailer3();
    }

    /** Pressure and temperature that the main scheme shows for a tyre of the truck (0) or a trailer (1..3). */
    private String shows(int unit, int tyre) {
        STruck s = unit(unit);
        if (tyre >= s.getWheelLayouts().size()) return "";
        return view(s, tyre, R.id.pressureValue).getText() + " " + view(s, tyre, R.id.temperatureValue).getText();
    }

    private boolean alarmShown(int unit, int tyre) {
        TextView v = view(unit(unit), tyre, R.id.pressureValue);
        return v.getCurrentTextColor() == Color.parseColor("#FFFF1E1E") && v.getAnimation() != null;
    }

    /** Waits until what the app shows is as expected, then says what it shows. */
    private void await(String expected, Supplier<String> shown) {
        host.waitFor(() -> expected.equals(shown.get()), WAIT);
        assertEquals(expected, shown.get());
    }

    @Test
    public void classicLinkConnectsAndReconnectsAfterTheReceiverDropsIt() {
        host = new AppHost(ProtocolTK.class);
        open();
        FragmentTools tools = tools();
        assertEquals(CONNECTING, tools.connectStatus);
        assertTrue(host.waitFor(() -> tools.connectStatus == CONNECTED && shows(0, 1).equals("11.2 25°")
                && shadowOf(main.findViewById(R.id.b_connect).getBackground()).getCreatedFromResId() == R.drawable.connect_en, WAIT));
        assertTrue(mService.isConnected());

        host.receiver.drop();
        assertTrue(host.waitFor(() -> tools.connectStatus == CONNECTING && !mService.isConnected(), WAIT));
        host.link();
        host.receiver.setReading(0, 1, 350, 30);
        assertTrue(host.waitFor(() -> tools.connectStatus == CONNECTED && shows(0, 1).equals("9.8 30°"), WAIT));

        // the user asks for the sensor ids (system settings) and swipes the app away while the requests go out:
        // the restart that Android then runs connects anew, the requests left are dropped, nothing crashes
        Robolectric.buildActivity(FragmentActivitySettingsSystem.class).setup().get().findViewById(R.id.rl_send_id_to_email).performClick();
        host.removeTask();
        host.pump();
        host.clock(Duration.ofSeconds(1));
        host.receiver.drop(); // the receiver lets the link that the app closed go (the next connect gets a new socket)
        assertTrue(host.waitFor(() -> !mService.isServiceRunning()
                && ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == null, WAIT));
        host.link();
        host.clock(Duration.ofSeconds(6));
        host.receiver.setReading(0, 2, 350, 31);
        assertTrue(host.waitFor(() -> tools.connectStatus == CONNECTED && shows(0, 2).equals("9.8 31°"), WAIT));
    }

    @Test
    public void bleLinkConnectsAndCarriesTheReadingsWhenThePhoneHasBle() {
        host = new AppHost(ProtocolTK.class);
        host.ble();
        host.receiver.truck.tyres[3].temperature = 40;
        open();
        assertTrue(PrefStatic.isBleSupported(host.app));
        FragmentTools tools = tools();
        assertTrue(host.waitFor(() -> mServiceBLE.isConnected() && tools.connectStatus == CONNECTED
                && shows(0, 3).equals("11.2 40°"), WAIT));
        host.receiver.setReading(0, 0, 350, 30);
        await("9.8 30°", () -> shows(0, 0));

        // the receiver goes out of range and comes back: the app connects its one GATT client again
        shadowOf(host.gatts.get(0)).notifyDisconnection(AppHost.MAC);
        assertTrue(host.waitFor(() -> !mServiceBLE.isConnected(), WAIT));
        assertTrue(host.waitFor(mServiceBLE::isConnected, WAIT));
        host.receiver.setReading(0, 1, 350, 31);
        await("9.8 31°", () -> shows(0, 1));
        assertEquals(1, host.gatts.size());

        // Android stops the link service while the main screen runs: it closes its client, the restart opens one
        host.app.stopService(new Intent(host.app, mServiceBLE.class));
        host.clock(Duration.ofSeconds(6));
        assertTrue(host.waitFor(() -> host.gatts.size() == 2 && mServiceBLE.isConnected(), WAIT));
        assertTrue(shadowOf(host.gatts.get(0)).isClosed());
        host.receiver.setReading(0, 2, 350, 32);
        await("9.8 32°", () -> shows(0, 2));
    }

    @Test
    public void liveReadingsShowInTheChosenUnitsOverProtocolTK() {
        host = new AppHost(ProtocolTK.class);
        PrefStatic.setPressureDim(host.app, IncludeFile.PRESSURE_DIMENSIONS.KPA.ordinal());
        PrefStatic.setTemperatureDim(host.app, IncludeFile.TEMPERATURE_DIMENSIONS.FAHRENHEIT.ordinal());
        host.receiver.truck.tyres[5].id = 0;
        trailerInSlot1();
        // ProtocolTK does not report a trailer's axles: the app keeps the layout it learnt on an earlier link.
        Trailer.get(host.app).setAxleFormula(0x5FC0, 9);
        Trailer.get(host.app).saveAxle();
        open();
        host.receiver.startReadings(500);
        host.receiver.setReading(0, 4, 350, 30);
        host.receiver.setReading(1, 2, 380, 20);
        await("1093 77°, 957 86°, 1093 77°, 1039 68°", () -> shows(0, 0) + ", " + shows(0, 4) + ", " + shows(1, 0) + ", " + shows(1, 2));
        assertEquals("- ", shows(0, 5));

        // the old scheme, as the notification opens it
        FragmentTiresScheme old = (FragmentTiresScheme) Robolectric.buildActivity(FragmentActivityMain.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.fragmentSecondContainer);
        host.receiver.setReading(0, 4, 360, 31);
        host.receiver.setReading(1, 2, 350, 30);
        assertTrue(host.waitFor(() -> old.mControllerTireView.size() == 6 && old.mControllerTireViewTrailer.size() == 8
                && old.mControllerTireView.tvLargeValue.get(4).getText().equals("984")
                && old.mControllerTireView.tvSmallValue.get(4).getText().equals("87°")
                && old.mControllerTireViewTrailer.tvLargeValue.get(2).getText().equals("957"), WAIT));
    }

    @Test
    public void liveReadingsShowOverProtocolTK2ForTruckAndTrailers() {
        host = new AppHost(ProtocolTK2.class);
        trailerInSlot1();
        // trailer 2 (two single axles), as the app keeps it from the trailer settings
        host.receiver.connected[1] = host.receiver.addTrailer(8, "00:0E:0E:00:00:08", 0, 0, 0, 0);
        host.receiver.slot[1][0] = 1;
        PrefStatic.setTrailer2Connect(host.app, true);
        Trailer2.get(host.app).setAxleFormula(0x0FC0, 9);
        open();
        host.receiver.startReadings(500);
        host.receiver.setReading(0, 5, 350, 30);
        host.receiver.setReading(1, 7, 350, 35);
        host.receiver.setReading(2, 3, 350, 30);
        await("11.2 25°, 9.8 30°, 11.2 25°, 9.8 35°, 11.2 25°, 9.8 30°", () -> shows(0, 0) + ", " + shows(0, 5) + ", " + shows(1, 0)
                + ", " + shows(1, 7) + ", " + shows(2, 0) + ", " + shows(2, 3));
        assertTrue(CommandManager.get(host.app).protocol instanceof ProtocolTK2);
    }

    @Test
    public void aPunctureIsDrawnRedAndSoundsTheAlarmTillMuted() {
        host = new AppHost(ProtocolTK2.class);
        trailerInSlot1();
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        open();
        host.receiver.startReadings(500);
        assertTrue(host.waitFor(() -> shows(0, 2).equals("11.2 25°") && shows(1, 3).equals("11.2 25°"), WAIT));
        host.receiver.puncture(0, 2);
        assertTrue(host.waitFor(() -> alarmShown(0, 2) && sounding(sounds), WAIT));
        main.findViewById(R.id.b_mute).performClick();
        assertFalse(PrefStatic.getAlarmEnable(host.app));
        assertTrue(host.waitFor(() -> !sounding(sounds), WAIT));

        // a new alarm, here on the trailer while the truck's goes on, turns the muted alarm on again
        host.receiver.puncture(1, 3);
        assertTrue(host.waitFor(() -> alarmShown(1, 3) && sounding(sounds), WAIT));
        assertTrue(PrefStatic.getAlarmEnable(host.app));
        assertFalse(alarmShown(1, 2));
    }

    /** Over ProtocolTK, which reports trailers 2 and 3 too: a new alarm on either turns the muted alarm on again. */
    @Test
    public void aNewAlarmOnTrailer2Or3SoundsTheMutedAlarmAgain() {
        host = new AppHost(ProtocolTK.class);
        for (int s = 1; s < 3; s++) {
            host.receiver.connected[s] = host.receiver.addTrailer(8 + s, "00:0E:0E:00:00:0" + (8 + s), 0, 0, 1, 1);
            host.receiver.slot[s][0] = 1;
        }
        // ProtocolTK does not report a trailer's axles: the app keeps the layouts it learnt on an earlier link.
        PrefStatic.setTrailer2Connect(host.app, true);
        Trailer2.get(host.app).setAxleFormula(0x5FC0, 9);
        Trailer3.get(host.app).setAxleFormula(0x5FC0, 9);
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        open();
        host.receiver.startReadings(500);
        assertTrue(host.waitFor(() -> shows(2, 1).equals("11.2 25°"), WAIT));
        for (int unit = 2; unit <= 3; unit++) {
            main.findViewById(R.id.b_mute).performClick();
            assertFalse(PrefStatic.getAlarmEnable(host.app));
            host.receiver.puncture(unit, 1);
            assertTrue("trailer " + unit, host.waitFor(() -> PrefStatic.getAlarmEnable(host.app) && sounding(sounds), WAIT));
        }
    }

    /** The alarm sound last loaded plays. */
    private static boolean sounding(List<ShadowMediaPlayer> sounds) {
        ShadowMediaPlayer alarm = null;
        for (ShadowMediaPlayer s : sounds) if (s.getSourceResId() == R.raw.alarm) alarm = s;
        return alarm != null && alarm.getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void eachReadingIsStoredWithTheLastLocationFix() {
        host = new AppHost(ProtocolTK.class);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        assertTrue(host.waitFor(() -> shows(0, 2).equals("11.2 25°"), WAIT));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // a reading in a later second than the last one gets a row of its own
        long last = lastDate(2);
        assertTrue(host.waitFor(() -> DateHelper.currentTime() / 1000 > last, WAIT));
        host.receiver.setReading(0, 2, 380, 33);
        assertTrue(host.waitFor(() -> lastDate(2) > last, WAIT));
        try (Cursor c = DBHelper.getInstance(host.app).queryMeasurement(2)) {
            c.moveToLast();
            assertEquals("380 33 55.75 37.62 150.0 " + PrefStatic.getReceiverMacID(host.app), c.getInt(c.getColumnIndex("pressure")) + " "
                    + c.getInt(c.getColumnIndex("temperature")) + " " + c.getDouble(c.getColumnIndex("lat")) + " "
                    + c.getDouble(c.getColumnIndex("lon")) + " " + c.getDouble(c.getColumnIndex("alt")) + " " + c.getInt(c.getColumnIndex("idmac")));
        }
    }

    private long lastDate(int tyre) {
        try (Cursor c = DBHelper.getInstance(host.app).queryMeasurement(tyre)) {
            return c.moveToLast() ? c.getLong(c.getColumnIndex(DBHelper.COLUMN_DATE)) : 0;
        }
    }

    @Test
    public void simulationsMoveTheReadingsOnTheScheme() {
        host = new AppHost(ProtocolTK.class);
        open();
        assertTrue(host.waitFor(() -> shows(0, 5).equals("11.2 25°"), WAIT));
        PunctureSimulation puncture = new PunctureSimulation();
        puncture.startSimulation(host.app);
        assertTrue(host.waitFor(() -> shows(0, 0).matches("(10|\\d)\\.\\d 25°") && shows(0, 2).matches("(10|\\d)\\.\\d 25°")
                && shows(0, 1).equals("11.2 25°"), WAIT));
        puncture.stopSimulation();

        TemperatureRiseSimulation rise = new TemperatureRiseSimulation();
        rise.startSimulation(host.app);
        assertTrue(host.waitFor(() -> shows(0, 0).matches("11.2 (5[1-9]|[6-9]\\d)°") && shows(0, 1).equals("11.2 50°"), WAIT));

        LotsDataSimulation lots = new LotsDataSimulation();
        lots.startSimulation(host.app);
        assertTrue(host.waitFor(() -> shows(0, 1).matches("11.2 4[4-8]°") && shows(0, 5).matches("11.2 4[4-8]°"), WAIT));
        ((Timer) ReflectionHelpers.getField(rise, "timer")).cancel();
        ((Timer) ReflectionHelpers.getField(lots, "timer")).cancel();
    }
}
