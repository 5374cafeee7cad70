/*
 * Holds the vehicle's axle layout as a process-wide singleton: a static list of TruckAxle objects
 * loaded from and saved to a JSON file, plus a flat static list of their tires that fullFillTires
 * rebuilds after most changes to the axles. Work modes pick preset layouts. Tire thresholds are
 * read either per axle or by 1-based tire position. When there are two or more axles, the last one
 * is flagged for the add action. It also carries per-sensor maps, a sensor id list, a MAC number,
 * an id, a trailer name and a pending swap of two tires' pressures. Trailer3 subclasses it with
 * its own static lists and overrides most public methods.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.Pair;

import com.sydaro.tktpms.Response.ResponseSensorInfo;

import features.TrailerBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Truck {
    protected static final String FILENAME = "axelsTires.json";
    /**
     * Static and shared by all Truck instances. Trailer3 declares its own copy, so the two layouts
     * stay apart. initData and fullFillDefaultAxles assign new list objects.
     */
    protected static ArrayList<TruckAxle> axleList;
    protected static ArrayList<TruckAxleTire> mAxleTires;
    public Map<Integer, ResponseSensorInfo> sensorPressureList = new HashMap<>();
    public Map<Integer, ResponseSensorInfo> sensorTemperatureList = new HashMap<>();
    public Map<Integer, Boolean> sensorFilterDisabledList = new HashMap<>();
    protected static Truck sTruck;
    protected Context mAppContext;
    /**
     * initData creates it with no argument; initTrailerBuffer replaces it with one built from this
     * truck.
     */
    protected TrailerBuffer trailerBuffer;
    protected final TruckAxle.AxleType[] truckAxleTypes = {TruckAxle.AxleType.Single,
            TruckAxle.AxleType.Double};
    protected final TruckAxle.AxleType[] carAxleTypes = {TruckAxle.AxleType.Single,
            TruckAxle.AxleType.Single};
    protected final TruckAxle.AxleType[] trailerAxleTypes = {TruckAxle.AxleType.Double,
            TruckAxle.AxleType.Double};
    /**
     * Null until setWorkMode runs, because initData does not set it.
     */
    protected IncludeFile.WORK_MODE mWorkMode;
    protected String truckId = "";
    protected String trailerName;
    protected int macId;
    /**
     * Null until clearSensorId creates the list, so setSensorId and getSensorId need that call
     * first.
     */
    protected ArrayList<String> idSensors;
    protected TruckAxleXSerializerJson mSerializer;
    /**
     * Two 0-based indexes into getTires(), held until commitSwitchSensors applies and clears them.
     */
    private Pair<Integer, Integer> switchSensorsBufferPair;

    /**
     * Trailer3's constructor calls this implicitly and then sets up its own state.
     */
    protected Truck() {
    }

    protected Truck(Context appContext) {
        initData(appContext);
    }

    /**
     * The defaults use RETRANSMITTER, which has no case in fullFillDefaultAxles, so an empty or
     * unreadable file leaves no axles.
     */
    private void initData(Context appContext) {
        mAppContext = appContext;
        trailerBuffer = new TrailerBuffer();

        axleList = new ArrayList<>();
        mAxleTires = new ArrayList<>();
        mSerializer = new TruckAxleXSerializerJson(mAppContext, FILENAME);

        try {
            ArrayList<TruckAxle> loadList = mSerializer.loadTruckAxles();
            for (TruckAxle axle : loadList) {
                axleList.add(axle);
            }

            if (Truck.axleList.size() == 0) {
                this.fullFillDefaultAxles(IncludeFile.WORK_MODE.RETRANSMITTER);
            }
        } catch (Exception e) {
            this.fullFillDefaultAxles(IncludeFile.WORK_MODE.RETRANSMITTER);
        }

        this.fullFillTires();

        this.updateAddButton();
    }

    /**
     * Writes the empty list to the file before rebuilding tires, and the save result is ignored.
     */
    public void clearTruck() {
        Truck.axleList.clear();
        saveAxle();
        this.fullFillTires();

        this.updateAddButton();
    }

    public void setId(String id) {
        this.truckId = id;
    }

    public String getId() {
        return this.truckId;
    }

    /**
     * TRUCK gives Single, Double; TRAILER and TRAILER2 give Double, Double; any other mode leaves
     * the new list empty. The tire list is not rebuilt here.
     */
    public void fullFillDefaultAxles(IncludeFile.WORK_MODE mode) {
        axleList = new ArrayList<>();

        switch (mode) {
            case TRUCK:
                for (int i = 0; i < truckAxleTypes.length; i++) {
                    TruckAxle axle = new TruckAxle(mAppContext, truckAxleTypes[i]);
                    axleList.add(axle);
                }
                break;
            case TRAILER2:
            case TRAILER:
                for (int i = 0; i < trailerAxleTypes.length; i++) {
                    TruckAxle axle = new TruckAxle(mAppContext, trailerAxleTypes[i]);
                    axleList.add(axle);
                }
                break;
        }
    }

    /**
     * Creates the single Truck on first use. Only the first Context is kept.
     */
    public static Truck get(Context c) {
        if (sTruck == null) sTruck = new Truck(c);

        return sTruck;
    }

    public ArrayList<TruckAxle> getAxles() {
        return Truck.axleList;
    }

    public int[] getAxlesListInt() {
        int[] axles = new int[Truck.axleList.size()];
        int counter = 0;
        for (TruckAxle axle : Truck.axleList)
            axles[counter++] = axle.getAxleTypeOrdinal();
        return axles;
    }

    /**
     * Drops Fourble and Emty (ordinal 2 and up), so the vector can be shorter than the axle list.
     */
    public Vector<Integer> getAxlesType() {
        Vector<Integer> axles_type = new Vector<>();
        for (int i = 0; i < axleList.size(); i++) {
            if (axleList.get(i).getAxleTypeOrdinal() >= TruckAxle.AxleType.Fourble.ordinal())
                continue;
            axles_type.add(axleList.get(i).getAxleTypeOrdinal());
        }
        return axles_type;
    }

    /**
     * Skipped slots keep Java's default 0, the same value as Single.
     */
    public int[] getAxlesTypeArray() {
        int[] axles_type = new int[axleList.size()];

        for (int i = 0; i < axleList.size(); i++) {
            if (axleList.get(i).getAxleTypeOrdinal() >= TruckAxle.AxleType.Fourble.ordinal())
                continue;
            axles_type[i] = axleList.get(i).getAxleTypeOrdinal();
        }
        return axles_type;
    }

    public int getAxleCount() {
        return Truck.axleList.size();
    }

    public void removeTruckAxle(int idx) {
        Truck.axleList.remove(idx);
        this.fullFillTires();

        this.updateAddButton();
    }

    /**
     * Clears the add flag on every axle except the last. The last axle gets the flag only when
     * there are two or more axles, so three axles give false, false, true. With exactly one axle
     * neither statement touches it, so its flag stays as it was.
     */
    private void updateAddButton() {
        for (int i = 0; i < axleList.size() - 1; i++) {
            axleList.get(i).setAddEnable(false);
        }
        if (axleList.size() > 1) axleList.get(axleList.size() - 1).setAddEnable(true);

    }

    /**
     * Grows with Emty axles, which have no tires, copying thresholds from the current last axle.
     * Shrinks by removing from the end. The tire list is rebuilt.
     */
    public void setAxleCount(int count) {
        if (Truck.axleList.size() == count) return;

        if (Truck.axleList.size() < count) {
            while (Truck.axleList.size() < count) {
                TruckAxle axle = new TruckAxle(mAppContext, TruckAxle.AxleType.Emty);

                // An axle added to an empty list keeps TruckAxle's defaults. Each later one copies
                // from the axle added just before it.
                if (axleList.size() > 0) {
                    axle.setPressureMax(axleList.get(axleList.size() - 1).getPressureMax());
                    axle.setPressureMin(axleList.get(axleList.size() - 1).getPressureMin());
                    axle.setTemperatureMax(axleList.get(axleList.size() - 1).getTemperatureMax());
                }


                Truck.axleList.add(axle);
            }
        } else {
            // A negative count empties the list, and then remove(-1) throws
            // IndexOutOfBoundsException.
            while (Truck.axleList.size() > count) {
                Truck.axleList.remove(Truck.axleList.size() - 1);
            }
        }
        // Emty axles have no tires, so growing leaves the tire list unchanged until types are set.
        // updateAddButton is not called here.
        this.fullFillTires();

    }

    /**
     * Resizes first, then retypes the leading slots, so axles that already existed keep their
     * thresholds. From zero axles, TRUCK adds three Emty axles with defaults and turns them into
     * Single, Double, Double. Nothing is saved and the add flags are not updated. On a Trailer3
     * instance these calls run the overrides, whose setAxleCount rebuilds all axles as Double.
     */
    public void setWorkMode(IncludeFile.WORK_MODE mode) {
        mWorkMode = mode;
        switch (mode) {
            case TRUCK:
                setAxleCount(3);
                this.setTruckAxleType(0, TruckAxle.AxleType.Single);
                this.setTruckAxleType(1, TruckAxle.AxleType.Double);
                this.setTruckAxleType(2, TruckAxle.AxleType.Double);
                break;

            case TRAILER2:
            case TRAILER:
                setAxleCount(2);
                this.setTruckAxleType(0, TruckAxle.AxleType.Double);
                this.setTruckAxleType(1, TruckAxle.AxleType.Double);
                break;
            case RETRANSMITTER:
                setAxleCount(0);
                break;
            // Other modes only record the mode.
            default:
                break;
        }
    }

    public void setTrailerName(String str) {
        trailerName = str;
    }

    public String getTrailerName() {
        return trailerName;
    }

    public IncludeFile.WORK_MODE getWorkMode() {
        return mWorkMode;
    }

    /**
     * Inserts a Double after idx (-1 puts it first), then moves the add flag to whichever axle is
     * now last.
     */
    public void addTruckAxle(int idx) {
        TruckAxle axle = new TruckAxle(this.mAppContext, TruckAxle.AxleType.Double);

        Truck.axleList.add(idx + 1, axle);
        this.fullFillTires();

        this.updateAddButton();
    }

    /**
     * Rebuilds the flat tire list because setAxleType replaces the axle's tire objects.
     */
    public void setTruckAxleType(int num, TruckAxle.AxleType type) {
        Truck.axleList.get(num).setAxleType(type);

        this.fullFillTires();
    }

    /**
     * Flattens tires in axle order. Position k (1-based) in this list is what getAxleNum maps back
     * to an axle.
     */
    private void fullFillTires() {
        mAxleTires.clear();
        for (TruckAxle axle : Truck.axleList) {
            for (TruckAxleTire tire : axle.getTires()) {
                Truck.mAxleTires.add(tire);
            }
        }
    }

    public ArrayList<TruckAxleTire> getTires() {
        return Truck.mAxleTires;
    }

    /**
     * Copies the list before passing it to the serializer. Any exception gives false.
     */
    public boolean saveAxle() {
        try {
            ArrayList<TruckAxle> saveList = new ArrayList<>();
            for (TruckAxle axle : axleList) {
                saveList.add(axle);
            }
            mSerializer.saveTruckAxle(saveList);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * No range check, unlike Trailer3, so an out-of-range axle throws IndexOutOfBoundsException.
     */
    public void setPressureMin(int axle, int min) {
        axleList.get(axle).setPressureMin(min);
    }

    public int getPressureMinAxle(int axle) {
        return axleList.get(axle).getPressureMin();
    }

    /**
     * posTire is 1-based, and a position no tire holds maps to axle 0.
     */
    public int getPressureMinPos(int posTire) {
        return this.getPressureMinAxle(this.getAxleNumIndex(posTire));
    }

    public void clearSensorId() {
        idSensors = new ArrayList<>();
    }

    public void setSensorId(String id) {
        idSensors.add(id);
    }

    public String getSensorId(int idx) {
        return idSensors.get(idx);
    }

    public void setPressureMax(int axle, int max) {
        axleList.get(axle).setPressureMax(max);
    }

    public int getPressureMaxAxle(int axle) {
        return axleList.get(axle).getPressureMax();
    }

    public int getPressureMaxPos(int posTire) {
        return this.getPressureMaxAxle(this.getAxleNumIndex(posTire));
    }

    public void setTemperatureMax(int axle, int max) {
        axleList.get(axle).setTemperatureMax(max);
    }

    public int getTemperatureMaxAxle(int axle) {
        return axleList.get(axle).getTemperatureMax();
    }


    public int getTemperatureMaxPos(int posTire) {
        return this.getTemperatureMaxAxle(this.getAxleNumIndex(posTire));
    }


    private int getAxleNumIndex(int num) {
        return this.getAxleNum(num, Truck.axleList);
    }

    /**
     * Counts tires from 1 across the axles and returns the index of the axle holding position num.
     * With Single, Double, Double, position 7 gives 2. Positions never reached, such as 0, fall
     * back to axle 0.
     */
    private int getAxleNum(int num, ArrayList<TruckAxle> axleList) {
        int axlePos = 0;
        int tirePos = 0;

        for (TruckAxle axle : axleList) {
            for (int i = 0; i < axle.getTires().size(); i++) {
                tirePos++;

                if (tirePos == num) return axlePos;
            }

            axlePos++;
        }

        return 0;
    }

    public int getTireCount() {
        int count = 0;

        for (TruckAxle axle : Truck.axleList) {
            for (int i = 0; i < axle.getTires().size(); i++) {
                count++;
            }
        }

        return count;
    }

    /**
     * One ordinal digit per axle, so the TRUCK preset reads "011".
     */
    public String getAxleDesignString() {
        String design = "";

        for (TruckAxle axle : Truck.axleList) {
            design += String.valueOf(axle.getAxleType().ordinal());
        }

        return design;

    }

    public void setMacId(int mac_addr) {
        macId = mac_addr;
    }

    public int getMacId() {
        return macId;
    }

    /**
     * Replaces the argument-less buffer made in initData with one given this truck.
     */
    public void initTrailerBuffer() {
        trailerBuffer = new TrailerBuffer(this);
    }

    public TrailerBuffer getTrailerBuffer() {
        return trailerBuffer;
    }

    public void setSwitchSensorsBufferPair(int sensor1, int sensor2) {
        switchSensorsBufferPair = new Pair<>(sensor1, sensor2);
    }

    /**
     * Swaps only the two tires' pressure values, not their temperatures or the tire objects, then
     * clears the pair. With no pair set, it only clears. An out-of-range index throws before the
     * clear, which leaves the pair set. getTires() is overridable, so on a Trailer3 the trailer's
     * tires are used.
     */
    public void commitSwitchSensors() {
        if (switchSensorsBufferPair != null) {
            TruckAxleTire tire1 = this.getTires().get(switchSensorsBufferPair.first);
            TruckAxleTire tire2 = this.getTires().get(switchSensorsBufferPair.second);

            int temp = tire1.getPressure();
            tire1.setPressure(tire2.getPressure());
            tire2.setPressure(temp);
        }

        switchSensorsBufferPair = null;
    }
}
