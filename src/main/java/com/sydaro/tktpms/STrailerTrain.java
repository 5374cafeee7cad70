/*
 * Holds the truck and three trailer slots, each wrapped in an STruck built from Truck, Trailer,
 * Trailer2 and Trailer3 .get on the application context, and owns the STireWidget that draws them.
 * Most methods forward to the widget and pass this train so it can read all four axle lists.
 * updateTireWidget is the rebuild path, and dropping a trailer empties its axles and number and
 * then rebuilds.
 */
package com.sydaro.tktpms;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class STrailerTrain {

    private STireWidget mSTireWidget;
    private STruck mTruck;
    private STruck mTrailer1;
    private STruck mTrailer2;
    private STruck mTrailer3;
    private Context mContext;

    public STrailerTrain(Context context)
    {
        mContext = context;
        mSTireWidget = new STireWidget(context);

        mTruck = new STruck(Truck.get(context.getApplicationContext()));
        mTrailer1 = new STruck(Trailer.get(context.getApplicationContext()));
        mTrailer2 = new STruck(Trailer2.get(context.getApplicationContext()));
        mTrailer3 = new STruck(Trailer3.get(context.getApplicationContext()));
    }

    public STruck getTruck() {
        return mTruck;
    }

    public STruck getTrailer1() {
        return mTrailer1;
    }

    public STruck getTrailer2() {
        return mTrailer2;
    }

    public STruck getTrailer3() {
        return mTrailer3;
    }

    /**
     * Sums the axles of all four vehicles; addToWidget draws nothing when the total is zero.
     */
    public int getAxleCount() {
          return mTruck.getAxleList().size() + mTrailer1.getAxleList().size() +
                mTrailer2.getAxleList().size() + mTrailer3.getAxleList().size();
    }

    public View getTireWidget() {
        return mSTireWidget.getTireWidget();
    }

    public void setWidgetScreenHeight(int height) {
        mSTireWidget.setScreenHeight(height);
    }

    public void setWidgetScreenWidth(int width) {
        mSTireWidget.setScreenWidth(width);
    }

    public boolean isScrollEnable() {
        return mSTireWidget.isScrollEnable();
    }

    /**
     * The widget swaps its container, so axles appear again only after the next updateTireWidget.
     */
    public void setEnableScroll(boolean enable) {
        Log.d("RSA_error", "setEnableScroll()");
        mSTireWidget.setEnableScroll(enable, this);
    }

    public void setTirePressure(STruck sTruck, int tireNumber, String pressValue) {
        mSTireWidget.setTirePressure(sTruck, tireNumber, pressValue);
    }

    public void setTireTemperature(STruck sTruck, int tireNumber, String tempValue) {
        mSTireWidget.setTireTemperature(sTruck, tireNumber, tempValue);
    }



    public void setAlarm(STruck sTruck, int tireNumber, boolean isAlarm) {
        mSTireWidget.setAlarm(sTruck, tireNumber, isAlarm);
    }

    public void setEnable(STruck sTruck, int tireNumber, boolean isEnabled) {
            mSTireWidget.setEnableTire(sTruck, tireNumber, isEnabled);
    }

    /**
     * The container must be emptied first, because addToWidget only appends views.
     */
    public void updateTireWidget() {
        mSTireWidget.clearWheelFormula();
        mSTireWidget.addToWidget(this);
    }

    void clearSensorData(STruck sTruck, int tireNumber) {
        mSTireWidget.clearSensorData(sTruck, tireNumber);
    }

    /**
     * Stores the flag in the widget and recolours every registered wheel cell of all four
     * vehicles.
     */
    public void setEnable(boolean enable) {
        mSTireWidget.setEnable(mTruck.getWheelLayouts(), enable);
        mSTireWidget.setEnable(mTrailer1.getWheelLayouts(), enable);
        mSTireWidget.setEnable(mTrailer2.getWheelLayouts(), enable);
        mSTireWidget.setEnable(mTrailer3.getWheelLayouts(), enable);
    }

    /**
     * mContext must be an Activity, since the widget's root view replaces the activity's content.
     */
    public void setEmptyScreen(boolean isAnimationOff) {
        mSTireWidget.setEmptyScreen(isAnimationOff);
        ((Activity)mContext).setContentView(mSTireWidget.getTireWidget());
    }

    public void dropTruck() {
        Log.d("RSA_error", "dropTruck");
        // Only the axle list is emptied; the display keeps its old wheels until updateTireWidget
        // runs.
        mTruck.getAxleList().clear();
    }

    public void dropTrailer1() {

        Log.d("SEMA", "dropTrailer1");

        // The rebuild runs only when the trailer had axles, so dropping an empty trailer costs
        // nothing.
        if(mTrailer1.getAxleList().size() > 0)
        {
            mTrailer1.getAxleList().clear();
            mTrailer1.setTruckNumber("");

            Log.d("AxleFormula", "updateTireWidget() dropTrailer1");
            updateTireWidget();
        }
    }

    public void dropTrailer2() {

        if(mTrailer2.getAxleList().size() > 0)
        {
            Log.d("SEMA", "dropTrailer2");
            mTrailer2.getAxleList().clear();
            mTrailer2.setTruckNumber("");

            Log.d("AxleFormula", "updateTireWidget() dropTrailer2");
            updateTireWidget();

        }
    }

    public void dropTrailer3() {

        if(mTrailer3.getAxleList().size() > 0)
        {
            mTrailer3.getAxleList().clear();
            mTrailer3.setTruckNumber("");

            updateTireWidget();
        }
    }

    // 2x2 config condition: the whole train has only 2 axles (both on the truck)
    // and neither of them has dual wheels
    public boolean isFormula_2x2() {
        // At least two truck axles are needed before get(1); with the train total at exactly 2,
        // these are all the axles there are.
        if (mTruck.getAxleList().size() > 1) {
            return getAxleCount() == 2 & //whole train must have only 2 axles
                    (mTruck.getAxleList().get(0).isDoubleWheel() + mTruck.getAxleList().get(1).isDoubleWheel()) == 0;
        } else return false;
    }

    /**
     * Relabels the trailer groups at once, though only labels created by the last widget build are
     * updated.
     */
    public void setTruckNumber (STruck sTruck, String truckNumber) {
        sTruck.setTruckNumber(truckNumber);
        if (mSTireWidget != null)
            mSTireWidget.updateTrailersNumber(this);
    }
}
