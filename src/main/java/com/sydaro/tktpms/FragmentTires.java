/*
 * Edits the brand, model, size and ID of one tire chosen by an index passed in the fragment
 * arguments. onCreate reads the protocol and the receiver hardware version. onCreateView sets up
 * the four text fields and fills them from the Truck tire list. onDestroy reads the fields back,
 * queues one protocol command per field with CommandManager and stores the text in the Truck tire.
 * Each command splits its text into an 8-character part and a 4-character part.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.regex.Pattern;

public class FragmentTires extends Fragment {
	
	private EditText brandText, modelText, sizeText, idText;
    /**
     * Twelve is the 8-character part plus the 4-character part that each command carries, so with
     * the LengthFilter the second part never exceeds 4 characters.
     */
    private static final int TEXT_LENGTH = 12;
    public static final String EXTRA_TIRE_ID = "com.sydaro.rnctpms.tire_id";
    
    
    // Older receivers accept digits only; newer ones (or TK2) accept letters, digits and a few symbols
    InputFilter filter = new InputFilter() {
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Every character of the inserted range must match. Returning "" drops the whole
			// insertion, so pasting "12a" on an older receiver inserts nothing, while returning
			// null keeps the input unchanged.
			for (int i = start; i < end; i++) {

				// versionHwReceiver is set in onCreate, which runs before onCreateView attaches
				// this filter, so typed input always sees the loaded version.
				if (versionHwReceiver < 4 && !PrefStatic.isTK2(getActivity())) {
					if (!Pattern
							.compile(
									"[1234567890]")
									.matcher(String.valueOf(source.charAt(i)))
									.matches()) {
						return "";
					}
				} else {
					if (!Pattern
							.compile(
									"[-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890,.\\/]")
									.matcher(String.valueOf(source.charAt(i)))
									.matches()) {
						return "";
					}
				}
			}
			return null;
		}
	};
	
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Both fields are filled in onCreate and used later by the filter and the command builders.
	 */
	Protocol protocol;
	int versionHwReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		protocol = CommandManager.get(getActivity()).protocol;
		versionHwReceiver = PrefStatic.getHwVersion(getActivity());
		// Keeps the soft keyboard shown and resizes the window around it while tires are edited.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * The index stored here is read back by updateText and onDestroy.
	 */
	public static FragmentTires newInstance(int tireID) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_TIRE_ID, tireID);

		FragmentTires ft = new FragmentTires();
		ft.setArguments(args);
		return ft;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_tires, parent, false);
		
		brandText = v.findViewById(R.id.brand_edit);
		modelText = v.findViewById(R.id.model_edit);
		sizeText = v.findViewById(R.id.size_edit);
		idText = v.findViewById(R.id.id_edit);
		
		// Only the brand field gets this input type.
		brandText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        brandText.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(TEXT_LENGTH)});
        modelText.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(TEXT_LENGTH)});
        sizeText.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(TEXT_LENGTH)});
        idText.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(TEXT_LENGTH)});
        
        // Runs after all four views are found, so none of the setText calls reach a null field.
        updateText();
		return v;
	}
	
	private void updateText() {
		// The index must be within Truck's tire list, or the calls below throw.
		int index = getArguments().getInt(EXTRA_TIRE_ID);
		brandText.setText(Truck.get(getContext()).getTires().get(index).getBrand());
		modelText.setText(Truck.get(getContext()).getTires().get(index).getModel());
		sizeText.setText(Truck.get(getContext()).getTires().get(index).getSize());
		idText.setText(Truck.get(getContext()).getTires().get(index).getID());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The same index must still be valid here. Each command is built from the current field
		// text before that text is written into the Truck model.
		int index = getArguments().getInt(EXTRA_TIRE_ID);
		// setting brand
        CommandManager.get(getActivity()).addCommand(getSetCommandBrand(index));
        Truck.get(getActivity()).getTires().get(index).setBrand(brandText.getText().toString());
        
        // setting model
        CommandManager.get(getActivity()).addCommand(getSetCommandModel(index));
        Truck.get(getActivity()).getTires().get(index).setModel(modelText.getText().toString());
        
        // setting size
        CommandManager.get(getActivity()).addCommand(getSetCommandSize(index));
        Truck.get(getActivity()).getTires().get(index).setSize(sizeText.getText().toString());
        
        // setting ID
        CommandManager.get(getActivity()).addCommand(getSetCommandID(index));
        Truck.get(getActivity()).getTires().get(index).setID(idText.getText().toString());
	}
	
	/**
	 * "BRIDGESTONE1" (12 chars) gives brand8 "BRIDGEST" and brand4 "ONE1", and "ABC" gives "ABC"
	 * and an empty brand4.
	 */
	private byte[] getSetCommandBrand(int tireNum) {
		String brand;
        String brand8 = "";
        String brand4 = "";

        brand = brandText.getText().toString();

        if (brand.length() > 8) {
            brand8 = brand.substring(0,8);
            brand4 = brand.substring(8, brand.length());
        }
        else {
            // With 8 or fewer characters the whole text goes to the first part, and brand4 stays
            // empty.
            brand8 = brand.substring(0,brand.length());
        }
        // Each part is converted with its own width, 8 or 4, before it is passed to the protocol
        // with the tire index.
        return protocol.setTireBrand(tireNum,PrefStatic.convertTrailerNameToLong(brand8,8),PrefStatic.convertTrailerNameToLong(brand4,4));
	}
	
	/**
	 * Same 8 + 4 split as the brand, sent with setTireModel.
	 */
	private byte[] getSetCommandModel(int tireNum) {
		
		String model;
		String model8 = "";
		String model4 = "";
        
        model = modelText.getText().toString();
        
        if (model.length() > 8) {
        	model8 = model.substring(0,8);
        	model4 = model.substring(8, model.length());
        } else {
        	model8 = model.substring(0,model.length());
        }
        
        return protocol.setTireModel(tireNum,PrefStatic.convertTrailerNameToLong(model8,8),PrefStatic.convertTrailerNameToLong(model4,4));
	}
	
	/**
	 * Same 8 + 4 split, sent with setTireSize.
	 */
	private byte[] getSetCommandSize(int tireNum) {
		
		String size;
		String size8 = "";
		String size4 = "";
        
        size = sizeText.getText().toString();
        
        if (size.length() > 8) {
        	size8 = size.substring(0,8);
        	size4 = size.substring(8, size.length());
        } else {
        	size8 = size.substring(0,size.length());
        }
        
        return protocol.setTireSize(tireNum,PrefStatic.convertTrailerNameToLong(size8,8),PrefStatic.convertTrailerNameToLong(size4,4));
	}
	
	/**
	 * Same 8 + 4 split, sent with setTireID, for example "ABC123456789" becomes "ABC12345" and
	 * "6789".
	 */
	private byte[] getSetCommandID(int tireNum) {
		
		String ID;
		String ID8 = "";
		String ID4 = "";
        
        ID = idText.getText().toString();
        
        if (ID.length() > 8) {
        	ID8 = ID.substring(0,8);
        	ID4 = ID.substring(8, ID.length());
        } else {
        	ID8 = ID.substring(0,ID.length());
        }
        
        return protocol.setTireID(tireNum,PrefStatic.convertTrailerNameToLong(ID8,8),PrefStatic.convertTrailerNameToLong(ID4,4));
	}
	
}
