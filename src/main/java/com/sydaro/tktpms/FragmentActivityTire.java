/*
 * Two-panel screen for one tire. The main panel is a FragmentTiresScheme in ONLY_TIRE_CLICK_VERT
 * mode and the second panel is a FragmentTire detail. The starting tire comes from the
 * "extra_tire_position" intent extra, defaulting to 0. Each diagram update replaces the detail
 * with the chosen tire.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityTire extends FragmentActivityBaseClass {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_two_panel_tire;
    }

    @Override
    protected Fragment getFragment() {
        int currentTire = getIntent().getIntExtra("extra_tire_position", 0);
        addDetailContainer(currentTire);
        return FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT, currentTire);
    }

    /**
     * Adds to fragmentSecondContainer without first checking for it, so it relies on
     * activity_two_panel_tire providing that view. Any earlier detail is removed in the same
     * transaction.
     */
    private void addDetailContainer(int tire) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newDetail = FragmentTire.newInstance(tire);

        if (oldDetail != null) {
            ft.remove(oldDetail);
        }

        ft.add(R.id.fragmentSecondContainer, newDetail);
        ft.commit();
    }

    @Override
    public void onDiagramUpdated(int position) {
        addDetailContainer(position);
    }

    @Override
    public void onDiagramUpdated2(int position_1, int position_2){
    }

    @Override
    public void onOpenTire(int position){
    }

    @Override
    public void onTruckUpdated(){
    }



    public void setTempretureVisible(int visible) {
    }
}
