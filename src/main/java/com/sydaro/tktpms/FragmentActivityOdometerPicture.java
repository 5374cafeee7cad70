/*
 * Hosts FragmentOdometerPicture and hands a picture result back to the activity that started it.
 * When any activity result arrives, it puts the fragment's static imageUri into a new intent,
 * passes the incoming result code through unchanged, and closes.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityOdometerPicture extends FragmentActivityBaseClass {

    Uri imageUri;

    /** Returns the fragment of first panel. */
    @Override
    protected Fragment getFragment() {

        // Only a layout that has a second container gets an extra FragmentOdometerPicture there.
        // Otherwise the returned instance is the only one.
        if(findViewById(R.id.fragmentSecondContainer) != null) {
            addDetailContainer();
        }
        return new FragmentOdometerPicture();
    }

    /**
     * The remove and the add commit together, so repeated calls replace the second panel rather
     * than stacking fragments in it.
     */
    private void addDetailContainer() {

        // Begin a transaction using FragmentManager API
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Check the availability of second fragment
        Fragment secondFragment = fragmentManager.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newFragment = new FragmentOdometerPicture();

        if (secondFragment != null) {
            // Removes second panel content
            transaction.remove(secondFragment);
        }

        // Adds second panel content
        transaction.add(R.id.fragmentSecondContainer, newFragment);

        // Commits the transaction
        transaction.commit();
    }

    @Override
    public void onDiagramUpdated(int selectedAxlePosition) {}

    @Override
    public void onTruckUpdated() {}

    @Override
    public void onOpenTire(int selectedTirePosition) {}

    @Override
    public void onDiagramUpdated2(int selectedAxlePosition, int selectedTirePosition) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The URI comes from the fragment's static field, not from data, so it must be set before
        // this runs. requestCode isn't checked, so any result ends the activity.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("newImageUri", FragmentOdometerPicture.imageUri);
        setResult(resultCode, returnIntent);
        finish();
    }
}
