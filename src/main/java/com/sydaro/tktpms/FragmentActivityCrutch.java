/*
 * Shows FragmentFindTrailer in the main container. When the inflated activity_masterdetail layout
 * has a second container, it puts another FragmentFindTrailer there, and onTruckUpdated swaps in a
 * fresh one; the other callbacks do nothing.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityCrutch extends FragmentActivityBaseClass {
    @Override
    protected Fragment getFragment() {
        // The detail panel is added only when the layout has the second container, since adding a
        // fragment to a missing container would fail.
        if(findViewById(R.id.fragmentSecondContainer) != null)
        {
            addDetailContainer();
        }

        return new FragmentFindTrailer();
    }

    @Override
    public void onTruckUpdated() {
        if(findViewById(R.id.fragmentSecondContainer) != null)
        {
            addDetailContainer();
        }
    }

    @Override
    public void onDiagramUpdated(int position) {

    }

    @Override
    public void onDiagramUpdated2(int position, int position2) {

    }

    @Override
    public void onOpenTire(int position) {

    }

    private void addDetailContainer()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment secondFragment = new FragmentFindTrailer();

        // Removing the old fragment first keeps a single fragment in the second container across
        // repeated truck updates.
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }

        ft.add(R.id.fragmentSecondContainer, secondFragment);
        ft.commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_masterdetail;
    }
}
