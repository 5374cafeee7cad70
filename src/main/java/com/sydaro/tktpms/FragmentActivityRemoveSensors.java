/*
 * Runs a two-panel screen for removing tire sensors: a diagram that only reacts to tire taps,
 * beside a FragmentRemoveSensors detail panel for one tire. The first tire comes from the
 * launching intent, and each tire tap reported through onDiagramUpdated rebuilds the detail panel
 * for that position.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityRemoveSensors extends FragmentActivityBaseClass {

    @Override
    protected Fragment getFragment() {

        // With no "extra_tire_position" extra, both panels start on position 0.
        int tirePosition = getIntent().getIntExtra("extra_tire_position", 0);
        addDetailContainer(tirePosition);

        return FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK, tirePosition);
    }

    /**
     * The container isn't checked first, so the layout must define fragmentSecondContainer. The
     * old detail fragment is removed in the same transaction, leaving only the new one after
     * commit.
     */
    private void addDetailContainer(int tirePosition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = FragmentRemoveSensors.newInstance(tirePosition);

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

    @Override
    public void onDiagramUpdated2(int selectedAxlePosition, int selectedTirePosition) {}

    @Override
    public void onTruckUpdated() {}

    @Override
    public void onOpenTire(int selectedTirePosition) {}

    public void setTempretureVisible(int visible) {}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_two_panels_learn_sensors;
    }
}
