/*
 * Shows the tire layout of a truck and an optional trailer, with each tire's pressure, temperature
 * and status. Readings come from two JSON files and are copied into the `Truck` and `Trailer`
 * models, then painted through a `ControllerTireView`/`ControllerLinearLayout` pair for each
 * vehicle. `onCreate` builds the serializers and registers a broadcast receiver, and that receiver
 * drives later reloads, redraws and trailer visibility. `onCreateView` builds the view
 * controllers, `onStart` builds the axles, and `onDestroy` unregisters the receiver. A non-empty
 * design string given at construction replaces the truck model's axles and pressures with fixed
 * values.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FragmentTiresScheme extends Fragment {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	public static final String PARAM_TASK		= "task";
	public static final String PARAM_RESULT		= "result";
	public static final String PARAM_DATA		= "param_data";
	public static final String PARAM_STATUS		= "param_status";
	public static final String PARAM_TOAST		= "param_toast";	


	public static final String MESSAGE			= "message";
    /**
     * Values 1 to 3 are the codes the receiver in `onCreate` switches on, read from each
     * broadcast's int extra.
     */
    public static final int MESSAGE_STATE_CHANGE 	= 1;
    public static final int MESSAGE_READ 			= 2;
    public static final int MESSAGE_TOAST 			= 3;
    
	public static final int STATUS_FINISH			=	200;
	public static final int TPMS_DATA_SEND			=	2;
	
	BroadcastReceiver br;
	
	public static final String DEVICE_NAME			= "device_name";
	
    public static final int DEVICE_CONNECTED			= 0;
    public static final int DEVICE_DISCONNECTED			= 1;
    /**
     * Bundle key that carries `connectedToTarget` across recreation of the fragment.
     */
    private static final String KEY_CONNECT_STATUS = "CONNECT_STATUS";
    public Callbacks mCallbacks;
       
    /**
     * The truck and trailer readings are kept in separate files, so each vehicle has its own
     * serializer.
     */
    private TruckAxleTireSerializerJson mSerializer;
    private TruckAxleTireSerializerJson mSerializerTrailer;
    private static final String FILENAME = "axelsTiresInfoWork1.json";
    private static final String FILENAME_TRAILER = "axelsTiresInfoTrailerWork1.json";
    
    SettingsJsonSerializer mSettingsSerializer;

    /**
     * When empty, axles come from the `Truck` model. Otherwise each character is a single-digit
     * axle type code, and pressures come from `pressureArr` instead of the model.
     */
    private String design = "";
    private int tires_count = 0;
    private int tires_count_trailer = 0;
    /**
     * Raw 8-bit pressures indexed by tire position. They are used only in `onStart` when `design`
     * is non-empty.
     */
    private ArrayList<Integer> pressureArr;
    
    private IncludeFile.AXLES_MODE mode;
    private static final String AXLE_DESIGN = "axle_design";
    private static final String PRESSURE_ARR = "pressure_arr";
    
    /**
     * `mHorizontal` picks which layout is inflated. `mLandscape` is set by `getRotation` and
     * passed to both axle layout controllers.
     */
    private boolean mHorizontal;
    private boolean mLandscape;
    
    ControllerTireView mControllerTireView;
    ControllerLinearLayout mControllerTLTruck;
    
    ControllerTireView mControllerTireViewTrailer;
    ControllerLinearLayout mControllerTLTrailer;
    
    int tirePosition;
    int tire_position;
    
    private static final int REQUEST_DATE = 0;
    private static final String DIALOG_LEARNING = "learning";

	/**
	 * Containers for the truck and trailer axles, looked up in whichever layout was inflated.
	 */
	LayoutSizeInfo llTruck = null;
	LayoutSizeInfo llTrailer = null;
	
	TextView tv_trailer_name;

	public FragmentTiresScheme(){}

	
	/**
	 * The framework recreates fragments through the no-argument constructor, so these values are
	 * also written in `onSaveInstanceState` and read back in `onCreate`.
	 */
	@SuppressLint("ValidFragment")
	public FragmentTiresScheme(String design, ArrayList<Integer> pressureArr){
		this.design = design;
		this.pressureArr = pressureArr; 
	}
	
	/**
	 * While false, `updateAxlesA` marks every truck tire as `NoData` whatever its stored reading.
	 */
	boolean connectedToTarget = false;
	
	/**
	 * Mode and position travel in the arguments bundle, which survives recreation. Design and
	 * pressures are passed through the constructor.
	 */
	public static FragmentTiresScheme newInstance(IncludeFile.AXLES_MODE mode, int position, String design, ArrayList<Integer> pressureArr){
		Bundle args = new Bundle();
		args.putSerializable("arg_mode", mode);
		args.putInt("arg_POSITION", position);
		
		FragmentTiresScheme f = new FragmentTiresScheme(design, pressureArr);
		f.setArguments(args);
		return f;
	}
	
	public static FragmentTiresScheme newInstance(IncludeFile.AXLES_MODE mode, int position){
		Bundle args = new Bundle();
		args.putSerializable("arg_mode", mode);
		args.putInt("arg_POSITION", position);
		
		FragmentTiresScheme f = new FragmentTiresScheme();		
		f.setArguments(args);
		return f;
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (savedInstanceState != null) {
			design = savedInstanceState.getString(AXLE_DESIGN);
			pressureArr = savedInstanceState.getIntegerArrayList(PRESSURE_ARR);
		}
		
		mSerializer = new TruckAxleTireSerializerJson(getActivity(), FILENAME);
		mSerializerTrailer = new TruckAxleTireSerializerJson(getActivity(), FILENAME_TRAILER);
		mSettingsSerializer = new SettingsJsonSerializer(getActivity(), "settingsApp");
		
		connectedToTarget = mService.isConnected();
		
		// On a fresh instance `onCreateView` has not yet built `mControllerTireView`, so the null
		// check in `updateAxlesA` makes this call touch no views.
		updateAxlesA();
		
		
		mode = (IncludeFile.AXLES_MODE)getArguments().getSerializable("arg_mode");
		
		// A saved position wins over the argument, so the tire last held by the controller is kept
		// after rotation.
		if (savedInstanceState != null){
			tirePosition = savedInstanceState.getInt("arg_POSITION");
			connectedToTarget = savedInstanceState.getBoolean(KEY_CONNECT_STATUS);
		}
		else
			tirePosition = getArguments().getInt("arg_POSITION");
		
		
		// Every broadcast carries a message code in its "MESSAGE" extra. State changes carry a
		// connection state code in "MESSAGE_BODY".
		br = new BroadcastReceiver() {					
			public void onReceive(Context context, Intent intent) { 
				switch(intent.getIntExtra("MESSAGE", 0))
				{
					case MESSAGE_STATE_CHANGE:
						int code = intent.getIntExtra("MESSAGE_BODY", 0);
					
						switch(IncludeFile.serviceConnectionState.fromInteger(code)){
							case STATE_CONNECTED:
								showToast(getString(R.string.deviceConnected));
								connectedToTarget = true;
								break;
							// Only the change away from connected triggers a redraw. Repeated
							// disconnect or connecting messages do not repaint, and tires switch
							// to `NoData` once.
							case STATE_DISCONNECTED:
							case STATE_CONNECTING:
								if (connectedToTarget){
									connectedToTarget = false;
									updateAxlesA();
								}
								break;
						}
						
						
						break;

					// Reloads both files into the models before repainting, so the views show the
					// newest readings.
					case MESSAGE_READ:
	                	updateTireValues();
	                	updateTireValuesTrailers();
	                	updateAxlesA();
	                	break;

					// Axle scheme changed
					case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
						// The flag is stored in preferences and cleared again in `onResume`. In
						// INSPECTION mode the layouts are left as built.
						PrefStatic.setAxleSchemeUpdated(getActivity(), true);				
	                	
	                	if (mode != IncludeFile.AXLES_MODE.INSPECTION){
		                	updateAxlesDesign();
		                	updateAxlesA();
		                	mControllerTLTruck.updateAxles();
		                	mControllerTLTrailer.updateAxles();
	                	}				
						break;
						
					// Trailer connection changes and settings changes both just recompute whether
					// the trailer part is shown.
					case IncludeFile.MESSAGE_TRAILER_CONNECTION_UPDATED:
						updateTrailerVisible();
						break;
						
					case IncludeFile.MESSAGE_SETTINGS_UPDATED:
						updateTrailerVisible();
						break;
											
					default: 
						break;	                	
				}					
			}
		};

		// Registered on the activity, not the fragment, so it must be unregistered in `onDestroy`
		// to stop callbacks into a destroyed fragment.
		IntentFilter intFilt = new IntentFilter("com.sydaro.tktpms");
		getActivity().registerReceiver(br, intFilt);		
	}
	

	/**
	 * Copies readings for the first min(model size, file size) tires. For example, with 10 model
	 * tires and 6 in the file, tires 0 to 5 are updated and 6 to 9 keep their old values. A null
	 * load leaves the model untouched.
	 */
	private void updateTireValues() {
		ArrayList<TruckAxleTire> arrayTruckAxleTire = getTiresValues();
		
		if (arrayTruckAxleTire != null)
		{		
			tires_count = Math.min(Truck.get(getActivity()).getTires().size(), arrayTruckAxleTire.size()); 
			for(int i = 0; i < tires_count; i++)	{				
				Truck.get(getActivity()).getTires().get(i).setPressure(arrayTruckAxleTire.get(i).getPressure());
				Truck.get(getActivity()).getTires().get(i).setTemperature(arrayTruckAxleTire.get(i).getTemperature());
				Truck.get(getActivity()).getTires().get(i).setStatus(arrayTruckAxleTire.get(i).getStatus());
				Truck.get(getActivity()).getTires().get(i).setAlarm(arrayTruckAxleTire.get(i).getAlarm());
				Truck.get(getActivity()).getTires().get(i).setVoltage(arrayTruckAxleTire.get(i).getVoltage());
			}
		}			
	}	
	
	/**
	 * Same as `updateTireValues`, but from the trailer file into the `Trailer` model.
	 */
	private void updateTireValuesTrailers() {
		ArrayList<TruckAxleTire> arrayTruckAxleTire = getTiresValuesTrailer();
		
		if (arrayTruckAxleTire != null)
		{		
			tires_count_trailer = Math.min(Trailer.get(getActivity()).getTires().size(), arrayTruckAxleTire.size()); 
			for(int i = 0; i < tires_count_trailer; i++)	{						
				Trailer.get(getActivity()).getTires().get(i).setPressure(arrayTruckAxleTire.get(i).getPressure());
				Trailer.get(getActivity()).getTires().get(i).setTemperature(arrayTruckAxleTire.get(i).getTemperature());
				Trailer.get(getActivity()).getTires().get(i).setStatus(arrayTruckAxleTire.get(i).getStatus());
				Trailer.get(getActivity()).getTires().get(i).setAlarm(arrayTruckAxleTire.get(i).getAlarm());
				Trailer.get(getActivity()).getTires().get(i).setVoltage(arrayTruckAxleTire.get(i).getVoltage());
			}
		}			
	}	
	
	/**
	 * An IO or JSON failure is only logged and yields null. Callers take null as "nothing to
	 * copy".
	 */
	private ArrayList<TruckAxleTire> getTiresValues(){
		ArrayList<TruckAxleTire> _arrayTruckAxleTire = null;
		
		try {
						
			_arrayTruckAxleTire = mSerializer.loadTruckAxles("");  
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return _arrayTruckAxleTire;	
	}
	
	private ArrayList<TruckAxleTire> getTiresValuesTrailer(){
		ArrayList<TruckAxleTire> _arrayTruckAxleTire = null;
		
		try {
						
			_arrayTruckAxleTire = mSerializerTrailer.loadTruckAxles("");
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return _arrayTruckAxleTire;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	
		
		// The boolean tells the truck controller (true) from the trailer controller (false). Both
		// start from the same tire position.
		mControllerTireView = new ControllerTireView(getActivity(), mode, mCallbacks, tirePosition, true);
		mControllerTireViewTrailer = new ControllerTireView(getActivity(), mode, mCallbacks, tirePosition, false);
		
		
		// Vertical click mode forces the activity into landscape and uses the vertical layout,
		// ignoring the horizontal-view preference.
		if (mode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mHorizontal = false;
		}
		else
			mHorizontal = PrefStatic.getHorizontalView(getActivity());
		

		// Must run before the layout controllers are built, because they receive `mLandscape` at
		// construction.
		getRotation(getActivity());
		
		
		View rootView = null;
		if(mHorizontal){
			rootView = inflater.inflate(R.layout.fragment_tires_scheme_h, container, false);
		}
		else {
			rootView = inflater.inflate(R.layout.fragment_tires_scheme, container, false);
		}    
		
        llTruck = rootView.findViewById(R.id.ll_trucks);
        llTrailer = rootView.findViewById(R.id.ll_trailers);                       
        
        mControllerTLTruck = new ControllerLinearLayout(getActivity(), llTruck, mControllerTireView, mHorizontal, mLandscape, mode);
        // The trailer starts hidden. `updateTrailerVisible`, called from `onResume` and on
        // broadcasts, decides whether to show it.
        llTrailer.setVisibility(View.GONE);
        
        mControllerTLTrailer = new ControllerLinearLayout(getActivity(), llTrailer, mControllerTireViewTrailer, mHorizontal, mLandscape, mode);
        
        if ((mode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT)||(mode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK)||(mode == IncludeFile.AXLES_MODE.ONLY_TIRE_VIEW)){
        }
        

        tv_trailer_name = rootView.findViewById(R.id.tv_trailer_name);
        tv_trailer_name.setVisibility(View.GONE);
        tv_trailer_name.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTrailerDialog();				
			}        	
        });
        
        // In trailer mode the truck layout weight is set now, before axles are added in `onStart`.
        if (!PrefStatic.isTrailerMode(getActivity())){
        	mControllerTLTrailer.setVisible(View.GONE);
        	tv_trailer_name.setVisibility(View.GONE);
        }
        else
        	updateTruckTrailerWeights();
        

       	// The data view preference is applied to both controllers so truck and trailer show the
       	// same kind of value.
       	setTempretureVisible(PrefStatic.getDataView(getActivity()));
       	
        // This only refreshes the models from the files. The values reach the views later, through
        // `updateAxlesA`.
        updateTireValues();
        updateTireValuesTrailers();

        return rootView;
}
	
	/**
	 * The trailer and its name label are shown only when trailer connect is on, a trailer name is
	 * stored, the work mode is TRUCK and this fragment is in VIEW_CLICK mode. Any failed test
	 * hides both.
	 */
	private void updateTrailerVisible() {
		if(PrefStatic.getTrailerConnect(getActivity())){
			if ((!PrefStatic.getTrailerName(getActivity()).equals(""))&&(IncludeFile.WORK_MODE.fromInteger(PrefStatic.getWorkMode(getActivity())) == IncludeFile.WORK_MODE.TRUCK)&&(mode == IncludeFile.AXLES_MODE.VIEW_CLICK)){   		
	    		mControllerTLTrailer.setVisible(View.VISIBLE);
				
				tv_trailer_name.setVisibility(View.VISIBLE);
				tv_trailer_name.setText(PrefStatic.getTrailerName(getActivity()));
	    		updateTruckTrailerWeights();   		
	    	}
	    	else{
	    		mControllerTLTrailer.setVisible(View.GONE);
	        	tv_trailer_name.setVisibility(View.GONE);
	    	}
    	}
    	else{
    		mControllerTLTrailer.setVisible(View.GONE);
        	tv_trailer_name.setVisibility(View.GONE);
    	}
	}
	
	@Override
	public void onResume() {
	    super.onResume();	    
	    
		updateTrailerVisible();
			
		// Clears the flag set by the receiver, so a scheme change is reported once per resume.
		if (PrefStatic.isAxleSchemeUpdated(getActivity()))
			PrefStatic.setAxleSchemeUpdated(getActivity(), false);		
					
	}

	/**
	 * The truck container's weight equals its axle count. For example, 3 axles give weight 3, so
	 * its share of the row grows with axle count relative to the weights of the other children.
	 */
	private void updateTruckTrailerWeights() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llTruck.getLayoutParams();
		
		params.weight = Truck.get(getActivity()).getAxleCount();
		llTruck.setLayoutParams(params);	
		
	}
	
	/**
	 * `ROTATION_90` and any value not listed, such as `ROTATION_270`, count as landscape.
	 * `ROTATION_0` and `ROTATION_180` count as portrait.
	 */
	public void getRotation(Context context){
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

        switch (rotation) {
            case Surface.ROTATION_90:
                mLandscape = true;
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mLandscape = false;
                break;
            default:
                mLandscape = true;
                break;
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(br);
		// Stops any blinking the truck controller may still be running after the views go away.
		mControllerTireView.stopBlink();
	}

	private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }
	
	
	@Override
	public void onStart() {
		super.onStart();
		// If the horizontal preference changed while the fragment was stopped, the activity is
		// told through `onTruckUpdated` and the new value is remembered. Vertical click mode is
		// skipped because it pins the layout.
		if ((PrefStatic.getHorizontalView(getActivity()) != mHorizontal) && (mode != IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT)){
			mCallbacks.onTruckUpdated();
			mHorizontal = PrefStatic.getHorizontalView(getActivity());
		}
		
		// An empty design rebuilds both vehicles from the models. A non-empty design rebuilds only
		// the truck, and the trailer layout is left unchanged.
		if ("".equals(design)){
			updateAxlesDesign();
			updateAxlesA();
			
			mControllerTLTruck.updateAxles();
        	mControllerTLTrailer.updateAxles();
	    	
		}
		else{
		    setAxleDesign(design);
		    
		    // Requires `pressureArr` whenever `design` is non-empty. Entry i is converted in the
		    // user's pressure unit and written to tire i.
		    for (int i = 0; i < pressureArr.size(); i++){
		    	String _pressure = Converter.pressure8bitToString(pressureArr.get(i), IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(getActivity())));
			    mControllerTireView.setPressure(i, _pressure);
			}
		    
		    mControllerTLTruck.updateAxles();
		}		
	}
	
	public void setTempretureVisible(int mode){
		mControllerTireView.setDataView(mode);
		mControllerTireViewTrailer.setDataView(mode);
	}
	
	/**
	 * Repaints from the models. A truck tire gets `NoData` if its pressure is negative, equals
	 * 65535, or the device is not connected. Otherwise it gets `Alarm` when alarm is 1 and
	 * `Normal` for any other alarm value. For example, pressure 120 with alarm 0 while connected
	 * gives `Normal`.
	 */
	private void updateAxlesA(){
		
		if (mControllerTireView != null){
			
			tires_count = Math.min(Truck.get(getActivity()).getTires().size(), mControllerTireView.size()); 
			
			for(int i = 0; i < tires_count; i++)	{
				
				int pressure = Truck.get(getActivity()).getTires().get(i).getPressure();
				
				String _pressure = Converter.pressure8bitToString(pressure, IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(getActivity())));
				String temperature = Converter.temperatureToString(Truck.get(getActivity()).getTires().get(i).getTemperature(), IncludeFile.TEMPERATURE_DIMENSIONS.fromInteger(PrefStatic.getTemperatureDim(getActivity())));
				
				int alarm = Truck.get(getActivity()).getTires().get(i).getAlarm();
				
				IncludeFile.TireStatus ts;
				if ((pressure < 0) || (pressure == 65535) || (!connectedToTarget)) 
					ts = IncludeFile.TireStatus.NoData;
				else{
					
					if (alarm == 1)
						ts = IncludeFile.TireStatus.Alarm;
					else
						ts = IncludeFile.TireStatus.Normal;
				}	
								
				  			  
				mControllerTireView.setPressure(i, _pressure);
				mControllerTireView.setTemperature(i, temperature);
				mControllerTireView.setStatus(i, ts);

			}
			
			// Trailer tires get pressure and temperature only, with no status, and only in truck
			// mode.
			if (PrefStatic.isTruckMode(getActivity()))
			{			
				tires_count_trailer = Math.min(Trailer.get(getActivity()).getTires().size(), mControllerTireViewTrailer.size()); 
				for(int i = 0; i < tires_count_trailer; i++)	{	
					
					String _pressure = Converter.pressure8bitToString(Trailer.get(getActivity()).getTires().get(i).getPressure(), 
							IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(getActivity())));
				
					String temperature = Converter.temperatureToString(Trailer.get(getActivity()).getTires().get(i).getTemperature(), 
							IncludeFile.TEMPERATURE_DIMENSIONS.fromInteger(PrefStatic.getTemperatureDim(getActivity())));						
								  			  
					mControllerTireViewTrailer.setPressure(i, _pressure);
					mControllerTireViewTrailer.setTemperature(i, temperature);
				}
				
			}
		}
		
	}
	
	/**
	 * Each vehicle is rebuilt only when its controller reports a difference from the model's
	 * axles. The tire views are cleared before the layout so the new axles start from an empty
	 * tire list.
	 */
	private void updateAxlesDesign() {
		if (mControllerTLTruck.isDifference(Truck.get(getActivity()).getAxles())){
		
			mControllerTireView.clear();
			
	        mControllerTLTruck.clearLayout();
	        
	        for(TruckAxle ta: Truck.get(getActivity()).getAxles()) {
	        	mControllerTLTruck.addAxle(ta.getAxleType());
	        }
	        
	        mControllerTLTruck.updateAxles();
		}		
		
		if (mControllerTLTrailer.isDifference(Trailer.get(getActivity()).getAxles())){
			
			mControllerTireViewTrailer.clear();
	        mControllerTLTrailer.clearLayout();
	    
	       for(TruckAxle ta: Trailer.get(getActivity()).getAxles()){
	    	   mControllerTLTrailer.addAxle(ta.getAxleType());
	       }	
	       mControllerTLTrailer.updateAxles();
		}		
	}
	
	/**
	 * For example, "12" adds two axles of types `fromInteger(1)` and `fromInteger(2)`. A non-digit
	 * character makes `Integer.parseInt` throw `NumberFormatException`. Callers must call
	 * `updateAxles` afterwards, as `onStart` does.
	 */
	public void setAxleDesign(String design) {
		
		mControllerTireView.clear();
		
        mControllerTLTruck.clearLayout();
        
        // Each character of the design string is an axle type code
        for (int i = 0; i < design.length(); i++)
        	mControllerTLTruck.addAxle(TruckAxle.AxleType.fromInteger(Integer.parseInt("" + design.charAt(i))));
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement `Callbacks`, otherwise this cast throws
        // `ClassCastException`. The reference is cleared in `onDetach`.
        mCallbacks = (Callbacks) activity;
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Design and pressures are saved because the constructor that set them is not used when
		// the framework recreates the fragment.
		outState.putString(AXLE_DESIGN, this.design);
		outState.putIntegerArrayList(PRESSURE_ARR, this.pressureArr);
		// Saves the controller's current position, not the starting one, which `onCreate` then
		// prefers over the argument.
		outState.putInt("arg_POSITION", mControllerTireView.getPosition());
		outState.putBoolean(KEY_CONNECT_STATUS, connectedToTarget);
	}

	
	//Callbacks to parent activity
	public interface Callbacks {
		void onTruckUpdated();
		void onDiagramUpdated(int axlePos);
		void onDiagramUpdated2(int deep, int axlePos);
		void onOpenTire(int tirePos);
    }

	public ControllerTireView getTruckViewController() {
	        return mControllerTireView;
	}

	/**
	 * Only `TIRE_OK` and `TIRE_WARNING` act, and only on the truck controller. Any other state
	 * leaves the tires unchanged.
	 */
	public void markTires(@NonNull List<Integer> tireIndexes,
						  ControllerTireView.InspectionTireState tireState) {
		if (tireState == ControllerTireView.InspectionTireState.TIRE_OK) {
			mControllerTireView.markTiresOk(tireIndexes);
		} else if (tireState == ControllerTireView.InspectionTireState.TIRE_WARNING) {
			mControllerTireView.markTiresWarning(tireIndexes);
		}
	}

	/**
	 * Like `markTires`, but applied to every tire of the truck controller.
	 */
	public void markAllTires(ControllerTireView.InspectionTireState tireState) {
		if (tireState == ControllerTireView.InspectionTireState.TIRE_OK) {
			mControllerTireView.markTiresOk();
		} else if (tireState == ControllerTireView.InspectionTireState.TIRE_WARNING) {
			mControllerTireView.markTiresWarning();
		}
	}

	private void showTrailerDialog() {
		// The dialog receives the starting tire position, and this fragment is set as its target
		// with request code `REQUEST_DATE` (0).
		FragmentTrailerConnectD dialog = FragmentTrailerConnectD.newInstance(tirePosition);
		dialog.setTargetFragment(this, REQUEST_DATE);
		dialog.show(getFragmentManager(), DIALOG_LEARNING);
	}
	
}
