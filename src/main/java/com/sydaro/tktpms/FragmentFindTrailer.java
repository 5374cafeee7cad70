/*
 * Fragment that opens a FragmentTrailerConnectD dialog each time its view is created. The dialog
 * is built for the current tire stored in preferences, with this fragment set as its target under
 * REQUEST_DATE.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentFindTrailer extends Fragment{
	static final String TAG = "FragmentLearnSensors";
	private static final String DIALOG_LEARNING = "learning";
	private static final int REQUEST_DATE = 0;



	 @Override
	public void onCreate( Bundle savedInstanceState){
		 super.onCreate( savedInstanceState);
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
		 View v = inflater.inflate(R.layout.fragment_find_trailer, parent, false);
        // The dialog opens from onCreateView whenever this fragment's view is created, unless one
        // is already there (Android restores an open dialog after a rotation).
        showTrailerDialog();
        return v;
    }



    /**
     * Results the dialog sends back to this target fragment are ignored.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode,  Intent data){
	 }

	private void showTrailerDialog(){
		FragmentManager manager = getActivity().getSupportFragmentManager();
		if (manager.findFragmentByTag(DIALOG_LEARNING) != null) return;
		// The tire index is read from PrefStatic at the moment the dialog is built, so it is the
		// current tire that was saved most recently.
		FragmentTrailerConnectD dialog = FragmentTrailerConnectD.newInstance(PrefStatic.getCurrentTire(getActivity()));
		dialog.setTargetFragment(FragmentFindTrailer.this, REQUEST_DATE);
		dialog.show(manager, DIALOG_LEARNING);
	}

}
