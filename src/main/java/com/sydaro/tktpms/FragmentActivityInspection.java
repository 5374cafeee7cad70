/*
 * Runs one tire inspection screen. It either shows a stored inspection, found by the id in
 * EXTRA_INSPECTION_ID, or starts a new one from the truck's current tires. The tire scheme, the
 * odometer panel and a detail panel per tapped tire are fragments that this activity builds and
 * swaps. For a new inspection, tire info is requested from the service, and a loading panel stands
 * in until mServiceWork.currentTireInfo reaches the last tire. Tread depths live in the tires
 * list, where "-" marks a tire not yet measured. The odometer photo is kept in the media store
 * across recreation, and saveInspection writes the inspection and one row per truck tire to the
 * database.
 */
package com.sydaro.tktpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.sydaro.tktpms.Inspection.Inspection;
import com.sydaro.tktpms.Inspection.InspectionTire;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FragmentActivityInspection extends FragmentActivityBaseClass implements mServiceWork.CallBackOnLoadTires,
        FragmentOdometer.DelegateUserPicture {

    /**
     * Request code for the storage permission asked in onCreate; onRequestPermissionsResult closes
     * the activity unless it was granted.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    public static final String EXTRA_INSPECTION_ID = "com.sydaro.rnctpms.inspection_id";
    /**
     * Activity-result code for the camera; it has the same value as the permission code but
     * arrives through a separate callback.
     */
    public final static int REQUEST_NEW_PHOTO = 1;

    private FragmentTiresScheme fts;
    private FragmentOdometer fragmentOdometer;
    private FragmentInspection fragmentInspection;
    private FragmentTransaction ft;

    /**
     * Tire index tapped while tire info was still loading; -1 means none is waiting, and onLoad
     * replays the stored index.
     */
    private int loadingTire = -1;
    /**
     * True while the loading fragment is shown, so repeated taps do not stack more loading
     * fragments.
     */
    private boolean isLoading = false;

    private long odometer = 0;
    /**
     * Becomes true only through setOdometer and is read through isOdometerUpdated.
     */
    private boolean odometerUpdated = false;

    private Inspection inspection;
    /**
     * Camera-visibility update left by addTireInfoContainer when no odometer fragment existed yet;
     * addOdometerContainer runs it after adding one.
     */
    private Runnable updateOdometerView;

    /**
     * True when the intent id matched a stored inspection, or as restored from saved state.
     */
    public boolean isComplete = false;
    public Bitmap odometerBitmap;
    public ControllerTireView controllerTireView;

    private Protocol protocol;

    /**
     * Pressures of the stored tires in cursor row order; only fillExistTires fills it, and
     * getFragment hands it to the tire scheme for a stored inspection.
     */
    private ArrayList<Integer> pressureArr;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String FTS = "FTS";
    private static final String INSPECTION = "INSPECTION";
    private static final String FRAGMENT_INSPECTION = "FRAGMENT_INSPECTION";
    private static final String FRAGMENT_ODOMETER = "FRAGMENT_ODOMETER";
    private static final String TIRES = "TIRES";
    private static final String ODOMETER = "ODOMETER";
    private static final String ODOMETER_UPDATED = "ODOMETER_UPDATED";
    private static final String IS_LOADING = "IS_LOADING";
    private static final String LOADING_TIRE = "LOADING_TIRE";
    private static final String TREAD_DEPTHS = "TREAD_DEPTHS";
    private static final String IS_COMPLETE = "IS_COMPLETE";
    private static final String IMAGE_URI = "IMAGE_URI";

    /**
     * One InspectionTire per tire, indexed by abOrder; a tread depth of "-" means the tire is
     * still uninspected.
     */
    private ArrayList<InspectionTire> tires;
    /**
     * Location of the odometer picture: set by the odometer fragment or the camera result, and
     * reused by saveBitmap once set.
     */
    private Uri imageUri;
    /**
     * One "-" entry per truck tire, saved and restored with the instance state.
     */
    private ArrayList<String> treadDepths;

    public FragmentActivityInspection() {
        super();

        // Registers this activity for the service's tire-load callback; onDestroy clears it again.
        mServiceWork.mCallBackOnLoadTires = this;

        treadDepths = new ArrayList<>();
        tires = new ArrayList<>();
        for (int i = 0; i < Truck.get(getBaseContext()).getTireCount(); i++) {
            treadDepths.add("-");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        protocol = CommandManager.get(this.getApplicationContext()).protocol;

        Intent intent = getIntent();

        // Without the extra the id is -1, and getInspection returns null when the cursor has no
        // row for it.
        long inspectionId = intent.getLongExtra(EXTRA_INSPECTION_ID, -1);
        initInspectionData(inspectionId);
        isComplete = inspection != null;
        if(isComplete) {
            odometerBitmap = inspection.getOdometerBitmap();
        }
        // After recreation the saved values replace what the intent lookup just produced.
        if (savedInstanceState != null) {

            loadingTire = savedInstanceState.getInt(LOADING_TIRE);
            isLoading = savedInstanceState.getBoolean(IS_LOADING);


            FragmentManager fm = getSupportFragmentManager();
            fts = (FragmentTiresScheme) fm.getFragment(savedInstanceState, FTS);
            fragmentOdometer = (FragmentOdometer) fm.getFragment(savedInstanceState, FRAGMENT_ODOMETER);
            fragmentInspection = (FragmentInspection) fm.getFragment(savedInstanceState, FRAGMENT_INSPECTION);

            tires = savedInstanceState.getParcelableArrayList(TIRES);
            odometer = savedInstanceState.getLong(ODOMETER);
            odometerUpdated = savedInstanceState.getBoolean(ODOMETER_UPDATED);
            imageUri = savedInstanceState.getParcelable(IMAGE_URI);
            inspection = savedInstanceState.getParcelable(INSPECTION);

            // Bitmaps are not put in the bundle; the picture is reread from the media-store URI
            // that onSaveInstanceState obtained from saveBitmap, and a null URI gives no picture.
            odometerBitmap = loadBitmap(imageUri);
            if (inspection != null) inspection.setOdometerBitmap(odometerBitmap);

            treadDepths = savedInstanceState.getStringArrayList(TREAD_DEPTHS);
            isComplete = savedInstanceState.getBoolean(IS_COMPLETE);


        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A different request code or an empty grant array also finishes the activity.
        if (requestCode != PERMISSION_WRITE_EXTERNAL_STORAGE
                || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    /**
     * Decodes at a quarter of the width and height (inSampleSize 4: 4000x3000 becomes 1000x750); a
     * null descriptor surfaces as the declared NullPointerException.
     */
    private Bitmap loadImageBitmap(Uri imageUri) throws FileNotFoundException, NullPointerException {
        AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(imageUri, "r");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
    }

    /**
     * Same quarter-size decoding, for the picture blob stored with an inspection; a null blob
     * gives null.
     */
    private Bitmap loadImageBitmap(byte[] imageBlob) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return imageBlob == null ? null : BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length, options);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(LOADING_TIRE, loadingTire);
        outState.putBoolean(IS_LOADING, isLoading);

        // Fragments are stored by reference through the fragment manager, and onCreate fetches
        // them back under the same keys.
        getSupportFragmentManager().putFragment(outState, FTS, fts);
        getSupportFragmentManager().putFragment(outState, FRAGMENT_INSPECTION, fragmentInspection);
        getSupportFragmentManager().putFragment(outState, FRAGMENT_ODOMETER, fragmentOdometer);

        outState.putParcelableArrayList(TIRES, tires);
        outState.putLong(ODOMETER, odometer);
        outState.putBoolean(ODOMETER_UPDATED, odometerUpdated);
        outState.putParcelable(INSPECTION, inspection);

        // Reuses imageUri when one is set, so a camera picture is not inserted again; otherwise
        // odometerBitmap is inserted into the media store.
        Uri imageUri = saveBitmap(odometerBitmap);


        outState.putStringArrayList(TREAD_DEPTHS, treadDepths);
        outState.putParcelable(IMAGE_URI, imageUri);
        outState.putBoolean(IS_COMPLETE, isComplete);
        super.onSaveInstanceState(outState);
    }

    /**
     * Halves both sides until the longer side is at most 1024, with integer division: 4000x3000
     * gives 2000x1500, then 1000x750, and portrait 3000x4000 gives 750x1000. Pictures already
     * within 1024 keep their size.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        if (w >= h) {
            while (w > 1024) {
                w = w / 2;
                h = h / 2;
            }
        } else {
            while (h > 1024) {
                h = h / 2;
                w = w / 2;
            }
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // The camera writes to imageUri. The picture is read back, shrunk, recompressed and shown
        // in the odometer fragment; a file the camera left empty gives no picture.
        if (requestCode == REQUEST_NEW_PHOTO && resultCode == RESULT_OK) {
            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                if (photo != null) shot(compress(resizeBitmap(photo)), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Any other result takes a "newImageUri" extra when present and not cancelled, then
            // reads the picture from the current imageUri. A cancelled camera or another request
            // (no imageUri yet) brings no picture.
            if (result != null) {
                Parcelable uri = result.getParcelableExtra("newImageUri");
                if (uri != null && resultCode == RESULT_OK) this.imageUri = (Uri) uri;
            }
            try {
                Bitmap photo = imageUri == null ? null : MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                if (photo != null) shot(compress(resizeBitmap(photo)), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-encodes as JPEG at quality 10 and decodes the bytes into a new bitmap. The argument is
     * recycled here, so callers must not use it afterwards.
     */
    static Bitmap compress(Bitmap param) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        param.compress(Bitmap.CompressFormat.JPEG, 10, out);
        byte[] res = out.toByteArray();
        param.recycle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        return BitmapFactory.decodeByteArray(res, 0, res.length, options);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the callback so the service stops calling this destroyed activity.
        mServiceWork.mCallBackOnLoadTires = null;
        // Asks the black-box service, through the "MSG_MODE_SEND" extra, to run its
        // SERVICE_UPDATE_INSPECTION mode.
        getApplicationContext().startService(new Intent(getApplicationContext().getApplicationContext(), mServiceBlackBox.class)
                .putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_INSPECTION.ordinal()));
    }

    @Override
    public void onLoad() {
        // Called through the callback registered in the constructor; replays the last tapped tire,
        // which shows its info once loading reached the last tire and otherwise keeps the loading
        // panel.
        if (loadingTire != -1) addDetailContainer(loadingTire);
    }

    @Override
    public void onTruckUpdated() {

    }


    /**
     * A tire tapped in the scheme: a new inspection may show the loading panel and then re-marks
     * unfilled fields, while a stored one shows the tire's info at once.
     */
    @Override
    public void onDiagramUpdated(int positionOnTruck) {
        if (inspection == null) {
            addDetailContainer(positionOnTruck);
            ArrayList<Integer> uninspectedTires = getUninspectedTires();
            markUnfilledFields(uninspectedTires);
        } else {
            addTireInfoContainer(positionOnTruck);
        }
    }

    /**
     * Full-size read from the media store; an IOException is logged and gives null.
     */
    public Bitmap loadBitmap(Uri imageUri) {
        // no picture was saved
        if (imageUri == null) return null;

        Bitmap bm = null;
        try {
            bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    public void setOdometer(long odometer) {
        odometerUpdated = true;
        this.odometer = odometer;
    }

    /**
     * Out-of-range indexes are logged and ignored. For a new inspection, every entered depth
     * refreshes the warning marks.
     */
    public void setTreadDepth(int abOrder, String treadDepth) {
        if (abOrder < tires.size()) {
            tires.get(abOrder).setTreadDepth(treadDepth);
            if (inspection == null) {
                ArrayList<Integer> uninspectedTireIndexes = getUninspectedTires();
                markUnfilledFields(uninspectedTireIndexes);
            }
        } else {
            Log.e("Error", "Tread depths out of range");
        }
    }

    public String getTreadDepth(int abOrder) {
        // Indexes past the list give "-", the same marker as an unmeasured tire.
        return (abOrder < tires.size()) ? tires.get(abOrder).getTreadDepth() : "-";
    }

    @Override
    public void onDiagramUpdated2(int positionOnTruck, int positionOnAxle) {
    }

    @Override
    public void onOpenTire(int abOrder) {

    }

    /**
     * Reads only the cursor's first row and returns null when there is none, which the callers
     * treat as a new inspection. As a side effect, the field odometerBitmap receives the stored
     * picture. Any uploaded value above zero counts as uploaded.
     */
    private Inspection getInspection(long id) {
        Cursor cursor = DBHelper.getInstance(getBaseContext()).getInspection(id);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) return null;
        Inspection inspection = new Inspection();

        inspection.setAf(cursor.getString(cursor.getColumnIndex("COLUMN_INSPECTION_DESIGN")));
        inspection.setDate(cursor.getLong(cursor.getColumnIndex("COLUMN_INSPECTION_DATE")));
        inspection.setId(id);
        inspection.setMacId(cursor.getInt(cursor.getColumnIndex("COLUMN_REF_INSPECTION_MAC")));
        inspection.setOdometer(cursor.getInt(cursor.getColumnIndex("COLUMN_INSPECTION_ODOMETER")));

        inspection.setUploaded(cursor.getInt(cursor.getColumnIndex("COLUMN_INSPECTION_UPLOADED")) > 0);
        inspection.setCreatorID(cursor.getLong(cursor.getColumnIndex("COLUMN_INSPECTION_CREATOR")));

        byte[] imageBlob = cursor.getBlob(cursor.getColumnIndex("COLUMN_INSPECTION_ODOMETER_PICTURE"));
        inspection.setOdometerBitmap(loadImageBitmap(imageBlob));
        odometerBitmap = inspection.getOdometerBitmap();
        return inspection;
    }

    /**
     * Appends one tire per cursor row to tires, which the caller has just reset; list order
     * follows row order, not COLUMN_TIRE_NUM. pressureArr is rebuilt on each call.
     */
    private void fillExistTires(long inspectionId) {
        Cursor cursor = DBHelper.getInstance(getBaseContext()).getTires(inspectionId);
        cursor.moveToFirst();
        pressureArr = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            int tirePosition = cursor.getInt(cursor.getColumnIndex("COLUMN_TIRE_NUM"));
            int pressure = cursor.getInt(cursor.getColumnIndex("COLUMN_TIRE_PRESSURE"));
            String id = cursor.getString(cursor.getColumnIndex("COLUM_TIRE_ID"));
            String brand = cursor.getString(cursor.getColumnIndex("COLUMN_TIRE_BRAND"));
            String model = cursor.getString(cursor.getColumnIndex("COLUMN_TIRE_MODEL"));
            String size = cursor.getString(cursor.getColumnIndex("COLUMN_TIRE_SIZE"));
            // the column's numeric affinity keeps "2.0" as 2; "2,5" of a comma locale and "-" stay text
            int depth = cursor.getColumnIndex("COLUMN_TIRE_TREAD_DEPTH");
            // A numeric value is printed with one decimal in the default locale, so 8.46 becomes
            // "8.5".
            String treadDepth = cursor.getType(depth) == Cursor.FIELD_TYPE_STRING ? cursor.getString(depth)
                    : String.format("%.1f", cursor.getDouble(depth));

            InspectionTire it = new InspectionTire(tirePosition, pressure, id, brand, model, size, treadDepth);
            tires.add(it);
            pressureArr.add(pressure);
            cursor.moveToNext();
        }
    }

    /**
     * Copies the truck's tires in index order, with index i as the position and "-" as the tread
     * depth.
     */
    private void fillTires() {
        for (int i = 0; i < Truck.get(getBaseContext()).getTireCount(); i++) {
            int pressure = Truck.get(getBaseContext()).getTires().get(i).getPressure();
            String id = Truck.get(getBaseContext()).getTires().get(i).getID();
            String brand = Truck.get(getBaseContext()).getTires().get(i).getBrand();
            String model = Truck.get(getBaseContext()).getTires().get(i).getModel();
            String size = Truck.get(getBaseContext()).getTires().get(i).getSize();

            InspectionTire inspectionTire = new InspectionTire(i, pressure, id, brand, model, size, "-");
            tires.add(inspectionTire);
        }
    }

    /**
     * Each call rebuilds tires from scratch. A stored inspection gets the database tires attached;
     * otherwise the truck's live tires are used.
     */
    private void initInspectionData(long inspectionId) {
        inspection = getInspection(inspectionId);
        tires = new ArrayList<>();
        if (inspection != null) {
            fillExistTires(inspectionId);
            inspection.setInspectionTires(tires);
        } else {
            fillTires();
        }
    }

    public Inspection getInspection() {
        return inspection;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Runs initInspectionData again from the intent. For a new inspection it restarts tire-info
     * loading at index 0 by queuing the tire-info command for tire 0.
     */
    @Override
    protected Fragment getFragment() {
        Intent intent = getIntent();
        long inspectionId = intent.getLongExtra(EXTRA_INSPECTION_ID, -1);

        initInspectionData(inspectionId);

        // The tire shown first; without the extra it is tire 0.
        int extra_tire_position = getIntent().getIntExtra("extra_tire_position", 0);
        if (inspection != null) {
            addTireInfoContainer(extra_tire_position);
        } else {
            mServiceWork.currentTireInfo = 0;
            protocol = CommandManager.get(this).protocol;
            byte[] newCommand = protocol.getTireInfo(this, 0);
            CommandManager.get(this).addCommand(newCommand);

            // Cleared so that addDetailContainer puts in a fresh loading panel.
            isLoading = false;
            addDetailContainer(extra_tire_position);
        }

        // Get an instance of FragmentTiresScheme and add it to our layout
        fts = inspection == null ? FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.INSPECTION, extra_tire_position) : FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.INSPECTION, extra_tire_position, inspection.getAf(), pressureArr);
        controllerTireView = fts.getTruckViewController();

        // On first creation fragmentOdometer is still null when the detail panel is added above,
        // so the camera-visibility update waits in updateOdometerView until this call.
        addOdometerContainer();
        return fts;
    }

    /**
     * Replaces any odometer fragment in its container with a new one; a stored inspection passes
     * its odometer reading. A pending camera-visibility update is run 1000 ms after the commit.
     */
    private void addOdometerContainer() {
        FragmentManager fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        fragmentOdometer = (FragmentOdometer) fm.findFragmentById(R.id.fragmentOdometer);
        if (fragmentOdometer != null) {
            ft.remove(fragmentOdometer);
        }
        if (inspection == null) {
            fragmentOdometer = new FragmentOdometer();
        } else {
            fragmentOdometer = new FragmentOdometer(inspection.getOdometer());
        }
        ft.add(R.id.fragmentOdometer, fragmentOdometer);
        ft.commit();
        if (updateOdometerView != null) {
            Handler h = new Handler();


            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(updateOdometerView);
                }
            }, 1000);
        }
    }

    /**
     * Swaps whatever occupies the second container for a FragmentLoading.
     */
    private void addDetailLoadingContainer() {

        FragmentManager fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        Fragment prevFragment = fm.findFragmentById(R.id.fragmentSecondContainer);
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }

        ft.add(R.id.fragmentSecondContainer, new FragmentLoading());
        ft.commit();
    }

    private void addDetailContainer(int currentTireIndex) {
        // Loading counts as finished when currentTireInfo equals tireCount - 1; with 6 tires that
        // is index 5. While loading, later taps only change loadingTire, so the latest tapped tire
        // is shown once loading ends.
        if (mServiceWork.currentTireInfo != Truck.get(getApplicationContext()).getTireCount() - 1) {
            loadingTire = currentTireIndex;
            // The loading panel is added only on the first tap; later taps just update
            // loadingTire.
            if (isLoading) return;
            else {
                Log.e("test", "Now loading..." + mServiceWork.currentTireInfo + " / " + Truck.get(getApplicationContext()).getTireCount());
                addDetailLoadingContainer();
                isLoading = true;
            }
        } else {
            addTireInfoContainer(currentTireIndex);
        }
    }

    /**
     * Ends loading and puts a FragmentInspection for the tire in the second container, with the
     * stored inspection when there is one. It then shows the camera control on the odometer panel.
     */
    private void addTireInfoContainer(int currentTireIndex) {
        isLoading = false;
        FragmentManager fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        Fragment prevFragment = fm.findFragmentById(R.id.fragmentSecondContainer);
        if (inspection == null) {
            this.fragmentInspection = (FragmentInspection) FragmentInspection.newInstance(currentTireIndex);
        } else {
            this.fragmentInspection = (FragmentInspection) FragmentInspection.newInstance(currentTireIndex, inspection);
        }
        if (prevFragment != null) {
            ft.remove(prevFragment);
        } // Replace fragment with new instance
        ft.add(R.id.fragmentSecondContainer, this.fragmentInspection);
        ft.commit();

        Runnable updateOdometerView = new Runnable() {
            @Override
            public void run() {
                fragmentOdometer.setCameraVisibility(true);
            }
        };

        if (fragmentOdometer == null) {
            this.updateOdometerView = updateOdometerView;
        } else {
            runOnUiThread(updateOdometerView);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_three_panels_inspection;
    }

    /**
     * Checks whether every tire got a tread depth during the inspection
     *
     * @return true if no tire is left uninspected
     */
    public boolean checkInspection() {
        int i = 0;
        // Stops at the first "-" depth; an empty list also counts as fully inspected, because i
        // and size are both 0.
        while (i < tires.size() && !tires.get(i).getTreadDepth().equals("-"))
            i++;

        return i == tires.size();
    }

    /**
     * getUninspected tires
     *
     * @return indexes of uninspected tires
     */
    public ArrayList<Integer> getUninspectedTires() {
        // Indexes follow list order: depths "7.0", "-", "-" give [1, 2].
        ArrayList<Integer> uninspectedTiresArr = new ArrayList<>();

        for (int i = 0; i < tires.size(); i++) {
            if (tires.get(i).getTreadDepth().equals("-")) {
                uninspectedTiresArr.add(i);
            }
        }
        return uninspectedTiresArr;
    }

    public void saveInspection() {
        // Concatenates the ordinal of each axle's type, so ordinals 0, 1, 1 give "011".
        String AfNumbers = "";
        for (int i = 0; i < Truck.get(getBaseContext()).getAxleCount(); i++) {
            int axleType = Truck.get(getBaseContext()).getAxles().get(i).getAxleType().ordinal();
            AfNumbers += (Integer.toString(axleType));
        }
        long date = DateHelper.currentTime() / 1000;
        int macId = PrefStatic.getReceiverMacID(getBaseContext());
        long driver = PrefStatic.getDriverId(this);
        // The inspection row is inserted first because its returned id is the key for every tire
        // row.
        long inspectionId = DBHelper.getInstance(getBaseContext()).insertInspection(date, odometer, macId, AfNumbers, driver, odometerBitmap);

        saveTires(inspectionId);
    }

    /**
     * Writes one row per truck tire index. Pressure, id, brand, model and size come from the live
     * truck, and only the tread depth comes from tires, as "-" past its end.
     */
    private void saveTires(long inspectionId) {
        for (int i = 0; i < Truck.get(getBaseContext()).getTireCount(); i++) {

            ArrayList<TruckAxleTire> tires = Truck.get(getBaseContext()).getTires();
            DBHelper.getInstance(getBaseContext())
                    .insertTire(
                            inspectionId, i,
                            tires.get(i).getPressure(),
                            tires.get(i).getID(),
                            Truck.get(getBaseContext()).getTires().get(i).getBrand(),
                            Truck.get(getBaseContext()).getTires().get(i).getModel(),
                            Truck.get(getBaseContext()).getTires().get(i).getSize(),
                            getTreadDepth(i)
                    );
        }
    }

    public boolean isOdometerUpdated() {
        return odometerUpdated;
    }

    /**
     * Expects fts to be set. Odometer marks apply only when the odometer text is non-empty. Every
     * tire is first reset to TIRE_OK, and warnings for the given indexes are set only when a
     * detail fragment exists.
     */
    public void markUnfilledFields(@NonNull ArrayList<Integer> uninspectedTires) {
        if (fragmentOdometer != null) {
            if (!fragmentOdometer.getOdometerStr().equals("")) {
                fragmentOdometer.markUnfilledFields();
            }
        }

        fts.markAllTires(ControllerTireView.InspectionTireState.TIRE_OK);

        if (fragmentInspection != null) {
            fragmentInspection.markUnfilledFields();

            for (int tireIndex = 0; tireIndex < uninspectedTires.size(); tireIndex++) {
                fts.markTires(uninspectedTires, ControllerTireView.InspectionTireState.TIRE_WARNING);
            }
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key never reaches the default handling; it opens the leave-confirmation dialog
        // instead.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                keyBack(event.getAction());
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private void keyBack(int action) {
        switch (action) {
            // Only the key-down event opens the dialog, so the matching key-up opens no second
            // one.
            case KeyEvent.ACTION_DOWN:
                final Dialog dialog = createDialog();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface d) {
                    }
                });
                dialog.show();
        }
    }

    @Override
    public Dialog createDialog(){
        View messageView = getLayoutInflater().inflate(R.layout.dialog_go_back, null);

        final Activity theActivity = this;

        // Yes finishes the activity; No only closes the dialog.
        return new AlertDialog.Builder(this)
                .setView(messageView)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ask_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int fromList) {
                                theActivity.finish();
                            }
                        })
                .setNegativeButton(R.string.ask_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int fromList) {
                            }
                        })
                .create();

    }

    /**
     * Expects fragmentOdometer to be set, since the picture is pushed to it on the UI thread.
     */
    public void shot(final Bitmap img, final Uri imageUri) {
        odometerBitmap = img;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentOdometer.setPicture(odometerBitmap);
            }
        });
    }

    public Uri saveBitmap(Bitmap bitmap) {
        // Once a URI is known it is returned as is. Otherwise a new media-store entry is made and
        // remembered, and any exception leaves the result null.
        if (imageUri != null) return imageUri;
        Uri uri = null;
        try {
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "tmpImage", "");
            imageUri = Uri.parse(path);
            uri = imageUri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    @Override
    public void updateImageUri(Uri uri) {
        imageUri = uri;
    }

}
