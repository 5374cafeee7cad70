package com.sydaro.tktpms;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Display model of one vehicle: its drawn axles, the wheel views registered in tire order and the
 * number shown above it.
 */
public class STruck {
    private final Truck mVehicle;
    private final ArrayList<STruckAxle> mAxleList = new ArrayList<>();
    private final ArrayList<LinearLayout> mWheelLayouts = new ArrayList<>();
    private String mTruckNumber = "";

    public STruck(Truck vehicle) {
        mVehicle = vehicle;
    }

    public Truck getVehicle() {
        return mVehicle;
    }

    public ArrayList<STruckAxle> getAxleList() {
        return mAxleList;
    }

    public ArrayList<LinearLayout> getWheelLayouts() {
        return mWheelLayouts;
    }

    /** Wheel i of the list shows tire i of the vehicle. */
    public void addWheelLayoutToList(LinearLayout wheelLayout) {
        mWheelLayouts.add(wheelLayout);
    }

    public String getTruckNumber() {
        return mTruckNumber;
    }

    public void setTruckNumber(String truckNumber) {
        mTruckNumber = truckNumber;
    }

    /**
     * Rebuilds the axles from one TruckAxle.AxleType ordinal per axle. Fourble and Emty have no
     * tires, so they are not drawn; the first drawn axle starts the vehicle with a separator.
     */
    public void setAxleFormula(int[] axleTypes) {
        mAxleList.clear();
        for (int type : axleTypes) {
            if (type == TruckAxle.AxleType.Single.ordinal() || type == TruckAxle.AxleType.Double.ordinal())
                mAxleList.add(new STruckAxle(this, type == TruckAxle.AxleType.Double.ordinal(), mAxleList.isEmpty()));
        }
    }
}
