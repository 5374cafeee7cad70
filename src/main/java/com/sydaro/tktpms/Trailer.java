/*
 * Keeps one shared trailer setup: an ordered axle list loaded from a JSON file, a flat tire list
 * rebuilt from those axles, and a packed 16-bit axle formula. get builds the single instance, and
 * its construction loads the axles, derives the formula and attaches a TrailerBuffer. The axle and
 * tire lists are static, so every instance and every reload works on the same data. Each
 * structural edit ends in fullFillTires so the tire list follows the axles. setAxleFormula
 * rebuilds axles from a received formula, and thresholds are looked up by tire position through
 * getAxleNum.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.Log;

import features.TrailerBuffer;

import java.util.ArrayList;
import java.util.Vector;

public class Trailer extends Truck{

    /**
     * Trailer2 uses a different file name, so each trailer is saved separately.
     */
    private static final String FILENAME="axelsTiresTrailer.json";
    /**
     * Static, so all instances share it. loadTruck and fullFillDefaultAxles replace it with a new
     * object, so a reference from getAxles stops tracking changes after those calls.
     */
    private static ArrayList<TruckAxle> axleList;
    /**
     * fullFillTires clears and refills this same object, so a holder of getTires sees edits, but
     * loadTruck swaps in a new list.
     */
    private static ArrayList<TruckAxleTire> mAxleTires;
    private static Trailer sTrailer;
    private Context mAppContext;
    private TruckAxleXSerializerJson mSerializer;

    private final TruckAxle.AxleType[] trailerAxleTypes =
            {TruckAxle.AxleType.Double,TruckAxle.AxleType.Double};
    /**
     * Two bits per axle. initData derives it from the loaded axles, setAxleFormula stores the
     * caller's value, and clearTrailer sets it to 0xFFFF.
     */
    private int axleFormula;

    private Trailer(Context appContext) {
        initData(appContext);
    }

    /**
     * Any load exception falls back to an empty axle list. generateAxleFormula runs before the
     * empty check, so an empty file gives a formula of Emty slots only, while an exception leaves
     * the formula at 0.
     */
    private void initData(Context appContext) {
        mAppContext=appContext;
        axleList=new ArrayList<>();
        mAxleTires=new ArrayList<>();
        this.mSerializer=new TruckAxleXSerializerJson(mAppContext,FILENAME);
        try {
            for (TruckAxle axle:mSerializer.loadTruckAxles()){
                axleList.add(axle);
            }
            generateAxleFormula();
            if(axleList.size()==0)
                fullFillDefaultAxles();
        }catch(Exception e){
            fullFillDefaultAxles();
        }
        fullFillTires();
        // Built last, once the tire list exists, and handed this instance.
        trailerBuffer=new TrailerBuffer(this);
    }


    /**
     * Example: with version 9 or more, or a TK2 protocol, 0x5FC0 splits into fields 1,1,3,3,3 from
     * bits 15 down to 6. Otherwise 0xE4 splits into 3,2,1,0 from the low byte. Fields that decode
     * to Emty are skipped, so fewer axles can result. The raw argument is stored as the formula
     * and is not derived again from the axles.
     */
    public void setAxleFormula(int axleFormula, int currentVersion) {
        this.axleFormula=axleFormula;
        ArrayList<TruckAxle.AxleType> axleTypeArrayList=new ArrayList<>();

        // Each axle type is packed into two bits: five axles from the high bits,
        // or four axles from the low byte for older non-TK2 devices.
        if(currentVersion>=9 || CommandManager.get(mAppContext).protocol.getClass() == ProtocolTK2.class) {
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xC000)>>14));
            Log.d("TTEMP","axle 5"+ TruckAxle.AxleType.fromInteger((axleFormula & 0xC000)>>14));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x3000)>>12));
            Log.d("TTEMP","axle 5"+ TruckAxle.AxleType.fromInteger((axleFormula & 0x3000)>>12));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xc00)>>10));
            Log.d("TTEMP","axle 5"+ TruckAxle.AxleType.fromInteger((axleFormula & 0xc00)>>10));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x0300)>>8));
            Log.d("TTEMP","axle 5"+ TruckAxle.AxleType.fromInteger((axleFormula & 0x0300)>>8));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x00c0)>>6));
            Log.d("TTEMP","axle 5"+ TruckAxle.AxleType.fromInteger((axleFormula & 0x00c0)>>6));

        }else {
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xC0) >> 6));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x30) >> 4));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x0C) >> 2));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x03) >> 0));
        }



        TruckAxle truckAxle;
        // Cleared in place, so a getAxles reference still sees the new axles. These are new
        // TruckAxle objects, so the old per-axle thresholds are gone.
        axleList.clear();
        for(TruckAxle.AxleType axleType:axleTypeArrayList) {
            if (axleType!=TruckAxle.AxleType.Emty) {
                truckAxle = new TruckAxle(mAppContext, axleType);
                axleList.add(truckAxle);
            }
        }
        fullFillTires();
    }

    /**
     * Shift binds looser than minus, so axle i lands at bits (15-2i)..(14-2i): axle 0 at bits
     * 15-14, axle 4 at bits 7-6. Padding fills the slots up to index 4 with Emty, as the five-axle
     * decoding reads them. Later axle edits do not recompute this value.
     */
    private void generateAxleFormula() {
        int index;
        // Example: two axles with ordinals 1 and 0, with Emty ordinal E, give 0x4000 + 0 + (E<<10)
        // + (E<<8) + (E<<6). The terms are added rather than ORed.
        axleFormula=0;
        for(index=0;index<axleList.size();++index)
            axleFormula+= axleList.get(index).getAxleTypeOrdinal() <<14-index*2;

        for(index=axleList.size();index<5;++index)
            axleFormula+= TruckAxle.AxleType.Emty.ordinal() <<14-index*2;
    }

    public int getAxleFormula() {
        return axleFormula;
    }

    public void clearTrailer(){
        // Sets every two-bit field to 3 under both decodings. The now-empty list is written to the
        // file, and the tire list is rebuilt as empty.
        axleFormula=0xFFFF;
        axleList.clear();
        saveAxle();
        fullFillTires();
    }
    /**
     * Unlike initData, this does not recompute axleFormula or build a new TrailerBuffer, so the
     * earlier formula is kept.
     */
    public void loadTruck(Context appContext) {
        mAppContext=appContext;
        axleList=new ArrayList<>();
        mAxleTires=new ArrayList<>();
        this.mSerializer=new TruckAxleXSerializerJson(mAppContext,FILENAME);
        try {
            for (TruckAxle axle:mSerializer.loadTruckAxles()){
                axleList.add(axle);
            }
            if(axleList.size()==0)
                fullFillDefaultAxles();
        }catch(Exception e){
            fullFillDefaultAxles();
        }
        fullFillTires();
    }
    /**
     * Replaces the list with an empty one instead of adding axles, so the trailer simply has none.
     */
    public void fullFillDefaultAxles(){
        axleList=new ArrayList<>();
    }



    /**
     * Later calls return the first instance and ignore their context.
     */
    public static Trailer get(Context context){
        if (sTrailer==null){
            sTrailer =new Trailer(context);
        }
        return sTrailer;
    }

    public ArrayList<TruckAxle> getAxles(){
        return axleList;
    }
    public int[] getAxlesListInt(){
        int[] axels=new int[axleList.size()];
        int i=0;
        for (TruckAxle axle: axleList){
            axels[i]=axle.getAxleTypeOrdinal();
            i++;
        }
        return axels;
    }
    /**
     * Keeps only ordinals below 2, so the vector can be shorter than getAxleCount, and its indices
     * then no longer match axle positions.
     */
    public Vector<Integer> getAxlesType(){
        Vector<Integer> axels=new Vector<>();
        for (int i=0;i<axleList.size();++i) {
            if(axleList.get(i).getAxleTypeOrdinal()<2) {
                axels.add(axleList.get(i).getAxleTypeOrdinal());
            }
        }
        return axels;
    }
    /**
     * Keeps axle positions. An entry whose ordinal is 2 or more stays at the array default of 0.
     */
    public int[] getAxlesTypeArray(){
        int[] axels=new int[axleList.size()];
        for (int i=0;i<axleList.size();++i)
            if(axleList.get(i).getAxleTypeOrdinal()<2) {
                axels[i] = axleList.get(i).getAxleTypeOrdinal();
            }
        return axels;
    }
    public int getAxleCount(){
        return axleList.size();
    }

    /**
     * Uses the same below-2 filter as getAxlesType, so it equals that vector's size.
     */
    public int getRealAxleCount() {
        int axleCount=0;
        for (int i=0;i<axleList.size();++i)
            if(axleList.get(i).getAxleTypeOrdinal()<2)
                axleCount++;
        return axleCount;
    }

    /**
     * Remove and add both refresh the tire list.
     */
    public void removeTruckAxle(int i){
        axleList.remove(i);
        fullFillTires();
    }
    /**
     * A different count rebuilds every axle as Double. An equal count keeps the axles and only
     * refreshes tires. A negative count leaves the list empty.
     */
    public void setAxleCount(int newAxleCount){
        if(axleList.size()!=newAxleCount){
            axleList.clear();
            while(axleList.size()<newAxleCount) {
                TruckAxle truckAxle = new TruckAxle(mAppContext, TruckAxle.AxleType.Double);
                axleList.add(truckAxle);
            }
        }
        fullFillTires();

    }
    /**
     * Inserts after index i, so i = -1 puts the axle first. i must lie from -1 to size-1.
     */
    public void addTruckAxle(int i){
        TruckAxle truckAxle=new TruckAxle(mAppContext, TruckAxle.AxleType.Double);
        axleList.add(i+1,truckAxle);
        fullFillTires();
    }
    /**
     * The tires are rebuilt because each axle's tire list is read again after the type change.
     */
    public void setTruckAxleType(int axleNum,TruckAxle.AxleType axleType) {
            axleList.get(axleNum).setAxleType(axleType);
        fullFillTires();
    }

    private void fullFillTires(){
        mAxleTires.clear();
        for(TruckAxle truckAxle:axleList){
            for (TruckAxleTire axleTire:truckAxle.getTires()){
                mAxleTires.add(axleTire);
            }
        }
    }

    public ArrayList<TruckAxleTire> getTires() {
        return mAxleTires;
    }

    /**
     * Saves a copy of the axle list. Any serializer exception returns false instead of
     * propagating.
     */
    public boolean saveAxle() {
        try{
        ArrayList<TruckAxle>lofAxles=new ArrayList<>();
        for (TruckAxle axle:axleList){
            lofAxles.add(axle);
        }
        mSerializer.saveTruckAxle(lofAxles);
        return true;}
        catch(Exception e){
            return  false;
        }
    }

    /**
     * An index at or past the end is ignored. A negative index still throws.
     */
    public void setPressureMin(int axlNum,int lowPressure){
        if(axlNum<axleList.size())
        axleList.get(axlNum).setPressureMin(lowPressure);
    }

    @Override
    public int getPressureMinAxle(int axlNum) {
        return axleList.get(axlNum).getPressureMin();
    }
    @Override
    public int getPressureMinPos(int tireNum) {
        // Maps the tire number to its axle, then reads that axle's threshold.
        return getPressureMinAxle(getAxleNumIndex(tireNum));
    }

    public void setPressureMax(int axlNum,int highPressure){
        if(axlNum<axleList.size())
        axleList.get(axlNum).setPressureMax(highPressure);
    }
    public int getPressureMaxAxle(int axlNum){
        return axleList.get(axlNum).getPressureMax();
    }
    @Override
    public int getPressureMaxPos(int tireNum) {
        return getPressureMaxAxle(getAxleNumIndex(tireNum));
    }

    /**
     * No range check here, unlike setPressureMin.
     */
    public void setTemperatureMax(int axlNum,int highTemperature){
        axleList.get(axlNum).setTemperatureMax(highTemperature);
    }

    public int getTemperatureMaxAxle(int axlNum){
        return axleList.get(axlNum).getTemperatureMax();
    }
    public int getTemperatureMaxPos(int tireNum) {
        return getTemperatureMaxAxle(getAxleNumIndex(tireNum));
    }
    private int getAxleNumIndex(int tireNum){
        return getAxleNum(tireNum,axleList);
    }

    /**
     * tireNum counts from 1 across all axles in order. With axles of 4 and 2 tires, tireNum 5
     * passes four tires on axle 0 and lands on axle 1. Zero, negative or too-large numbers fall
     * through to 0 and read the first axle.
     */
    private int getAxleNum(int tireNum, ArrayList<TruckAxle> axleList) {
        int numAxle=0;
        int currentTires=0;
        for (TruckAxle truckAxle:axleList){
            for (int j=0;j<truckAxle.getTires().size();j++){
                currentTires++;
                if(currentTires==tireNum)
                    return numAxle;
            }
            numAxle++;
        }
        return 0;
    }

    /**
     * Same total that mAxleTires holds after fullFillTires.
     */
    public int getTireCount(){
        int currentTires=0;
        for (TruckAxle truckAxle:axleList){
            for (int j=0;j<truckAxle.getTires().size();j++){
                currentTires++;
            }
        }

        return currentTires;
    }
    /**
     * One ordinal per axle in order, for example "10" for ordinals 1 then 0.
     */
    public String getAxleDesignString(){
        String design="";
        for(TruckAxle truckAxle:axleList){
            design+=String.valueOf(truckAxle.getAxleType().ordinal());
        }
        return design;
    }

    }
