/*
 * Holds the second trailer's setup as one shared instance: axles loaded from their own JSON file,
 * a flattened tire list, and a two-bit-per-axle formula. Construction through get loads the axles,
 * derives the formula and creates a TrailerBuffer for this object. The axle and tire lists are
 * static, and every edit that adds, removes or retypes axles rebuilds the tire list afterwards.
 * setAxleFormula replaces the axles with ones decoded from a formula. Tire-numbered lookups find
 * the owning axle through getAxleNum before reading its thresholds.
 */
package com.sydaro.tktpms;

import android.content.Context;

import features.TrailerBuffer;

import java.util.ArrayList;
import java.util.Vector;

public class Trailer2 extends Truck{

    /**
     * Separate from Trailer's file, so the two trailers keep their own saved axles.
     */
    private static final String FILENAME="axelsTiresTrailer2.json";
    /**
     * Static and shared by all instances. loadTruck and fullFillDefaultAxles assign a fresh list,
     * so a list obtained earlier from getAxles is no longer the live one.
     */
    private static ArrayList<TruckAxle> axleList;
    /**
     * Refilled in place by fullFillTires, so a getTires reference stays current until loadTruck
     * assigns a new list.
     */
    private static ArrayList<TruckAxleTire> mAxleTires;
    private static Trailer2 sTrailer;
    private Context mAppContext;
    private TruckAxleXSerializerJson mSerializer;

    private final TruckAxle.AxleType[] trailerAxleTypes =
            {TruckAxle.AxleType.Double,TruckAxle.AxleType.Double};
    /**
     * initData derives it, setAxleFormula stores it as given, and clearTrailer sets 0xFFFF. Axle
     * edits leave it unchanged.
     */
    private int axleFormula;

    private Trailer2(Context appContext) {
        initData(appContext);
    }

    /**
     * If loading throws, the axle list ends up empty and the formula stays 0. If the file loads
     * but holds no axles, the formula is computed first and holds Emty in all five slots.
     */
    private void initData(Context appContext) {
        mAppContext=appContext;
        axleList=new ArrayList<>();
        mAxleTires=new ArrayList<>();
        mSerializer=new TruckAxleXSerializerJson(mAppContext,FILENAME);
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
        // Created after the tire list is filled, with this instance passed in.
        trailerBuffer =new TrailerBuffer(this);
    }

    /**
     * Example: on the five-axle path, 0xE400 gives fields 3,2,1,0,0, and on the four-axle path,
     * 0x1B gives 0,1,2,3. Any field decoding to Emty is dropped, so the axle count can shrink. The
     * raw argument becomes axleFormula as given.
     */
    public void setAxleFormula(int axleFormula, int currentVersion) {
        this.axleFormula=axleFormula;
        ArrayList<TruckAxle.AxleType> axleTypeArrayList=new ArrayList<>();

        // Each axle type is packed into two bits: five axles from the high bits,
        // or four axles from the low byte for older non-TK2 devices.
        if(currentVersion>=9 || CommandManager.get(mAppContext).protocol.getClass() == ProtocolTK2.class) {
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xC000)>>14));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x3000)>>12));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xc00)>>10));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x0300)>>8));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x00c0)>>6));

        }else {
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0xC0) >> 6));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x30) >> 4));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x0C) >> 2));
            axleTypeArrayList.add(TruckAxle.AxleType.fromInteger((axleFormula & 0x03) >> 0));
        }



        TruckAxle truckAxle;
        // Cleared in place, so existing getAxles references see the rebuilt axles. Each axle is
        // newly built, so old thresholds are lost.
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
     * Axle i is shifted by 14-2i, since minus binds tighter than shift. Slots up to index 4 are
     * padded with Emty, so bits 7-6 read as Emty for short lists. Nothing else here recomputes
     * this value after axle edits.
     */
    private void generateAxleFormula() {
        int index;
        // Example: one axle with ordinal 2, and Emty ordinal E, gives 0x8000 + (E<<12) + (E<<10) +
        // (E<<8) + (E<<6). The values are summed.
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
        // Sets every two-bit field to 3 for either decoding, then saves the empty axle list and
        // empties the tire list.
        axleFormula=0xFFFF;
        axleList.clear();
        saveAxle();
        fullFillTires();
    }
    /**
     * Reloads the axles from the file but leaves axleFormula and the TrailerBuffer as they were.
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
     * Assigns an empty list, so the default is no axles at all.
     */
    public void fullFillDefaultAxles(){
        axleList=new ArrayList<>();
    }



    /**
     * Only the first call's context is used. Every later call returns that same instance.
     */
    public static Trailer2 get(Context context){
        if (sTrailer==null){
            sTrailer =new Trailer2(context);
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
     * Only ordinals below 2 are added, so the positions here can differ from axle positions.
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
     * Indexed by axle. Axles whose ordinal is 2 or more leave a 0 in their slot.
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
     * Counts with the same filter as getAxlesType, so it matches that vector's size.
     */
    public int getRealAxleCount() {
        int axleCount=0;
        for (int i=0;i<axleList.size();++i)
            if(axleList.get(i).getAxleTypeOrdinal()<2)
                axleCount++;
        return axleCount;
    }

    /**
     * Remove and add both rebuild the tire list.
     */
    public void removeTruckAxle(int i){
        axleList.remove(i);
        fullFillTires();
    }
    /**
     * A changed count rebuilds all axles as Double and drops their thresholds. The tire list is
     * rebuilt too.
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
     * The new Double axle goes at i+1. Passing -1 places it first, and any i outside -1..size-1
     * throws.
     */
    public void addTruckAxle(int i){
        TruckAxle truckAxle=new TruckAxle(mAppContext, TruckAxle.AxleType.Double);
        axleList.add(i+1,truckAxle);
        fullFillTires();
    }
    /**
     * The tire list is refreshed because it is read from each axle after the type change.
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
     * Hands the serializer a copy of the axle list. Any exception is swallowed and reported as
     * false.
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
     * No range check here. An index outside the list throws IndexOutOfBoundsException.
     */
    public void setPressureMin(int axlNum,int lowPressure){
        axleList.get(axlNum).setPressureMin(lowPressure);
    }

    @Override
    public int getPressureMinAxle(int axlNum) {
        return axleList.get(axlNum).getPressureMin();
    }
    @Override
    public int getPressureMinPos(int tireNum) {
        // Converts the tire number to an axle index first.
        return getPressureMinAxle(getAxleNumIndex(tireNum));
    }

    public void setPressureMax(int axlNum,int highPressure){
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
     * Writes straight to the axle at that index, with no range check.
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
     * tireNum is 1-based over all tires in axle order. With three axles of 2 tires each, tireNum 3
     * is the first tire of axle 1. Numbers that match no tire return axle 0.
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
     * Matches the size of mAxleTires after fullFillTires.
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
     * Concatenates each axle's ordinal, for example "001" for ordinals 0, 0 and 1.
     */
    public String getAxleDesignString(){
        String design="";
        for(TruckAxle truckAxle:axleList){
            design+=String.valueOf(truckAxle.getAxleType().ordinal());
        }
        return design;
    }

    }
