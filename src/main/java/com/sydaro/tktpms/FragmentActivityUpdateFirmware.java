/*
 * Firmware update screen that puts a FragmentUpdateFirmware in the second container when the
 * layout has one, and returns another FragmentUpdateFirmware as the main fragment. Back presses
 * are swallowed, so the back button cannot leave this screen. Destroying the activity resets
 * mParser's updating-started flag.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivityUpdateFirmware extends FragmentActivityBaseClass {
	@Override
	protected Fragment getFragment() {
		if (findViewById(R.id.fragmentSecondContainer) != null){
			addDetailContainer();
		}

		return new FragmentUpdateFirmware();
	}
	
	private void addDetailContainer() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
		Fragment newDetail = new FragmentUpdateFirmware();
		
		if (oldDetail != null) {
			ft.remove(oldDetail);
		}
		ft.add(R.id.fragmentSecondContainer, newDetail);
		ft.commit();
	}

	@Override
	public void onDiagramUpdated(int position){
	}

	@Override
	public void onDiagramUpdated2(int position_1, int position_2){
	}

	@Override
	public void onOpenTire(int mPosition){
	}
	
	
	@Override
	public void onTruckUpdated(){
	}
	
	/**
	 * The flag is reset after super.onDestroy each time the activity is destroyed, with no check
	 * on how the update ended.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        mParser.setUpdatingStarted(false);
	}

	@Override
	public void onBackPressed(){
		// do nothing
	}

}
