/*
 * Shows one tire's details on an inspection page and lets the user pick its tread depth on a wheel
 * of preset values. Each pick is written back to the hosting FragmentActivityInspection, which
 * holds the inspection state shared across tires. onCreateView builds the wheel and finds the
 * views. onActivityCreated runs after it and fills the views either from the truck's tires for a
 * new inspection or from a saved inspection, which makes the page read-only. Saving first checks
 * with the activity that every tire and the odometer are filled, then has the activity store the
 * inspection.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydaro.tktpms.Inspection.Inspection;
import com.sydaro.tktpms.Inspection.InspectionTire;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class FragmentInspection extends Fragment {
	FragmentActivityInspection act;
	
	/**
	 * Index of the tire shown, taken from the EXTRA_TIRE_ID argument; every tread depth write-back
	 * uses it as the key.
	 */
	private int currId;
	private ArrayList<Integer> uninspectedTires;
	public static final String EXTRA_TIRE_ID = "com.sydaro.rnctpms.tire_id";
	public static final String EXTRA_INSPECTION_ID = "com.sydaro.rnctpms.inspection_id";
	Button backButton;
	Button saveButton;
	Button resendButton;
	
	public FragmentInspection() {
		
	}
	
	@SuppressLint("ValidFragment")
	public FragmentInspection(Inspection in) {
		// onActivityCreated overwrites this with the activity's inspection, so the activity
		// decides whether the page is read-only.
		this.inspection = in;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		act = (FragmentActivityInspection) getActivity();
		// A null inspection means a new inspection is being filled in; otherwise an existing one
		// is being viewed.
		inspection = act.getInspection();
		super.onActivityCreated(savedInstanceState);
		if (inspection == null) {
			// The tire id argument is used as an index into the truck's tire list, so it must be
			// in range for that list.
			tvBrand.setText(Truck.get(getActivity()).getTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getBrand());
			tvModel.setText(Truck.get(getActivity()).getTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getModel());
			tvSize.setText(Truck.get(getActivity()).getTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getSize());
			tvID.setText(Truck.get(getActivity()).getTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getID());
		} else {
			tvBrand.setText(inspection.getInspectionTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getTireBrand());
			tvModel.setText(inspection.getInspectionTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getTireModel());
			tvSize.setText(inspection.getInspectionTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getTireSize());
			tvID.setText(inspection.getInspectionTires().get(getArguments().getInt(EXTRA_TIRE_ID)).getTireId());
			// A saved inspection is not saved again; the resend button is offered instead.
			saveButton.setVisibility(View.GONE);
			resendButton.setVisibility(View.VISIBLE);
		}
		act = (FragmentActivityInspection) getActivity();
		int tid = getArguments().getInt(EXTRA_TIRE_ID);
		currId = getArguments().getInt(EXTRA_TIRE_ID);
		// Restores any depth already recorded for this tire, so coming back to the page shows the
		// earlier choice.
		updateWheelPickerValue(act.getTreadDepth(tid));
		// The wheel is editable only for a new inspection.
		wv.setEnabled((inspection==null)?true:false);
		if (inspection == null)
			act.markUnfilledFields(act.getUninspectedTires());
	}
	
	String[] arr = new String[4];
	WheelView wv;
	private TextView tvBrand;
	private TextView tvModel;
	private TextView tvSize;
	private TextView tvID;
	
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		act = (FragmentActivityInspection) getActivity();
		// Must run before the adapter is built, because it replaces arr with the full 251-entry
		// table that the adapter is given.
		InitTreadDepths();
		rootView = inflater.inflate(R.layout.fragment_inspection, parent, false);

		ArrayWheelAdapter<String> adapter =
		        new ArrayWheelAdapter<String>(getActivity(), arr);
		adapter.setItemResource(R.layout.wheel_item_time_white);
		adapter.setItemTextResource(R.id.time_item);
		wv = rootView.findViewById(R.id.wv_tread_depth);
		wv.setBackgroundResource(R.drawable.wheel_bg_transparent);
		wv.setViewAdapter(adapter);
		wv.setBackgroundBlack();
		// Each wheel move stores the new value at once, so the activity holds the current depth
		// even if this page is swapped out.
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				act.setTreadDepth(currId, arr[wheel.getCurrentItem()]);
			}
		};
		wv.addChangingListener(wheelListener); 
	
		tvBrand = rootView.findViewById(R.id.tv_brand);
		tvModel = rootView.findViewById(R.id.tv_model);
		tvSize = rootView.findViewById(R.id.tv_size);
		tvID = rootView.findViewById(R.id.tv_id);
		backButton = rootView.findViewById(R.id.backButton);
		saveButton = rootView.findViewById(R.id.saveButton);
		resendButton = rootView.findViewById(R.id.resendButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInspection();
			}
		});
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the inspection set in onActivityCreated; that method makes this button
				// visible only in its saved-inspection branch.
				DBHelper.getInstance(getActivity()).reloadInspection(inspection.getId());
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});
		return rootView;
	}
	
	private void updateWheelPickerValue(String td) {
		// The placeholder "-" means no depth has been picked yet, so the wheel is left where it
		// is.
		if (td == "-") return;
		int p = findValuePos(td);
		// A value that is not in the table gives p = -1 and leaves the wheel unchanged.
		if (p >= 0) wv.setCurrentItem(p);
	}
	
	/**
	 * Linear search that returns the first index whose text equals td, or -1 if there is none.
	 */
	private int findValuePos(String td) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(td)) return i;
		}
		return -1;
	}
	
	private void InitTreadDepths() {
		// Index 0 is the placeholder and indexes 1 to 250 hold depths in tenths, so arr[1] is
		// "0.1", arr[10] is "1.0" and arr[250] is "25.0". The one-decimal format rounds away the
		// small error of the running float sum, and String.format follows the default locale's
		// decimal separator.
		arr = new String[251];
		arr[0] = "-";
		float o = 0;
		for (int i = 1; i < arr.length; ++i) {
			arr[i] = String.format("%.1f", o += (float)0.1);
		}
	}
	
	/**
	 * Creates the page for a new inspection; the tire index is kept in the arguments so it
	 * survives re-creation.
	 */
	public static Fragment newInstance(int tireId) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, tireId);
		Fragment fr = new FragmentInspection();
		fr.setArguments(args);
		return fr;
	}
	
	/**
	 * Variant that also hands over an inspection, which onActivityCreated then replaces with the
	 * activity's.
	 */
	public static Fragment newInstance(int tireId, Inspection in) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, tireId);
		Fragment fr = new FragmentInspection(in);
		fr.setArguments(args);
		return fr;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stores the final wheel value when the page is destroyed.
		act.setTreadDepth(currId, arr[wv.getCurrentItem()]);
	}
	
	private void saveInspection() {
		act.setTreadDepth(currId, arr[wv.getCurrentItem()]);
		uninspectedTires = act.getUninspectedTires();
		// Any uninspected tire or an odometer that was not updated blocks saving and highlights
		// the missing fields.
		if (!(uninspectedTires.size() == 0) || !act.isOdometerUpdated()) {
			Toast.makeText(getActivity(), R.string.fill_all_fields, Toast.LENGTH_LONG).show();
			act.markUnfilledFields(uninspectedTires);
		} else {
			// The odometer photo is checked separately, only after all fields are filled.
			if (act.odometerBitmap == null) {
				Toast.makeText(getActivity(), R.string.take_pic_odometer, Toast.LENGTH_LONG).show();
			} else {
				act.saveInspection();
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		}
	}
	
	public void markUnfilledFields() {
	}
	
	private Inspection inspection = null;
	private View rootView;
	
}
