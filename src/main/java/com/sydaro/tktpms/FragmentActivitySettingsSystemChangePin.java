/*
 * Shows the change-PIN screen, a FragmentSettingsSystemChangePin, with the one-panel layout. If
 * that layout contains a second container, another separate FragmentSettingsSystemChangePin is
 * placed in it. Diagram, truck and tire callbacks have empty bodies here.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivitySettingsSystemChangePin extends FragmentActivityBaseClass {

    /** Returns the fragment of first panel. */
    @Override
    protected Fragment getFragment() {

        // Check whether the activity has a second container or not
        if(findViewById(R.id.fragmentSecondContainer) != null) {
            addDetailContainer();
        }

        return new FragmentSettingsSystemChangePin();
    }

    /**
     * Any fragment already in the second container is removed in the same transaction as the add,
     * so repeated calls leave a single new instance there.
     */
    private void addDetailContainer() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = new FragmentSettingsSystemChangePin();

        if (secondFragment != null) {
            transaction.remove(secondFragment);
        }

        transaction.add(R.id.fragmentSecondContainer, newFragment);
        transaction.commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_one_panel;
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
