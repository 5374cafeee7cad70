/*
 * Shows the system settings screen with the one-panel layout, and can also pop up a two-button
 * alert dialog. As in the other settings screens, a second FragmentSettingsSystem is added only
 * when the layout has a second container.
 */
package com.sydaro.tktpms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

public class FragmentActivitySettingsSystem extends FragmentActivityBaseClass {

    /** Returns the fragment of first panel. */
    @Override
    protected Fragment getFragment() {

        // Check whether the activity has a second container or not
        if(findViewById(R.id.fragmentSecondContainer) != null) {
            addDetailContainer();
        }

        return new FragmentSettingsSystem();
    }

    /**
     * The remove and the add share one transaction, so repeated calls replace the panel's content
     * instead of stacking instances.
     */
    private void addDetailContainer() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = new FragmentSettingsSystem();

        if (secondFragment != null) {
            transaction.remove(secondFragment);
        }

        transaction.add(R.id.fragmentSecondContainer, newFragment);
        transaction.commit();
    }

    /**
     * This uses the Activity managed-dialog mechanism. The first showDialog(1) builds the dialog
     * through onCreateDialog, and later calls show that same cached instance again.
     */
    public void showDia() {
        showDialog(1);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Waddup man")
                .setPositiveButton("YEEEE BOI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("NO TANKS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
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
