/*
 * Models one axle. Its type decides how many tire objects it owns, and its pressure and
 * temperature limits are copied onto every tire whenever the limits or the tires change. An axle
 * is built either fresh with default limits or from a JSON object, and toJSON writes the type
 * ordinal and the limits back. The add and delete flags are plain state kept for callers.
 */
package com.sydaro.tktpms;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckAxle {
	private  static int DEFAULT_PCR_PRESSURE_MAX = 46;
	private  static int DEFAULT_PCR_PRESSURE_MIN = 20;
	private  static int DEFAULT_TEMPERATURE_MAX = 80;

	private static final String JSON_AXLE_TYPE = "axle_type";
	private static final String JSON_PRESSURE_MAX = "pressure_max";
	private static final String JSON_PRESSURE_MIN = "pressure_min";
	private static final String JSON_TEMPERATURE_MAX = "temperature_max";

	private ArrayList<TruckAxleTire> mTruckAxleTires;
	private AxleType mAxleType;

	private int pressureMax;
	private int pressureMin;
	private int temperatureMax;

	/**
	 * Not written to JSON, so axles loaded from JSON start with both flags false.
	 */
	private boolean mAddEnable;
	private boolean mDelEnable;

	/**
	 * Stays null for axles built from JSON.
	 */
	Context mContext;

	public TruckAxle(Context applicationContext, AxleType mAxleType) {
		this.mContext = applicationContext;

		mTruckAxleTires = new ArrayList<TruckAxleTire>();

		this.setAxleType(mAxleType);

		pressureMax  = TruckAxle.DEFAULT_PCR_PRESSURE_MAX;
		pressureMin = TruckAxle.DEFAULT_PCR_PRESSURE_MIN;
		temperatureMax = TruckAxle.DEFAULT_TEMPERATURE_MAX;

		// tires were made before the defaults were set
		this.updateTires();
	}

	/**
	 * Limits are read before setAxleType so that makeTires copies the loaded values onto the new
	 * tires. A missing key throws JSONException. An axle_type outside 0..3 makes fromInteger
	 * return null, and the switch in makeTires then throws NullPointerException.
	 */
	public TruckAxle(JSONObject json) throws JSONException {
		this.mTruckAxleTires = new ArrayList<TruckAxleTire>();

		int atype = json.getInt(TruckAxle.JSON_AXLE_TYPE);

		this.pressureMax = json.getInt(TruckAxle.JSON_PRESSURE_MAX);
		this.pressureMin = json.getInt(TruckAxle.JSON_PRESSURE_MIN);
		this.temperatureMax = json.getInt(TruckAxle.JSON_TEMPERATURE_MAX);

		this.setAxleType(AxleType.fromInteger(atype));
	}

	/**
	 * The type is stored by ordinal and read back through fromInteger. Tire readings are not
	 * stored.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		json.put(TruckAxle.JSON_AXLE_TYPE, mAxleType.ordinal());
		json.put(TruckAxle.JSON_PRESSURE_MAX, pressureMax);
		json.put(TruckAxle.JSON_PRESSURE_MIN, pressureMin);
		json.put(TruckAxle.JSON_TEMPERATURE_MAX, temperatureMax);

		return json;
	}

	public int getAxleTypeOrdinal() {
		return this.mAxleType.ordinal();
	}

	public AxleType getAxleType() {
		return this.mAxleType;
	}

	/**
	 * Any call, even with the same type, discards the old tires and their readings.
	 */
	public void setAxleType(AxleType mAxleType) {
		this.mAxleType = mAxleType;

		this.makeTires();
	}

	public boolean isAddEnable() {
		return mAddEnable;
	}

	public void setAddEnable(boolean mAddEnable) {
		this.mAddEnable = mAddEnable;
	}

	public boolean isDelEnable() {
		return mDelEnable;
	}

	public void setDelEnable(boolean mDelEnable) {
		this.mDelEnable = mDelEnable;
	}

	/**
	 * Ordinals are written to JSON and packed into axle formulas, so the constants' order must not
	 * change. fromInteger is the inverse of ordinal().
	 */
	public enum AxleType {
		Single, Double, Fourble, Emty;

		public static AxleType fromInteger(int x) {
			switch (x) {
				case 0:
					return Single;
				case 1:
					return Double;
				case 2:
					return Fourble;
				case 3:
					return Emty;
			}
			return null;
		}
	}

	/**
	 * Fourble and Emty get no tires. Tires are new objects on each call, so lists that flattened
	 * the old tires must be rebuilt.
	 */
	private void makeTires() {
		int tiresCount = 0;

		switch (mAxleType) {
			case Single:
				tiresCount = 2;
				break;
			case Double:
				tiresCount = 4;
				break;
			default:
				tiresCount = 0;
		}

		mTruckAxleTires.clear();

		// full fill
		for (int i = 0; i < tiresCount; i++) {
			TruckAxleTire tire = new TruckAxleTire();
			tire.setPressure(-1);
			tire.setTemperature(-56);

			mTruckAxleTires.add(tire);
		}

		this.updateTires();
	}

	public ArrayList<TruckAxleTire> getTires() {
		return mTruckAxleTires;
	}

	public int getPressureMax() {
		return pressureMax;
	}

	public void setPressureMax(int pcrMax) {
		this.pressureMax = pcrMax;

		this.updateTires();
	}

	public int getPressureMin() {
		return this.pressureMin;
	}

	public void setPressureMin(int pcrMin) {
		this.pressureMin = pcrMin;

		this.updateTires();
	}

	public int getTemperatureMax() {
		return temperatureMax;
	}

	public void setTemperatureMax(int temperatureMax) {
		this.temperatureMax = temperatureMax;

		this.updateTires();
	}

	/**
	 * Runs from each limit setter and after the tires are remade, so every tire's limits match the
	 * axle's.
	 */
	public void updateTires() {
		for (TruckAxleTire tire : mTruckAxleTires) {
			tire.setPressureMax(pressureMax);
			tire.setPressureMin(pressureMin);
			tire.setTemperatureMax(temperatureMax);
		}
	}
}
