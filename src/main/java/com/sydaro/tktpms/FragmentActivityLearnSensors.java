/*
 * Runs a two-panel screen for learning tire sensors: a tire diagram that only reacts to tire taps,
 * beside a detail panel for one tire. The starting tire comes from the launching intent, and each
 * tire tap reported by the diagram through onDiagramUpdated rebuilds the detail panel for the
 * newly chosen position.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityLearnSensors extends FragmentActivityBaseClass {

    @Override
    protected Fragment getFragment() {

        // A missing "extra_tire_position" extra falls back to 0, so both panels then start on that
        // position.
        int tirePosition = getIntent().getIntExtra("extra_tire_position", 0);
        addDetailContainer(tirePosition);

        return FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK, tirePosition);
    }

    /**
     * There is no container check here, so the layout must provide fragmentSecondContainer. The
     * remove and the add go into one transaction, so after commit only the new
     * FragmentLearnSensors is left there.
     */
    private void addDetailContainer(int tirePosition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = FragmentLearnSensors.newInstance(tirePosition);

        if (secondFragment != null) {
            transaction.remove(secondFragment);
        }

        transaction.add(R.id.fragmentSecondContainer, newFragment);
        transaction.commit();
    }

    @Override
    public void onDiagramUpdated(int selectedTirePosition) {
        addDetailContainer(selectedTirePosition);
    }

    public void setTempretureVisible(int visible) {}

    @Override
    public void onDiagramUpdated2(int selectedAxlePosition, int selectedTirePosition) {}

    @Override
    public void onTruckUpdated() {}

    @Override
    public void onOpenTire(int selectedTirePosition) {}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_two_panels_learn_sensors;
    }
}
