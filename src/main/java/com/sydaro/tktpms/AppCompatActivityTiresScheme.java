/*
 * Shows a live tire scheme for a truck and trailer and keeps it current from broadcasts. On
 * creation it builds the STrailerTrain widget, sets axle formulas on the Truck, Trailer and
 * Trailer2 models, adds the tools fragment, and sizes the widget after the first layout pass. A
 * receiver then reacts to connection-state, data and axle-scheme messages. Tire readings are
 * loaded from two JSON files into the Truck and Trailer models, and updateAxlesA pushes the
 * truck's readings into the widget. updateTireValues must run before updateAxlesA, because it sets
 * tires_count; until then updateAxlesA draws nothing.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

@SuppressLint("NewApi")
public class AppCompatActivityTiresScheme extends AppCompatActivity {

	private static final String FILENAME_TRAILER = "axelsTiresInfoTrailerWork1.json";
	private static final String FILENAME = "axelsTiresInfoWork1.json";

	private TruckAxleTireSerializerJson mSerializer;
	private TruckAxleTireSerializerJson mSerializerTrailer;

	BroadcastReceiver tireReceiver;

	LinearLayout parentLayout;

	STrailerTrain trailerTrain;

	boolean onCreateViewCalled = true;

	boolean connectedToTarget = false;

	private int tires_count = 0;

	private int tires_count_trailer = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSerializer = new TruckAxleTireSerializerJson(this,	FILENAME);
		mSerializerTrailer = new TruckAxleTireSerializerJson(this, FILENAME_TRAILER);

		// Takes the connection state at creation, so readings are shown as valid before any state
		// broadcast arrives.
		connectedToTarget = mService.isConnected();

		trailerTrain = new STrailerTrain(this);
		setContentView(trailerTrain.getTireWidget());

		// The truck gets a fixed three-entry formula and Trailer takes its own stored axle types;
		// Trailer2 gets an empty formula and a fixed truck number.
		int[] truck = {0, 1, 1};
		new STruck(Truck.get(getApplicationContext())).setAxleFormula(truck);
		new STruck(Trailer.get(getApplicationContext())).setAxleFormula(Trailer.get(getApplicationContext()).getAxlesTypeArray());
		int[] trailer2={};
		STruck sTrailer2 = new STruck(Trailer2.get(getApplicationContext()));
		sTrailer2.setAxleFormula(trailer2);
		sTrailer2.setTruckNumber("A241AA125");

		addSecondContainer();

		parentLayout = findViewById(R.id.wheel_formula);
		
		// Width and height are still 0 in onCreate, so the widget is sized only once layout has
		// run.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
            public void onGlobalLayout() {
				// Removing the listener first makes this body run once, not on every later layout
				// pass.
				parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            	trailerTrain.setWidgetScreenHeight(parentLayout.getHeight());
            	trailerTrain.setWidgetScreenWidth(parentLayout.getWidth());
            	trailerTrain.setEnableScroll(true);
				updateAxlesDesign();
            }
        });

		tireReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A missing MESSAGE extra reads as 0 and falls through to the default branch.
				int message_type = intent.getIntExtra("MESSAGE", 0);

				switch (message_type) {
					// connection state changed
					case IncludeFile.MESSAGE_STATE_CHANGE:
						int value = intent.getIntExtra("MESSAGE_BODY", 0);
						IncludeFile.serviceConnectionState connState = IncludeFile.serviceConnectionState.fromInteger(value);

						switch (connState) {
							case STATE_DISCONNECTED:
							case STATE_CONNECTING:
								// Redraws only on the change from connected to not connected; with
								// the flag now false, updateAxlesA marks every tire as NoData.
								// Repeated disconnect messages redraw nothing.
								if(connectedToTarget){
									connectedToTarget = false;
									updateAxlesA();
								}
								break;
							case STATE_CONNECTED:
								showToast(getString(R.string.deviceConnected));

								// No redraw happens here, so tires keep showing NoData until the
								// next data message.
								connectedToTarget = true;
								break;
							default:
								break;
						}
						break;
					// tire values updated
					case IncludeFile.MESSAGE_DATA_RECEIVED:
						// Truck values must load first because that sets tires_count, which
						// updateAxlesA loops over. Trailer values are stored in the model, but
						// updateAxlesA draws only the truck.
						updateTireValues();
						updateTireValuesTrailers();
						updateAxlesA();
						break;
					// axle layout updated
					case IncludeFile.MESSAGE_AXLE_SCHEME_UPDATED:
						// The layout is rebuilt before values are pushed, so the values go to
						// tires in the current scheme.
						updateAxlesDesign();
						updateAxlesA();
						break;
					default:
				}
			}
		};

		// This action matches the intents BleService builds in send_message.
		IntentFilter filter = new IntentFilter("com.sydaro.tktpms");
		registerReceiver(tireReceiver, filter);
	}

	/**
	 * Removes any fragment already in the container before adding a fresh FragmentTools, so a
	 * recreated activity does not end up with two.
	 */
	private void addSecondContainer() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		Fragment oldFragment = fm.findFragmentById(R.id.fragmentContainer);
		FragmentTools toolsFragment = new FragmentTools();
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
		}
		fragmentTransaction.add(R.id.fragmentContainer, toolsFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(tireReceiver);
	}


	/**
	 * For each of the first tires_count truck tires, this formats pressure and temperature in the
	 * user's chosen units and sets the tire's alarm flag in the widget.
	 */
	private void updateAxlesA() {

		for (int i = 0; i < tires_count; i++) {

			int p_value = Truck.get(getApplicationContext()).getTires().get(i).getPressure();
			String pressure = Converter.pressure8bitToString(p_value, IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(getApplicationContext())));

			//converting temperature
			String temperature = Converter.temperatureToString(Truck.get(getApplicationContext()).getTires().get(i).getTemperature(),IncludeFile.TEMPERATURE_DIMENSIONS.fromInteger(PrefStatic.getTemperatureDim(getApplicationContext())));

			int alarm_flg = Truck.get(getApplicationContext()).getTires().get(i).getAlarm();

			IncludeFile.TireStatus tireStatus;
			boolean alarmTire = false;

			// A reading counts only if it is non-negative, is not 65535, and the device is
			// connected. For example, alarm flag 1 with a pressure of 65535 gives NoData and no
			// alarm.
			if(p_value >= 0 && p_value != 65535 && connectedToTarget) {
				if (alarm_flg == 1) {
					tireStatus = IncludeFile.TireStatus.Alarm;
					alarmTire = true;
				}else {
					tireStatus = IncludeFile.TireStatus.Normal;
				}
			}else {
				tireStatus = IncludeFile.TireStatus.NoData;
			}

			Log.d("dbg -", pressure);

			trailerTrain.setTirePressure(trailerTrain.getTruck(), i, pressure);
			trailerTrain.setTireTemperature(trailerTrain.getTruck(), i, temperature);
			trailerTrain.setAlarm(trailerTrain.getTruck(), i, alarmTire);
		}

	}

	private void updateTireValues() {

		ArrayList<TruckAxleTire> tires = getTiresValues();

		if (tires != null) {
			// Copies only as many tires as both lists hold. A model with 6 tires and a file with 4
			// copies 4, and tires_count becomes 4. If loading fails, the previous count is kept.
			tires_count = Math.min(Truck.get(this).getTires().size(), tires.size());
			for (int i = 0; i < tires_count; i++) {
				Truck.get(this).getTires().get(i).setPressure(tires.get(i).getPressure());
				Truck.get(this).getTires().get(i).setTemperature(tires.get(i).getTemperature());
				Truck.get(this).getTires().get(i).setStatus(tires.get(i).getStatus());
				Truck.get(this).getTires().get(i).setAlarm(tires.get(i).getAlarm());
				Truck.get(this).getTires().get(i).setVoltage(tires.get(i).getVoltage());
			}
		}
	}

	private void updateTireValuesTrailers() {

		ArrayList<TruckAxleTire> tires = getTiresValuesTrailer();

		if (tires != null) {
			// Same bounding as for the truck: the smaller of the model and file sizes sets
			// tires_count_trailer.
			tires_count_trailer = Math.min(Trailer.get(this).getTires().size(), tires.size());
			for (int i = 0; i < tires_count_trailer; i++) {
				Trailer.get(this).getTires().get(i).setPressure(tires.get(i).getPressure());
				Trailer.get(this).getTires().get(i).setTemperature(tires.get(i).getTemperature());
				Trailer.get(this).getTires().get(i).setStatus(tires.get(i).getStatus());
				Trailer.get(this).getTires().get(i).setAlarm(tires.get(i).getAlarm());
				Trailer.get(this).getTires().get(i).setVoltage(tires.get(i).getVoltage());
			}
		}
	}

	/**
	 * Logs the stack trace and returns null on a read or JSON error; callers treat null as nothing
	 * to update.
	 */
	private ArrayList<TruckAxleTire> getTiresValues() {
		try {
			return mSerializer.loadTruckAxles("");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private ArrayList<TruckAxleTire> getTiresValuesTrailer() {
		try {
			return mSerializerTrailer.loadTruckAxles("");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds the widget only when the model's axle layout differs from what is drawn, so data
	 * messages with an unchanged scheme cause no rebuild.
	 */
	private void updateAxlesDesign(){
		if(findDifferenceTruck()) {
			trailerTrain.getTruck().setAxleFormula(Truck.get(this).getAxlesListInt());
			trailerTrain.updateTireWidget();
		}

		if(findDifferenceTrailer()) {
			trailerTrain.getTrailer1().setAxleFormula(Trailer.get(this).getAxlesListInt());
			trailerTrain.updateTireWidget();
		}
	}

	//сравниваем количество осей и распределение внутри осей
	private boolean findDifferenceTruck(){

		// A different axle count counts as a difference right away. For example, 3 drawn axles
		// against 2 in the model returns true without comparing the axles.
		if(trailerTrain.getTruck().getAxleList().size() == Truck.get(this).getAxles().size()) {
			int i = 0;
			while (i<trailerTrain.getTruck().getAxleList().size()){

				if(trailerTrain.getTruck().getAxleList().get(i).isDoubleWheel() != Truck.get(this).getAxles().get(i).getAxleTypeOrdinal()){
					return true;
				}
				i++;
			}
			return false;
		}else{
			return true;
		}
	}

	private boolean findDifferenceTrailer(){

		// Same check as findDifferenceTruck, comparing the first trailer with the Trailer model.
		if(trailerTrain.getTrailer1().getAxleList().size() == Trailer.get(this).getAxles().size()) {
			int i = 0;
			while (i<trailerTrain.getTrailer1().getAxleList().size()){

				if(trailerTrain.getTrailer1().getAxleList().get(i).isDoubleWheel() != Trailer.get(this).getAxles().get(i).getAxleTypeOrdinal()){
					return true;
				}
				i++;
			}
			return false;
		}else{
			return true;
		}
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
}
