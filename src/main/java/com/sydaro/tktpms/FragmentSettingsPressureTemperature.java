/*
 * Settings fragment where the user picks pressure and temperature display units and sets minimum
 * pressure, maximum pressure and maximum temperature thresholds per axle on scroll wheels, then
 * queues them as commands. onCreate builds the pressure value tables. onCreateView inflates a
 * combined block and five per-axle blocks from stubs, and fillArraysHead shows either the combined
 * block or one block per axle, rebuilding parallel lists in which index i in every list belongs to
 * the same shown block. Wheel changes and header clicks update labels and re-enable the send
 * button; unit buttons store the unit, then rebuild the tables and then the blocks, in that order.
 * Sending converts wheel positions back to raw values and, if the PIN check passes, queues max
 * pressure, max temperature and min pressure commands.
 */
package com.sydaro.tktpms;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydaro.tktpms.IncludeFile.PRESSURE_DIMENSIONS;
import com.sydaro.tktpms.IncludeFile.TEMPERATURE_DIMENSIONS;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class FragmentSettingsPressureTemperature extends Fragment 
{	
	/**
	 * Unit selector buttons; the one matching the stored unit is disabled with white text, the
	 * rest are enabled with black text.
	 */
	Button b_PSI;
	Button b_kPa;
	Button b_Bar;
	Button b_KG;
	Button b_C_degree;
	Button b_F_degree;
	
	/**
	 * When checked, one combined block edits the same thresholds for every axle; when unchecked,
	 * each axle gets its own block.
	 */
	CheckBox cb_for_all_axles;
	
	/**
	 * These wheel lists and the text view lists below are parallel: each shown block adds exactly
	 * one entry to each, so an index found in one list picks the matching view in the others.
	 */
	ArrayList<WheelView>	 	al_min_pressure;	
	ArrayList<WheelView>	 	al_max_pressure;
	ArrayList<WheelView>	 	al_max_temperature;
	ArrayList<TextView>	al_tv_pressure_max;
	ArrayList<TextView>	al_tv_pressure_min;
	ArrayList<TextView>	al_tv_temperature_max;
	
	
	
	LinearLayout ll_wheel_axle_1;
	LinearLayout ll_wheel_axle_temperature;
	
	// Rows under the pressure and temperature headers of each shown block
	ArrayList<LinearLayout> rl_al_wheel_pressure_ll;
	ArrayList<LinearLayout> rl_al_wheel_temperature_ll;
	
	// Expandable wheel value panels of each shown block
	ArrayList<LinearLayout> ll_al_wheel_pressure;
	ArrayList<LinearLayout> ll_al_wheel_temperature;
	
	// First Axle
	RelativeLayout rl_first_axle_pressure;
	RelativeLayout rl_first_axle_temperature;
	
	// Pressure and temperature headers of each shown block
			ArrayList<RelativeLayout> rl_al_wheel_pressure;
	        ArrayList<RelativeLayout> rl_al_wheel_temperature;
	        
	// Axle name headers (the combined block for all axles has none)
			ArrayList<RelativeLayout> rl_al_axle_position;
			
	Button bt_change_pressure;
	
	/**
	 * Pressure tables rebuilt by fillArrayPressure for the current unit: wheel index i maps to
	 * i*step in the display unit, to a raw integer on a 0 to 512 scale, and to the label shown on
	 * the pressure wheels.
	 */
	double[]       arrayDoublePressure;
	int        []  arrayIntPressure;
	String     []  arrayString;
	
	/**
	 * Six inflated blocks in order: index 0 is the combined block, indices 1 to 5 are per-axle
	 * blocks whose index is the axle number shown in their title.
	 */
	ArrayList<View> al_view_stub;
	
	/**
	 * Chooses which service sendCommandToEB checks for a connection; read once per fragment
	 * creation.
	 */
	boolean     	BLE_SUPPORTED    =   false;
	
	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		
		BLE_SUPPORTED		=     PrefStatic.isBleSupported(getActivity ( ));
		
		ll_al_wheel_pressure = new ArrayList<LinearLayout > ( );
		ll_al_wheel_temperature = new ArrayList<LinearLayout > ( );
		
				rl_al_wheel_pressure = new ArrayList  <  RelativeLayout  >   (  );
				rl_al_wheel_pressure_ll = new ArrayList  <  LinearLayout  >   (  );
                rl_al_wheel_temperature_ll = new ArrayList  <  LinearLayout  >   (  );
				rl_al_wheel_temperature = new ArrayList  <  RelativeLayout  >   (  );
				rl_al_axle_position = new ArrayList  <  RelativeLayout  >   (  );
				
				al_min_pressure    = new ArrayList <WheelView> ( );
	    		al_max_pressure    = new ArrayList <WheelView> ( );
	    		al_max_temperature = new ArrayList <WheelView> ( );
	    		al_view_stub       = new ArrayList <View> ( );
	    		
	    		al_tv_pressure_max = new ArrayList <TextView> ( );
	    		al_tv_pressure_min = new ArrayList <TextView> ( );
	    		al_tv_temperature_max = new ArrayList <TextView> ( );
	    		

	    		
		// Built here, before onCreateView, because fillArrays uses arrayString for the wheel
		// adapters and findPressure uses arrayIntPressure.
		fillArrayPressure(  );	
	}
	
	@Override
	public void onDestroy ( )
	{
		super.onDestroy ( );
	}
	
	/**
	 * Sends nothing and returns when the service for the current transport reports no connection;
	 * otherwise both branches call updateExternalBoxCritical.
	 */
	public void sendCommandToEB()
	{
		if ( BLE_SUPPORTED )
		{
			if ( !mServiceBLE.isConnected (  ) ) return;
			updateExternalBoxCritical(  );
		}
		else
		{
			if   (  !mService.isConnected (  )  )    return;
			updateExternalBoxCritical(  );
		}
	}
	
	@Override
	public View onCreateView (
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState )
	{
		View v =
				inflater.inflate (
						R.layout.fragment_settings_pressure_temperature,
						container,
						false );
		
		RelativeLayout rl_pressure_temperature_back =
				v.findViewById (  R.id.rl_pressure_temperature_back );
		rl_pressure_temperature_back.setOnClickListener ( mListener );
		
		b_PSI = v.findViewById (  R.id.b_PSI );
		b_kPa = v.findViewById (  R.id.b_kPa );
		b_Bar = v.findViewById (  R.id.b_Bar );
		b_KG = v.findViewById (  R.id.b_KG );
		b_C_degree = v.findViewById (  R.id.b_C_degree );
		b_F_degree = v.findViewById (  R.id.b_F_degree );
		
		b_PSI.setOnClickListener ( mListener );
		b_kPa.setOnClickListener ( mListener );
		b_Bar.setOnClickListener ( mListener );
		b_KG.setOnClickListener ( mListener );
		
		
		bt_change_pressure = v.findViewById (  R.id.bt_change_pressure );
		// Disables itself after each send attempt, even when nothing was sent; any wheel change,
		// header click or unit change enables it again.
		bt_change_pressure.setOnClickListener ( new View.OnClickListener(  )
		{
			@Override
			public void onClick ( View v )
			{
				sendCommandToEB(  );
				bt_change_pressure.setEnabled ( false );
			}
		} );
		
		
		b_C_degree.setOnClickListener ( mListener );
		b_F_degree.setOnClickListener ( mListener );
		
		cb_for_all_axles = v.findViewById (  R.id.cb_for_all_axles );
		// Starts in combined mode only when every axle already has identical thresholds, or there
		// are no axles, so the single block can show them without hiding differing values.
		cb_for_all_axles.setChecked (  checkAxlesCriticalValues(  )  );
		cb_for_all_axles.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener(  )
		{
			@Override
			public void onCheckedChanged ( CompoundButton button, boolean checked )
			{
				// Rebuilds the blocks for the new mode, then collapses every value panel; passing
				// isChecked means leaving combined mode hides every per-axle header so axles start
				// collapsed, while entering it leaves the headers as inflated.
				fillArraysHead(  );
				
				setInvisible(  );
				setInvisibleAxle ( cb_for_all_axles.isChecked (  ) );
			}
		} );
		updateAllButtons(  );
		
		// Stub order fixes the al_view_stub indices: the first stub is the combined block, the
		// next five are per-axle blocks, so an axle number equals its list index.
		ViewStub stub_head = v.findViewById (  R.id.layout_stub );
		stub_head.setLayoutResource ( R.layout.axle_critical_values );
		View viewStub = stub_head.inflate(  );
		al_view_stub.add ( viewStub );
		
		ViewStub stub_wheelvalues = v.findViewById (  R.id.layout_stub1 );
		stub_wheelvalues.setLayoutResource ( R.layout.axle_critical_values_full );
		viewStub = stub_wheelvalues.inflate(  );
		al_view_stub.add ( viewStub );
		
		stub_wheelvalues = v.findViewById (  R.id.layout_stub2 );
		stub_wheelvalues.setLayoutResource ( R.layout.axle_critical_values_full );
		viewStub = stub_wheelvalues.inflate(  );
		al_view_stub.add ( viewStub );
		
		stub_wheelvalues = v.findViewById (  R.id.layout_stub3 );
		stub_wheelvalues.setLayoutResource ( R.layout.axle_critical_values_full );
		viewStub = stub_wheelvalues.inflate(  );
		al_view_stub.add ( viewStub );
		
		stub_wheelvalues = v.findViewById (  R.id.layout_stub4 );
		stub_wheelvalues.setLayoutResource ( R.layout.axle_critical_values_full );
		viewStub = stub_wheelvalues.inflate(  );
		al_view_stub.add ( viewStub );
		
		stub_wheelvalues = v.findViewById (  R.id.layout_stub5 );
		stub_wheelvalues.setLayoutResource ( R.layout.axle_critical_values_full );
		viewStub = stub_wheelvalues.inflate(  );
		al_view_stub.add ( viewStub );		
		
		// Must run after all stubs are inflated, because it indexes al_view_stub by axle number.
		fillArraysHead(  );
		
		return v;
	}
	
	/**
	 * Hides all six blocks and empties every parallel list before refilling, so repeated calls
	 * leave no stale views or mismatched indices. In per-axle mode it shows blocks 1 through the
	 * axle count, e.g. three axles show blocks 1, 2 and 3; in combined mode only block 0.
	 */
	private void fillArraysHead(  )
	{
		for ( int count = 0; count < al_view_stub.size (  ); count++ )
		{
			View viewStub = al_view_stub.get ( count );
			viewStub.setVisibility ( View.GONE );
		}
		
		ll_al_wheel_pressure.clear(  );
		ll_al_wheel_temperature.clear(  );
		
		rl_al_wheel_pressure.clear(  );
        rl_al_wheel_pressure_ll.clear(  );
        rl_al_wheel_temperature_ll.clear(  );
		rl_al_wheel_temperature.clear(  );
		rl_al_axle_position.clear(  );
		
		al_max_pressure.clear(  );
		al_min_pressure.clear(  );
		al_max_temperature.clear(  );
		
		al_tv_pressure_max.clear(  );
		al_tv_pressure_min.clear(  );
		al_tv_temperature_max.clear(  );
		
		if  (  !cb_for_all_axles.isChecked (  )  )
		{
			// Starts at 1 because index 0 is the combined block.
			for ( int count = 1; count < Truck.get ( getActivity (  ) ).getAxleCount (  ) + 1; count++ )
			{
				View viewStub = al_view_stub.get ( count ); 
				fillArrays ( viewStub );
			}
		}
		else
		{
			View viewStub = al_view_stub.get ( 0 ); 
			fillArrays ( viewStub );
		}
	}
	
	/**
	 * Makes one block visible and appends its views to every parallel list, sets wheel adapters
	 * for the current units, seeds the wheels from the truck's stored axle values, and only then
	 * attaches change listeners.
	 */
	private void fillArrays ( View v )
	{
		v.setVisibility ( View.VISIBLE );
		
		LinearLayout ll_first_axle_pressure_rl = v.findViewById (  R.id.ll_first_axle_pressure_rl );
		LinearLayout ll_first_axle_temperature_rl = v.findViewById (  R.id.ll_first_axle_temperature_rl );
		RelativeLayout rl_first_axle_pressure = v.findViewById (  R.id.rl_first_axle_pressure );
		RelativeLayout rl_first_axle_temperature = v.findViewById (  R.id.rl_first_axle_temperature );
		rl_al_wheel_pressure_ll.add ( ll_first_axle_pressure_rl ); 
		rl_al_wheel_temperature_ll.add ( ll_first_axle_temperature_rl ); 
		// Header clicks go to mListenerVisibility, which finds the block by the header's position
		// in rl_al_wheel_pressure or rl_al_wheel_temperature.
		rl_first_axle_pressure.setOnClickListener ( mListenerVisibility );
		rl_first_axle_temperature.setOnClickListener ( mListenerVisibility );
		
		
		LinearLayout ll_wheel_axle_1 = v.findViewById (  R.id.ll_wheel_axle_1 );
		LinearLayout ll_wheel_axle_temperature = v.findViewById (  R.id.ll_wheel_axle_temperature );
		// Value panels start collapsed; header clicks open them one at a time.
		ll_wheel_axle_1.setVisibility ( View.GONE );
		ll_wheel_axle_temperature.setVisibility ( View.GONE );
		
		// Only per-axle blocks get a clickable axle name header and a title, so
		// rl_al_axle_position indices line up with the other lists only in per-axle mode, where
		// every shown block adds one.
		if ( v != al_view_stub.get ( 0 ) ) 
		{
			RelativeLayout rl_axle_name = v.findViewById (  R.id.rl_axle_name );
			rl_axle_name.setOnClickListener ( mListenerVisibility );
			rl_al_axle_position.add ( rl_axle_name );
			
			int axle_number = al_view_stub.indexOf ( v );
			final TextView tv_axle_name = v.findViewById (  R.id.tv_axle_name );
			// Title is the block's stub index, e.g. the block at index 2 shows "2 " followed by
			// the axle_name string.
			tv_axle_name.setText (  axle_number + " " + this.getResources (  ).getString ( R.string.axle_name )  );
		}
		
		
		//Wheels 
		ll_al_wheel_pressure.add ( ll_wheel_axle_1 );
		ll_al_wheel_temperature.add ( ll_wheel_axle_temperature );
		
		rl_al_wheel_pressure.add ( rl_first_axle_pressure );
		rl_al_wheel_temperature.add ( rl_first_axle_temperature );
		
		//Wheel Values
		WheelView wv_min_pressure = v.findViewById (  R.id.wv_min_pressure );
		WheelView wv_max_pressure = v.findViewById (  R.id.wv_max_pressure );
		WheelView wv_max_temperature = v.findViewById (  R.id.wv_max_temperature );
		
		// Both pressure wheels share one adapter over arrayString, so a wheel index is directly an
		// index into the pressure tables.
		ArrayWheelAdapter<String> pressureAdapter = new ArrayWheelAdapter<String> (  getActivity (  ), arrayString );
		pressureAdapter.setItemResource ( R.layout.wheel_item_time );
        pressureAdapter.setItemTextResource ( R.id.time_item );
        wv_min_pressure.setViewAdapter ( pressureAdapter );
        wv_max_pressure.setViewAdapter ( pressureAdapter );
        
        TEMPERATURE_DIMENSIONS 
		temp_temperature =    TEMPERATURE_DIMENSIONS.fromInteger (   PrefStatic.getTemperatureDim ( getActivity (  ) )   );
        
        NumericWheelAdapter numericWheelAdapter;
        
        // The temperature wheel index is an offset from the adapter's first value: Fahrenheit
        // lists 32 to 256, Celsius and any other unit 0 to 124, so index 0 means 32 °F or 0 °C.
        switch ( temp_temperature )
		{
		case FAHRENHEIT:
			numericWheelAdapter = new NumericWheelAdapter (  getActivity (  ), 32, 256  ); 
 	 	    break;
			
 	 	case CELSIUS:
 	 		numericWheelAdapter = new NumericWheelAdapter (  getActivity (  ), 0, 124  ); 
 	 		break;
 	 		
 	 	default:
 	 		numericWheelAdapter = new NumericWheelAdapter (  getActivity (  ), 0, 124  );
		}
		
        numericWheelAdapter.setItemResource ( R.layout.wheel_item_time );
        numericWheelAdapter.setItemTextResource ( R.id.time_item );
        wv_max_temperature.setViewAdapter ( numericWheelAdapter );
		
		// Fires when a wheel's item changes after setup; updates the matching label and enables
		// the send button.
		OnWheelChangedListener listenerChange = new OnWheelChangedListener(  )
		{
			@Override
			public void onChanged ( WheelView wheel, int oldValue, int newValue )
			{
				updateCriticalTextView ( wheel, newValue );
				bt_change_pressure.setEnabled ( true );
			}
		};
		
		
		
		al_max_pressure.add ( wv_max_pressure );
		al_min_pressure.add ( wv_min_pressure );
		al_max_temperature.add ( wv_max_temperature );
		
		TextView tv_max_pressure = v.findViewById (  R.id.tv_max_pressure );
		TextView tv_min_pressure = v.findViewById (  R.id.tv_min_pressure );
		TextView tv_max_temperature = v.findViewById (  R.id.tv_max_temperature  );
		
		al_tv_pressure_max.add ( tv_max_pressure );
		al_tv_pressure_min.add ( tv_min_pressure );
		al_tv_temperature_max.add ( tv_max_temperature );
		
		
		//Значения по умолчанию
		int size_of_list = 0;
		
		// The block just added sits at the last list index, which is used as the axle index: in
		// per-axle mode block 1 reads axle 0 and block 2 reads axle 1, and the combined block
		// reads axle 0. With zero axles the wheels keep their default position and no label is
		// set.
		if ( Truck.get ( getActivity (  ) ).getAxleCount (  ) > 0 ) 
			size_of_list = al_max_pressure.size (  ) - 1; 
		
		int pressure_min;
		int pressure_max;
		int temperature;
		if ( Truck.get ( getActivity (  ) ).getAxleCount (  ) > 0 ) 
		{
			pressure_min = Truck.get ( getActivity (  ) ).getPressureMinAxle ( size_of_list );
			// Stored pressure is a raw value; findPressure turns it into the wheel index of the
			// first table entry not below it.
			pressure_min = findPressure ( pressure_min );
			wv_min_pressure.setCurrentItem ( pressure_min );
			updateCriticalTextView ( wv_min_pressure, pressure_min );
			
			pressure_max = Truck.get ( getActivity (  ) ).getPressureMaxAxle ( size_of_list );
			pressure_max = findPressure ( pressure_max );
			wv_max_pressure.setCurrentItem ( pressure_max );
			updateCriticalTextView ( wv_max_pressure, pressure_max );
			
			temperature = Truck.get ( getActivity (  ) ).getTemperatureMaxAxle ( size_of_list );
			// Stored temperature is in Celsius; for Fahrenheit it is converted and 32 is
			// subtracted to get the wheel index, e.g. a converted 212 gives index 180. Any unit
			// other than these two leaves the temperature wheel unset.
			switch ( temp_temperature )
			{
			case FAHRENHEIT:
				wv_max_temperature.setCurrentItem ( Converter.celsToFahr(  temperature  ) - 32 );
				updateCriticalTextView ( wv_max_temperature, Converter.celsToFahr(  temperature  ) - 32 );
	 	 		break;
				
	 	 	case CELSIUS:
	 	 		//TODO: Определить как работает CURRENT_ITEM
	 	 		wv_max_temperature.setCurrentItem ( temperature );
		 		updateCriticalTextView ( wv_max_temperature, temperature );
	 	 		break;
	 	 		
			}
		}
		
		// Listeners are added after the setCurrentItem calls above, so seeding the wheels does not
		// enable the send button; that is why the labels are set explicitly during seeding.
		wv_min_pressure.addChangingListener ( listenerChange );
		wv_max_pressure.addChangingListener ( listenerChange );
		wv_max_temperature.addChangingListener ( listenerChange );
	}
	
	/**
	 * Finds which wheel list holds the wheel and writes the label at the same index; i is the
	 * wheel item index. Pressure labels come from arrayString, and temperature labels add back the
	 * adapter's start, e.g. index 180 shows 212 in Fahrenheit.
	 */
	private void updateCriticalTextView ( WheelView wt_view, int i )
	{
		int        i_value;
		
		TEMPERATURE_DIMENSIONS 
		temp_temperature =    TEMPERATURE_DIMENSIONS.fromInteger (   PrefStatic.getTemperatureDim ( getActivity (  ) )   );
		
		if ( al_max_pressure.contains ( wt_view ) )
		{
			i_value = al_max_pressure.indexOf ( wt_view );
			
			TextView tv = al_tv_pressure_max.get ( i_value );
			tv.setText (  arrayString[  i  ]  );
		}
		
		if ( al_min_pressure.contains ( wt_view ) )
		{
			i_value = al_min_pressure.indexOf ( wt_view );
			
			TextView tv = al_tv_pressure_min.get ( i_value );
			tv.setText (  arrayString[  i  ]  );
			al_min_pressure.get ( i_value ).getCurrentItem (  );
		}
		
		if ( al_max_temperature.contains ( wt_view ) )
		{
			
			i_value = al_max_temperature.indexOf ( wt_view );
			
			TextView tv = al_tv_temperature_max.get ( i_value );
			
			switch ( temp_temperature )
			{
			case FAHRENHEIT:
				tv.setText (  Integer.toString ( i + 32 )  );
	 	 		break;
				
	 	 	default:
		 		tv.setText (  Integer.toString ( i )  );
	 	 		break;
	 	 		
			}
		}
		
	}
	
	/**
	 * Collapses the value panels of every shown block; both lists get one entry per block, so one
	 * loop covers both.
	 */
	private void setInvisible (    )
	{
		for ( int j = 0; j < ll_al_wheel_pressure.size (  ); j++ )
		{
			ll_al_wheel_pressure.get ( j ).setVisibility ( View.GONE );
			ll_al_wheel_temperature.get ( j ).setVisibility ( View.GONE );
		}
	} 
	
	/**
	 * Acts only in per-axle mode, showing or hiding the pressure and temperature headers and rows
	 * of every axle; in combined mode it changes nothing.
	 */
	private void setInvisibleAxle (   boolean show_hide   )
	{
		int visibility = View.GONE ;
		
		if ( show_hide ) visibility = View.VISIBLE;
		
		if   (  !cb_for_all_axles.isChecked (  )  )    
		{
			for ( int j = 0; j < rl_al_wheel_pressure.size (  ); j++ )
			{
				rl_al_wheel_pressure.get ( j ).setVisibility ( visibility );
		        rl_al_wheel_pressure_ll.get ( j ).setVisibility ( visibility );
				rl_al_wheel_temperature.get ( j ).setVisibility ( visibility );
		        rl_al_wheel_temperature_ll.get ( j ).setVisibility ( visibility );
			}
		}
	}
	
	/**
	 * Toggles from a visibility read before the caller collapsed everything: a panel that was GONE
	 * opens, and any other state closes it. The two overloads differ only in layout type.
	 */
	private void changeVisibility (   LinearLayout ll, int vis   )
	{
		if (  vis == View.GONE  )  ll.setVisibility ( View.VISIBLE );
		else
			ll.setVisibility ( View.GONE );
	}

		private void changeVisibility (   RelativeLayout ll, int vis   )
	{
		if (  vis == View.GONE  )  ll.setVisibility ( View.VISIBLE );
		else
			ll.setVisibility ( View.GONE );
	}
	
	/**
	 * Any click here enables the send button. Each branch finds the clicked header's index in its
	 * own list and uses that index in the matching list.
	 */
	public View.OnClickListener mListenerVisibility = new View.OnClickListener(  )
	{
		@Override
		public void onClick ( View v )
		{
			bt_change_pressure.setEnabled ( true );
			
			if  (  rl_al_wheel_pressure.contains ( v )  )
			{
				 int number = rl_al_wheel_pressure.indexOf ( v );
				 
				 // Read before setInvisible, so a click on an open panel closes it and a click on
				 // a closed one opens it while the others close.
				 int vis = ll_al_wheel_pressure.get ( number ).getVisibility (  );
				 
				 setInvisible (   );
				 changeVisibility ( ll_al_wheel_pressure.get ( number ), vis );
			}
			
			if  (  rl_al_wheel_temperature.contains ( v )  )
			{
				 int number = rl_al_wheel_temperature.indexOf ( v );
			     
			     int vis = ll_al_wheel_temperature.get ( number ).getVisibility (  );
				 
				 setInvisible (   );
				 changeVisibility ( ll_al_wheel_temperature.get ( number ), vis );
			}
			
			if   (  rl_al_axle_position.contains ( v )   ) 
			{
				// The same index works in rl_al_wheel_pressure because, in per-axle mode, each
				// block adds one entry to both lists.
				int number = rl_al_axle_position.indexOf ( v );
				
				  int vis = rl_al_wheel_pressure.get ( number ).getVisibility (  );
				  
				  // Passes true only when the axle name header itself is GONE; otherwise every
				  // axle's headers are hidden first, then this axle's four views are toggled from
				  // the pressure header's earlier state, so one axle is open at a time.
				  boolean visibility = false;
				  if   (  rl_al_axle_position.get ( number ).getVisibility (  ) == View.GONE    )
				     visibility = true;
				  setInvisibleAxle  ( visibility );
				  
				  changeVisibility ( rl_al_wheel_pressure.get ( number ), vis );
			     changeVisibility ( rl_al_wheel_pressure_ll.get ( number ), vis );
				  changeVisibility ( rl_al_wheel_temperature.get ( number ), vis );
				changeVisibility ( rl_al_wheel_temperature_ll.get ( number ), vis );
				  setInvisible (   );
				  
			}
			
		}
	};
	
	/**
	 * Unit buttons store the enum ordinal as the preference and rebuild the screen through
	 * updateButtons; the back header hands off to PrefStatic.
	 */
	public View.OnClickListener mListener = new View.OnClickListener(  )
	{
		@Override
		public void onClick ( View v )
		{
			switch ( v.getId (  ) )
			{

			case R.id.b_PSI:
				PrefStatic.setPressureDim ( getActivity (  ), PRESSURE_DIMENSIONS.PSI.ordinal (  ) );
				updateButtons(  );
				break;

			case R.id.b_KG:
				PrefStatic.setPressureDim ( getActivity (  ), PRESSURE_DIMENSIONS.KG.ordinal (  ) );
				updateButtons(  );
				break;

			case R.id.b_kPa:
				PrefStatic.setPressureDim ( getActivity (  ), PRESSURE_DIMENSIONS.KPA.ordinal (  ) );
				updateButtons(  );
				break;
				
			case R.id.b_Bar:
				PrefStatic.setPressureDim ( getActivity (  ), PRESSURE_DIMENSIONS.BAR.ordinal (  ) );
				updateButtons(  );
				break;
				
			case R.id.b_C_degree:
				PrefStatic.setTemperatureDim ( getActivity (  ), TEMPERATURE_DIMENSIONS.CELSIUS.ordinal (  ) );
				updateButtons(  );
				break;
				
			case R.id.b_F_degree:
				PrefStatic.setTemperatureDim ( getActivity (  ), TEMPERATURE_DIMENSIONS.FAHRENHEIT.ordinal (  ) );
				updateButtons(  );
				break;

			case R.id.rl_pressure_temperature_back:
				PrefStatic.implementBackButtonPressed ( getActivity (  ) );
				break;

			}

		}
	};

	/**
	 * Order matters: fillArrayPressure must run before fillArraysHead, so the new adapters and the
	 * seeded wheel positions use the tables for the new unit. The send button is enabled
	 * afterwards.
	 */
	public void updateButtons (  )
	{
		updateAllButtons(  );
		fillArrayPressure ( );
		
		fillArraysHead (  );
		bt_change_pressure.setEnabled ( true );
	}
	
	/**
	 * Resets all six buttons, then disables and whitens the one matching each stored unit, so the
	 * current choice cannot be pressed again.
	 */
	private void updateAllButtons (  )
	{
		b_PSI.setEnabled ( true );
		b_kPa.setEnabled ( true );
		b_Bar.setEnabled ( true );
		b_KG.setEnabled ( true );
		b_C_degree.setEnabled ( true );
		b_F_degree.setEnabled ( true );
		
		b_PSI.setTextColor (  Color.BLACK );
		b_kPa.setTextColor (  Color.BLACK );
		b_Bar.setTextColor (  Color.BLACK );
		b_KG.setTextColor (  Color.BLACK );
	    b_C_degree.setTextColor (  Color.BLACK );
		b_F_degree.setTextColor (  Color.BLACK );
		
		PRESSURE_DIMENSIONS 
		pressure_dim =   PRESSURE_DIMENSIONS.fromInteger (   PrefStatic.getPressureDim ( getActivity (  ) )   );
		
		switch ( pressure_dim )
		{
 	 	case KG:
 	 		b_KG.setEnabled ( false );
 	 		b_KG.setTextColor (  Color.WHITE );
 	 		break;
 	 		
 	 	case BAR:
 	 		b_Bar.setEnabled ( false );
	 		b_Bar.setTextColor (  Color.WHITE );
 	 		break;
 	 		
 	 	case PSI:
 	 		b_PSI.setEnabled ( false );
 	 		b_PSI.setTextColor (  Color.WHITE );
 	 		break;
 	 		
 	 	case KPA:
 	 		b_kPa.setEnabled ( false );
 	 		b_kPa.setTextColor (  Color.WHITE );
 	 		break;
		}
		
		TEMPERATURE_DIMENSIONS 
		temp_temperature =    TEMPERATURE_DIMENSIONS.fromInteger (   PrefStatic.getTemperatureDim ( getActivity (  ) )   );
		
		switch ( temp_temperature )
		{
		case FAHRENHEIT:
			b_F_degree.setEnabled (  false );
			b_F_degree.setTextColor (  Color.WHITE );
 	 		break;
			
 	 	case CELSIUS:
 	 		b_C_degree.setEnabled (  false );
 	 		b_C_degree.setTextColor (  Color.WHITE );
 	 		break;
 	 		
		}
		
	}	
	
	/**
	 * Table size is the range divided by the step: kPa gives 1400/10 = 140 entries and PSI gives
	 * 203/1 = 203. Bar, and KG through the defaults, use 0.1 steps over 14 and 14.2.
	 */
	public void fillArrayPressure ( )
	{
		final double SIZE_VIEW_ARRAY = 512; 
		double step = 0.1;
		double size_of_array = 14.2;
		
		PRESSURE_DIMENSIONS 
		pressure_dim =  PRESSURE_DIMENSIONS.fromInteger (   PrefStatic.getPressureDim ( getActivity (  ) )   );
		
		switch ( pressure_dim )
		{
 	 	case KPA:
 	 		step = 10;
 	 		size_of_array = 1400;
 	 		break;
 	 		
 	 	case BAR:
 	 		step = 0.1;
 	 		size_of_array = 14;
 	 		break;
 	 		
 	 	case PSI:
 	 		step = 1;
 	 		size_of_array = 203;
 	 		break;
		}
		
		final int size = (  int  )  (  (  size_of_array - 0  )  /  step   );
		// Spreads the 0 to 512 raw scale over the entries: with 140 entries the spacing is about
		// 3.657, so after truncation index 1 maps to 3, index 2 to 7 and index 3 to 10.
		double delta_astro_values = SIZE_VIEW_ARRAY / size;
		
		arrayDoublePressure = new double [size];
		arrayIntPressure    = new int [size];
		arrayString         = new String [size];
		
		for ( int i = 0; i < size; i++ )
		{
		     // Display value in the chosen unit, e.g. index 5 in PSI is 5.0.
		     arrayDoublePressure[i] = i * step;
		     
		     //TODO: Уточнить что это за значения для вьюхи
		     arrayIntPressure[i] = (  int  )(  i * delta_astro_values  );
		     
		     
		     // Labels come from Converter for the current unit, so arrayString must be rebuilt
		     // whenever the unit changes.
		     String value = Converter.pressureShowToString ( arrayDoublePressure[i], pressure_dim );
		     arrayString[i] = value;
		}
		
	}
	
	/**
	 * Returns true when there are no axles, or when every axle's min pressure, max pressure and
	 * max temperature equal those of axle 0; the first mismatch returns false.
	 */
	private boolean checkAxlesCriticalValues(  )
	{
	    int axle_count = Truck.get ( getActivity (  ) ).getAxleCount (  );
		
		if    (  axle_count > 0   )
		{
			int    pressure_min_current = Truck.get ( getActivity (  ) ).getPressureMinAxle ( 0 );
			int    pressure_max_current = Truck.get ( getActivity (  ) ).getPressureMaxAxle ( 0 );
			int    temperature_max_current = Truck.get ( getActivity (  ) ).getTemperatureMaxAxle ( 0 );
			
			int    pressure_min, pressure_max, temperature_max;
			
			for ( int i = 1; i < Truck.get ( getActivity (  ) ).getAxleCount (  ); i++ )
			{
				pressure_min = Truck.get ( getActivity (  ) ).getPressureMinAxle ( i );
				pressure_max = Truck.get ( getActivity (  ) ).getPressureMaxAxle ( i );
				temperature_max = Truck.get ( getActivity (  ) ).getTemperatureMaxAxle ( i );
				
				if   (  pressure_min_current != pressure_min || pressure_max_current != pressure_max || temperature_max_current != temperature_max  )  return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Находит в Arrays ближайшее значение (просто)
	 */
	private int findPressure ( int value ) 
	{
		
		// Linear scan that returns the first index whose raw value is at least value, so it rounds
		// up: with the kPa table 0, 3, 7, 10, a value of 8 gives index 3. A value above every
		// entry gives the last index; an empty table gives -1.
		int i = 0;
		for ( i = 0; i < arrayIntPressure.length; i++ ) 
		{ 
			if ( value <= arrayIntPressure[i] ) return i; 
		}
		
		return    arrayIntPressure.length - 1;
	}
	
	/**
	 * Converts wheel positions into three lists with one entry per axle, in axle order, and queues
	 * them only when the stored PIN check passes.
	 */
	private void updateExternalBoxCritical (  )
	{
int pressure_min, pressure_max, temperature_max;
		
	    List<Integer> min_pressure_list = new ArrayList<Integer>(  );
	    List<Integer> max_pressure_list = new ArrayList<Integer>(  );
	    List<Integer> max_temperature_list = new ArrayList<Integer>(  );
	    
	    if   (  cb_for_all_axles.isChecked (  )   )
	    {
	    	// Combined mode reads the single block once and copies its values to every axle.
	    	pressure_max = al_max_pressure.get ( 0 ).getCurrentItem (  );
	    	pressure_min = al_min_pressure.get ( 0 ).getCurrentItem (  );
	    	temperature_max = al_max_temperature.get (0).getCurrentItem  (  );
	    	
	    	TEMPERATURE_DIMENSIONS 
			temp_temperature =    TEMPERATURE_DIMENSIONS.fromInteger (   PrefStatic.getTemperatureDim ( getActivity (  ) )   );
			
			// A Fahrenheit wheel index plus 32 is the shown °F value, which is converted to
			// Celsius and raised by 1; Celsius indices are already degrees.
			switch ( temp_temperature )
			{
			case FAHRENHEIT:
				temperature_max += 32;
				temperature_max = Converter.fahrToCels(  temperature_max  );
				temperature_max += 1;
	 	 		break;
 	 		
			}
	    	
	    	for  (  int i = 0; i < Truck.get ( getActivity (  ) ).getAxleCount (  ); i++   )
		    {
	    		// Sends half the raw table value, e.g. kPa index 3 has raw 10 and sends 5;
	    		// temperature is sent with a +55 offset, so 80 °C goes out as 135.
	    		max_pressure_list.add (  arrayIntPressure[ pressure_max ]  >> 1   ); 
	    		min_pressure_list.add (  arrayIntPressure[ pressure_min ]  >> 1   );
	    		max_temperature_list.add (   temperature_max + 55   );
		    }
	    }
	    else
	    {
	    	// Per-axle mode relies on block i in the lists belonging to axle i, which
	    	// fillArraysHead ensures by adding the blocks in axle order.
	    	for  (  int i = 0; i < Truck.get ( getActivity (  ) ).getAxleCount (  ); i++   )
		    {
	    		pressure_max = al_max_pressure.get ( i ).getCurrentItem (  );
        	    pressure_min = al_min_pressure.get ( i ).getCurrentItem (  );
        	    temperature_max = al_max_temperature.get (i).getCurrentItem  (  );
        	    
        	    TEMPERATURE_DIMENSIONS 
    			temp_temperature =    TEMPERATURE_DIMENSIONS.fromInteger (   PrefStatic.getTemperatureDim ( getActivity (  ) )   );
    			
    			switch ( temp_temperature )
    			{
    			case FAHRENHEIT:
    				temperature_max += 32;
    				temperature_max = Converter.fahrToCels(  temperature_max  );
    				temperature_max += 1;
    	 	 		break;
     	 		
    			}
        	    
	    		
	    		max_pressure_list.add (  arrayIntPressure[ pressure_max ]  >> 1   );
	    		min_pressure_list.add (  arrayIntPressure[ pressure_min ]  >> 1   );
	    		max_temperature_list.add (   temperature_max + 55   );
		    }
	    }
		
	    
	    // Commands are queued in the order max pressure, max temperature, min pressure.
	    if   (   PrefStatic.getRightPinCode ( getActivity (  )  )    )
	    {
	    	Protocol protocol = CommandManager.get ( getActivity (  ) ).protocol;
		    byte [] send_data = protocol.setPressureMax (  max_pressure_list  );
		    CommandManager.get ( getActivity (  ) ).addCommand (  send_data  );
		    
		    send_data = protocol.setTemperatureMax (   max_temperature_list   );
		    CommandManager.get ( getActivity (  ) ).addCommand (   send_data   );
		    
		    send_data = protocol.setPressureMin (  min_pressure_list  );
		    CommandManager.get ( getActivity (  ) ).addCommand (   send_data   );
	    }
	    else
    	{
    		// Without a correct PIN nothing is queued, yet the click handler still disables the
    		// send button afterwards.
    		Toast.makeText (  getActivity (  ), R.string.setRightPinCode, Toast.LENGTH_SHORT  ).show (  );
    	}
	}
}
