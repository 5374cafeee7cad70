/*
 * Runs the inspection screens under Robolectric with legacy graphics, reaching them as a user
 * does: splash screen, settings hub, inspections list, then one inspection. Each test starts from
 * a new AppHost and an emptied DBHelper singleton. It registers a camera activity for image
 * capture, names the receiver's first tyre, and waits until the app knows six tyres and hardware
 * version 9 or later. Tests either seed inspections through DBHelper or fill one in through the
 * UI. They check list rows, the tyre scheme, the depth wheel, the odometer photo flow, the stored
 * rows and the upload service intent.
 */
package com.sydaro.tktpms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

/** Inspections, opened as the app opens them: the hub's inspections row -> list -> one inspection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class InspectionsTest {
    private AppHost host;
    /**
     * Fetched after the static is cleared and the host is built, so it is this test's fresh
     * instance.
     */
    private DBHelper db;

    @Before
    public void setUp() {
        // each test starts from an empty database (DBHelper keeps its first instance in a static)
        ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
        host = new AppHost(ProtocolTK.class);
        db = DBHelper.getInstance(host.app);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a camera app on the phone
        ComponentName camera = new ComponentName("camera", "camera.Camera");
        // Registers a component the package manager can resolve, standing in for a camera app.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs CATEGORY_DEFAULT because an implicit activity start only matches
        // filters in the default category.
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Tyre 0's first info field gets the encoded name; it comes back later as that tyre's
        // brand.
        host.receiver.truck.tyres[0].info[0] = name("MICHELIN");
        host.next(Robolectric.buildActivity(ActivitySplashScreen.class).setup().get());
        // Six tyres and hardware 9 or later are needed by the scheme and by the hub's inspections
        // row.
        assertTrue(host.waitFor(() -> Truck.get(host.app).getTireCount() == 6 && PrefStatic.getHwVersion(host.app) >= 9, 20000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The hub's inspections row (shown for hardware 9+) opens the list. */
    private FragmentActivity openList() {
        Activity hub = Robolectric.buildActivity(FragmentActivitySettingsNew.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_inspection).getVisibility());
        hub.findViewById(R.id.rl_inspections).performClick();
        // The hub is handed to host.next after the click, and the result is used as the list
        // screen.
        return (FragmentActivity) host.next(hub);
    }

    /**
     * Stores an inspection with design "0" and two tyres (positions 0 and 1, pressures 300 and
     * 350, depths "1.5" and "2.0"), marks it uploaded if asked, and returns its id.
     */
    private long storeInspection(long date, long odometer, boolean uploaded) {
        long id = db.insertInspection(date, odometer, 1, "0", 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        db.insertTire(id, 0, 300, "T1", "MICHELIN", "XDA", "315/80", "1.5");
        db.insertTire(id, 1, 350, "T2", "CONTI", "HDR", "315/70", "2.0");
        // inspectionUploaded takes an ArrayList, hence the copy of a one-element list.
        if (uploaded) db.inspectionUploaded(new ArrayList<>(Collections.singletonList(id)));
        return id;
    }

    @Test
    public void listShowsInspectionsInTheirRowLayoutsAndOpensThem() {
        long first = storeInspection(1700000000L, 1234, true);
        storeInspection(1700100000L, 5678, false);
        FragmentActivity list = openList();
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        // With no view to recycle, getView inflates a fresh row for position 0, the uploaded
        // inspection.
        View up = lv.getAdapter().getView(0, null, lv);
        // The date is stored in seconds and shown in milliseconds after the list number:
        // 1700000000 becomes 1700000000000 ms, formatted in the local zone.
        assertEquals("#1 " + new SimpleDateFormat("d MMMM yyyy HH:mm").format(new Date(1700000000000L)),
                ((TextView) up.findViewById(R.id.inspection_list_item_date)).getText().toString());
        assertEquals(list.getString(R.string.colonOdometer) + " 1234",
                ((TextView) up.findViewById(R.id.inspection_list_item_odometer)).getText().toString());
        // The row's third text is its upload status.
        assertEquals("Uploaded", texts(up).get(2));
        // a recycled row takes the layout of its own state
        View notUp = lv.getAdapter().getView(1, up, lv);
        assertEquals("Not uploaded", texts(notUp).get(2));
        assertTrue(texts(notUp).get(0).startsWith("#2 "));
        // And back again: a not-uploaded row recycled for an uploaded item shows Uploaded.
        assertEquals("Uploaded", texts(lv.getAdapter().getView(0, notUp, lv)).get(2));

        list.findViewById(R.id.btn_add_inspection).performClick();
        // The add button starts a blank inspection, with no id extra.
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(FragmentActivityInspection.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(FragmentInspectionsList.EXTRA_INSPECTION_ID));
        lv.performItemClick(up, 0, 0);
        // A row tap passes that inspection's id; -1 would mean the extra is missing.
        assertEquals(first, shadowOf(list).getNextStartedActivity().getLongExtra("com.sydaro.rnctpms.inspection_id", -1));
        // receivers before hardware 9 on ProtocolTK keep no inspections
        PrefStatic.setHwVersion(host.app, 8);
        // The hub is built again after the version change, since the row's visibility is read when
        // the hub is built.
        assertEquals(View.GONE, Robolectric.buildActivity(FragmentActivitySettingsNew.class).setup().get().findViewById(R.id.ll_inspection).getVisibility());
    }

    /** On a tall phone (the scheme's box is taller than wide). */
    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void newInspectionNeedsDepthsOdometerAndPhotoThenIsStored() throws Exception {
        host.receiver.truck.tyres[1].info[0] = name("CONTI");
        FragmentActivity list = openList();
        list.findViewById(R.id.btn_add_inspection).performClick();
        FragmentActivityInspection insp = (FragmentActivityInspection) host.next(list);
        // Right after opening, the second container still holds the loading fragment.
        assertTrue(insp.getSupportFragmentManager().findFragmentById(R.id.fragmentSecondContainer) instanceof FragmentLoading);
        // the tyre tapped while the tyres' info loads is the one shown once it is in
        tyres(insp).get(1).performClick();
        // tv_brand exists only once the tyre details have replaced the loading fragment.
        assertTrue(host.waitFor(() -> insp.findViewById(R.id.tv_brand) != null, 20000));
        assertEquals("CONTI", ((TextView) insp.findViewById(R.id.tv_brand)).getText().toString());
        // the scheme's rows are sized to the box: as wide as it, 6/25 of that high
        host.pump();
        ViewGroup box = insp.findViewById(R.id.ll_trucks);
        assertTrue(box.getHeight() > box.getWidth());
        // Integer arithmetic divides by 25 before multiplying by 6; for example, a box 360 px wide
        // gives rows of 14 * 6 = 84 px.
        for (int i = 0; i < box.getChildCount(); i++) assertEquals(box.getWidth() / 25 * 6, box.getChildAt(i).getHeight());

        insp.findViewById(R.id.saveButton).performClick();
        // Saving with nothing filled in is refused with the fill-all-fields toast.
        assertEquals(insp.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        // every tyre gets a depth of its own: 1.0 + position / 10
        List<View> tyres = tyres(insp);
        assertEquals(6, tyres.size());
        for (int k = 0; k < tyres.size(); k++) {
            tyres.get(k).performClick();
            host.pump();
            WheelView wheel = insp.findViewById(R.id.wv_tread_depth);
            // The item follows the tyre the app marks as current, so each tyre ends at item 10
            // plus its position.
            wheel.setCurrentItem(10 + PrefStatic.getCurrentTire(host.app));
            // the tyres done are marked ok, the ones still without a depth carry the warning mark
            for (int j = 0; j < tyres.size(); j++) {
                // Every other tyre's background must come from tire_view_ok if the loop has
                // already set it, and from tire_view_warning if not.
                if (j != k) assertEquals("tyre " + j + " after " + k, j < k ? R.drawable.tire_view_ok : R.drawable.tire_view_warning,
                        shadowOf(tyres.get(j).getBackground()).getCreatedFromResId());
            }
        }
        // opening a tyre that has a depth leaves the other tyres' depths alone
        tyres.get(3).performClick();
        // Pumped so that any change that tap causes is applied before the save checks the depths.
        host.pump();

        insp.findViewById(R.id.saveButton).performClick();
        // Still refused: depths alone are not enough without an odometer reading.
        assertEquals(insp.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) insp.findViewById(R.id.et_odometer)).setText("123456");
        insp.findViewById(R.id.saveButton).performClick();
        // With the odometer filled in, the photo is what is left.
        assertEquals(insp.getString(R.string.take_pic_odometer), ShadowToast.getTextOfLatestToast());

        // the camera writes its picture to the file the app gave it
        insp.findViewById(R.id.ib_camera).performClick();
        takePicture(insp);
        // Kept to prove the second picture replaces it with a different bitmap.
        Bitmap first = insp.odometerBitmap;
        assertSame(first, ((BitmapDrawable) ((ImageButton) insp.findViewById(R.id.ib_camera)).getDrawable()).getBitmap());
        // the picture is shown, and taken again from there
        insp.findViewById(R.id.ib_camera).performClick();
        // With a picture already taken, the camera button opens the picture screen for a result
        // instead of the camera.
        Intent view = shadowOf(insp).getNextStartedActivityForResult().intent;
        Activity picture = Robolectric.buildActivity(FragmentActivityOdometerPicture.class, view).setup().get();
        assertNotNull(((ImageView) picture.findViewById(R.id.iv_odometer_picture)).getDrawable());
        picture.findViewById(R.id.new_photo_button).performClick();
        takePicture(picture);
        assertTrue(picture.isFinishing());
        // The picture screen's result goes back to the inspection, as on a real return.
        shadowOf(insp).receiveResult(view, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        assertNotSame(first, insp.odometerBitmap);
        assertSame(insp.odometerBitmap, ((BitmapDrawable) ((ImageButton) insp.findViewById(R.id.ib_camera)).getDrawable()).getBitmap());

        insp.findViewById(R.id.saveButton).performClick();
        assertTrue(insp.isFinishing());
        Cursor c = db.getInspections();
        // Exactly one inspection row, holding the odometer, design "01" and a picture blob.
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(123456, c.getLong(c.getColumnIndex(DBHelper.COLUMN_INSPECTION_ODOMETER)));
        assertEquals("01", c.getString(c.getColumnIndex(DBHelper.COLUMN_INSPECTION_DESIGN)));
        assertNotNull(c.getBlob(c.getColumnIndex(DBHelper.COLUMN_INSPECTION_ODOMETER_PICTURE)));
        Cursor t = db.getTires(c.getLong(c.getColumnIndex(DBHelper.COLUMN_INSPECTION_ID)));
        assertEquals(6, t.getCount());
        while (t.moveToNext()) {
            int num = t.getInt(t.getColumnIndex(DBHelper.COLUMN_TIRE_NUM));
            // Each stored depth is 1 + number / 10; tyre 3, for example, stores 1.3.
            assertEquals(1 + num / 10.0, t.getDouble(t.getColumnIndex(DBHelper.COLUMN_TIRE_TREAD_DEPTH)), 1e-6);
            // Tyre 0's brand comes from the name given to the receiver in setUp.
            if (num == 0) assertEquals("MICHELIN", t.getString(t.getColumnIndex(DBHelper.COLUMN_TIRE_BRAND)));
        }
    }

    /** Bluetooth turned off while away: back on a new inspection the app asks to turn it on; the answer is no picture. */
    @Test
    public void bluetoothPromptAnswerBringsNoPicture() {
        FragmentActivity list = openList();
        list.findViewById(R.id.btn_add_inspection).performClick();
        // The controller is kept so the screen can be paused and resumed around the Bluetooth
        // change.
        ActivityController<FragmentActivityInspection> c = Robolectric.buildActivity(FragmentActivityInspection.class,
                shadowOf(list).getNextStartedActivity()).setup();
        c.pause();
        // Switched off between pause and resume, so only the resume path finds Bluetooth disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        c.resume();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && c.get().getString(R.string.bluetooth_disabled_message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        // The positive answer leads the app to start the enable request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent ask; // after the screens opened so far
        // Skips earlier for-result intents until the enable request comes up.
        do ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.getAction()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The enable request is answered OK; the screen must stay open and gain no odometer
        // picture.
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(c.get().isFinishing());
        assertNull(c.get().odometerBitmap);
    }

    @Test
    public void savedInspectionIsDrawnFromItsRowsAndResent() {
        long id = storeInspection(1700000000L, 1234, true);
        FragmentActivity list = openList();
        ListView lv = list.findViewById(android.R.id.list);
        // The tap starts the inspection screen with the stored id.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ActivityController<FragmentActivityInspection> c = Robolectric.buildActivity(FragmentActivityInspection.class,
                shadowOf(list).getNextStartedActivity()).setup();
        Activity insp = c.get();
        host.pump();
        // the stored design "0" has two tyres, with the stored pressures
        List<View> tyres = tyres(insp);
        assertEquals(2, tyres.size());
        IncludeFile.PRESSURE_DIMENSIONS dim = IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(insp));
        // The second tyre shows its stored pressure of 350, converted to the unit set in
        // preferences.
        assertEquals(Converter.pressure8bitToString(350, dim), texts(tyres.get(1)).get(0));
        assertEquals("MICHELIN", ((TextView) insp.findViewById(R.id.tv_brand)).getText().toString());
        WheelView wheel = insp.findViewById(R.id.wv_tread_depth);
        // For a saved inspection the wheel is disabled and shows tyre 0's stored depth.
        assertFalse(wheel.isEnabled());
        assertEquals("1.5", texts(wheel).get(0));
        tyres.get(1).performClick();
        host.pump();
        assertEquals("CONTI", ((TextView) insp.findViewById(R.id.tv_brand)).getText().toString());
        assertEquals("2.0", texts(insp.findViewById(R.id.wv_tread_depth)).get(0));
        assertEquals("1234", ((EditText) insp.findViewById(R.id.et_odometer)).getText().toString());
        // Saved inspections are read-only: the odometer field is disabled and the save button is
        // gone.
        assertFalse(insp.findViewById(R.id.et_odometer).isEnabled());
        assertEquals(View.GONE, insp.findViewById(R.id.saveButton).getVisibility());

        insp.findViewById(R.id.resendButton).performClick();
        assertTrue(insp.isFinishing());
        Cursor row = db.getInspection(id);
        assertTrue(row.moveToFirst());
        // Resending clears the stored row's uploaded flag back to 0.
        assertEquals(0, row.getInt(row.getColumnIndex(DBHelper.COLUMN_INSPECTION_UPLOADED)));
        while (shadowOf(host.app).getNextStartedService() != null) ; // only what leaving starts
        // Driven down to destroy so the leaving callbacks run and start the upload.
        c.pause().stop().destroy();
        Intent upload; // receiver frames may start mServiceWork meanwhile
        do upload = shadowOf(host.app).getNextStartedService();
        while (upload != null && !mServiceBlackBox.class.getName().equals(upload.getComponent().getClassName()));
        assertNotNull(upload);
        assertEquals(IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_INSPECTION.ordinal(), upload.getIntExtra("MSG_MODE_SEND", -1));
    }

    /** Where the decimal separator is a comma, the wheel stores "2,5" as text: it reopens as that item. */
    @Test
    public void savedDepthReopensInACommaLocale() {
        // The German default locale makes decimal numbers format with a comma.
        Locale.setDefault(Locale.GERMANY);
        long id = db.insertInspection(1700000000L, 1234, 1, "0", 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The depth is stored as the text "2,5", as the wheel writes it in this locale.
        db.insertTire(id, 0, 300, "T1", "MICHELIN", "XDA", "315/80", "2,5");
        FragmentActivity list = openList();
        ListView lv = list.findViewById(android.R.id.list);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Activity insp = Robolectric.buildActivity(FragmentActivityInspection.class, shadowOf(list).getNextStartedActivity()).setup().get();
        host.pump();
        assertEquals("2,5", texts(insp.findViewById(R.id.wv_tread_depth)).get(0));
    }

    @Test
    public void backAsksBeforeLeaving() {
        FragmentActivity list = openList();
        list.findViewById(R.id.btn_add_inspection).performClick();
        Activity insp = host.next(list);
        // Back opens a confirmation dialog instead of finishing the screen.
        insp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button keeps the screen; in the second round the positive button finishes
        // it.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(insp.isFinishing());
        insp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(insp.isFinishing());
    }

    /** Answers the camera intent the activity started last: a JPEG into EXTRA_OUTPUT, then RESULT_OK. */
    private void takePicture(Activity a) throws Exception {
        // The newest for-result intent must be an image capture request.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's odometer_pictures are the app's external Pictures
        File file = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        // A blank 64x48 RGB image saved as JPEG gives the app a real file to decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // the resolver hands the file over as the provider would (a provider's ParcelFileDescriptor needs java.io opened on JDK 17)
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(out, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // RESULT_OK with no data intent: the app has to read the picture from the URI it supplied.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        host.pump();
    }

    /** A 12-character name as the receiver stores it: 8 characters in 6 bytes, then 4 in 3. */
    private static byte[] name(String s) {
        // The name is converted at length 8, and an empty string at length 4 for the tail.
        long a = PrefStatic.convertTrailerNameToLong(s, 8), b = PrefStatic.convertTrailerNameToLong("", 4);
        byte[] v = new byte[9];
        // The low 48 bits of the first value go out big-endian: shifts 40, 32, 24, 16, 8 and 0
        // fill bytes 0 to 5.
        for (int i = 0; i < 6; i++) v[i] = (byte) (a >> (40 - 8 * i));
        // Then the low 24 bits of the second value, with shifts 16, 8 and 0, fill bytes 6 to 8.
        for (int i = 0; i < 3; i++) v[6 + i] = (byte) (b >> (16 - 8 * i));
        return v;
    }

    /** The truck scheme's tyres (the squares that take a tap). */
    private static List<View> tyres(Activity a) {
        List<View> out = new ArrayList<>();
        collect(a.findViewById(R.id.ll_trucks), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // Only LayoutSquare views with a click listener count as tyres; the walk goes into every
        // ViewGroup, so nested squares are found too, in layout order.
        if (v instanceof LayoutSquare && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Depth-first, so texts come out in layout order; indexes such as get(2) depend on that
        // order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
