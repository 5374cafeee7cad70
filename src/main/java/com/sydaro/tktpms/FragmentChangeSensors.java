/*
 * Fragment that swaps the sensors of two tire positions, which arrive as arguments from
 * newInstance. The change button sends a position-change command through CommandManager, records
 * the pair on Truck and appends an entry to SensorSwapHistory. A check box chooses whether all
 * data moves with the sensor; it is hidden on older hardware.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import features.SensorSwapHistory;

public class FragmentChangeSensors extends Fragment{


    private TextView	   allData;
    private CheckBox	   cbAllData;

	static final String TAG = "FragmentLearnSensors";


	public static final String EXTRA_TIRE_ID = "com.sydaro.rnctpms.tire_id";
	public static final String EXTRA_TIRE_ID2 = "com.sydaro.rnctpms.tire_id2";

    private int tireId1 = 0;
	 Button bChange;
	 private int tireId2 = 1;


	 public static FragmentChangeSensors newInstance(int tId, int tId2) {

	        Bundle args = new Bundle();
	        args.putInt(EXTRA_TIRE_ID, tId);
	        args.putInt(EXTRA_TIRE_ID2, tId2);

	        FragmentChangeSensors fragment = new FragmentChangeSensors();
	        fragment.setArguments(args);

	        return fragment;
	}

	 @Override
	 public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 // The arguments replace the field defaults of 0 and 1. The current and second tire
		 // preferences are set to a fixed 0 and 1 whatever the arguments hold.
		 tireId1 = getArguments().getInt(EXTRA_TIRE_ID);
		 tireId2 = getArguments().getInt(EXTRA_TIRE_ID2);
		 PrefStatic.setCurrentTire(getActivity(), 0);
		 PrefStatic.setSecondTire(getActivity(), 1);
	 }

	private void checkButtonEnable(){
		// Disabled when either position is -1 or both are the same, e.g. (2, 2) or (-1, 3); (0, 3)
		// enables the button.
		if (tireId1 == -1 || tireId2 == -1 || tireId1 == tireId2)
			setEnableButton(false);
		else
			setEnableButton(true);
	}

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
		 View v = inflater.inflate(R.layout.fragment_change_sensors, parent, false);
		 bChange = v.findViewById(R.id.bChange);
		 cbAllData = v.findViewById(R.id.cb_all_data);
		 allData = v.findViewById(R.id.all_data);
		 checkButtonEnable();
        // Tapping the text label also toggles the check box, so a tap on either one flips the
        // all-data choice.
        View.OnClickListener allDataClick = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                cbAllData.setChecked(!cbAllData.isChecked());
            }
        };
        allData.setOnClickListener(allDataClick);
		// Shown only for hardware version 7 or above, or for a TK2 unit. For example, version 6 on
		// a non-TK2 unit hides both the box and its label.
		if(PrefStatic.getHwVersion(getActivity()) < 7 && !PrefStatic.isTK2(getActivity())) {
		    cbAllData.setVisibility(View.GONE);
		    allData.setVisibility(View.GONE);
        }
		bChange.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
                // The positions are read again from the arguments on every click. The check box is
                // read once when the command is built and again for the history item.
                tireId1 = getArguments().getInt(EXTRA_TIRE_ID);
                tireId2 = getArguments().getInt(EXTRA_TIRE_ID2);
				byte[] switchCmd  = CommandManager.get(getActivity()).protocol.setChangePosition(PrefStatic.getHwVersion(getActivity()),tireId1, tireId2, cbAllData.isChecked());
				CommandManager.get(getActivity()).addCommand(switchCmd);
				Truck.get(getContext()).setSwitchSensorsBufferPair(tireId1, tireId2);
				SensorSwapHistory.SensorSwapHistoryItem historyItem = new SensorSwapHistory.SensorSwapHistoryItem();
				historyItem.positionFirst = tireId1;
				historyItem.positionSecond = tireId2;
				historyItem.lDate = System.currentTimeMillis();
				historyItem.allData = cbAllData.isChecked();
				SensorSwapHistory.get(getActivity()).add(historyItem);
				// After one send the button stays disabled, so this view cannot queue the same
				// swap twice.
				setEnableButton(false);
            }
        });

        return v;
    }

    private void setEnableButton(boolean enable){
		if (bChange != null)
			bChange.setEnabled(enable);	
	}
	
	
	
    /**
     * Starts mService in write mode with the command as an extra, but only when the PIN code
     * preference reports the right code; otherwise a toast asks for it.
     */
    private void sendCommand(String com){
		if (PrefStatic.getRightPinCode(getActivity())) {
			getActivity().startService(new Intent(getActivity(), mService.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
				.putExtra("SENSOR_COMMAND", com));
		} else {
			Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();
		}
		
	}
    /**
     * Same as the String overload, but the command extra is a byte array.
     */
    private void sendCommand(byte[] com){
		if (PrefStatic.getRightPinCode(getActivity())) {
			getActivity().startService(new Intent(getActivity(), mService.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal())
				.putExtra("SENSOR_COMMAND", com));
		} else {
			Toast.makeText(getActivity(), R.string.setRightPinCode, Toast.LENGTH_SHORT).show();
		}
		
	}
}
