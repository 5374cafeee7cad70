/*
 * Keeps one trailer's axle layout as a process-wide singleton, loaded from and saved to its own
 * JSON file through TruckAxleXSerializerJson, and converts it to and from a packed 16-bit axle
 * formula. The static axleList and mAxleTires declared here hide those of Truck, so Trailer3's
 * overriding methods, and Truck methods that call them on this instance, act on the trailer's
 * lists rather than the truck's. Each method that changes the axle list, except
 * fullFillDefaultAxles, ends by calling fullFillTires, which flattens the tires in axle order. The
 * threshold lookups count 1-based tire positions along that order. Nothing reaches the file until
 * saveAxle or clearTrailer runs.
 */
package com.sydaro.tktpms;

import android.content.Context;

import features.TrailerBuffer;

import java.util.ArrayList;
import java.util.Vector;

public class Trailer3 extends Truck {
    private static final String FILENAME = "axelsTiresTrailer3.json";
    /**
     * Static and hiding Truck.axleList. initData, loadTruck and fullFillDefaultAxles assign a new
     * list object rather than clearing it, so a reference taken earlier from getAxles stops
     * tracking the trailer.
     */
    private static ArrayList<TruckAxle> axleList;
    /**
     * Holds the same tire objects the axles own, so a threshold change pushed by an axle shows
     * here without a rebuild.
     */
    private static ArrayList<TruckAxleTire> mAxleTires;
    private static Trailer3 sTrailer;
    private Context mAppContext;
    private final TruckAxle.AxleType[] trailerAxleTypes = {TruckAxle.AxleType.Double,
            TruckAxle.AxleType.Double};
    /**
     * Two bits per axle ordinal. generateAxleFormula and setAxleFormula give the bit positions.
     */
    private int axleFormula;
    private TruckAxleXSerializerJson mSerializer;

    /**
     * Only get calls this. The implicit Truck() call does no setup, so initData does all of it.
     */
    private Trailer3(Context appContext) {
        initData(appContext);
    }

    /**
     * Unlike loadTruck, this also builds axleFormula and creates the TrailerBuffer.
     */
    private void initData(Context appContext) {
        mAppContext = appContext;
        Trailer3.axleList = new ArrayList<>();
        Trailer3.mAxleTires = new ArrayList<>();
        mSerializer = new TruckAxleXSerializerJson(mAppContext, FILENAME);
        try {
            // Any exception while loading falls to the catch and leaves the trailer with no axles.
            ArrayList<TruckAxle> loadList = mSerializer.loadTruckAxles();
            for (TruckAxle axle : loadList) {
                axleList.add(axle);
            }
            // Built before the empty check, so an empty loaded list gives all five slots Emty:
            // 0xFFC0. If loading throws, axleFormula stays 0.
            generateAxleFormula();
            // fullFillDefaultAxles adds nothing here, so an empty file still leaves the list
            // empty.
            if (Trailer3.axleList.size() == 0) {
                fullFillDefaultAxles();
            }
        } catch (Exception e) {
            fullFillDefaultAxles();
        }
        fullFillTires();
        // Built after both lists are filled, so the buffer is handed a fully loaded trailer.
        trailerBuffer = new TrailerBuffer(this);
    }

