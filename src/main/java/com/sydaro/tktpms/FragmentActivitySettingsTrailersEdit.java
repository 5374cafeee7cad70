/*
 * Screen that shows a FragmentSettingsTrailersEdit as its main fragment in a one-panel layout.
 * Only when that layout also has a second container does it put another
 * FragmentSettingsTrailersEdit there. The diagram, tire and truck callbacks from the base class
 * are accepted and ignored.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentActivitySettingsTrailersEdit extends FragmentActivityBaseClass {
	@Override
	protected Fragment getFragment() {
		if (findViewById(R.id.fragmentSecondContainer) != null){
			addDetailContainer();
		}

		return new FragmentSettingsTrailersEdit();
	}
	
	/**
	 * Removes whatever fragment is in the second container and adds a fresh one in the same
	 * transaction, so a repeat call swaps the fragment instead of stacking a new one.
	 */
	private void addDetailContainer() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
		Fragment newDetail = new FragmentSettingsTrailersEdit();
		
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
	@Override
	protected int getLayoutResId(){
		return R.layout.activity_one_panel;
	}

}
