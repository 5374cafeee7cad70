/*
 * Hosts a tire page built through newInstance, which stores the wheel id in the fragment arguments
 * under EXTRA_TIRE_ID. onCreateView inflates fragment_tire and returns it.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

@SuppressLint("ClickableViewAccessibility")
public class FragmentTire extends Fragment implements View.OnTouchListener
{
	public static final String EXTRA_TIRE_ID = "com.example.rnctpms.tire_id";

	DataChopper mDataChopper;
	DateValue mDateValue;
	CheckBox cbTemperature;
	CheckBox cbWorkTime;
	TextView tvPressure;

	float max = 0.0F;
	float min = 0.0F;

	/**
	 * Touch-mode constants for the mode field; NONE is its starting value.
	 */
	static final int NONE = 0;
	static final int ONE_FINGER_DRAG = 1;
	static final int TWO_FINGERS_DRAG = 2;
	static final int TEN = 10;
	static final int THIRTY_TWO = 32;
	int mode = NONE;
	float distBetweenFingers;
	PointF firstFinger;
	boolean stopThread = false;
	boolean cbTemperatureTrue = true;
	boolean cbWorkTimeTrue = false;

	/**
	 * Use this factory instead of the constructor, so the wheel id travels in the arguments
	 * Bundle, which Android restores when it re-creates the fragment.
	 */
	public static FragmentTire newInstance(int wheelId)
	{
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, wheelId);

		FragmentTire fragment = new FragmentTire();
		fragment.setArguments(args);
		return fragment;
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

		return inflater.inflate(R.layout.fragment_tire, container, false);
	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public boolean onTouch(
			View v,
			MotionEvent event)
	{

		// Returning false leaves the event unconsumed, so the view's own handling still receives
		// it.
		return false;
	}

	/**
	 * Date units ordered from year down to minutes.
	 */
	enum DateValue
	{
		Year,
		Month,
		Day,
		Hours,
		Minutes
	}
}
