/*
 * Two-panel screen for changing sensors: FragmentTiresScheme runs in the main container in
 * ONLY_TIRE_CLICK_DOUBLE mode, and FragmentChangeSensors shows two tire positions in the second
 * container. The positions come first from the launching intent's extras and later from
 * onDiagramUpdated2, which rebuilds the detail fragment.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityChangeSensors extends FragmentActivityBaseClass {

    @Override
    protected Fragment getFragment() {

        // Missing extras default to position 0 for the first tire and 1 for the second.
        int tire_position_scheme = getIntent().getIntExtra("extra_tire_position", 0);
        int tire_position_scheme2 = getIntent().getIntExtra("extra_tire_position2", 1);

        addDetailContainer(tire_position_scheme, tire_position_scheme2);

        return FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_DOUBLE, tire_position_scheme);
    }

    private void addDetailContainer(int tire_position, int tire_position2)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment oldFragment = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment secondFragment = FragmentChangeSensors.newInstance(tire_position, tire_position2);

        // Removing the existing detail fragment in the same transaction keeps only one fragment in
        // the container, because add stacks fragments instead of replacing them.
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }

        ft.add(R.id.fragmentSecondContainer, secondFragment);
        ft.commit();
    }

    @Override
    public void onTruckUpdated() {

    }

    @Override
    public void onDiagramUpdated(int position) {

    }

    @Override
    public void onDiagramUpdated2(int position, int position2) {

        addDetailContainer(position, position2);
    }


    @Override
    public void onOpenTire(int position) {

    }



    public void setTempretureVisible(int pos) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_two_panels_learn_sensors;
    }
}
