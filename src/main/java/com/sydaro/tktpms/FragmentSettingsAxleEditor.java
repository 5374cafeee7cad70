/*
 * Edits the truck's axle layout: an axle count from 2 to 5, plus a Single or Double type for each
 * axle. onCreate copies the current count and axle types from Truck into axleArray. The count
 * buttons and row taps then change only this local state and the visible rows. When the fragment
 * is destroyed, the layout is sent as a protocol command, but only if the active connection
 * reports connected and the PIN check passes. Otherwise the edits are dropped.
 */
package com.sydaro.tktpms;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentSettingsAxleEditor extends Fragment {
	/**
	 * Decides whether onDestroy checks mServiceBLE or mService for a connection before sending.
	 */
	boolean BLE_SUPPORTED = false;
	Button b_axle_count_2, b_axle_count_3, b_axle_count_4, b_axle_count_5;
	/**
	 * For each axle N, ll_N_1 is the row shown for a Single axle and ll_N_2 the row shown for a
	 * Double axle; exactly one of the two is visible for axles within the count.
	 */
	LinearLayout ll_1_1, ll_1_2, ll_2_1, ll_2_2, ll_3_1, ll_3_2, ll_4_1, ll_4_2, ll_5_1, ll_5_2;
	/**
	 * Single-type rows indexed by axle (0 to 4); filled in onCreateView and read by updateLL.
	 */
	ArrayList<LinearLayout> ll_simple;
	ArrayList<LinearLayout> ll_double;
	int versionHwReceiver;
	int axleCount;
	Protocol protocol;
	/**
	 * One type per possible axle, five slots. Slots beyond axleCount keep their values, so raising
	 * the count shows the earlier types again. Slots stay null if the truck has no axles, and null
	 * is treated as Single.
	 */
	TruckAxle.AxleType[] axleArray = new TruckAxle.AxleType[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		protocol = CommandManager.get(getActivity()).protocol;
		BLE_SUPPORTED = PrefStatic.isBleSupported(getActivity());
		ll_simple = new ArrayList<>();
		ll_double = new ArrayList<>();
		axleCount = Truck.get(getActivity()).getAxleCount();
		// With no axles, axleArray stays all null. The loop also expects getAxles() to hold at
		// least axleCount entries.
		if (Truck.get(getActivity()).getAxles().size() != 0) {
			TruckAxle.AxleType type = Truck.get(getActivity()).getAxles().get(0).getAxleType();
			int i;
			for (i = 0; i < axleCount; i++) {
				type = Truck.get(getActivity()).getAxles().get(i).getAxleType();
				axleArray[i] = type;
			}
			// Pads unused slots with the last type read. For example, a count of 3 with types
			// Single, Double, Double gives Double in slots 3 and 4.
			for (i = axleCount; i < 5; i++) {
				axleArray[i] = type;
			}
		}
		versionHwReceiver = PrefStatic.getHwVersion(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The formula is sent only when the connection in use reports connected; otherwise the
		// edits made on this screen are not sent.
		if (BLE_SUPPORTED) {
			if (mServiceBLE.isConnected()) {
				updateAxleFormula();
			}
		} else {
			if (mService.isConnected()) {
				updateAxleFormula();
			}
		}
	}

	/**
	 * Builds a list of enum ordinals for the first axleCount axles, in axle order. Null slots are
	 * set to Single in the array before their ordinal is added.
	 */
	private void updateAxleFormula() {
		ArrayList<Integer> list = new ArrayList<>();
		int i;
		for (i = 0; i < axleCount; i++) {
			if (axleArray[i] == null) axleArray[i] = TruckAxle.AxleType.Single;
			list.add(axleArray[i].ordinal());
		}
		// When the PIN check fails, a toast is shown and no command is queued.
		if (PrefStatic.getRightPinCode(getActivity())) {
			byte[] msg = protocol.setAxleFormula(list);
			CommandManager.get(getActivity()).addCommand(msg);
		} else {
			Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_axle_editor, container, false);

		RelativeLayout rl = view.findViewById(R.id.rl_axle_editor_back);
		rl.setOnClickListener(mListener);

		b_axle_count_2 = view.findViewById(R.id.b_axle_count_2);
		b_axle_count_3 = view.findViewById(R.id.b_axle_count_3);
		b_axle_count_4 = view.findViewById(R.id.b_axle_count_4);
		b_axle_count_5 = view.findViewById(R.id.b_axle_count_5);

		b_axle_count_2.setOnClickListener(mListener);
		b_axle_count_3.setOnClickListener(mListener);
		b_axle_count_4.setOnClickListener(mListener);
		b_axle_count_5.setOnClickListener(mListener);

		// This only hides the button; a count of 5 loaded in onCreate is still drawn by updateLL.
		if (versionHwReceiver < 0x09 && !PrefStatic.isTK2(getActivity())) {
			b_axle_count_5.setVisibility(View.GONE);
		}
		updateButtons();

		ll_1_1 = view.findViewById(R.id.ll_1_1);
		ll_1_2 = view.findViewById(R.id.ll_1_2);
		// Double rows start hidden, and updateLL at the end of this method then shows the correct
		// row for each axle.
		ll_1_2.setVisibility(View.GONE);
		ll_2_1 = view.findViewById(R.id.ll_2_1);
		ll_2_2 = view.findViewById(R.id.ll_2_2);
		ll_2_2.setVisibility(View.GONE);
		ll_3_1 = view.findViewById(R.id.ll_3_1);
		ll_3_2 = view.findViewById(R.id.ll_3_2);
		ll_3_2.setVisibility(View.GONE);
		ll_4_1 = view.findViewById(R.id.ll_4_1);
		ll_4_2 = view.findViewById(R.id.ll_4_2);
		ll_4_2.setVisibility(View.GONE);
		ll_5_1 = view.findViewById(R.id.ll_5_1);
		ll_5_2 = view.findViewById(R.id.ll_5_2);
		ll_5_2.setVisibility(View.GONE);

		// The lists are created once in onCreate, but this method runs again whenever the view is
		// recreated. Clearing them first keeps exactly five entries that refer to the current
		// views.
		ll_simple.clear();
		ll_simple.add(ll_1_1);
		ll_simple.add(ll_2_1);
		ll_simple.add(ll_3_1);
		ll_simple.add(ll_4_1);
		ll_simple.add(ll_5_1);

		ll_double.clear();
		ll_double.add(ll_1_2);
		ll_double.add(ll_2_2);
		ll_double.add(ll_3_2);
		ll_double.add(ll_4_2);
		ll_double.add(ll_5_2);

		for (LinearLayout l : ll_simple) l.setOnClickListener(mListener);
		for (LinearLayout l : ll_double) l.setOnClickListener(mListener);

		updateLL();
		return view;
	}

	/**
	 * Needs onCreateView to have filled both lists. Axles within the count show the row matching
	 * their type, and axles beyond the count hide both rows.
	 */
	private void updateLL() {
		int j;
		for (j = 0; j < axleCount; j++) {
			if (axleArray[j] == TruckAxle.AxleType.Single || axleArray[j] == null) {
				ll_simple.get(j).setVisibility(View.VISIBLE);
				ll_double.get(j).setVisibility(View.GONE);
			} else {
				ll_simple.get(j).setVisibility(View.GONE);
				ll_double.get(j).setVisibility(View.VISIBLE);
			}
		}
		for (j = axleCount; j < 5; j++) {
			ll_simple.get(j).setVisibility(View.GONE);
			ll_double.get(j).setVisibility(View.GONE);
		}
	}

	/**
	 * Count buttons change only axleCount, so hidden axles keep their types. Row taps swap the
	 * visible row and set that axle's slot in axleArray.
	 */
	public View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.b_axle_count_2:
					axleCount = 2;
					updateLL();
					updateButtons();
					break;
				case R.id.b_axle_count_3:
					axleCount = 3;
					updateLL();
					updateButtons();
					break;
				case R.id.b_axle_count_4:
					axleCount = 4;
					updateLL();
					updateButtons();
					break;
				case R.id.b_axle_count_5:
					axleCount = 5;
					updateLL();
					updateButtons();
					break;
				case R.id.ll_1_1:
					ll_1_2.setVisibility(View.VISIBLE);
					ll_1_1.setVisibility(View.GONE);
					axleArray[0] = TruckAxle.AxleType.Double;
					break;
				case R.id.ll_1_2:
					ll_1_2.setVisibility(View.GONE);
					ll_1_1.setVisibility(View.VISIBLE);
					axleArray[0] = TruckAxle.AxleType.Single;
					break;
				case R.id.ll_2_1:
					ll_2_2.setVisibility(View.VISIBLE);
					ll_2_1.setVisibility(View.GONE);
					axleArray[1] = TruckAxle.AxleType.Double;
					break;
				case R.id.ll_2_2:
					ll_2_2.setVisibility(View.GONE);
					ll_2_1.setVisibility(View.VISIBLE);
					axleArray[1] = TruckAxle.AxleType.Single;
					break;
				case R.id.ll_3_1:
					ll_3_2.setVisibility(View.VISIBLE);
					ll_3_1.setVisibility(View.GONE);
					axleArray[2] = TruckAxle.AxleType.Double;
					break;
				case R.id.ll_3_2:
					ll_3_2.setVisibility(View.GONE);
					ll_3_1.setVisibility(View.VISIBLE);
					axleArray[2] = TruckAxle.AxleType.Single;
					break;
				case R.id.ll_4_1:
					ll_4_2.setVisibility(View.VISIBLE);
					ll_4_1.setVisibility(View.GONE);
					axleArray[3] = TruckAxle.AxleType.Double;
					break;
				case R.id.ll_4_2:
					ll_4_2.setVisibility(View.GONE);
					ll_4_1.setVisibility(View.VISIBLE);
					axleArray[3] = TruckAxle.AxleType.Single;
					break;
				case R.id.ll_5_1:
					ll_5_2.setVisibility(View.VISIBLE);
					ll_5_1.setVisibility(View.GONE);
					axleArray[4] = TruckAxle.AxleType.Double;
					break;
				case R.id.ll_5_2:
					ll_5_2.setVisibility(View.GONE);
					ll_5_1.setVisibility(View.VISIBLE);
					axleArray[4] = TruckAxle.AxleType.Single;
					break;
				//common
				case R.id.rl_axle_editor_back:
					PrefStatic.implementBackButtonPressed(getActivity());
					break;
			}
		}
	};

	/**
	 * Enables every count button, then disables the button for the current count and gives it
	 * white text to mark it. A count outside 2 to 5 leaves all buttons enabled.
	 */
	private void updateButtons() {
		b_axle_count_2.setEnabled(true);
		b_axle_count_3.setEnabled(true);
		b_axle_count_4.setEnabled(true);
		b_axle_count_5.setEnabled(true);
		b_axle_count_2.setTextColor(Color.BLACK);
		b_axle_count_3.setTextColor(Color.BLACK);
		b_axle_count_4.setTextColor(Color.BLACK);
		b_axle_count_5.setTextColor(Color.BLACK);
		switch (axleCount) {
			case 2:
				b_axle_count_2.setEnabled(false);
				b_axle_count_2.setTextColor(Color.WHITE);
				break;
			case 3:
				b_axle_count_3.setEnabled(false);
				b_axle_count_3.setTextColor(Color.WHITE);
				break;
			case 4:
				b_axle_count_4.setEnabled(false);
				b_axle_count_4.setTextColor(Color.WHITE);
				break;
			case 5:
				b_axle_count_5.setEnabled(false);
				b_axle_count_5.setTextColor(Color.WHITE);
				break;
		}
	}
}
