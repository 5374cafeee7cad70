/*
 * Shows FragmentSettings as its only fragment, with no second-container handling, and gives the
 * diagram, truck and tire callbacks empty bodies.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;

public class FragmentActivitySettingsNew extends FragmentActivityBaseClass {

    // call from parent method
    @Override
    protected Fragment getFragment() {
        return new FragmentSettings();
    }

    @Override
    public void onDiagramUpdated(int selectedAxlePosition) {}

    @Override
    public void onDiagramUpdated2(int selectedAxlePosition, int selectedTirePosition) {}

    @Override
    public void onTruckUpdated() {}

    @Override
    public void onOpenTire(int selectedTirePosition) {}
}
