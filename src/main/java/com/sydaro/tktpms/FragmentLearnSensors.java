/*
 * Shows the sensor learning page, with a back button and buttons that open learning dialogs for
 * the current tire taken from PrefStatic. The main learning dialog opens only when PrefStatic
 * reports the right PIN code; otherwise a short toast asks for it. The ID learning button is shown
 * only when PrefStatic.isEasterEgg is true. Both dialogs get this fragment as their target and
 * share one fragment tag.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class FragmentLearnSensors extends Fragment {

	static final String TAG = "FragmentLearnSensors";
	Button bLearningBack;

	public static final String EXTRA_TIRE_ID = "com.sydaro.rnctpms.tire_id";
	/**
	 * Stores the tire index in the arguments under EXTRA_TIRE_ID.
	 */
	public static FragmentLearnSensors newInstance(int tireId) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, tireId);
		FragmentLearnSensors fragment = new FragmentLearnSensors();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_learn_sensors, parent, false);
		bLearningBack = v.findViewById(R.id.bLearningBack);
		bLearningBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});

        Button bLearning = v.findViewById(R.id.bLearning);
        bLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN check runs on every tap, so a code set later takes effect without
                // rebuilding the page.
                if (PrefStatic.getRightPinCode(getActivity())) {
                    showLearningDialog();
                } else {
                    Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button bLearningId = v.findViewById(R.id.bLearningId);
        // Visibility is decided once, when the view is built.
        if (PrefStatic.isEasterEgg(getContext())) {
            bLearningId.setVisibility(View.VISIBLE);
        } else {
            bLearningId.setVisibility(View.GONE);
        }
        bLearningId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearningDialogId();
            }
        });
		return v;
	}

    private void showLearningDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentLearningD dialog = FragmentLearningD.newInstance(PrefStatic.getCurrentTire(getActivity()));
        // Setting this fragment as target with REQUEST_DATE lets the dialog reach it through
        // getTargetFragment.
        dialog.setTargetFragment(FragmentLearnSensors.this, REQUEST_DATE);
        dialog.show(fm, DIALOG_LEARNING);
    }
    private void showLearningDialogId() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentLearningDid dialog = FragmentLearningDid.newInstance(PrefStatic.getCurrentTire(getActivity()));
        dialog.setTargetFragment(FragmentLearnSensors.this, REQUEST_DATE);
        // Uses the same DIALOG_LEARNING tag as the other dialog, so a lookup by tag cannot tell
        // the two apart.
        dialog.show(fm, DIALOG_LEARNING);
    }

    private static final String DIALOG_LEARNING = "learning";
    private static final int REQUEST_DATE = 0;
}
