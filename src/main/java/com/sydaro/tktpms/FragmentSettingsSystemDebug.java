/*
 * Shows how many measurements DBHelper reports as new, and lets the user refresh that count or
 * start mServiceBlackBox from a debug settings screen. onCreateView inflates the layout, wires the
 * two rows and the back row to the shared click listener, and fills in the count once. A tap on
 * the rl_pkg_count row runs the same query again. The shown number is the row count of the cursor
 * from getNewMeasurement at the moment the query runs.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentSettingsSystemDebug extends Fragment
{
	/**
	 * These row views are found in onCreateView and belong to the view created there.
	 */
	RelativeLayout rl_pkg_count;
	RelativeLayout rl_update_new_pkg;
	TextView tv_count_new_data;

	public FragmentSettingsSystemDebug()
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_system_debug, container, false);

		tv_count_new_data = view.findViewById(R.id.tv_count_new_data);
		rl_pkg_count = view.findViewById(R.id.rl_pkg_count);
		rl_update_new_pkg = view.findViewById(R.id.rl_update_new_pkg);
		rl_pkg_count.setOnClickListener(mListener);
		rl_update_new_pkg.setOnClickListener(mListener);

		// The cursor is closed in finally, so it is released even if setText throws; a query with
		// zero rows shows "0".
		Cursor cr = DBHelper.getInstance(getContext()).getNewMeasurement();
		try {
			tv_count_new_data.setText(Integer.toString(cr.getCount()));
		} finally
		{
			cr.close();
		}

		((RelativeLayout) view.findViewById(R.id.rl_setting_system_debug_back)).setOnClickListener(mListener);


		return view;
	}

	/**
	 * Writes the checked state of a cb_cloud_work or cb_background_work box straight to
	 * preferences; any other id falls through the switch with no effect.
	 */
	public CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(
				CompoundButton buttonView,
				boolean isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.cb_cloud_work:
					PrefStatic.setCloudService(getActivity(), isChecked);
					break;
				case R.id.cb_background_work:
					PrefStatic.setBackgroundService(getActivity(), isChecked);
					break;
			}
		}
	};

	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.rl_setting_system_debug_back:
					PrefStatic.implementBackButtonPressed(getActivity());
					break;
				case R.id.rl_pkg_count:
					// Same query and close-in-finally as onCreateView, so tapping this row
					// refreshes the shown count.
					Cursor cr = DBHelper.getInstance(getContext()).getNewMeasurement();
					try {
						tv_count_new_data.setText(Integer.toString(cr.getCount()));
					} finally
					{
						cr.close();
					}
					break;
				case R.id.rl_update_new_pkg:
					// Starts mServiceBlackBox with a plain Intent that carries no mode extra.
					getActivity().startService(new Intent(getActivity(), mServiceBlackBox.class));
					break;
			}
		}
	};
}
