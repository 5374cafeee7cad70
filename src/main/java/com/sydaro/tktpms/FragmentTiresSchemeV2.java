/*
 * Displays tire pressure, temperature or battery, and alarm state on a truck-and-trailers widget
 * held in an STrailerTrain. Values are read from JSON files, one serializer per unit, then copied
 * into the Truck, Trailer, Trailer2 and Trailer3 models, and from those painted onto the matching
 * scheme part. The work mode and the trailer connection preferences decide which parts updateTrain
 * builds and which parts updateTrainMeasures fills. A part's axle formula must be set before
 * values are painted, because painting stops at that layout's wheel count. Broadcast handlers,
 * resume and the first layout pass all run the same sequence: rebuild the scheme, then fill it.
 */
package com.sydaro.tktpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import delegates.DelegateDeviceConnected;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Shows the tire scheme of the truck and up to three trailers. It fills the scheme from one tire
 * file per unit and redraws on app broadcasts with action "com.sydaro.tktpms". Both br1 and
 * br2 listen to that action.
 */
public class FragmentTiresSchemeV2 extends Fragment {

    /**
     * br1 handles connection state, sensor clearing and arriving data; br2 handles layout and
     * trailer-connection changes that need the scheme rebuilt before it is filled.
     */
    BroadcastReceiver br1, br2;
    LinearLayout parentLayout;
    /**
     * Reset only in onCreate and cleared by the first global layout pass; after that, onResume
     * does the refresh itself.
     */
    boolean onCreateViewCalled = true;  //при первом создании view надо увеличить размер под реальный размер фрагмента
    /**
     * Mirrors the service connection: read in onCreate, then updated by br1's STATE_CONNECTED case
     * and its disconnect cases.
     */
    boolean connectedToTarget = false;
    /**
     * Scratch count shared by updateMeasures and the truck copy loop; each writer overwrites it
     * before using it.
     */
    private int tires_count = 0;
    /**
     * Shared by all three trailer copy loops, so it holds only the count from the last loop that
     * ran.
     */
    private int tires_count_trailer = 0;

    boolean BLE_SUPPORTED = false;
    /**
     * Static, so one listener set here is shared by every instance of this fragment; br1 calls it
     * only on STATE_CONNECTED and skips it when it is null.
     */
    public static DelegateDeviceConnected delegateDeviceConnected;

    /**
     * Truck tire file; the trailer files are declared further down, next to their serializers.
     */
    private static final String FILENAME = "axelsTiresInfoWork1.json";
    private TruckAxleTireSerializerJson mSerializer;                    //сериализатор для тягача

