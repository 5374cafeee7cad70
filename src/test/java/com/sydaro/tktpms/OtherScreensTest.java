/*
 * Robolectric tests for screens that are reached by building their Intents directly after the app
 * has started through ActivitySplashScreen with a ProtocolTK host. start brings up a local
 * CloudServer once for the whole class and publishes its address in the "cloud.url" property, then
 * opens the app, starts readings and waits until the connection, two axles and a first tyre
 * pressure are all in place. The field pressure holds the expected text for raw pressure 400 in
 * the stored unit, so each test compares the screens against it. The helpers scheme, assertChosen
 * and texts find the scheme fragment, check which tyre is marked and collect the visible texts.
 */
package com.sydaro.tktpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudServer;

/** Screens that nothing in the app opens yet (issue 11), each opened by its Intent after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Static, so one server serves every test in the class; only the first start creates it, and
     * the URL uses the port that start returns.
     */
    private static CloudServer cloud;
    private AppHost host;
    /**
     * Computed once per test in start from the stored pressure unit, so assertions do not depend
     * on which unit is set.
     */
    private String pressure;

    @Before
    public void start() throws Exception {
        if (cloud == null) {
            cloud = new CloudServer();
            System.setProperty("cloud.url", "http://127.0.0.1:" + cloud.start(0));
        }
        // Android plays the app's sounds; Robolectric's player needs to be told they exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        host = new AppHost(ProtocolTK.class);
        host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        host.receiver.startReadings(500);
        // The wait ends only once mServiceWork holds a pressure of at least zero for the first
        // tyre, which means readings are already flowing before a test begins.
        assertTrue(host.waitFor(() -> mService.isConnected() && Truck.get(host.app).getAxles().size() == 2
                && mServiceWork.getTruck().get(0).getPressure() >= 0, 30000));
        pressure = Converter.pressure8bitToString(400, IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(host.app)));
    }

    @After
    public void stop() {
        // Readings are stopped before the host, matching the order used in MainScreenTest.
        host.receiver.stopReadings();
        host.stop();
    }

    /** Job 1: the notification's screen shows the tools and the old scheme with readings; a tapped tyre opens its screen. */
    @Test
    public void mainScreenOpensTappedTyre() {
        // Opens the screen that the link service's pending intent targets, using the same Intent
        // that a notification tap would send.
        Intent intent = shadowOf(((mService) host.service(mService.class).get()).getPendingIntent()).getSavedIntent();
        FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class, intent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentTools);
        ControllerTireView tyres = scheme(main).getTruckViewController();
        // Tyre 2's large value must show the pressure text before the tap, so the scheme already
        // has live data.
        assertTrue(host.waitFor(() -> pressure.equals(tyres.tvLargeValue.get(2).getText().toString()), 30000));
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the screen started before the tap
        // Tapping tyre 2's background must start FragmentActivityTire with extra_tire_position 2.
        tyres.llBackgroundImages.get(2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentActivityTire.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("extra_tire_position", -1));
    }

    /** Job 2: the tyre screen (landscape, so recreated) keeps the chosen tyre marked, its pane and the connection. */
    @Test
    public void tyreScreenKeepsChosenTyreWhenRecreated() {
        // The screen opens on tyre 3; the test then taps tyre 1 and checks that both the marked
        // tyre and the pane follow through recreate.
        Intent intent = new Intent(host.app, FragmentActivityTire.class).putExtra("extra_tire_position", 3);
        ActivityController<FragmentActivityTire> c = Robolectric.buildActivity(FragmentActivityTire.class, intent).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
        assertChosen(c.get(), 3);
        scheme(c.get()).getTruckViewController().llBackgroundImages.get(1).performClick();
        // Pumping lets the fragment change from the tap finish before the marked tyre is checked.
        host.pump();
        assertChosen(c.get(), 1);
        c.recreate();
        host.pump();
        assertChosen(c.get(), 1);
        // After recreate the scheme must still be connected to its target.
        assertTrue(scheme(c.get()).connectedToTarget);
    }

    /** Job 3: tapping the trailer name on the old scheme lists the trailers the receiver hears and connects the tapped one. */
    @Test
    public void trailerNameConnectsTappedTrailer() {
        // Trailer connection on with a stored name, and a trailer with id 42 added on the
        // receiver, so the name view is shown and the list has exactly one entry.
        PrefStatic.setTrailerConnect(host.app, true);
        PrefStatic.setTrailerName(host.app, "00007");
        host.receiver.addTrailer(42, "00:00:00:00:00:2A", 0, 0, 1, 1);
        FragmentActivityMain main = Robolectric.buildActivity(FragmentActivityMain.class).setup().get();
        TextView name = main.findViewById(R.id.tv_trailer_name);
        assertTrue(name.isShown());
        name.performClick();
        host.pump();
        // The trailer list dialog is found by its "learning" tag.
        FragmentTrailerConnectD d = (FragmentTrailerConnectD) main.getSupportFragmentManager().findFragmentByTag("learning");
        ListView list = d.trailersListView;
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 30000));
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("trailer name: 0002a"));
        // Clicks the first row; the null view and id 0 do not matter here, only the position.
        list.performItemClick(null, 0, 0);
        assertTrue(host.waitFor(() -> "0002a".equals(PrefStatic.getTrailerName(host.app)), 30000));
        // The tapped trailer must now be in the receiver's first connected slot, and the dialog
        // title must read sensor_paired.
        assertEquals(42, host.receiver.connected[0].id);
        assertEquals(main.getString(R.string.sensor_paired), d.tv_title_finding_trailers.getText().toString());
    }

    /** Job 4: the AppCompat variant shows the tools and the train scheme with readings. */
    @Test
    public void appCompatSchemeShowsTrainWithReadings() {
        AppCompatActivityTiresScheme a = Robolectric.buildActivity(AppCompatActivityTiresScheme.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentTools);
        // Looks for the pressure text among every visible text under wheel_formula, because it may
        // appear in any wheel view there.
        assertTrue(host.waitFor(() -> texts(a.findViewById(R.id.wheel_formula), new ArrayList<>()).contains(pressure), 30000));
    }

    /** Job 5: removing the trailer's name sends FFFFF (or, on a V2 receiver, the blank vehicle name). */
    @Test
    public void trailerEditRemovesTrailerName() {
        // Removing the name must store "FFFFF" and write "0FFFFF" to the receiver.
        host.receiver.trailerNumber = "000042";
        Activity a = Robolectric.buildActivity(FragmentActivitySettingsTrailersEdit.class).setup().get();
        a.findViewById(R.id.rl_trailer_name_remove).performClick();
        assertTrue(host.waitFor(() -> "FFFFF".equals(PrefStatic.getTrailerName(host.app)), 30000));
        assertEquals("0FFFFF", host.receiver.trailerNumber);

        // With trailer select set to 1 and a 12-byte vehicle name on the receiver, a new instance
        // of the screen instead writes twelve 0xFF bytes into that name.
        PrefStatic.setTrailerSelect(host.app, 1);
        host.receiver.truck.name = new byte[12];
        a = Robolectric.buildActivity(FragmentActivitySettingsTrailersEdit.class).setup().get();
        a.findViewById(R.id.rl_trailer_name_remove).performClick();
        byte[] blank = new byte[12];
        Arrays.fill(blank, (byte) 0xFF);
        assertTrue(host.waitFor(() -> Arrays.equals(blank, host.receiver.truck.name), 30000));
    }

    /** Job 5: the debug screen counts the measurements not yet uploaded and asks mServiceBlackBox to upload now. */
    @Test
    public void debugScreenCountsAndUploads() {
        Activity a = Robolectric.buildActivity(FragmentActivitySettingsSystemDebug.class).setup().get();
        TextView count = a.findViewById(R.id.tv_count_new_data);
        // The count is refreshed only by clicking rl_pkg_count, so each poll clicks it again
        // before reading the number.
        assertTrue(host.waitFor(() -> {
            a.findViewById(R.id.rl_pkg_count).performClick();
            return Integer.parseInt(count.getText().toString()) > 0;
        }, 30000));
        // The shown count must equal the database's count of new measurements.
        assertEquals(DBHelper.getInstance(host.app).getNewMeasurement().getCount(), Integer.parseInt(count.getText().toString()));
        a.findViewById(R.id.rl_update_new_pkg).performClick();
        // Peeks without removing the intent from the started-service queue.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(mServiceBlackBox.class.getName(), started.getComponent().getClassName());
    }

    /** Job 6: the guide screen's WebView loads the guide's viewer address. */
    @Test
    public void guideLoadsViewer() {
        MyPdfViewActivity a = Robolectric.buildActivity(MyPdfViewActivity.class).setup().get();
        // The screen's content is a single WebView, the first child of android.R.id.content.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + a.LinkToPDF, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Uses the second container when it holds a FragmentTiresScheme and falls back to the first;
     * on FragmentActivityTire the second container holds the FragmentTire pane, so the scheme is
     * found in the first.
     */
    private static FragmentTiresScheme scheme(FragmentActivity a) {
        FragmentManager fm = a.getSupportFragmentManager();
        Object f = fm.findFragmentById(R.id.fragmentSecondContainer);
        return (FragmentTiresScheme) (f instanceof FragmentTiresScheme ? f : fm.findFragmentById(R.id.fragmentContainer));
    }

    /**
     * A chosen tyre has the tire_view_click_selected background, and the pane in the second
     * container was created with that tyre's EXTRA_TIRE_ID.
     */
    private static void assertChosen(FragmentActivityTire a, int tyre) {
        View v = scheme(a).getTruckViewController().llBackgroundImages.get(tyre);
        assertEquals(R.drawable.tire_view_click_selected, shadowOf(v.getBackground()).getCreatedFromResId());
        FragmentTire pane = (FragmentTire) a.getSupportFragmentManager().findFragmentById(R.id.fragmentSecondContainer);
        assertEquals(tyre, pane.getArguments().getInt(FragmentTire.EXTRA_TIRE_ID));
    }

    /**
     * Adds the text of every shown TextView depth-first to out and returns the same list, so a
     * caller can pass in a new list and test the result directly.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
