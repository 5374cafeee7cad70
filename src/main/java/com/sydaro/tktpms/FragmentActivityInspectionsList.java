/*
 * Shows the inspections list as the main fragment. When the layout has a second container, a
 * second FragmentInspectionsList is put there, replacing any fragment already in it. Each truck
 * and tire callback is left empty.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityInspectionsList extends FragmentActivityBaseClass
{

    @Override
    protected Fragment getFragment() {
        if (findViewById(R.id.fragmentSecondContainer) != null) {
            addDetailContainer();
        }
        return new FragmentInspectionsList();
    }

    /**
     * Removes any fragment already in the second container before adding a new list, so repeated
     * calls leave a single fragment there.
     */
    private void addDetailContainer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prevFragment = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment fragment = new FragmentInspectionsList();
        if (prevFragment != null) ft.remove(prevFragment);
        // Replace fragment with new instance
        ft.add(R.id.fragmentSecondContainer, fragment);
        ft.commit();
    }

    @Override
    public void onTruckUpdated() {

    }

    @Override
    public void onDiagramUpdated(int positionOnTruck) {

    }

    @Override
    public void onDiagramUpdated2(int positionOnTruck, int positionOnAxle) {
    }

    @Override
    public void onOpenTire(int abOrder) {

    }
}