    /**
     * Opened from onResume when neither a driver name nor a phone number is stored.
     */
    private void showDialogCollectDriverData() {
        Intent intent = new Intent(getActivity(), CollectDriverDataDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chooses which service object reports the connection state below.
        BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());

        // The serializers must exist before either receiver can fire and before the first file
        // read at the end of this method.
        mSerializer = new TruckAxleTireSerializerJson(getActivity(), FILENAME);
        mSerializerTrailer = new TruckAxleTireSerializerJson(getActivity(), FILENAME_TRAILER);
        mSerializerTrailer2 = new TruckAxleTireSerializerJson(getActivity(), FILENAME_TRAILER2);
        mSerializerTrailer3 = new TruckAxleTireSerializerJson(getActivity(), FILENAME_TRAILER3);

        // Reads the starting connection state from the BLE service or the other service, matching
        // BLE_SUPPORTED.
        if (BLE_SUPPORTED)
            connectedToTarget = mServiceBLE.isConnected();
        else
            connectedToTarget = mService.isConnected();

        // Makes the first global layout pass in onCreateView measure the widget and repaint it.
        onCreateViewCalled = true;

        // The scheme is built once per fragment instance, and its axle formulas are set right
        // after construction.
        if (trailerTrain == null) {
           trailerTrain = new STrailerTrain(this.getActivity());
           updateTrain();
        }

        // The scheme starts enabled only when a connection already exists.
        trailerTrain.setEnable(connectedToTarget);

        br1 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each message kind arrives as an int extra; a kind that matches no case does
                // nothing.
                int message = intent.getIntExtra("MESSAGE", 0);

                switch (message) {
                    case IncludeFile.MESSAGE_CLEAR_SENSOR_INFO:
                        // The default of -1 marks a missing position and is skipped by the check
                        // below; position 0 is accepted here.
                        int clrObject = intent.getIntExtra("MSG_CLR_SENSOR_INFO_POS", -1);
                        if (clrObject >= 0)
                            trailerTrain.clearSensorData(trailerTrain.getTruck(), clrObject);
                        break;

                    case IncludeFile.MESSAGE_STATE_CHANGE: {
                        int connectionState = intent.getIntExtra("MESSAGE_BODY", 0);
                        // Only the three states listed have an effect; any other state is ignored.
                        switch (IncludeFile.serviceConnectionState.fromInteger(connectionState)) {
                            case STATE_CONNECTED:
                                showToast(getString(R.string.deviceConnected));
                                connectedToTarget = true;
                                trailerTrain.setEnable(true);
                                // The delegate is notified after the scheme is enabled, and only
                                // when one has been set.
                                if (delegateDeviceConnected != null) {
                                    delegateDeviceConnected.onDeviceConnected();
                                }
                                break;
                            case STATE_DISCONNECTED:
                            // Connecting counts as not connected, so the scheme stays disabled
                            // until STATE_CONNECTED arrives.
                            case STATE_CONNECTING:
                                trailerTrain.setEnable(false);
                                if (connectedToTarget) {
                                    connectedToTarget = false;
                                }
                                break;
                        }
                        break;
                    }

                    case IncludeFile.MESSAGE_DATA_RECEIVED:
                        // All four files are reloaded into the models, but updateTrainMeasures
                        // then paints only the units that the work mode and trailer connections
                        // allow.
                        getTireValuesFromServiceTruck();
                        getTireValuesFromServiceTrailer1();
                        getTireValuesFromServiceTrailer2();
                        getTireValuesFromServiceTrailer3();
                        updateTrainMeasures(context);
                        break;

                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRUCK:
                        // Single-unit messages reload and paint one unit without checking the work
                        // mode or the connection preferences.
                        getTireValuesFromServiceTruck();
                        updateTireMeasure(context, true, false, false, false);
                        break;

                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER1:
                        getTireValuesFromServiceTrailer1();
                        updateTireMeasure(context, false, true, false, false);
                        break;

                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER2:
                        getTireValuesFromServiceTrailer2();
                        updateTireMeasure(context, false, false, true, false);
                        break;

                    case IncludeFile.MESSAGE_DATA_RECEIVED_TRAILER3:
                        getTireValuesFromServiceTrailer3();
                        updateTireMeasure(context, false, false, false, true);
                        break;
                }
            }
        };

        // Registered once here and released only in onDestroy, so br1 keeps working while the
        // fragment is stopped.
        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        registerAppReceiver(br1, filter);

        br2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("MESSAGE", 0);

                switch (message) {
                    case IncludeFile.MESSAGE_CLEAR_SENSOR_INFO:
                        int clrObject = intent.getIntExtra("MSG_CLR_SENSOR_INFO_POS", -1);
                        // Unlike br1, this check skips position 0; a positive position is cleared
                        // by both receivers for the same broadcast.
                        if (clrObject > 0) {
                            trailerTrain.clearSensorData(trailerTrain.getTruck(), clrObject);
                        }
                        break;
                    // Messages 7 (axle layout) and 9 (trailer connected or not) rebuild the layout,
                    // scroll setting and widget before refilling values, because updateMeasures fills
                    // only as many wheels as the current layout has. Only the truck file is reloaded here.
                    case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
                    case IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED:
                        updateTrain();
                        // The scroll preference is re-read before updateTireWidget, so the rebuilt
                        // widget uses the current setting.
                        trailerTrain.setEnableScroll(PrefStatic.isScroll(context));
                        trailerTrain.updateTireWidget();
                        getTireValuesFromServiceTruck();
                        updateTrainMeasures(context);
                        break;
                }
            }
        };

        IntentFilter filterBr2 = new IntentFilter("com.sydaro.tktpms");
        registerAppReceiver(br2, filterBr2);


        // Builds and fills the scheme once at creation; the real widget size is not yet known, so
        // the first layout pass repeats this refresh.
        updateTrain();
        trailerTrain.setEnableScroll(PrefStatic.isScroll(getContext()));
        trailerTrain.updateTireWidget();
        getTireValuesFromServiceTruck();
        updateTrainMeasures(getActivity());
    }

    /**
     * Holds the widget and its truck and trailer parts; it is created in onCreate and used by
     * almost every method below, so they must not run before onCreate.
     */
    STrailerTrain trailerTrain;

    /**
     * From API 33 an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps out; apps targeting API 34 or later must pass such a flag, or registration
     * throws.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Copies each selected unit's axle list from its model to its scheme part; trailer parts also
     * get the name of the connected trailer.
     */
    public void updateAxleFormula(boolean updTruck, boolean updTrailer1, boolean updTrailer2, boolean updTrailer3) {
        if (updTruck) setAxleFormulaTruck();
        if (updTrailer1) setAxleFormulaTrailer1();
        if (updTrailer2) setAxleFormulaTrailer2();
        if (updTrailer3) setAxleFormulaTrailer3();
    }

    /**
     * Removes each selected part from the scheme; several flags may be set at once.
     */
    public void dropTrainPart(boolean updTruck, boolean updTrailer1, boolean updTrailer2, boolean updTrailer3) {
        if (updTruck) trailerTrain.dropTruck();
        if (updTrailer1) trailerTrain.dropTrailer1();
        if (updTrailer2) trailerTrain.dropTrailer2();
        if (updTrailer3) trailerTrain.dropTrailer3();
    }

    /**
     * Each flag pairs one model singleton with its scheme part; when several flags are set, parts
     * are painted truck first, then the trailers in order.
     */
    public void updateTireMeasure(Context context, boolean updTruck, boolean updTrailer1, boolean updTrailer2, boolean updTrailer3) {
        if (updTruck) updateMeasures(context, Truck.get(getActivity()).getTires(), trailerTrain.getTruck());
        if (updTrailer1)
            updateMeasures(context, Trailer.get(getActivity()).getTires(), trailerTrain.getTrailer1());
        if (updTrailer2)
            updateMeasures(context, Trailer2.get(getActivity()).getTires(), trailerTrain.getTrailer2());
        if (updTrailer3)
            updateMeasures(context, Trailer3.get(getActivity()).getTires(), trailerTrain.getTrailer3());
    }

    /**
     * Hardware version from preferences, re-read each time the view is created.
     */
    int versionHwReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The widget comes from trailerTrain, so onCreate must already have built it.
        View widget = trailerTrain.getTireWidget();

        versionHwReceiver = PrefStatic.getHwVersion(getActivity());

        parentLayout = widget.findViewById(R.id.wheel_formula);

        ViewTreeObserver vto = parentLayout.getViewTreeObserver();
        // The listener is never removed and fires on every layout pass; the flag makes it act only
        // once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (onCreateViewCalled) {
                    onCreateViewCalled = false;

                    // Width and height are only known after layout, so they are passed here and
                    // the widget is redrawn and refilled with them.
                    trailerTrain.setWidgetScreenHeight(parentLayout.getHeight());
                    trailerTrain.setWidgetScreenWidth(parentLayout.getWidth());

                    trailerTrain.setEnableScroll(PrefStatic.isScroll(getContext().getApplicationContext()));
                    trailerTrain.updateTireWidget();
                    updateTrainMeasures(getActivity());
                }

            }
        });

        return widget;
    }

    private void updateTrain() {

        // Returns early when the fragment has no context, leaving the scheme as it was.
        if (getContext() == null) {
            return;
        }

        // A mode number that fromInteger does not map gives null, which leaves the scheme
        // unchanged.
        IncludeFile.WORK_MODE workMode = IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(getContext()));
        if (workMode == null) {
            return;
        }

        switch (workMode) {

            // Truck and car modes show the truck plus each trailer whose connect preference is
            // set; trailers that are not connected are dropped.
            case TRUCK:
            case CAR_NOT_USE:

                // With zero axles the truck part is dropped instead of being given an empty
                // formula.
                if (Truck.get(getActivity()).getAxleCount() == 0)
                    dropTrainPart(true, false, false, false); //если отсутствует компоновка тягача на нее посыпаются данные с сенсоров и будет по умолчанию квадрат
                else
                    updateAxleFormula(true, false, false, false);

                if (PrefStatic.getTrailerConnect(getActivity()))
                    updateAxleFormula(false, true, false, false);
                else
                    dropTrainPart(false, true, false, false);

                if (PrefStatic.getTrailer2Connect(getActivity()))
                    updateAxleFormula(false, false, true, false);
                else
                    dropTrainPart(false, false, true, false);

                if (PrefStatic.getTrailer3Connect(getActivity()))
                    updateAxleFormula(false, false, false, true);
                else
                    dropTrainPart(false, false, false, true);

                break;
            // The remaining modes show only the truck part, using the Truck model's formula even
            // when it has zero axles, and drop all three trailers.
            case TRAILER:
                updateAxleFormula(true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;

            case RETRANSMITTER:
                updateAxleFormula(true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;

            case TRAILER2:
                updateAxleFormula(true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;
            case TRAILER3:
                updateAxleFormula(true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The part's layout follows the model's axle list, and updateMeasures later caps painting at
     * that layout's wheel count.
     */
    private void setAxleFormulaTruck() { trailerTrain.getTruck().setAxleFormula(Truck.get(getActivity()).getAxlesListInt());  }
    private void setAxleFormulaTrailer1() {
        trailerTrain.getTrailer1().setAxleFormula(Trailer.get(getActivity()).getAxlesListInt());
        // Besides its formula, a trailer part shows the name saved for the connected trailer.
        trailerTrain.getTrailer1().setTruckNumber(PrefStatic.getTrailer1NameConnected(getContext()));
    }
    private void setAxleFormulaTrailer2() {
        trailerTrain.getTrailer2().setAxleFormula(Trailer2.get(getActivity()).getAxlesListInt());
        trailerTrain.getTrailer2().setTruckNumber(PrefStatic.getTrailer2NameConnected(getContext()));
    }
    private void setAxleFormulaTrailer3() {
        trailerTrain.getTrailer3().setAxleFormula(Trailer3.get(getActivity()).getAxlesListInt());
        trailerTrain.getTrailer3().setTruckNumber(PrefStatic.getTrailer3NameConnected(getContext()));
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch turns this into a log line so onStop always finishes.
        try{ getActivity().unregisterReceiver(br2); } catch (Exception e) {Log.e("FragmentTires","error unregister receiver br2");}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // br1 is released only here, so it keeps updating the models and the scheme between onStop
        // and onDestroy.
        try{getActivity().unregisterReceiver(br1);}catch(Exception e){Log.e("FragmentTires","error unregister receiver br1");}

    }

    /**
     * Paints values from the models, not from the files; callers reload the files first when they
     * need fresh data.
     */
    private void updateTrainMeasures(Context context) {

        IncludeFile.WORK_MODE workMode = IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(context));
        if (workMode == null) {
            return;
        }

        switch (workMode) {

            // A trailer is painted only when its connect preference is set, matching the parts
            // that updateTrain builds.
            case TRUCK:
            case CAR_NOT_USE:
                updateTireMeasure(context, true, false, false, false);

                if (PrefStatic.getTrailerConnect(context))
                    updateTireMeasure(context, false, true, false, false);

                if (PrefStatic.getTrailer2Connect(context))
                    updateTireMeasure(context, false, false, true, false);

                if (PrefStatic.getTrailer3Connect(context))
                    updateTireMeasure(context, false, false, false, true);

                break;

            case TRAILER:
                updateTireMeasure(context, true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;
            // Retransmitter mode drops every part, the truck included, so no values are painted.
            case RETRANSMITTER:
                trailerTrain.dropTruck();
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;

            case TRAILER2:
                updateTireMeasure(context, true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;

            case TRAILER3:
                updateTireMeasure(context, true, false, false, false);
                trailerTrain.dropTrailer1();
                trailerTrain.dropTrailer2();
                trailerTrain.dropTrailer3();
                break;
        }

    }

    /**
     * Maps model tires to scheme wheels by list index and writes pressure, the temperature or
     * battery slot, and the alarm for each wheel.
     */
    private void updateMeasures(Context c, ArrayList<TruckAxleTire> mTires, STruck sTruck) {
        int pressDim = PrefStatic.getPressureDim(c);
        int temperatureDim = PrefStatic.getTemperatureDim(c);

        // Example: 10 tires in the model and a 6-wheel layout give 6, so tires 6 to 9 are not
        // shown; an empty list paints nothing.
        tires_count = Math.min(mTires.size(), sTruck.getWheelLayouts().size());

        for (int i = 0; i < tires_count; i++) {

            // The units are read from preferences on every call, so a changed setting shows at the
            // next paint.
            String pressStr = Converter.pressure8bitToString(mTires.get(i).getPressure(), IncludeFile.PRESSURE_DIMENSIONS.fromInteger(pressDim));

            String temperatureStr = Converter.temperatureToString(mTires.get(i).getTemperature(), IncludeFile.TEMPERATURE_DIMENSIONS.fromInteger(temperatureDim));
            int alarm = mTires.get(i).getAlarm();

            trailerTrain.setTirePressure(sTruck, i, pressStr);

            // With battery display on, the temperature slot shows the voltage after a b, so a
            // voltage of 30 shows as b30.
            if (PrefStatic.isDisplayBattery(c))
                trailerTrain.setTireTemperature(sTruck, i, "b" + Integer.toString(mTires.get(i).getVoltage()));
            else
                trailerTrain.setTireTemperature(sTruck, i, temperatureStr);

            // Only an alarm value of exactly 1 turns the alarm on; any other value turns it off.
            trailerTrain.setAlarm(sTruck, i, alarm == 1);
        }
    }

    /**
     * Copies live values from the truck file into the Truck model's tire objects; a null list from
     * a failed read leaves the model untouched.
     */
    private void getTireValuesFromServiceTruck() {

        ArrayList<TruckAxleTire> mTires = getTiresValues();

        if (mTires != null) {
            // Example: 8 tires in the file and 6 in the model copy the first 6; tires are matched
            // by position only.
            tires_count = Math.min(Truck.get(getActivity()).getTires().size(), mTires.size());

            for (int i = 0; i < tires_count; i++) {
                // Only these five fields are copied, so the model keeps its own values for any
                // other tire field.
                Truck.get(getActivity()).getTires().get(i).setPressure(mTires.get(i).getPressure());
                Truck.get(getActivity()).getTires().get(i).setTemperature(mTires.get(i).getTemperature());
                Truck.get(getActivity()).getTires().get(i).setStatus(mTires.get(i).getStatus());
                Truck.get(getActivity()).getTires().get(i).setAlarm(mTires.get(i).getAlarm());
                Truck.get(getActivity()).getTires().get(i).setVoltage(mTires.get(i).getVoltage());
            }
        }
    }


    /**
     * Same copy as the truck version, using the first trailer's file and model.
     */
    private void getTireValuesFromServiceTrailer1() {
        ArrayList<TruckAxleTire> mTires = getTiresValuesTrailer();
        if (mTires != null) {
            tires_count_trailer = Math.min(Trailer.get(getActivity()).getTires().size(), mTires.size());

            for (int i = 0; i < tires_count_trailer; i++) {
                Trailer.get(getActivity()).getTires().get(i).setPressure(mTires.get(i).getPressure());
                Trailer.get(getActivity()).getTires().get(i).setTemperature(mTires.get(i).getTemperature());
                Trailer.get(getActivity()).getTires().get(i).setStatus(mTires.get(i).getStatus());
                Trailer.get(getActivity()).getTires().get(i).setAlarm(mTires.get(i).getAlarm());
                Trailer.get(getActivity()).getTires().get(i).setVoltage(mTires.get(i).getVoltage());
            }
        }
    }

    /**
     * Same copy for the second trailer's file and model.
     */
    private void getTireValuesFromServiceTrailer2() {
        ArrayList<TruckAxleTire> mTires = getTiresValuesTrailer2();
        if (mTires != null) {
            tires_count_trailer = Math.min(Trailer2.get(getActivity()).getTires().size(), mTires.size());
            for (int i = 0; i < tires_count_trailer; i++) {
                Trailer2.get(getActivity()).getTires().get(i).setPressure(mTires.get(i).getPressure());
                Trailer2.get(getActivity()).getTires().get(i).setTemperature(mTires.get(i).getTemperature());
                Trailer2.get(getActivity()).getTires().get(i).setStatus(mTires.get(i).getStatus());
                Trailer2.get(getActivity()).getTires().get(i).setAlarm(mTires.get(i).getAlarm());
                Trailer2.get(getActivity()).getTires().get(i).setVoltage(mTires.get(i).getVoltage());
            }
        }
    }

    /**
     * Same copy for the third trailer's file and model.
     */
    private void getTireValuesFromServiceTrailer3() {
        ArrayList<TruckAxleTire> mTires = getTiresValuesTrailer3();
        if (mTires != null) {
            tires_count_trailer = Math.min(Trailer3.get(getActivity()).getTires().size(), mTires.size());
            for (int i = 0; i < tires_count_trailer; i++) {
                Trailer3.get(getActivity()).getTires().get(i).setPressure(mTires.get(i).getPressure());
                Trailer3.get(getActivity()).getTires().get(i).setTemperature(mTires.get(i).getTemperature());
                Trailer3.get(getActivity()).getTires().get(i).setStatus(mTires.get(i).getStatus());
                Trailer3.get(getActivity()).getTires().get(i).setAlarm(mTires.get(i).getAlarm());
                Trailer3.get(getActivity()).getTires().get(i).setVoltage(mTires.get(i).getVoltage());
            }
        }
    }

    /**
     * One file per trailer; onCreate binds each trailer serializer to its own file.
     */
    private static final String FILENAME_TRAILER = "axelsTiresInfoTrailerWork1.json";
    private static final String FILENAME_TRAILER2 = "axelsTiresInfoTrailer2Work1.json";
    private static final String FILENAME_TRAILER3 = "axelsTiresInfoTrailer3Work1.json";
    private TruckAxleTireSerializerJson mSerializerTrailer;         //сериализатор для прицепа
    private TruckAxleTireSerializerJson mSerializerTrailer2;        //сериализатор для прицепа2
    private TruckAxleTireSerializerJson mSerializerTrailer3;        //сериализатор для прицепа3

    /**
     * Reads the truck file; IO and JSON errors are printed and return null, which every caller
     * treats as no new data.
     */
    private ArrayList<TruckAxleTire> getTiresValues() {
        ArrayList<TruckAxleTire> tires = null;

        try {
            tires = mSerializer.loadTruckAxles("");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tires;
    }


    /**
     * Same as getTiresValues, for the first trailer's file.
     */
    private ArrayList<TruckAxleTire> getTiresValuesTrailer() {
        ArrayList<TruckAxleTire> tires = null;

        try {
            tires = mSerializerTrailer.loadTruckAxles("");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tires;
    }

    /**
     * Same as getTiresValues, for the second trailer's file.
     */
    private ArrayList<TruckAxleTire> getTiresValuesTrailer2() {
        ArrayList<TruckAxleTire> tires = null;

        try {
            tires = mSerializerTrailer2.loadTruckAxles("");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tires;
    }

    /**
     * Same as getTiresValues, for the third trailer's file.
     */
    private ArrayList<TruckAxleTire> getTiresValuesTrailer3() {
        ArrayList<TruckAxleTire> tires = null;

        try {
            tires = mSerializerTrailer3.loadTruckAxles("");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tires;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The dialog opens only when both are empty; if either one is stored, it is skipped. The
        // check runs on every resume.
        if (PrefStatic.getDriverName(getActivity()).equals("") && PrefStatic.getDriverPhone(getActivity()).equals("")) {
            showDialogCollectDriverData();
        }

        // While the flag is still set, the pending first layout pass does this refresh, so it runs
        // here only on later resumes.
        if (!onCreateViewCalled) {
            updateTrain();
            trailerTrain.setEnableScroll(PrefStatic.isScroll(getContext()));
            trailerTrain.updateTireWidget();
            getTireValuesFromServiceTruck();
            updateTrainMeasures(getActivity());
        }

        IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
        // br2 is unregistered in onStop and registered again here. Its messages 7, 9 and 32
        // therefore reach the widget only while the fragment is started, whereas br1 stays
        // registered until onDestroy.
        registerAppReceiver(br2, filter);
    }
}
