/*
 * Wheel adapter that shows one label per entry of dates. It writes each label's text and colour
 * itself in getItem, so getItemText returns an empty string.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DayWheelAdapter extends AbstractWheelTextAdapter {
	/**
	 * The list is held by reference, so the item count follows its current size.
	 */
	ArrayList<String> dates;
	protected DayWheelAdapter(Context context, ArrayList<String> dates) {
		super(context, R.layout.wheel_item_time);
		this.dates = dates;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);
		TextView textView = view.findViewById(R.id.time_item);
		textView.setText(dates.get(index));
		// The first entry is always shown as "Today" in blue, replacing the text just set from
		// dates.
		if (index == 0) {
			textView.setText("Today");
			textView.setTextColor(0xFF0000F0);		
		} else {
			textView.setTextColor(0xFF111111);
		}
		return view;
	}

	@Override
	public int getItemsCount() {
		return dates.size();
	}

	@Override
	protected CharSequence getItemText(int index) {
		return "";
	}

}
