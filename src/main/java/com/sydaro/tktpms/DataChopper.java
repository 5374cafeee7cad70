/*
 * Loads the measurements for one tire position from the database into parallel date, pressure and
 * temperature lists, thins long series for display, and passes other reads and writes through to
 * DBHelper. The constructor runs the query at once, so the lists are filled as soon as the object
 * exists. The field curs is shared: getDataFromDB, checkCount and isExistTire assign it, and
 * readDataFromDB reads and closes it. Several write methods return early without touching the
 * database when the active protocol is ProtocolTK2.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DataChopper {
	// half a day, in seconds
	long dif = 43200L;
	int[] arr;
	Context context;
    /**
     * The three lists are parallel: index i in each belongs to the same record. The getters hand
     * out these list objects themselves, and a reload clears and refills the same objects.
     */
    List <Integer> pressureList = new ArrayList <Integer>();
    List <Integer> temperatureList = new ArrayList <Integer>();
    List <Long> dateList = new ArrayList <Long>();
    List <Integer> workExistList = new ArrayList <Integer>();;
    List <Long> workDateList = new ArrayList <Long>();
    private int position;
    /**
     * Series are only thinned when they hold more than numberRecordsShort + 10 (160) entries, and
     * are then cut to exactly 150.
     */
    private static final int numberRecordsShort = 150;
	Cursor curs;

	public DataChopper(Context cont, int _position) {
		this.context = cont;
		this.position = _position;
		getDataFromDB(_position);
	}

    /**
     * Returns true only when the cursor is non-null and has at least one row; the cursor is closed
     * before returning.
     */
    public boolean isExistTire(int tirePosition){
    	curs = DBHelper.getInstance(context).checkTirePosition(tirePosition);
    	if(null == curs)
    		return false;
    	int count = curs.getCount();
    	curs.close();
    	if(count == 0)
    		return false;
    	else
    		return true;
    }

	/**
	 * Only a subset of the arguments is stored; status, hw_err, duration and revolution are not
	 * passed to insertMeasure.
	 */
	void fullFillTire1(int tirePosition, long date, int pressure, int temperature, int voltage,
			int idMac,int alarm, int status, int hw_err, int duration, int revolution, double latitude, double longitude, double altitude){
		insertMeasure(date, tirePosition, pressure, temperature, voltage, idMac, alarm, latitude, longitude, altitude);		
	}

	public void getDataFromDB(int pos){
		curs = DBHelper.getInstance(context).queryMeasurement(pos);
		readDataFromDB(0);
	}
	
	/**
	 * Returns true when more than five records of this position fall inside [l - dif, r + dif].
	 * The cursor is used without a null check here, unlike in isExistTire.
	 */
	public boolean checkCount(long l, long r){
		curs = DBHelper.getInstance(context).queryMeasurement(l - dif, r + dif, position);
		int count = curs.getCount();
		curs.close();
		return (count > 5);
	}

	private void readDataFromDB(long upperLimit){
        // Only the measurement lists are reset; the work lists keep their contents.
        pressureList.clear();
        dateList.clear();
        temperatureList.clear();		
		// A null or empty cursor leaves all three lists empty.
		if (null != curs) {
			if (curs.moveToFirst()) {
				int i = 0;
				do {
					dateList.add(curs.getLong(curs.getColumnIndex("_date")));
					pressureList.add(curs.getInt(curs.getColumnIndex("pressure")));
					temperatureList.add(curs.getInt(curs.getColumnIndex("temperature")));
					i++;
					// At most 1000 rows are read, which bounds the arrays handed to str_midl.
					if (i >= 1000)
						break;
				} while (curs.moveToNext());
			}
			curs.close();
		}
		// short arrays
		if (pressureList.size() > numberRecordsShort + 10) {
			// Each series is averaged down to 150 values by str_midl. With 300 rows, each output
			// is the mean of two neighbouring inputs.
			int[] pArrayOriginal = new int[pressureList.size()];
			int[] tArrayOriginal = new int[temperatureList.size()];
			int[] dArrayOriginal = new int[dateList.size()];
			// copy into arrays
			for (int i = 0; i < pressureList.size(); i++) {
				pArrayOriginal[i] = pressureList.get(i);
				tArrayOriginal[i] = temperatureList.get(i);
				// Dates are narrowed to int for str_midl and widened back to long when the lists
				// are refilled.
				dArrayOriginal[i] = (int) dateList.get(i).longValue();
			}
			int pressureArrayShort[] = new int[numberRecordsShort];
			int temperatureArrayShort[] = new int[numberRecordsShort];
			int dateArrayShort[] = new int[numberRecordsShort];
			// All three series pass pressureList.size() as the input length; the lists are filled
			// together, so the sizes match.
			str_midl(pArrayOriginal, pressureArrayShort, pressureList.size(),
					numberRecordsShort);
			str_midl(tArrayOriginal, temperatureArrayShort, pressureList.size(),
					numberRecordsShort);
			str_midl(dArrayOriginal, dateArrayShort, pressureList.size(),
					numberRecordsShort);
			pressureList.clear();
			dateList.clear();
			temperatureList.clear();
			for (int i = 0; i < numberRecordsShort; i++) {
				pressureList.add(pressureArrayShort[i]);
				temperatureList.add(temperatureArrayShort[i]);
				dateList.add((long) dateArrayShort[i]);
			}
		}

	}
	
	/**
	 * Builds a step series from the cursor's first column. A jump of more than 4 between
	 * consecutive values adds four points. For old = 100 and new = 110 it adds (100, 20), (101,
	 * 0), (109, 0) and (110, 20). Gaps of 4 or less add nothing, and the list is thinned to 150
	 * once it passes 160 points.
	 */
	private void readWorkDataFromDB(long upperLimit) {
		workExistList.clear();
		workDateList.clear();
		if (null != curs) {
			if (curs.moveToFirst()) {
				long oldDate = curs.getLong(curs.getColumnIndex(curs.getColumnName(0)));
				boolean beginning = true;
				do {
					String dump = "";
					String[] columnNames = curs.getColumnNames();
					for (String name : columnNames)
						dump += name
								+ " = "
								+ curs.getString(curs.getColumnIndex(name))
								+ "; ";
					long newDate = curs.getLong(curs.getColumnIndex(curs.getColumnName(0)));
					beginning = beginning && (upperLimit == 0);
					// a gap in the records marks a period without work
					if(newDate - oldDate > 4 && oldDate != 0){
						workDateList.add(oldDate);
						workExistList.add(20);
						workDateList.add(oldDate + 1);
						workExistList.add(0);
						workDateList.add(newDate - 1);
						workExistList.add(0);
						workDateList.add(newDate);
						workExistList.add(20);
					}
					oldDate = newDate;
				} while (curs.moveToNext());
			}
			curs.close();
		}
		// short arrays
		if (numberRecordsShort + 10 <  workDateList.size()) {
			int[] dArrayOriginal = new int[workExistList.size()];
			int[] eArrayOriginal = new int[workDateList.size()];
			// copy into arrays
			for (int i = 0; i < workExistList.size(); i++) {
				dArrayOriginal[i] = workExistList.get(i);
				eArrayOriginal[i] = (int) workDateList.get(i).longValue();
			}
			int dateArrayShort[] = new int[numberRecordsShort];
			int existArrayShort[] = new int[numberRecordsShort];
			str_midl(dArrayOriginal, existArrayShort, workExistList.size(), numberRecordsShort);
			str_midl(eArrayOriginal, dateArrayShort, workDateList.size(), numberRecordsShort);
			workExistList.clear();
			workDateList.clear();
			for (int i = 0; i < numberRecordsShort; i++) {
				workExistList.add(existArrayShort[i]);
				workDateList.add((long) dateArrayShort[i]);
			}
		}

	}
	
	// resamples amount_1 values of str into amount_2 averaged values of str_sh
    private int str_midl(int[] str,int[] str_sh,int amount_1,int amount_2){
    	double input_amount = amount_1;
    	double output_amount = amount_2;
    	// bad_part is outputs per input, and good_part is how many inputs make up one output. For
    	// 300 to 150, these are 0.5 and 2.
    	double bad_part = output_amount/input_amount;
    	double good_part = 1/bad_part;
    	// ost is how much input the current output still needs, and ost2 is the unused fraction of
    	// the current input sample.
    	double ost = good_part;
    	double ost2 = 1;

    	int input_point=0;
    	int output_point=0;

    	if (input_amount == output_amount){
    		System.arraycopy(str_sh, 0, str, 0, amount_1);
    		return 1;
    	}
    	

    	for(output_point = 0;output_point < output_amount;output_point++){
    		double summ = 0;
    		// While the current input can't fill the output, its remaining share is added in whole
    		// and the next input is taken.
    		while (ost2 <ost){
    			double buff = ost2*str[input_point]+(1-ost2)*str[input_point+1];
    			summ +=buff*ost2;
    			ost = ost-ost2;
    			ost2 = 1;
    			input_point++;
    			// Clamping keeps input_point + 1 inside the array, so amount_1 must be at least 2.
    			if (input_point >= amount_1 - 1) 
    				input_point = amount_1-2;
    		}
    		double buff = ost2*str[input_point]+(1-ost2)*str[input_point+1];
    		// The weighted sum covers good_part inputs, and multiplying by bad_part turns it into
    		// their mean.
    		double average = (summ+buff*ost)*bad_part;
    		str_sh[output_point] = (int)average;
    		// The part of the current input not used here carries into the next output.
    		ost2 = ost2- ost;
    		ost = good_part;

    	}
    	return 0;
    }

	/**
	 * Each getter returns the live list, which reflects any later reload.
	 */
	public List<Integer> getPressure(){
		return pressureList;
	}
	public List<Integer> getWorkExist(){
		return workExistList;
	}
	
	public List<Integer> getTemperature(){
		return temperatureList;
	}

	public List<Long> getTime(){
		return dateList;
	}
	
	public List<Long> getWorkTime(){
		return workDateList;
	}



	
	/**
	 * Both boundaries are the first column of the first row, or 0 when the query returns nothing.
	 */
	public long getLeftBoundary(){
		Cursor c = DBHelper.getInstance(context).queryMeasurementLeft(position);
		return getValueLong(c);
	}
	
	public long getRightBoundary(){
		Cursor c = DBHelper.getInstance(context).queryMeasurementRight(position);

		return getValueLong(c);
	}

	public long getLastDate(int tirePosition) {
		Cursor c = DBHelper.getInstance(context).queryLastDate(tirePosition);
		return getValueLong(c);
	}


	public int getLastPressure(int tirePosition, long date) {
		Cursor c = DBHelper.getInstance(context).queryLastPressure(tirePosition, date);
		// Only the low 8 bits are kept; for example 0x1234 gives 0x34, which is 52.
		return (int) (getValueLong(c) & 0x00FF);
	}
	
	/**
	 * Returns 0 for a null or empty cursor, and closes any non-null cursor.
	 */
	private long getValueLong(Cursor c) {
		long ret = 0;
		if (null != c) {
			if (c.moveToFirst()) {
            	ret = c.getLong(c.getColumnIndex(c.getColumnName(0)));
			}
			c.close();
		}
		return ret;
	}
	
	public void insertMeasure (long date, int tirePosition, int pressure, int temperature,  
			int voltage, int idMac, int alarm, double latitude, double longitude, double altitude){
		// Under ProtocolTK2 nothing is stored. The same guard applies to the other write methods
		// below; updateTruckDesignMinMax returns 0 in that case.
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return;
		DBHelper.getInstance(context).insertMeasurement(date, tirePosition, pressure, temperature, voltage, 
				idMac, alarm,  latitude, longitude, altitude);
	}
	
	public void removeMeasures (){
		DBHelper.getInstance(context).removeMeasures();
	}
	
	public void updatePressure (int mac, int tirePosition, 
			long date, int pressure, int temperature, int alarm){
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return;
		DBHelper.getInstance(context).updateMeasure(mac, tirePosition, date, pressure, temperature, alarm);
	}
	
	public void updateUpload (ArrayList<Long> listDates){
		DBHelper.getInstance(context).updateUpload(listDates);
	}

	public long insertMac(String mac) {
		return DBHelper.getInstance(context).insertMac(mac);
	}
	
	public boolean checkMac (String mac){
		return DBHelper.getInstance(context).checkMac(mac);
	}
	
	public int getMac (String mac){
		return DBHelper.getInstance(context).getMac(mac);
	}
	
	/**
	 * The returned cursor is not closed here, so the caller has to close it.
	 */
	public Cursor getMacs (){
		return DBHelper.getInstance(context).getMacs();
	}

	public Cursor getMeasurement(int mac, int tirePosition) {
		return DBHelper.getInstance(context).getMeasurement(mac, tirePosition);
	}
	
	public void insertTrainDesign(long date, String truckMac,
			String trailer1Mac, String trailer2Mac, String trailer3Mac) {
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return;
		DBHelper.getInstance(context).insertTrainDesign(date, truckMac, trailer1Mac, trailer2Mac, trailer3Mac);
		
	}

	public void insertVehicleType(long date, String vehicleMac, int vehicleType) {
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return;		
		DBHelper.getInstance(context).insertVehicleType(date,vehicleMac,vehicleType);		
	}

	public void insertTruckDesign(long date, int macId, int axleNum,
			int axleType) {
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return;
		// A macId of 0 or -1 is never stored.
		if (macId == 0)
			return;
		// Like 0, -1 also makes the method return before anything is written.
		if (macId == -1)
			return;
		DBHelper.getInstance(context).insertTruckDesign(date, macId,axleNum,axleType);
		
	}

	public int updateTruckDesignMinMax(long date, int macId, int axleNum, int pressureMin, int pressureMax,
			int temperatureMax) {
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) 
			return 0;
		return DBHelper.getInstance(context).updateTruckDesignMinMax(date, macId, 
				axleNum, pressureMin, pressureMax, temperatureMax);
	}

	public void deleteAxleFormula(int macId) {
		DBHelper.getInstance(context).deleteAxleFormula(macId);
		
	}
	
	public Cursor queryTruckDesign(int macId) {
		return DBHelper.getInstance(context).queryTruckDesign(macId);
	}

	public Cursor queryNewTruckDesign() {
		return DBHelper.getInstance(context).queryNewTruckDesign();
	}

}
