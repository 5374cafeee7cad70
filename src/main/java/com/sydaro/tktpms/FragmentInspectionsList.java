/*
 * Lists stored inspections, one row per inspection showing its number, date and odometer. It opens
 * FragmentActivityInspection either without an id for a new inspection or with the id of the
 * clicked one. The adapter is built in onCreate from InspectionList and refilled in each onResume,
 * so inspections saved in the opened activity appear when the user comes back. Each row uses one
 * of two layouts, depending on whether the inspection was uploaded.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydaro.tktpms.Inspection.Inspection;
import com.sydaro.tktpms.Inspection.InspectionList;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FragmentInspectionsList extends ListFragment {
	private ArrayAdapter<Inspection> adapter;
    public static final String EXTRA_INSPECTION_ID = "com.sydaro.rnctpms.inspection_id";
    private View rootView;
    public ArrayList<Inspection> arrInsp;
    
    @Override
    public void onResume() {
    	super.onResume();
    	updateList();
    }
    
    /**
     * Reloads from InspectionList, replaces the adapter contents and tells the list to redraw.
     */
    private void updateList() {
    	arrInsp = InspectionList.get(getActivity()).getInspections();
		adapter.clear();
		adapter.addAll(arrInsp);
		adapter.notifyDataSetChanged();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_inspections_list, parent, false);
		
		Button btnNewInspection = rootView.findViewById(R.id.btn_add_inspection);
		btnNewInspection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the inspection activity with no inspection id, unlike a row click.
				Intent i = new Intent(getActivity(), FragmentActivityInspection.class);
				startActivity(i);
			}
		});
		
		TextView backButton = rootView.findViewById(R.id.tv_inspections_list_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});
		
		return rootView;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arrInsp = InspectionList.get(getActivity()).getInspections();
		adapter = new InspectionAdapter(arrInsp);
		setListAdapter(adapter);
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	Inspection in = ((InspectionAdapter)getListAdapter()).getItem(position);
    	Intent i = new Intent(getActivity(), FragmentActivityInspection.class);
    	Log.e("test", "INSERT EXTRA LONG " + Long.toString(in.getId()));
    	// The id goes under EXTRA_INSPECTION_ID, the same key string that FragmentInspection
    	// declares.
    	i.putExtra(EXTRA_INSPECTION_ID, in.getId());
    	startActivity(i);
	}
    
    private class InspectionAdapter extends ArrayAdapter<Inspection> {
		public InspectionAdapter(ArrayList<Inspection> tires) {
			// Layout resource 0 is passed because getView inflates its own layouts.
			super(getActivity(), 0, tires);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Inspection in = getItem(position);
			// A recycled view is reused only when its tag, the upload flag it was inflated for,
			// matches this item; otherwise the matching layout is inflated and tagged.
			if (convertView == null || !Boolean.valueOf(in.isUploaded()).equals(convertView.getTag())) {
				if (in.isUploaded()) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_inspection_loaded, null);
				} else {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_inspection_not_loaded, null);
				}
				convertView.setTag(in.isUploaded());
			}
			
			TextView tvDate = convertView.findViewById(R.id.inspection_list_item_date);
			// inspection date is stored in seconds
			Date d = new Date(in.getDate() * 1000L);
			DateFormat df = new SimpleDateFormat("d MMMM yyyy HH:mm");
			// Row numbers start at 1, so position 0 shows as "#1".
			tvDate.setText("#" + Integer.toString(position + 1) + " " + df.format(d));
			
			// The odometer row is the localized label, a space and the raw odometer number.
			TextView tvOdometer = convertView.findViewById(R.id.inspection_list_item_odometer);
			String odometerLabel = getResources().getString(R.string.colonOdometer);
			tvOdometer.setText(odometerLabel + " " + Long.toString(in.getOdometer()));
			return convertView;
		}
	}
}
