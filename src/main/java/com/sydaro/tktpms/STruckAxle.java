package com.sydaro.tktpms;

/**
 * One drawn axle of an STruck: two wheels, or four when it has double wheels.
 */
public class STruckAxle {
    private final STruck mTruck;
    private final boolean mDoubleWheel;
    private final boolean mDrawSeparator;

    public STruckAxle(STruck truck, boolean doubleWheel, boolean drawSeparator) {
        mTruck = truck;
        mDoubleWheel = doubleWheel;
        mDrawSeparator = drawSeparator;
    }

    public STruck getTruck() {
        return mTruck;
    }

    /** 1 for double wheels, 0 for single. */
    public int isDoubleWheel() {
        return mDoubleWheel ? 1 : 0;
    }

    public int getWheelCount() {
        return mDoubleWheel ? 4 : 2;
    }

    public boolean isDrawSeparator() {
        return mDrawSeparator;
    }
}
