/*
 * Robolectric tests drive the app's sensor screens (learn, tyre info, remove, swap and swap
 * history) against a receiver object whose truck state the tests set and read back. Each test
 * first calls start, which boots the splash screen, waits until the truck and receiver settings
 * have arrived and traffic is quiet, then opens the settings hub. From there, open, tap, detail
 * and dialog step through the screens, while host.pump and host.waitFor let background work run.
 * Tyre info travels as 9-byte blocks, which name and info convert to and from text, and stop tears
 * the host down after every test.
 */
package com.sydaro.tktpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import features.SensorSwapHistory;
import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private static final int A = 0x0A000001; // the stand-in's first truck sensor; tyre i has A + i
    /**
     * Created by start for each test and stopped in stop; every wait and pump goes through it.
     */
    private AppHost host;
    private StandInReceiver rx;
    /**
     * main is the screen the splash screen starts; hub is the settings screen that main's settings
     * button opens.
     */
    private Activity main, hub;

    /** Starts the app with the receiver, waits for the truck it reports (6 tyres) and for its requests to settle, opens the settings hub. */
    private void start(Class<? extends Protocol> protocol) {
        // The defaults are hardware version 9 and PIN "0000", the PIN the wait in the other
        // overload treats as accepted.
        start(protocol, 9, "0000");
    }

    /** ... with the receiver's hardware version and PIN. */
    private void start(Class<? extends Protocol> protocol, int hw, String pin) {
        host = new AppHost(protocol);
        rx = host.receiver;
        rx.hwVersion = hw;
        rx.pin = pin;
        main = host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        // getRightPinCode must equal pin.equals("0000"), so with "1234" the test waits until the
        // app has marked the PIN as wrong. Tyre 5 reading 400 shows that readings have arrived,
        // and quiet(1000) keeps the test from clicking while requests are still in flight.
        assertTrue(host.waitFor(() -> Truck.get(host.app).getTireCount() == 6 && PrefStatic.getHwVersion(host.app) == hw
                && PrefStatic.getRightPinCode(host.app) == pin.equals("0000") && mServiceWork.getTruck().get(5).getPressure() == 400 && host.quiet(1000), 30000));
        main.findViewById(R.id.b_settings).performClick();
        // host.next returns the activity that main has just started, here the settings hub.
        hub = host.next(main);
    }

    @After
    public void stop() {
        // host is null only if start was never reached.
        if (host != null) host.stop();
    }

    /**
     * Clicks a row of the hub and returns the activity that click started.
     */
    private Activity open(int row) {
        hub.findViewById(row).performClick();
        return host.next(hub);
    }

    /**
     * Returns the fragment currently held by the container, or null if there is none.
     */
    private static Fragment part(Activity a, int container) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(container);
    }

    private static View detail(Activity a, int id) {
        // Looks the view up inside whatever fragment sits in the second (detail) container, so the
        // caller must tap a tyre first if the pane depends on it.
        return part(a, R.id.fragmentSecondContainer).getView().findViewById(id);
    }

    /** Taps a tyre of the truck on the screen's scheme. */
    private void tap(Activity a, int tyre) {
        ((FragmentTiresScheme) part(a, R.id.fragmentContainer)).mControllerTireView.llBackgroundImages.get(tyre).performClick();
        // Lets the work posted by the click run before the caller reads the screen.
        host.pump();
    }

    private Dialog dialog(Activity a) {
        // Pumping first makes sure the dialog fragment tagged "learning" has been committed before
        // it is looked up; both learn dialogs use that tag.
        host.pump();
        return ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("learning")).getDialog();
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    /**
     * Reads bytes 0–5 big-endian into v1 and bytes 6–8 into v2, converts them with widths 8 and 4,
     * and joins the two strings. For example, bytes 00 00 00 00 00 01 | 00 00 02 give v1 = 1 and
     * v2 = 2.
     */
    private static String name(byte[] info) {
        long v1 = 0, v2 = 0;
        for (int i = 0; i < 6; i++) v1 = v1 << 8 | (info[i] & 0xFF);
        for (int i = 6; i < 9; i++) v2 = v2 << 8 | (info[i] & 0xFF);
        return PrefStatic.convertTrailerNameToString(v1, 8) + PrefStatic.convertTrailerNameToString(v2, 4);
    }

    /**
     * The inverse of name: up to 8 characters become 12 hex digits and the rest become 6. Strings
     * of 8 characters or fewer, such as "T0001", convert an empty second part.
     */
    private static byte[] info(String s) {
        String h = String.format("%012x%06x", PrefStatic.convertTrailerNameToLong(s.substring(0, Math.min(8, s.length())), 8),
                PrefStatic.convertTrailerNameToLong(s.length() > 8 ? s.substring(8) : "", 4));
        byte[] b = new byte[9];
        // Each pair of hex digits is a value from 0 to 255; the cast keeps its 8 bits as a signed
        // byte.
        for (int i = 0; i < 9; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Learn: the found sensor is listed with its pressure, a tap writes it to the picked tyre; learn by id writes a typed id. */
    private void learn(Class<? extends Protocol> protocol, boolean menu) {
        start(protocol);
        PrefStatic.setEasterEgg(host.app, true);
        // The menu variant reaches the learn screen from main's option menu instead of the hub
        // row.
        if (menu) shadowOf(main).clickMenuItem(R.id.sensorLearn);
        Activity learn = menu ? host.next(main) : open(R.id.rl_learn_sensor);
        // Tyre 2 is the picked tyre, so every write below is checked on rx.truck.tyres[2].
        tap(learn, 2);
        detail(learn, R.id.bLearning).performClick();
        AlertDialog d = (AlertDialog) dialog(learn);
        // The sensor is only made audible once the receiver is in learn mode 1.
        assertTrue(host.waitFor(() -> rx.learnMode == 1, 10000));
        rx.hearSensor(0x0B0000AA, 350);
        rx.startReadings(500);
        ListView list = d.findViewById(R.id.fondSensors);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 20000));
        String row = (String) list.getAdapter().getItem(0);
        // The row must show the id and end with 350 formatted in the pressure unit stored in the
        // app's preferences, so the check follows whatever unit is set.
        assertTrue(row, row.contains("0B0000AA") && row.endsWith(Converter.pressure8bitToString(350,
                IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(host.app)))));
        // Clicking the row is what writes the found sensor to tyre 2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(host.waitFor(() -> rx.truck.tyres[2].id == 0x0B0000AA, 10000));
        assertEquals(text(R.string.sensor_paired), ((TextView) d.findViewById(R.id.tvLearningStatus)).getText().toString());
        assertTrue(host.sounds.contains(host.sound(R.raw.connect)));
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button ends learning; the receiver must leave learn mode before learn by id
        // starts.
        assertTrue(host.waitFor(() -> rx.learnMode == 0, 10000));
        detail(learn, R.id.bLearningId).performClick();
        Dialog di = dialog(learn);
        ((EditText) di.findViewById(R.id.edIdInput)).setText("0C0000BB");
        di.findViewById(R.id.bFlash).performClick();
        // The typed id goes to the same picked tyre 2.
        assertTrue(host.waitFor(() -> rx.truck.tyres[2].id == 0x0C0000BB, 10000));
        assertEquals(text(R.string.sensor_paired), ((TextView) di.findViewById(R.id.tvLearningStatus1)).getText().toString());
        rx.stopReadings();
    }

    @Test
    public void learnSensorOverTK() {
        learn(ProtocolTK.class, true);
    }

    @Test
    public void learnSensorOverTK2() {
        learn(ProtocolTK2.class, false);
    }

    /** Tyres: loading until the last tyre's info is in, then its brand/model/size/ID; an edit goes to the receiver and stays when reopened. */
    private void tyres(Class<? extends Protocol> protocol) {
        start(protocol);
        String[] was = {"MICHELINXZ", "X-MULTI", "315/80R22.5", "T0001"};
        // Tyre 0 gets all four info blocks (brand, model, size, id), while tyre 5 gets only its
        // id.
        for (int k = 0; k < 4; k++) rx.truck.tyres[0].info[k] = info(was[k]);
        rx.truck.tyres[5].info[3] = info("T0500");
        hub.findViewById(R.id.rl_tires).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // The activity is built from the hub's intent so the test keeps its controller and can
        // destroy and rebuild it at the end.
        ActivityController<FragmentActivityTires> c = Robolectric.buildActivity(FragmentActivityTires.class, intent).setup();
        Activity tires = c.get();
        // Until the tyre info has been read, the detail pane shows the loading fragment.
        assertTrue(part(tires, R.id.fragmentSecondContainer) instanceof FragmentLoading);
        // the tyre tapped while the info loads is the one shown once it is in
        tap(tires, 5);
        assertTrue(host.waitFor(() -> part(tires, R.id.fragmentSecondContainer) instanceof FragmentTires, 20000));
        EditText id5 = (EditText) detail(tires, R.id.id_edit);
        assertEquals("T0500", id5.getText().toString());
        id5.setText("T0005");
        tap(tires, 0);
        int[] ids = {R.id.brand_edit, R.id.model_edit, R.id.size_edit, R.id.id_edit};
        for (int k = 0; k < 4; k++) assertEquals(was[k], ((EditText) detail(tires, ids[k])).getText().toString());
        Fragment pane = part(tires, R.id.fragmentSecondContainer);
        EditText brand = (EditText) detail(tires, R.id.brand_edit);
        brand.setText("BRIDGESTONE-R297");
        // The brand field keeps only the first 12 characters.
        assertEquals("BRIDGESTONE-", brand.getText().toString());
        ((EditText) detail(tires, R.id.model_edit)).setText("HDR2");
        // the receiver answers the last tyre's writes while tyre 0 is being edited: the pane stays
        assertTrue(host.waitFor(() -> name(rx.truck.tyres[5].info[3]).equals("T0005") && host.quiet(1000), 20000));
        // The same fragment instance proves the pane was not replaced when the receiver answered.
        assertTrue(pane == part(tires, R.id.fragmentSecondContainer));
        // Moving to another tyre sends tyre 0's edits; its id block must stay "T0001" because it
        // was not edited.
        tap(tires, 1);
        assertTrue(host.waitFor(() -> name(rx.truck.tyres[0].info[0]).equals("BRIDGESTONE-") && name(rx.truck.tyres[0].info[1]).equals("HDR2")
                && name(rx.truck.tyres[0].info[3]).equals("T0001"), 20000));
        // Waits for quiet so no write is cut off when the activity is destroyed.
        assertTrue(host.waitFor(() -> host.quiet(1000), 20000));
        c.pause().stop().destroy();
        // The rebuilt screen has to show the edited values read back after the restart.
        Activity again = Robolectric.buildActivity(FragmentActivityTires.class, intent).setup().get();
        assertTrue(host.waitFor(() -> part(again, R.id.fragmentSecondContainer) instanceof FragmentTires
                && ((EditText) detail(again, R.id.brand_edit)).getText().toString().equals("BRIDGESTONE-")
                && ((EditText) detail(again, R.id.model_edit)).getText().toString().equals("HDR2"), 20000));
    }

    @Test
    public void tyresOverTK() {
        tyres(ProtocolTK.class);
    }

    @Test
    public void tyresOverTK2() {
        tyres(ProtocolTK2.class);
    }

    @Test
    public void removeSensor() {
        start(ProtocolTK.class);
        Activity remove = open(R.id.rl_remove_sensor);
        tap(remove, 4);
        detail(remove, R.id.bRemove).performClick();
        assertEquals(text(R.string.sensor_removed), ShadowToast.getTextOfLatestToast());
        // The removed sensor's id on tyre 4 becomes 0.
        assertTrue(host.waitFor(() -> rx.truck.tyres[4].id == 0, 10000));
        // Exactly one shown "-" on the main screen means one tyre has no reading.
        assertTrue(host.waitFor(() -> count(main.getWindow().getDecorView(), "-") == 1, 10000));
    }

    private static int count(View v, String text) {
        // Counts this view if it is a shown TextView with exactly that text, then adds the counts
        // of all its children recursively.
        int n = v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    /** Swap over TK2 with all data: the receiver swaps the sensors, the readings follow once it confirms, the swap is in the history. */
    @Test
    public void swapSensors() {
        start(ProtocolTK2.class);
        // A brand on tyre 0 lets the test check that "all data" moves the info along with the
        // sensor.
        rx.truck.tyres[0].info[0] = info("AAA");
        rx.setReading(0, 3, 300, 20);
        // Tyre 3's reading must reach the app before the swap, so the later check sees it move.
        assertTrue(host.waitFor(() -> Truck.get(host.app).getTires().get(3).getPressure() == 300, 10000));
        Activity swap = open(R.id.rl_change_position);
        // a tap on a chosen tyre frees its slot, the second one too while the first is free
        tap(swap, 0);
        tap(swap, 1);
        View second = ((FragmentTiresScheme) part(swap, R.id.fragmentContainer)).mControllerTireView.llBackgroundImages.get(1);
        // Tyre 1 shows the clicked background while it is chosen.
        assertEquals(R.drawable.tire_view_click, shadowOf(second.getBackground()).getCreatedFromResId());
        tap(swap, 0);
        // After these taps the swap is between tyres 0 and 3, as the checks below show.
        tap(swap, 3);
        ((CheckBox) detail(swap, R.id.cb_all_data)).setChecked(true);
        detail(swap, R.id.bChange).performClick();
        // Change stays disabled while the swap runs.
        assertFalse(detail(swap, R.id.bChange).isEnabled());
        assertTrue(host.waitFor(() -> rx.truck.tyres[0].id == A + 3 && rx.truck.tyres[3].id == A, 10000));
        assertEquals("AAA", name(rx.truck.tyres[3].info[0]));
        // Readings follow the sensors: tyre 0 now shows the 300 that was on tyre 3, and tyre 3
        // shows 400.
        assertTrue(host.waitFor(() -> Truck.get(host.app).getTires().get(0).getPressure() == 300
                && Truck.get(host.app).getTires().get(3).getPressure() == 400, 10000));
        assertEquals(1, SensorSwapHistory.get(host.app).getCount());
        // Positions in the title are 1-based, so tyres 0 and 3 read as 1 and 4.
        assertEquals("Position 1: 1 - Position 2: 4", ((SensorSwapHistory.SensorSwapHistoryItem) SensorSwapHistory.get(host.app).getItem(0)).getTitle());
    }

    /** History over TK: two swaps listed with the countdown; reset replays them newest first with progress, then clears. */
    @Test
    public void swapHistoryReset() {
        start(ProtocolTK.class);
        Activity swap = open(R.id.rl_change_position);
        // Without taps, Change swaps tyres 0 and 1, as the wait for A + 1 on tyre 0 shows.
        detail(swap, R.id.bChange).performClick();
        assertTrue(host.waitFor(() -> rx.truck.tyres[0].id == A + 1, 10000));
        tap(swap, 2);
        detail(swap, R.id.bChange).performClick();
        // The second swap exchanges tyre 0, which now holds A + 1, with tyre 2.
        assertTrue(host.waitFor(() -> rx.truck.tyres[0].id == A + 2 && rx.truck.tyres[2].id == A + 1, 10000));
        Activity history = open(R.id.rl_sensor_swap_history);
        ListView list = ((ListFragment) part(history, R.id.fragmentContainer)).getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the swap of tyres 0 and 2.
        assertEquals("Position 1: 1 - Position 2: 3", ((TextView) row.findViewById(R.id.history_title)).getText().toString());
        // The subtitle is a time in hh:mm:ss form.
        assertTrue(((TextView) row.findViewById(R.id.history_subtitle)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        TextView timer = history.findViewById(R.id.tv_reset_timer);
        assertTrue(host.waitFor(() -> timer.getText().toString().matches(text(R.string.reset_timer_text) + ": .*:0[89]:\\d\\d.*"), 5000));
        history.findViewById(R.id.bt_reset_changes).performClick();
        ProgressBar bar = history.findViewById(R.id.pg_reset);
        assertTrue(host.waitFor(() -> bar.getVisibility() == View.VISIBLE, 5000));
        // The newest swap is undone first: tyre 2 gets A + 2 back while tyre 0 still has A + 1,
        // and one of two swaps gives progress 50.
        assertTrue(host.waitFor(() -> rx.truck.tyres[2].id == A + 2, 15000));
        assertEquals(A + 1, rx.truck.tyres[0].id);
        assertEquals(50, bar.getProgress());
        // Undoing the first swap returns every id to its start and empties the list.
        assertTrue(host.waitFor(() -> rx.truck.tyres[0].id == A && rx.truck.tyres[1].id == A + 1 && list.getAdapter().getCount() == 0, 15000));
        // Lets the code that hides the bar and the timer run.
        host.pump();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rl_reset_timer).getVisibility());
    }

    /** An old receiver (hardware 3) that refuses the app's PIN: learn and remove are refused, no all-data swap, digits-only tyre fields. */
    @Test
    public void oldReceiverWrongPin() {
        // Hardware 3 and PIN "1234" make the app's PIN wrong for this receiver.
        start(ProtocolTK.class, 3, "1234");
        Activity learn = open(R.id.rl_learn_sensor);
        detail(learn, R.id.bLearning).performClick();
        assertEquals(text(R.string.setRightPinCode), ShadowToast.getTextOfLatestToast());
        host.pump();
        // No learning dialog is shown after the refusal.
        assertNull(((FragmentActivity) learn).getSupportFragmentManager().findFragmentByTag("learning"));
        Activity remove = open(R.id.rl_remove_sensor);
        // Clears the earlier toast so the next check sees only the remove button's toast.
        ShadowToast.reset();
        detail(remove, R.id.bRemove).performClick();
        assertEquals(text(R.string.setRightPinCode), ShadowToast.getTextOfLatestToast());
        // Tyre 0 still reads 400, so nothing was removed.
        assertEquals(400, mServiceWork.getTruck().get(0).getPressure());

        Activity swap = open(R.id.rl_change_position);
        assertEquals(View.GONE, detail(swap, R.id.cb_all_data).getVisibility());
        assertEquals(View.GONE, detail(swap, R.id.all_data).getVisibility());
        tap(swap, 1);
        // A single tap does not pick a pair, so Change stays disabled.
        assertFalse(detail(swap, R.id.bChange).isEnabled());

        Activity tires = open(R.id.rl_tires);
        assertTrue(host.waitFor(() -> part(tires, R.id.fragmentSecondContainer) instanceof FragmentTires, 20000));
        EditText brand = (EditText) detail(tires, R.id.brand_edit);
        brand.setText("AB12");
        // Letters are refused outright, leaving the field empty.
        assertEquals("", brand.getText().toString());
        brand.setText("1234567890123");
        // Digits are cut to 12.
        assertEquals("123456789012", brand.getText().toString());
    }
}
