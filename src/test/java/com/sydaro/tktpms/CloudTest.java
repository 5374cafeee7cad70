/*
 * Drives the app under Robolectric against one CloudServer, started once for the class on a free
 * local port and published through the cloud.url system property before anything reads it. Each
 * test builds a fresh AppHost with the cloud setting on and a connected network, usually opens the
 * app from its splash screen, then clicks settings rows, writes to DBHelper or changes the
 * simulated receiver. It then polls with host.waitFor until the server's recorded drivers,
 * measurements, designs, inspections or request counts show the effect. host.clock moves time
 * forward so periodic runs fire, and the helpers match pending database rows against the server's
 * records.
 */
package com.sydaro.tktpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

/** Uploads, version checks, receiver firmware and id against the local web service (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Static, so one server serves every test in the class; tests read counts such as answered
     * requests or links before acting and wait for them to grow, instead of expecting exact
     * totals.
     */
    private static CloudServer cloud;
    private AppHost host;
    /**
     * Intents the app has started that no test has opened yet; started(Class) drains the shadow's
     * queue into this list, so an intent popped while looking for one class is still there when
     * another class is looked for.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // Before mServiceBlackBox loads: its BASE_URL reads cloud.url once.
        cloud = new CloudServer();
        // Port 0 lets the system choose a free port; the value start returns is used as the port
        // in the URL.
        System.setProperty("cloud.url", "http://127.0.0.1:" + cloud.start(0));
    }

    @Before
    public void setUp() {
        // A new host for each test, built for ProtocolTK; tearDown stops it.
        host = new AppHost(ProtocolTK.class);
        // On before every test; the last test turns it off through its checkbox and checks that
        // nothing more goes up.
        PrefStatic.setCloudService(host.app, true);
        // Tests that need the phone offline call network(false) after this.
        network(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void network(boolean up) {
        // Replaces the network the ConnectivityManager shadow reports as active: a connected Wi-Fi
        // NetworkInfo when up, null (no active network) when down.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Opens the app from its launcher and waits for the receiver's version and first readings. */
    private void start() {
        // The count is taken before launching, so the wait below needs at least one reading stored
        // after this start.
        int rows = rows();
        host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        // Both must hold at once: the stored hardware version equals the simulated receiver's, and
        // the measurement count has grown.
        assertTrue(host.waitFor(() -> PrefStatic.getHwVersion(host.app) == host.receiver.hwVersion && rows() > rows, 20000));
    }

    /** All measurement rows, sent or not. */
    private int rows() {
        Cursor c = DBHelper.getInstance(host.app).getMeasurementCount();
        // The count query yields one row whose first column is the total; the cursor is closed
        // before returning, because the waits poll this repeatedly.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private int newRows() {
        // Rows from getNewMeasurement, that is, readings still waiting to be sent.
        return count(DBHelper.getInstance(host.app).getNewMeasurement());
    }

    /** A reading of this truck tyre is stored and not sent yet. */
    private boolean pending(int pos, int pressure) {
        Cursor c = DBHelper.getInstance(host.app).getNewMeasurement();
        boolean found = false;
        // Stops at the first row that matches both position and pressure; an empty cursor leaves
        // found false.
        while (!found && c.moveToNext()) {
            found = c.getInt(c.getColumnIndex(DBHelper.COLUMN_POSITION)) == pos && c.getInt(c.getColumnIndex(DBHelper.COLUMN_PRESSURE)) == pressure;
        }
        c.close();
        return found;
    }

    private int pressure(int pos) {
        // The pressure the app's Truck model holds for the tyre at index pos; it shows when a
        // receiver reading has reached the app.
        return Truck.get(host.app).getTires().get(pos).getPressure();
    }

    /** The cloud holds a reading of this truck tyre from this receiver. */
    private static boolean uploaded(int pos, int pressure) {
        for (Map<String, String> m : cloud.getMeasurements()) {
            // The server's records map keys to string values, so position and pressure are turned
            // into strings with "" + n before comparing.
            if (m.get("position").equals("" + pos) && m.get("pressure").equals("" + pressure) && m.get("mac").equals(AppHost.MAC)) return true;
        }
        return false;
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The activities of this class that the app has started and the test not opened yet. */
    private List<Intent> started(Class<?> cls) {
        // Moves every intent queued since the last call into the shared list before filtering, so
        // nothing popped here is lost.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) started.add(i);
        List<Intent> l = new ArrayList<>();
        // Intents without an explicit component are skipped; matching is on the fully qualified
        // class name.
        for (Intent i : started) if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) l.add(i);
        return l;
    }

    /** Waits for the app to start an activity of this class and opens it as Android would. */
    private <T extends Activity> T open(Class<T> cls) {
        // The simple class name is the assertion message, so a timeout names the screen that never
        // started.
        assertTrue(cls.getSimpleName(), host.waitFor(() -> !started(cls).isEmpty(), 20000));
        Intent i = started(cls).get(0);
        // Once removed, a second open of the same class waits for a fresh start instead of reusing
        // this intent.
        started.remove(i);
        // Built from the app's own intent so its extras reach onCreate, then taken through setup
        // to a resumed, visible screen.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private FragmentActivitySettingsSystem system() {
        // A new system settings screen on each call, built without an intent; clicks on its rows
        // start other screens through the app.
        return Robolectric.buildActivity(FragmentActivitySettingsSystem.class).setup().get();
    }

    @Test
    public void driverRegistersFromTheMainScreenDialog() {
        // This adapter address is expected to come back as the driver's Bluetooth MAC on the
        // server.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:11:22:33:44:55");
        start();
        // The main screen asks for driver data by starting this activity; opening it shows the
        // AlertDialog read next.
        open(CollectDriverDataDialogActivity.class);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_web_service_name)).setText("Ivan Petrov");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("OK without a phone is refused", d.isShowing());
        ((EditText) d.findViewById(R.id.et_web_service_phone)).setText("+15550100");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // A minute on the host clock lets the periodic run post the registration.
        host.clock(Duration.ofSeconds(60));
        assertTrue(host.waitFor(() -> driver() != null && PrefStatic.getDriverId(host.app) > 0, 20000));
        assertEquals("+15550100", driver().get("Phone"));
        assertEquals("02:11:22:33:44:55", driver().get("BlueToothMac"));
        // The id the server assigned must be the one kept in preferences; both are compared as
        // strings.
        assertEquals(driver().get("DriverId"), "" + PrefStatic.getDriverId(host.app));
        // A phone changed in the web service settings goes up on leaving them.
        system().findViewById(R.id.rl_web_service).performClick();
        // Built from the intent the system screen's click started, and the controller is kept so
        // the screen can be taken down through pause, stop and destroy.
        ActivityController<FragmentActivitySettingsSystemWebService> web = Robolectric.buildActivity(
                FragmentActivitySettingsSystemWebService.class, started(FragmentActivitySettingsSystemWebService.class).get(0)).setup();
        ((EditText) web.get().findViewById(R.id.et_web_service_phone)).setText("+15550199");
        web.get().findViewById(R.id.rl_web_service_save).performClick();
        assertTrue(web.get().isFinishing());
        // Under Robolectric, finishing alone does not run the later lifecycle callbacks, so the
        // controller drives the screen down to destroy before time moves on.
        web.pause().stop().destroy();
        host.clock(Duration.ofSeconds(60));
        assertTrue(host.waitFor(() -> driver().get("Phone").equals("+15550199"), 20000));
    }

    private static Map<String, String> driver() {
        // The first driver record with the registered name, or null while the server has none; the
        // waits poll this.
        for (Map<String, String> r : cloud.getDrivers()) if (r.get("Name").equals("Ivan Petrov")) return r;
        return null;
    }

    @Test
    public void measurementsUploadPeriodicallyAndOnUpdateData() {
        // Offline from the start, so the first reading stays pending and the settings screen shows
        // a count rather than OK.
        network(false);
        start();
        // The receiver reports pressure 350 for tyre 1; the wait ends when the app's Truck model
        // shows it.
        host.receiver.setReading(0, 1, 350, 40);
        assertTrue(host.waitFor(() -> pressure(1) == 350, 20000));
        FragmentActivitySettingsSystem system = system();
        TextView pending = system.findViewById(R.id.tv_count_new_data);
        assertFalse(pending.getText().toString().equals("OK"));
        network(true);
        // With the network back, the update-data row sends at once, and the pending label reads OK
        // once nothing is waiting.
        system.findViewById(R.id.rl_update_new_pkg).performClick();
        assertTrue(host.waitFor(() -> pending.getText().toString().equals("OK"), 20000));
        assertTrue(uploaded(1, 350));
        // a reading in the same second as its tyre's row that was sent still goes up
        DBHelper db = DBHelper.getInstance(host.app);
        // saveMeasure returns the timestamp it stored. The loop below marks every pending row as
        // sent, so the second save for tyre 5 at that same timestamp must still give a new pending
        // row.
        long date = mServiceWork.saveMeasure(PrefStatic.getReceiverMacID(host.app), 0, 5, 300, 40, 0, 0, 0, 0, 0, -1, -1, false, 0);
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = db.getNewMeasurement();
        while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndex(DBHelper.COLUMN_ID)));
        c.close();
        // Marks every row gathered above as sent, as a successful upload would.
        db.updateUpload(ids);
        mServiceWork.saveMeasure(PrefStatic.getReceiverMacID(host.app), date, 5, 310, 40, 0, 0, 0, 0, 0, -1, -1, false, 0);
        assertTrue(pending(5, 310));
        host.receiver.setReading(0, 2, 330, 40);
        // Either state passes, because a periodic run may already have sent the reading by the
        // time this checks.
        assertTrue(host.waitFor(() -> pending(2, 330) || uploaded(2, 330), 20000));
        // each check moves on to the next periodic run, however the runs and the posts interleave
        assertTrue(host.waitFor(() -> {
            host.clock(Duration.ofSeconds(60));
            return uploaded(2, 330);
        }, 30000));
    }

    @Test
    public void truckAndTrainDesignsUploadWhenTheReceiverTellsThem() {
        // Taken first, because the server keeps its links from earlier tests.
        int links = cloud.getLinks().size();
        // The axle layout and axle 2's minimum pressure and maximum temperature are set on the
        // simulated receiver before start, so the app gets them from its first connection.
        host.receiver.truck.setAxles(0, 1, 1);
        host.receiver.truck.pMin[2] = 250;
        host.receiver.truck.tMax[2] = 90;
        start();
        DBHelper db = DBHelper.getInstance(host.app);
        // Waits until the design is on the server, a new link has been posted, and both local
        // design queues are empty.
        assertTrue(host.waitFor(() -> designed(2, 1, 250, 90) && cloud.getLinks().size() > links
                && count(db.queryNewTruckDesign()) == 0 && count(db.queryTrainDesign()) == 0, 30000));
        // The newest link must name this receiver's MAC as the truck.
        assertEquals(AppHost.MAC, cloud.getLinks().get(cloud.getLinks().size() - 1).get("truckMac"));
    }

    /** The cloud holds this axle of this receiver's truck design. */
    private static boolean designed(int axle, int type, int pMin, int tMax) {
        for (Map<String, String> m : cloud.getDesigns()) {
            // All five fields must match in the same record.
            if (m.get("Axle_num").equals("" + axle) && m.get("Axle_type").equals("" + type) && m.get("Min_pressure").equals("" + pMin)
                    && m.get("Max_temperature").equals("" + tMax) && m.get("Mac_receiver").equals(AppHost.MAC)) return true;
        }
        return false;
    }

    @Test
    public void inspectionsUploadWithTheirTyres() {
        start();
        DBHelper db = DBHelper.getInstance(host.app);
        // An inspection with a 4x4 picture and one tyre is written straight to the database; the
        // black box service is then started in inspection-upload mode.
        long id = db.insertInspection(1700000000L, 12345, PrefStatic.getReceiverMacID(host.app), "01", 1,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.insertTire(id, 0, 400, "A1", "Brand", "Model", "315/80", "12");
        host.app.startService(new Intent(host.app, mServiceBlackBox.class)
                .putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_INSPECTION.ordinal()));
        // The local queue emptying shows the upload finished; the newest server record is checked
        // after that.
        assertTrue(host.waitFor(() -> count(db.queryInspections()) == 0, 20000));
        CloudServer.Inspection in = cloud.getInspections().get(cloud.getInspections().size() - 1);
        assertEquals("12345", in.fields.get("odometer"));
        assertEquals(AppHost.MAC, in.fields.get("mac"));
        assertEquals("315/80", in.tyres.get(0).get("size"));
        // A non-empty picture shows the stored bitmap went up with the fields.
        assertTrue(in.picture.length > 0);
    }

    @Test
    public void appVersionCheckOpensTheUpdateDialogOnlyForANewerVersion() {
        // The weekly check on opening finds the same version (shorter), the version row a newer one.
        cloud.setAppVersion("1");
        // Counting answered version requests before start lets the wait confirm that the check on
        // opening really ran.
        int asked = cloud.answered("/sync/getLastAppVer");
        start();
        assertTrue(host.waitFor(() -> cloud.answered("/sync/getLastAppVer") > asked, 20000));
        // A newer version from here on, so the version row's click must start the update dialog.
        cloud.setAppVersion("1.0.1");
        system().findViewById(R.id.rl_apk_version).performClick();
        open(UpdateAppDialogActivity.class);
        // Empty after open took one, so exactly one update dialog was started and the check on
        // opening started none.
        assertTrue(started(UpdateAppDialogActivity.class).isEmpty());
    }

    @Test
    public void firmwareUpdateDownloadsAndFlashesTheReceiver() {
        start();
        String hex = "";
        // 520 rounds, each writing i & 0xff as two lowercase hex digits, give 1040 hex characters,
        // that is 520 bytes; the flash later has to arrive in exactly 20 blocks.
        for (int i = 0; i < 20 * 52 / 2; i++) hex += String.format("%02x", i & 0xff);
        // With version 9 the check is only confirmed as answered; the emptiness check after the
        // version 10 open shows this first check started no dialog.
        cloud.setFirmware(9, hex);
        int asked = cloud.answered("/sync/checkHW");
        FragmentActivitySettingsSystem system = system();
        system.findViewById(R.id.rl_update_hw).performClick();
        assertTrue(host.waitFor(() -> cloud.answered("/sync/checkHW") > asked, 20000));
        cloud.setFirmware(10, hex);
        system.findViewById(R.id.rl_update_hw).performClick();
        open(UpdateFirmwareDialogActivity.class);
        assertTrue(started(UpdateFirmwareDialogActivity.class).isEmpty());
        // the cloud has no firmware to give when asked for it: the receiver is not told to flash
        cloud.setFirmware(10, null);
        // Counted before the positive click, so the wait sees the download request that the click
        // causes.
        int got = cloud.answered("/sync/getHW");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> cloud.answered("/sync/getHW") > got, 20000));
        // Within a second of confirming, the receiver must not start flashing.
        assertFalse(host.waitFor(() -> host.receiver.flashing, 1000));
        assertTrue(host.waitFor(() -> host.receiver.flashing || host.quiet(1500), 20000)); // the app's writes settle
        assertFalse(host.receiver.flashing);
        cloud.setFirmware(10, hex);
        system.findViewById(R.id.rl_update_hw).performClick();
        open(UpdateFirmwareDialogActivity.class);
        host.receiver.flashWriteMs = 5000; // the first block waits till the progress screen is open
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress screen is started after the confirmation; once it is open, each block write
        // is cut to 100 ms.
        FragmentActivityUpdateFirmware flash = open(FragmentActivityUpdateFirmware.class);
        host.receiver.flashWriteMs = 100;
        // Finished means the progress screen is finishing and the simulated receiver reports
        // firmware 2.
        assertTrue(host.waitFor(() -> flash.isFinishing() && host.receiver.fwVersion == 2, 30000));
        // The 520-byte image took exactly 20 block writes, and the bar ends at 100.
        assertEquals(20, host.receiver.flashBlocks);
        assertEquals(100, ((ProgressBar) flash.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void receiverIdComesFromTheCloud() {
        start();
        FragmentActivitySettingsSystem system = system();
        system.findViewById(R.id.rl_get_receiver_id).performClick();
        // receiverId stays 0 until the app writes the id it got from the server.
        assertTrue(host.waitFor(() -> host.receiver.receiverId != 0, 20000));
        // The id must be the one the server keeps for this MAC.
        assertEquals((int) cloud.getReceiverIds().get(AppHost.MAC), host.receiver.receiverId);
    }

    @Test
    public void bootRearmsTheCloudAlarmAndTheLinkService() {
        // On before the boot broadcast; the first wait needs readings stored while no activity is
        // open.
        PrefStatic.setBackgroundService(host.app, true);
        int rows = rows(), before = cloud.getMeasurements().size();
        // setPackage limits the broadcast to the app's own package.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        // The link service stores the readings, the cloud alarm's runs send them.
        assertTrue(host.waitFor(() -> mServiceBlackBox.isServiceAlarmOn(host.app) && rows() > rows, 20000));
        host.clock(Duration.ofSeconds(60));
        // Both must hold: the server has more readings than before and no local row is pending.
        assertTrue(host.waitFor(() -> cloud.getMeasurements().size() > before && newRows() == 0, 20000));
    }

    @Test
    public void uploadsWaitForTheNetworkAndStopWithTheCloudSetting() {
        network(false);
        start();
        // A minute passes offline; the three-second wait has to time out with rows still pending.
        host.clock(Duration.ofSeconds(60));
        assertFalse(host.waitFor(() -> newRows() == 0, 3000));
        network(true);
        // readings the server refuses are not posted again at once, but at the next periodic run
        cloud.setRefuseMeasurements(true);
        // Posts are counted before the refused run, so the two waits below can tell one post from
        // a retry.
        int posts = cloud.answered("/v1/apiNew");
        host.clock(Duration.ofSeconds(60));
        assertTrue(host.waitFor(() -> cloud.answered("/v1/apiNew") > posts, 20000));
        // No second post within three seconds, so a refused batch is not sent again straight away.
        assertFalse(host.waitFor(() -> cloud.answered("/v1/apiNew") > posts + 1, 3000));
        // The refused rows stay pending locally.
        assertTrue(newRows() > 0);
        cloud.setRefuseMeasurements(false);
        host.clock(Duration.ofSeconds(60));
        assertTrue(host.waitFor(() -> newRows() == 0, 20000));
        FragmentActivitySettingsSystem system = system();
        // Unticking the cloud checkbox must both clear the preference and cancel the alarm.
        system.findViewById(R.id.cb_cloud_work).performClick();
        assertFalse(PrefStatic.isCloudService(host.app) || mServiceBlackBox.isServiceAlarmOn(host.app));
        host.receiver.setReading(0, 3, 360, 40);
        assertTrue(host.waitFor(() -> newRows() > 0, 20000));
        // With the setting off, neither the update row nor a periodic tick empties the pending
        // rows.
        system.findViewById(R.id.rl_update_new_pkg).performClick();
        host.clock(Duration.ofSeconds(60));
        assertFalse(host.waitFor(() -> newRows() == 0, 3000));
    }
}