    /**
     * Replaces every axle with new ones that carry default thresholds, so the old axles'
     * thresholds are lost. Nothing is saved.
     */
    public void setAxleFormula(int axleFormula,int version) {
        this.axleFormula = axleFormula;

        ArrayList<TruckAxle.AxleType> formula = new ArrayList<>();
        // The four-slot layout is used only when version is below 9 and the protocol's exact class
        // is not ProtocolTK2. The getClass() test means a subclass of ProtocolTK2 also takes this
        // branch.
        if(version<9 && CommandManager.get(mAppContext).protocol.getClass()!= ProtocolTK2.class) {
            // Four slots in bits 7..0, first axle highest. For example, 0x5F is 01 01 11 11, which
            // gives Double, Double and two Emty slots. Two-bit masks keep every value in 0..3, so
            // fromInteger never returns null.
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b11000000) >> 6));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b110000) >> 4));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b1100) >> 2));
            formula.add(TruckAxle.AxleType.fromInteger(this.axleFormula & 0b11));
        }
        else {
            // Five slots in bits 15..6, the layout generateAxleFormula writes. For example, 0x5FC0
            // decodes to Double, Double and then three Emty slots.
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b1100000000000000) >> 14));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b11000000000000) >> 12));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b110000000000) >> 10));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b1100000000) >> 8));
            formula.add(TruckAxle.AxleType.fromInteger((this.axleFormula & 0b11000000) >> 6));
        }
        axleList.clear();
        for (TruckAxle.AxleType axleType : formula) {
            // Emty slots are skipped rather than kept, so a gap closes up: slots Double, Emty,
            // Single give a two-axle list of Double, Single.
            if (axleType != TruckAxle.AxleType.Emty) {
                TruckAxle axle = new TruckAxle(mAppContext, axleType);
                axleList.add(axle);
            }
        }
        // The new axles own new tire objects, so the flat list must be rebuilt.
        fullFillTires();
    }

    /**
     * Encodes axle i at bit 14 - 2*i and pads to five slots with Emty (3). Example: two Double
     * axles give (1<<14)+(1<<12)+(3<<10)+(3<<8)+(3<<6) = 0x5FC0. Bits 5..0 stay 0.
     */
    private void generateAxleFormula() {

        // Reset first because both loops add into it.
        axleFormula = 0;
        for (int i = 0; i < Trailer3.axleList.size(); i++) {
            axleFormula += axleList.get(i).getAxleTypeOrdinal() << (14 - i * 2);
        }
        for (int i = Trailer3.axleList.size(); i < 5; i++) {
            axleFormula += TruckAxle.AxleType.Emty.ordinal() << (14 - i * 2);
        }


    }

    /**
     * Returns the value last set by initData, setAxleFormula or clearTrailer. Adding, removing or
     * retyping axles does not recompute it.
     */
    public int getAxleFormula() {
        return axleFormula;
    }

    /**
     * 0xFFFF makes every two-bit slot 3 (Emty) in both layouts. The empty list is saved over the
     * file before the tire list is rebuilt, and the save result is ignored.
     */
    public void clearTrailer() {
        axleFormula = 0xFFFF;
        Trailer3.axleList.clear();
        saveAxle();
        fullFillTires();
    }

    /**
     * Re-reads the file like initData but leaves axleFormula and the TrailerBuffer unchanged. It
     * swaps in new list objects for both static lists.
     */
    public void loadTruck(Context applicationContext) {
        mAppContext = applicationContext;
        axleList = new ArrayList<>();
        mAxleTires = new ArrayList<>();
        mSerializer = new TruckAxleXSerializerJson(mAppContext, FILENAME);
        try {
            ArrayList<TruckAxle> loadList = mSerializer.loadTruckAxles();
            for (TruckAxle axle : loadList) {
                axleList.add(axle);
            }
            if (Trailer3.axleList.size() == 0) {
                fullFillDefaultAxles();
            }
        } catch (Exception e) {
            fullFillDefaultAxles();
        }
        fullFillTires();
    }

    /**
     * Takes no mode, so it overloads rather than overrides Truck.fullFillDefaultAxles(WORK_MODE).
     * It adds no axles and does not rebuild the tire list.
     */
    public void fullFillDefaultAxles() {
        Trailer3.axleList = new ArrayList<>();
    }

    /**
     * Creates the single Trailer3 on first use. Only the first Context passed is kept; later calls
     * ignore c.
     */
    public static Trailer3 get(Context c) {
        if (sTrailer == null) sTrailer = new Trailer3(c);
        return sTrailer;
    }

    /**
     * Returns the live static list, so a caller's edits change the trailer without rebuilding the
     * tire list.
     */
    public ArrayList<TruckAxle> getAxles() {
        return Trailer3.axleList;
    }


    /**
     * Ordinals of all axles in order, Fourble (2) and Emty (3) included.
     */
    public int[] getAxlesListInt() {
        int[] axles = new int[Trailer3.axleList.size()];
        int counter = 0;
        for (TruckAxle axle : Trailer3.axleList)
            axles[counter++] = axle.getAxleTypeOrdinal();
        return axles;
    }

    /**
     * Ordinals 2 and up (Fourble, Emty) are skipped, so the vector can be shorter than the axle
     * list.
     */
    public Vector<Integer> getAxlesType() {
        Vector<Integer> axles_type = new Vector<>();
        for (int i = 0; i < axleList.size(); i++) {
            if (axleList.get(i).getAxleTypeOrdinal() >= 2) continue;
            axles_type.add(axleList.get(i).getAxleTypeOrdinal());
        }
        return axles_type;
    }

    /**
     * Keeps one slot per axle. Skipped Fourble and Emty slots keep Java's default 0, the same
     * value as Single, so Double, Emty gives [1, 0].
     */
    public int[] getAxlesTypeArray() {
        int[] axles_type = new int[axleList.size()];

        for (int i = 0; i < axleList.size(); i++) {
            if (axleList.get(i).getAxleTypeOrdinal() >= 2) continue;
            axles_type[i] = axleList.get(i).getAxleTypeOrdinal();
        }
        return axles_type;
    }

    /**
     * Counts every axle, Emty and Fourble included. getRealAxleCount counts only Single and
     * Double.
     */
    public int getAxleCount() {
        return Trailer3.axleList.size();
    }

    public int getRealAxleCount() {
        int count = 0;
        for (int i = 0; i < axleList.size(); i++) {
            if (axleList.get(i).getAxleTypeOrdinal() >= 2) continue;
            count++;
        }
        return count;
    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException for an index outside 0..size-1.
     */
    public void removeTruckAxle(int idx) {
        Trailer3.axleList.remove(idx);
        this.fullFillTires();
    }

    /**
     * Any change of count discards all axles and rebuilds them as Double with default thresholds.
     * The tire list is rebuilt too.
     */
    public void setAxleCount(int count) {
        if (Trailer3.axleList.size() == count) return;

        Trailer3.axleList.clear();

        while (Trailer3.axleList.size() < count) {
            TruckAxle axle = new TruckAxle(mAppContext, TruckAxle.AxleType.Double);

            Trailer3.axleList.add(axle);
        }
        this.fullFillTires();
    }

    /**
     * Inserts a Double axle just after idx, so idx -1 puts it first. idx must be in -1..size-1.
     */
    public void addTruckAxle(int idx) {
        TruckAxle axle = new TruckAxle(this.mAppContext, TruckAxle.AxleType.Double);

        Trailer3.axleList.add(idx + 1, axle);
        this.fullFillTires();
    }

    /**
     * setAxleType gives the axle new tire objects, which is why the flat list is rebuilt.
     */
    public void setTruckAxleType(int num, TruckAxle.AxleType type) {
        Trailer3.axleList.get(num).setAxleType(type);

        this.fullFillTires();
    }

    /**
     * The result's order fixes the 1-based tire positions: axles in list order, and each axle's
     * tires in its own order.
     */
    private void fullFillTires() {
        mAxleTires.clear();
        for (TruckAxle axle : Trailer3.axleList) {
            for (TruckAxleTire tire : axle.getTires()) {
                Trailer3.mAxleTires.add(tire);
            }
        }
    }

    public ArrayList<TruckAxleTire> getTires() {
        return Trailer3.mAxleTires;
    }

    /**
     * Copies the list before handing it to the serializer. Any exception returns false and leaves
     * the list untouched.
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
     * Indexes at or past the size are ignored, but a negative index still throws. The axle pushes
     * the new value to its tires, so no tire rebuild is needed.
     */
    public void setPressureMin(int axle, int min) {
        if (axle < axleList.size()) {
            axleList.get(axle).setPressureMin(min);
        }
    }

    /**
     * Unlike the setter, there is no range check, so an out-of-range axle index throws.
     */
    public int getPressureMinAxle(int axle) {
        return axleList.get(axle).getPressureMin();
    }

    /**
     * posTire is a 1-based position in the flat tire list, mapped to an axle by getAxleNum.
     */
    public int getPressureMinPos(int posTire) {
        return this.getPressureMinAxle(this.getAxleNumIndex(posTire));
    }

    public void setPressureMax(int axle, int max) {

        if (axle < axleList.size()) {
            axleList.get(axle).setPressureMax(max);
        }
    }

    public int getPressureMaxAxle(int axle) {
        return axleList.get(axle).getPressureMax();
    }

    public int getPressureMaxPos(int posTire) {
        return this.getPressureMaxAxle(this.getAxleNumIndex(posTire));
    }

    public void setTemperatureMax(int axle, int max) {
        if (axle < axleList.size()) {
            axleList.get(axle).setTemperatureMax(max);
        }
    }

    public int getTemperatureMaxAxle(int axle) {
        return axleList.get(axle).getTemperatureMax();
    }


    public int getTemperatureMaxPos(int posTire) {
        return this.getTemperatureMaxAxle(this.getAxleNumIndex(posTire));
    }


    private int getAxleNumIndex(int num) {
        return this.getAxleNum(num, Trailer3.axleList);
    }

    /**
     * Counts tires from 1 across the axles and returns the index of the axle holding position num.
     * With Single then Double, positions 1-2 give 0 and 3-6 give 1. Position 0, a negative one or
     * one past the last tire falls through to 0, and the callers' get(0) then throws if there are
     * no axles.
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

    /**
     * Sums tires per axle (Single 2, Double 4, others 0). This equals the size of getTires() after
     * each rebuild.
     */
    public int getTireCount() {
        int count = 0;

        for (TruckAxle axle : Trailer3.axleList) {
            for (int i = 0; i < axle.getTires().size(); i++) {
                count++;
            }
        }

        return count;
    }

    /**
     * One ordinal digit per axle in order, so Double, Double, Emty gives "113".
     */
    public String getAxleDesignString() {
        String design = "";

        for (TruckAxle axle : Trailer3.axleList) {
            design += String.valueOf(axle.getAxleType().ordinal());
        }

        return design;

    }}
