/*
 * Hosts the main two-panel screen, with FragmentTools in the first panel and a tire diagram in
 * view-click mode in the second. Diagram callbacks drive the activity: a truck change rebuilds the
 * diagram panel, opening a tire launches FragmentActivityTire, and temperature visibility is
 * passed on to the diagram.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityMain extends FragmentActivityBaseClass {

    // call from parent method
    @Override
    protected Fragment getFragment() {
        addDetailContainer();
        return new FragmentTools();
    }

    /**
     * Each rebuild starts the diagram at position 0. Dropping the old diagram in the same
     * transaction keeps these calls from stacking diagrams.
     */
    private void addDetailContainer() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.VIEW_CLICK, 0);

        if (secondFragment != null) {
            transaction.remove(secondFragment); // Removes second panel content
        }

        transaction.add(R.id.fragmentSecondContainer, newFragment); // Adds second panel content

        transaction.commit();
    }

    @Override
    public void onTruckUpdated() {
        addDetailContainer();
    }

    public void setTempretureVisible(int visible) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The second container must hold a FragmentTiresScheme here. An empty container gives
        // null, and any other fragment type fails the cast.
        FragmentTiresScheme secondFragment = (FragmentTiresScheme) fragmentManager.findFragmentById(R.id.fragmentSecondContainer);

        secondFragment.setTempretureVisible(visible);
    }

    @Override
    public void onOpenTire(int selectedTirePosition) {

        Intent intent = new Intent(this, FragmentActivityTire.class);
        // This is the same extra key that the sensor learn and remove activities in this package
        // read for their starting tire.
        intent.putExtra("extra_tire_position", selectedTirePosition);
        startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_twopane;
    }

    @Override
    public void onDiagramUpdated(int selectedAxlePosition) {}

    @Override
    public void onDiagramUpdated2(int selectedAxlePosition, int selectedTirePosition) {}
}
