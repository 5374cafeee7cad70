/*
 * Keeps the app's local SQLite store of pressure and temperature readings, MAC addresses, truck
 * axle layouts, truck-and-trailer combinations, vehicle types, trailers, inspections with their
 * tires, and receivers with the sensor ids stored per position. Callers take the single instance
 * from getInstance. Most inserts store rows with an uploaded flag of false. The pending rows are
 * read back through the query methods and then marked sent by passing their ids to the matching
 * upload-update method. New installs get the full schema from onCreate, while older databases are
 * stepped forward one version at a time by onUpgrade. Every returned Cursor belongs to the caller,
 * who must close it.
 */
package com.sydaro.tktpms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper{  
	 /**
	  * Set from the constructor to the application context that getInstance passes in, so it lives
	  * as long as the process.
	  */
	 private static Context mCxt;
	 private static final String DB_NAME = "tpms.sqlite";
	 private static final String TABLE_TRAILERS = "trailers";
	 public static final String COLUMN_TRAILER_ID = "COLUMN_TRAILER_ID";
	 public static final String COLUMN_TRAILER_MAC = "COLUMN_TRAILER_MAC";
	 public static final String COLUMN_TRAILER_NAME_P1 = "COLUMN_TRAILER_NAME_P1";
	 public static final String COLUMN_TRAILER_NAME_P2 = "COLUMN_TRAILER_NAME_P2";
	 public static final String COLUMN_TRAILER_TYPE = "COLUMN_TRAILER_TYPE";
	 
	private static final String TABLE_TRUCK_DESIGN = "truckDesign";
	 public static final String COLUMN_TRUCK_ID_MAC = "COLUMN_TRUCK_MAC";
	 public static final String COLUMN_ID_MAC = "COLUMN_ID_MAC";
	 public static final String COLUMN_TRUCK_DESIGN_ID = "COLUMN_TRUCK_DESIGN_ID";
	 public static final String COLUMN_AXLE_NUM = "COLUMN_AXLE_NUM";
	 public static final String COLUMN_AXLE_TYPE = "COLUMN_AXLE_TYPE";
	 public static final String COLUMN_MIN_PRESSURE = "COLUMN_MIN_PRESSURE";
	 public static final String COLUMN_MAX_PRESSURE = "COLUMN_MAX_PRESSURE";
	 public static final String COLUMN_MAX_TEMPERATURE = "COLUMN_MAX_TEMPERATURE";
	 /**
	  * Shared by the measurement, truckDesign, trainDesign and vehicleType tables, which all use
	  * the same uploaded and date column names.
	  */
	 public static final String COLUMN_UPLOADED = "uploaded";
		public static final String COLUMN_DATE = "_date";

	 private static final String TABLE_TRAIN_DESIGN = "trainDesign";
	 public static final String COLUMN_TRAIN_DESIGN_ID = "COLUMN_TRAIN_DESIGN_ID";
	 public static final String COLUMN_TRAILER1_MAC = "COLUMN_TRAILER1_MAC";
	 public static final String COLUMN_TRAILER2_MAC = "COLUMN_TRAILER2_MAC";
	 public static final String COLUMN_TRAILER3_MAC = "COLUMN_TRAILER3_MAC";
	 
	 private static final String TABLE_VEHICLE_TYPE = "vehicleType";
	 public static final String COLUMN_VEHICLE_MAC = "COLUMN_VEHICLE_MAC";
	 public static final String COLUMN_VEHICLE_TYPE = "COLUMN_VEHICLE_TYPE";
	
	 private static final String TABLE_INSPECTION = "inspection";
	 public static final String COLUMN_INSPECTION_ID = "COLUMN_INSPECTION_ID";
	 public static final String COLUMN_INSPECTION_DESIGN = "COLUMN_INSPECTION_DESIGN";
	 public static final String COLUMN_INSPECTION_DATE = "COLUMN_INSPECTION_DATE";
	 public static final String COLUMN_INSPECTION_ODOMETER = "COLUMN_INSPECTION_ODOMETER";
	 public static final String COLUMN_INSPECTION_UPLOADED = "COLUMN_INSPECTION_UPLOADED";
	 public static final String COLUMN_REF_INSPECTION_MAC_ID = "COLUMN_REF_INSPECTION_MAC";
	 public static final String COLUMN_INSPECTION_CREATOR = "COLUMN_INSPECTION_CREATOR";
	 public static final String COLUMN_INSPECTION_ODOMETER_PICTURE = "COLUMN_INSPECTION_ODOMETER_PICTURE";

	 private static final String TABLE_TIRE = "tire";
	 public static final String COLUMN_TIRE_UNIQUE_ID = "COLUMN_TIRE_UNIQUE_ID";
	 public static final String COLUMN_TIRE_PRESSURE = "COLUMN_TIRE_PRESSURE";
	 public static final String COLUMN_TIRE_NUM = "COLUMN_TIRE_NUM";
	 public static final String COLUMN_TIRE_ID = "COLUM_TIRE_ID";
	 public static final String COLUMN_TIRE_BRAND = "COLUMN_TIRE_BRAND";
	 public static final String COLUMN_TIRE_MODEL = "COLUMN_TIRE_MODEL";
	 public static final String COLUMN_TIRE_SIZE = "COLUMN_TIRE_SIZE";
	 public static final String COLUMN_TIRE_TREAD_DEPTH = "COLUMN_TIRE_TREAD_DEPTH";
	 public static final String COLUMN_REF_TIRE_INSPECTION_ID = "COLUMN_REF_TIRE_INSPECTION";
	 
	 /**
	  * Rows here are keyed by the pair of position and receiver id, so each receiver holds at most
	  * one sensor id per position.
	  */
	 static final String TABLE_SENSOR_ID = "SENSOR_ID";
	 public static final String COLUMN_SENSOR_ID = "SENSOR_ID";
	 public static final String COLUMN_RECEIVER_ID = "RECEIVER_ID";
	 public static final String COLUMN_POS = "POS";
	 
	 /**
	  * MAC addresses are stored with their colons removed (see prepareMacClear), and the UNIQUE
	  * constraint allows one row per address.
	  */
	 static final String TABLE_RECEIVERS = "RECEIVERS";
	 public static final String COLUMN_UNIQUE_MAC = "MAC";
	 public static final String COLUMN_UNIQUE_ID = "ID";
	 
	 private static final String TABLE_MEASUREMENT = "measurement";
	 private static final String TABLE_MAC = "mac";

		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so every
		 * raise needs a matching step at the end of onUpgrade and the same change in onCreate.
		 */
		private static final int VERSION=13;    
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_POSITION = "position";
	    public static final String COLUMN_PRESSURE = "pressure";
	    public static final String COLUMN_TEMPERATURE = "temperature";
	    public static final String COLUMN_VOLTAGE = "voltage";
	    public static final String COLUMN_IDMAC = "idmac";
	    

	    public static final String COLUMN_ADDRESS = "address";
	    
	    public static final String COLUMN_LAT = "lat";
	    public static final String COLUMN_LON = "lon";
	    public static final String COLUMN_ALT = "alt";
	    public static final String COLUMN_ALARM = "alarm";
	    
	   	    
	    /**
	     * Alias given to count(*) by getMeasurementCount and getInspectionsCount, so callers read
	     * the total by this column name.
	     */
	    public static final String QUERY_COLUMN_COUNT = "count";

	    /**
	     * Lazily created shared helper. All callers share one SQLiteOpenHelper and therefore one
	     * open database connection.
	     */
	    private static DBHelper mInstance = null;
	    /**
	     * The application context is passed on rather than ctx itself, so the singleton does not
	     * keep an Activity alive.
	     */
	    public static DBHelper getInstance(Context ctx){
	    	if (mInstance == null) mInstance = new DBHelper(ctx.getApplicationContext());
	    	return mInstance;
	    }
		/**
		 * Private so that instances come only from getInstance.
		 */
		private DBHelper(Context context) {
		// Create the database with the given name and version.
			super(context, DB_NAME, null, VERSION);
			mCxt=context;
	}
	
		/**
		 * Closes the open database if the helper is ever garbage collected.
		 */
		@Override
		protected void finalize() throws Throwable {
		     this.close();
		     super.finalize();

	}

		/**
		 * Called only when no database file exists yet. It builds every table in its latest form,
		 * so a fresh install skips onUpgrade entirely.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		// Construct a table that will hold scan data.
			db.execSQL("create table "+TABLE_MEASUREMENT+" ( "+		    	
				COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
		    	COLUMN_DATE+" integer, "+
		        COLUMN_POSITION+" INT8, "+
				COLUMN_PRESSURE+" INT8, " +
		        COLUMN_TEMPERATURE+" INT8, " +
		        COLUMN_VOLTAGE+" INT8, " +
		        COLUMN_UPLOADED+" BOOLEAN," +
		        COLUMN_IDMAC+" INT8," +
		        COLUMN_LAT+" DOUBLE,"+
	            COLUMN_LON+" DOUBLE,"+
	            COLUMN_ALT+" DOUBLE,"+
	            COLUMN_ALARM+" INT8"+
		        ")");
			
			// Maps each MAC address string to an integer id. The truckDesign, inspection and
			// measurement rows refer to that id instead of the text.
			db.execSQL("create table "+TABLE_MAC+" ( "+		    	
					COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			    	COLUMN_ADDRESS+" String )");
			
			// The trailer id is not autoincremented, so callers must supply it. Inserting an id
			// that already exists fails.
			db.execSQL("create table "+TABLE_TRAILERS+" ("+		    	
					COLUMN_TRAILER_ID +" INTEGER PRIMARY KEY, "+
			    	COLUMN_TRAILER_MAC+" String,"+
			    	COLUMN_TRAILER_NAME_P1+" String, "+
			    	COLUMN_TRAILER_NAME_P2+" String, "+
			    	COLUMN_TRAILER_TYPE +" INTEGER "+
			         ")");
			
			// One row per axle of a vehicle, keyed by the MAC id and axle number. The pressure and
			// temperature limits are filled in later by updateTruckDesignMinMax.
			db.execSQL("create table "+TABLE_TRUCK_DESIGN+" ("+		    	
					COLUMN_TRUCK_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_ID_MAC +" INT8, "+
			    	COLUMN_AXLE_NUM+" INT8, "+
			    	COLUMN_AXLE_TYPE+" INT8, "+
			    	COLUMN_MIN_PRESSURE+" INT8, "+
			    	COLUMN_MAX_PRESSURE +" INT8, "+
			    	COLUMN_MAX_TEMPERATURE+" INT8, "+
			    	COLUMN_DATE+" INTEGER, "+
			    	COLUMN_UPLOADED+" BOOLEAN "+
			         ")");
			
			// Stores one truck MAC and up to three trailer MACs as text. These are addresses, not
			// ids from the mac table.
			db.execSQL("create table "+TABLE_TRAIN_DESIGN+" ("+		    	
					COLUMN_TRAIN_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_DATE+" INTEGER, "+
					COLUMN_TRUCK_ID_MAC +" String,"+
			    	COLUMN_TRAILER1_MAC+" String,"+
			    	COLUMN_TRAILER2_MAC+" String,"+
			    	COLUMN_TRAILER3_MAC +" String,"+
			    	COLUMN_UPLOADED+" BOOLEAN "+
			         ")");
			
			
			// Reuses the train-design id column name as its primary key, so
			// updateVehicleTypeUpload filters on COLUMN_TRAIN_DESIGN_ID.
			db.execSQL("create table "+TABLE_VEHICLE_TYPE+" ("+		    	
					COLUMN_TRAIN_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_DATE+" INTEGER, "+
					COLUMN_VEHICLE_MAC +" String,"+
			    	COLUMN_VEHICLE_TYPE+" INT8,"+
			    	COLUMN_UPLOADED+" BOOLEAN"+
			         ")");
			
			// The inspection's MAC reference points at mac.id, and queryInspections joins on it to
			// return the address text.
			db.execSQL( "CREATE TABLE "+TABLE_INSPECTION+" ( "+
					COLUMN_INSPECTION_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					COLUMN_INSPECTION_DESIGN+" TEXT, "+
					COLUMN_INSPECTION_DATE+" INTEGER, "+
					COLUMN_INSPECTION_ODOMETER+" INTEGER, "+
					COLUMN_INSPECTION_UPLOADED+" BOOLEAN, "+
					COLUMN_REF_INSPECTION_MAC_ID+" INTEGER, "+
					COLUMN_INSPECTION_CREATOR+" INTEGER, "+
					COLUMN_INSPECTION_ODOMETER_PICTURE+" BLOB, "+
			          " FOREIGN KEY ( "+COLUMN_REF_INSPECTION_MAC_ID+" ) REFERENCES "+TABLE_MAC+" ( "+COLUMN_ID+" ) );");
			
			// Each tire row points back to its inspection through the reference column. getTires
			// selects the tires of one inspection by this value.
			db.execSQL( "CREATE TABLE "+TABLE_TIRE+" ( " +
			COLUMN_TIRE_UNIQUE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			COLUMN_TIRE_PRESSURE+ " INTEGER, "+
			COLUMN_TIRE_NUM+" INTEGER, "+
			COLUMN_TIRE_ID+ " TEXT, "+
			COLUMN_TIRE_BRAND+ " TEXT, "+
			COLUMN_TIRE_MODEL+ " TEXT, "+
			COLUMN_TIRE_SIZE+ " TEXT, "+
			COLUMN_TIRE_TREAD_DEPTH+" STRING, "+
			COLUMN_REF_TIRE_INSPECTION_ID+" INTEGER, "+
		          " FOREIGN KEY ("+COLUMN_REF_TIRE_INSPECTION_ID+") REFERENCES "+TABLE_INSPECTION+"("+COLUMN_INSPECTION_ID+"));");
			
			

			// Deleting a receiver is declared to cascade to its sensor rows. SQLite applies this
			// only while foreign-key enforcement is on for the connection.
			db.execSQL( "CREATE TABLE "+TABLE_SENSOR_ID+" ( " +
			COLUMN_POS+" INTEGER, "+
			COLUMN_SENSOR_ID + " TEXT, "+
			COLUMN_RECEIVER_ID+" INTEGER NOT NULL REFERENCES "+TABLE_RECEIVERS+"(ID) ON DELETE CASCADE, "+
                   " CONSTRAINT [] "+" PRIMARY KEY ("+ COLUMN_POS + ", " + COLUMN_RECEIVER_ID + ")"+
			        ");");
			
						
			// Created after SENSOR_ID even though SENSOR_ID refers to it. SQLite resolves
			// foreign-key targets when they are used, not when the table is created.
			db.execSQL( "CREATE TABLE "+TABLE_RECEIVERS+" ( " +
			COLUMN_UNIQUE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			COLUMN_UNIQUE_MAC + " TEXT NOT NULL UNIQUE"+
			        ");");
			
		}
		
		   /**
		    * Each step runs when oldVersion equals its number and then increments it, so the steps
		    * chain. For example, a database at version 3 runs the steps for 3, 4, 5 and so on
		    * through 12 in order. newVersion is not read.
		    */
		   @Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			   // The trailerNumber column added here is gone again after the version-5 rebuild,
			   // which does not copy it.
			   if(oldVersion==1) {
		    	db.beginTransaction();
			    try {
			        db.execSQL("ALTER TABLE measurement ADD trailerNumber INT32");
			        
			        // This is necessary to commit changes
			        db.setTransactionSuccessful();
			    }
			    finally {
			        db.endTransaction();
			    }
			    // Incrementing is what lets the next if-block run in the same call.
			    oldVersion++;
			   }
			   
			  // This step and the version-4 step run without an explicit transaction.
			  if(oldVersion==2) {
			    	String createScript = "create table "+TABLE_TRAILERS+" ("+		    	
							COLUMN_TRAILER_ID +" INTEGER PRIMARY KEY, "+
					    	COLUMN_TRAILER_MAC+" String,"+
					    	COLUMN_TRAILER_NAME_P1+" String, "+
					    	COLUMN_TRAILER_NAME_P2+" String, "+
					    	COLUMN_TRAILER_TYPE +" INTEGER "+
					         ")";
			    	db.execSQL(createScript);			    	
			    	oldVersion++;
			    }
			  
			  if(oldVersion==3) {
				    db.beginTransaction();
				    try {
				        db.execSQL("ALTER TABLE measurement ADD alarm INT8");
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  
			  if(oldVersion==4) {
			    	String createScript = "create table "+TABLE_TRUCK_DESIGN+" ("+		    	
							COLUMN_TRUCK_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
							COLUMN_ID_MAC +" INTEGER, "+
					    	COLUMN_AXLE_NUM+" INTEGER, "+
					    	COLUMN_AXLE_TYPE+" INTEGER, "+
					    	COLUMN_MIN_PRESSURE+" INTEGER, "+
					    	COLUMN_MAX_PRESSURE +" INTEGER, "+
					    	COLUMN_MAX_TEMPERATURE+" INTEGER, "+
					    	COLUMN_DATE+" INTEGER, "+
					    	COLUMN_UPLOADED+" BOOLEAN "+
					         ")";
			    	db.execSQL(createScript);			    	
			    	oldVersion++;
			    }
		
			  // Rebuilds measurement so that id becomes an AUTOINCREMENT primary key. Data is
			  // copied into a backup table, the old table is dropped, and the backup is renamed,
			  // all in one transaction.
			  if(oldVersion==5) {
				    db.beginTransaction();
				    try {
				    	
				    	// Adds a plain id column first. The rebuilt table replaces it, and its ids
				    	// are assigned anew during the copy.
				    	db.execSQL("ALTER TABLE measurement ADD id INTEGER");
				    	
				    	// lat, lon and alt are not listed because those columns are added by later
				    	// steps.
				    	db.execSQL("CREATE TABLE "+TABLE_MEASUREMENT+"_backup("+
				    			COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
						    	COLUMN_DATE+" integer, "+
						        COLUMN_POSITION+" INT8, "+
								COLUMN_PRESSURE+" INT8, " +
						        COLUMN_TEMPERATURE+" INT8, " +
						        COLUMN_VOLTAGE+" INT8, " +
						        COLUMN_UPLOADED+" BOOLEAN," +
						        COLUMN_IDMAC+" INT8," +
						        COLUMN_ALARM+" INT8"+
						        ") ");
				    	
				    	// id is left out of both lists, so each copied row gets a fresh
				    	// autoincrement id.
				    	db.execSQL("INSERT INTO "+TABLE_MEASUREMENT+"_backup("+
				    			COLUMN_DATE+","+
							    COLUMN_POSITION+","+
							    COLUMN_PRESSURE+","+
							    COLUMN_TEMPERATURE+","+
							    COLUMN_VOLTAGE+","+
							    COLUMN_UPLOADED+","+
							    COLUMN_IDMAC+","+
							    COLUMN_ALARM+") "+
							    " SELECT "+COLUMN_DATE+","+
							    COLUMN_POSITION+","+
							    COLUMN_PRESSURE+","+
							    COLUMN_TEMPERATURE+","+
							    COLUMN_VOLTAGE+","+
							    COLUMN_UPLOADED+","+
							    COLUMN_IDMAC+","+ 
							    COLUMN_ALARM+
							    " FROM "+TABLE_MEASUREMENT);
				    	
				    	// The drop must come after the copy and before the rename, which needs the
				    	// original name free.
				    	db.execSQL("DROP TABLE "+TABLE_MEASUREMENT);
				    	db.execSQL("ALTER TABLE "+TABLE_MEASUREMENT+"_backup RENAME TO "+TABLE_MEASUREMENT);
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  
			  // Adds the position columns. alt follows in step 12.
			  if(oldVersion==6) {
				    db.beginTransaction();
				    try {
				    	
				    	db.execSQL("ALTER TABLE measurement ADD lat double");
				    	db.execSQL("ALTER TABLE measurement ADD lon double");
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  if(oldVersion==7) {
				    db.beginTransaction();
				    try {
				    	// Creates trainDesign with an INT8 truck column and only two trailer
				    	// columns. Step 10 adds the third trailer column.
				    	db.execSQL("create table "+TABLE_TRAIN_DESIGN+" ("+		    	
				    			COLUMN_TRAIN_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				    			COLUMN_DATE+" INTEGER, "+
								COLUMN_TRUCK_ID_MAC +" INT8,"+
						    	COLUMN_TRAILER1_MAC+" String,"+
						    	COLUMN_TRAILER2_MAC+" String,"+
						    	COLUMN_UPLOADED+" BOOLEAN "+
						         ")");
				    	db.execSQL("create table "+TABLE_VEHICLE_TYPE+" ("+		    	
								COLUMN_TRAIN_DESIGN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
								COLUMN_DATE+" INTEGER, "+
								COLUMN_VEHICLE_MAC +" String,"+
						    	COLUMN_VEHICLE_TYPE+" INT8,"+
						    	COLUMN_UPLOADED+" BOOLEAN"+
						         ")");
				    	
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  // Creates inspection without the creator and picture columns, which step 11 adds,
			  // and creates tire in its final form.
			  if(oldVersion==8) {
				    db.beginTransaction();
				    try {
				    	db.execSQL( "CREATE TABLE "+TABLE_INSPECTION+" ( "+
								COLUMN_INSPECTION_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
								COLUMN_INSPECTION_DESIGN+" TEXT, "+
								COLUMN_INSPECTION_DATE+" INTEGER, "+
								COLUMN_INSPECTION_ODOMETER+" INTEGER, "+
								COLUMN_INSPECTION_UPLOADED+" BOOLEAN, "+
								COLUMN_REF_INSPECTION_MAC_ID+" INTEGER, "+
						          " FOREIGN KEY ( "+COLUMN_REF_INSPECTION_MAC_ID+" ) REFERENCES "+TABLE_MAC+" ( "+COLUMN_ID+" ) );");

                    db.execSQL( "CREATE TABLE "+TABLE_TIRE+" ( " +
                            COLUMN_TIRE_UNIQUE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                            COLUMN_TIRE_PRESSURE+ " INTEGER, "+
                            COLUMN_TIRE_NUM+" INTEGER, "+
                            COLUMN_TIRE_ID+ " TEXT, "+
                            COLUMN_TIRE_BRAND+ " TEXT, "+
                            COLUMN_TIRE_MODEL+ " TEXT, "+
                            COLUMN_TIRE_SIZE+ " TEXT, "+
                            COLUMN_TIRE_TREAD_DEPTH+" STRING, "+
                            COLUMN_REF_TIRE_INSPECTION_ID+" INTEGER, "+
                            " FOREIGN KEY ("+COLUMN_REF_TIRE_INSPECTION_ID+") REFERENCES "+TABLE_INSPECTION+"("+COLUMN_INSPECTION_ID+"));");

				    	
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  // On an SQLException the error is only logged. setTransactionSuccessful is then
			  // skipped, so endTransaction rolls both creates back, yet oldVersion is still
			  // incremented and the later steps still run.
			  if(oldVersion==9) {
				    db.beginTransaction();
				    try {

				    db.execSQL( "CREATE TABLE "+TABLE_SENSOR_ID+" ( " +
							COLUMN_POS+" INTEGER, "+
							COLUMN_SENSOR_ID + " TEXT, "+
							COLUMN_RECEIVER_ID+" INTEGER NOT NULL REFERENCES "+TABLE_RECEIVERS+"(ID) ON DELETE CASCADE, "+
					                   " CONSTRAINT [] "+" PRIMARY KEY ("+ COLUMN_POS + ", " + COLUMN_RECEIVER_ID + ")"+
								        ");");
								
					db.execSQL( "CREATE TABLE "+TABLE_RECEIVERS+" ( " +
								COLUMN_UNIQUE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
								COLUMN_UNIQUE_MAC + " TEXT NOT NULL UNIQUE"+
								        ");");


				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    catch(SQLException e)
					   {
   						String error = e.toString();
	  					Log.d("error", error);

					   }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  
			  // Adds the third trailer column so upgraded databases match the trainDesign schema
			  // in onCreate.
			  if(oldVersion==10) {
				    db.beginTransaction();
				    try {

				    db.execSQL("ALTER TABLE trainDesign ADD COLUMN_TRAILER3_MAC string");

				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  // Adds the creator and odometer picture columns that insertInspection and the
			  // inspection queries use.
			  if(oldVersion==11) {
				  db.beginTransaction();
				    try {

				    db.execSQL("ALTER TABLE inspection ADD COLUMN_INSPECTION_CREATOR INTEGER");
				    db.execSQL("ALTER TABLE inspection ADD COLUMN_INSPECTION_ODOMETER_PICTURE BLOB");
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				    oldVersion++;
				   }
			  // This is the last step and it does not increment. A new step for version 13 would
			  // need an increment here.
			  if(oldVersion==12) {
				    db.beginTransaction();
				    try {
				    	
				    	db.execSQL("ALTER TABLE measurement ADD alt double");
				        
				        // This is necessary to commit changes
				        db.setTransactionSuccessful();
				    }
				    finally {
				        db.endTransaction();
				    }
				   }
			
			
		}
		   
		   /******************** Train design *****************************************************/
		   public void insertTrainDesign(long date, String mac_truck, String mac_trailer1, String mac_trailer2, String mac_trailer3){
				// Records one truck-and-trailer combination as not uploaded, so queryTrainDesign
				// returns it. A null trailer MAC is stored as NULL.
				ContentValues values = new ContentValues();
				values.put(DBHelper.COLUMN_TRUCK_ID_MAC, mac_truck);
				values.put(DBHelper.COLUMN_TRAILER1_MAC, mac_trailer1);
				values.put(DBHelper.COLUMN_TRAILER2_MAC, mac_trailer2);
				values.put(DBHelper.COLUMN_TRAILER3_MAC, mac_trailer3);
				values.put(DBHelper.COLUMN_UPLOADED, false); 
				values.put(DBHelper.COLUMN_DATE,date); 
							
				getWritableDatabase().insert(TABLE_TRAIN_DESIGN, null, values);
		   }
		   
		   /******************** Vehicle Type *****************************************************/
		   public void insertVehicleType(long date, String mac_vehicle, int vehicleType){
				// Stores the vehicle type for one MAC as a new pending row. Earlier rows for the
				// same MAC are kept.
				ContentValues values = new ContentValues();
				values.put(DBHelper.COLUMN_VEHICLE_MAC, mac_vehicle);
				values.put(DBHelper.COLUMN_VEHICLE_TYPE, vehicleType);
				values.put(DBHelper.COLUMN_UPLOADED, false); 
				values.put(DBHelper.COLUMN_DATE, date); 

				getWritableDatabase().insert(TABLE_VEHICLE_TYPE, null, values);
		   }

           /**
            * Returns the inspections not yet uploaded, joined to the mac table.
            */
           public Cursor queryInspections()
           {
               // The comma join acts as an inner join, so an inspection whose MAC id has no mac
               // row is left out. The address text is returned under the reference column's name,
               // so callers read the address where the id would otherwise be.
               String sQuery =
                       "SELECT" +
                               " " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_ID +
                               " , " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_DATE +
                               " , " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_DESIGN +
                               " , " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_ODOMETER +
                               " , " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_CREATOR +
                               " , " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_ODOMETER_PICTURE +
                               " , " + TABLE_MAC + "." + COLUMN_ADDRESS + " as " + COLUMN_REF_INSPECTION_MAC_ID + " " +
                               " FROM " + TABLE_INSPECTION + ", " + TABLE_MAC + " " +
                               "WHERE " + TABLE_INSPECTION + "." + COLUMN_INSPECTION_UPLOADED + " = " + 0 + " " +
                               "AND " + TABLE_MAC + "." + COLUMN_ID + " = " + TABLE_INSPECTION + "." + COLUMN_REF_INSPECTION_MAC_ID;
               // The raw query takes no bound arguments because the only literal, 0, is written
               // into the text.
               return getReadableDatabase().rawQuery(sQuery, null);
		   }
		   /**
		    * Returns every tire row of every inspection, whatever its upload state.
		    */
		   public Cursor queryInspectionTires()
           {
               String sQuery =
                       "SELECT * FROM " + TABLE_TIRE;
               return getReadableDatabase().rawQuery(sQuery, null);
		   }

		   /**
		    * 
		    * @return Cursor 
		    * Выбирает ещё не отправленные дизайны
		    */
		   public Cursor queryTrainDesign(){
			   	 // Returns only the combinations whose uploaded flag is still 0.
			   	 // updateTrainDesignUpload clears them from this result.
			   	 String sQuery = "SELECT  * FROM "+TABLE_TRAIN_DESIGN+
		            		" WHERE "+COLUMN_UPLOADED+ " = 0";
		         return getReadableDatabase().rawQuery(sQuery, null);
		   }
		   
		   /**
		    * Returns the pending vehicle-type rows, which updateVehicleTypeUpload marks as sent.
		    */
		   public Cursor queryVehicleType(){
			   	 String sQuery = "SELECT  * FROM "+TABLE_VEHICLE_TYPE+
		            		" WHERE "+COLUMN_UPLOADED+ " = 0";
		         return getReadableDatabase().rawQuery(sQuery, null);
		   }
		   
		   /**
		    * Marks the given truckDesign ids as uploaded and returns how many rows changed. An
		    * empty list returns 0 without touching the database.
		    */
		   public int updateTruckDesignUpload(ArrayList<Integer> measures){
				int Updated = 0;
				if(measures.size()>0){
					String rows="";
					// Joins the ids with commas, placing the last one after the loop so there is
					// no trailing comma. For example, [3, 7, 9] gives "3,7,9" and the filter
					// "COLUMN_TRUCK_DESIGN_ID in (3,7,9)".
					for(int i=0;i<measures.size()-1;i++){
						rows += Long.toString(measures.get(i))+",";
					}
					rows += Long.toString(measures.get(measures.size()-1));

					String where=COLUMN_TRUCK_DESIGN_ID + " in ("+rows+")"+" ";
					ContentValues values = new ContentValues();
					values.put(COLUMN_UPLOADED, true);
					Updated = getWritableDatabase().update(TABLE_TRUCK_DESIGN, values, where, null);
					} 
		    return Updated;   
			}
		   
		   /**
		    * Same id-list update as updateTruckDesignUpload, applied to trainDesign through its
		    * own id column.
		    */
		   public int updateTrainDesignUpload(ArrayList<Integer> measures){
				int Updated = 0;
				if(measures.size()>0){
					String rows="";
					for(int i=0;i<measures.size()-1;i++){
						rows += Long.toString(measures.get(i))+",";
					}
					rows += Long.toString(measures.get(measures.size()-1));

					String where=COLUMN_TRAIN_DESIGN_ID + " in ("+rows+")"+" ";
					ContentValues values = new ContentValues();
					values.put(COLUMN_UPLOADED, true);
					Updated = getWritableDatabase().update(TABLE_TRAIN_DESIGN, values, where, null);
					} 
		    return Updated;   
			}
		   
		   /**
		    * Same id-list update for vehicleType. That table's key column is named
		    * COLUMN_TRAIN_DESIGN_ID, which is why that name is used in the filter.
		    */
		   public int updateVehicleTypeUpload(ArrayList<Integer> measures){
				int Updated = 0;
				if(measures.size()>0){
					String rows="";
					for(int i=0;i<measures.size()-1;i++){
						rows += Long.toString(measures.get(i))+",";
					}
					rows += Long.toString(measures.get(measures.size()-1));

					String where=COLUMN_TRAIN_DESIGN_ID + " in ("+rows+")"+" ";
					ContentValues values = new ContentValues();
					values.put(COLUMN_UPLOADED, true);
					Updated = getWritableDatabase().update(TABLE_VEHICLE_TYPE, values, where, null);
					} 
		    return Updated;   
			}
		   
		   
		   /******************** Truck Design *****************************************************/
		   public void insertTruckDesign(long date,int id_mac, int axel_num, int axel_type){
				// Adds one axle row without the pressure and temperature limits. Those columns
				// stay NULL until updateTruckDesignMinMax fills them.
				ContentValues values = new ContentValues();
				values.put(DBHelper.COLUMN_ID_MAC, id_mac);
				values.put(DBHelper.COLUMN_AXLE_NUM, axel_num);
				values.put(DBHelper.COLUMN_AXLE_TYPE, axel_type);
				values.put(DBHelper.COLUMN_UPLOADED, false); 
				values.put(DBHelper.COLUMN_DATE,date); 

							
				getWritableDatabase().insert(TABLE_TRUCK_DESIGN, null, values);
		   }
		   
		   /**
		    * Sets the limits on every row that matches both the MAC id and the axle number, and
		    * returns the number of rows changed. A return of 0 means the axle has not been
		    * inserted yet.
		    */
		   public int updateTruckDesignMinMax(long date,int id_mac, int axel_num, int min_pressure,int max_pressure, int max_temp){
				int Updated = 0;
				String where=COLUMN_ID_MAC + " = " +id_mac+" and "+ COLUMN_AXLE_NUM + " = " +axel_num;  
				ContentValues values = new ContentValues();
				values.put(DBHelper.COLUMN_MIN_PRESSURE, min_pressure);
				values.put(DBHelper.COLUMN_MAX_PRESSURE, max_pressure);
				values.put(DBHelper.COLUMN_MAX_TEMPERATURE, max_temp); 
				// Resetting uploaded to false puts the changed axle back in queryNewTruckDesign's
				// result so it is sent again.
				values.put(DBHelper.COLUMN_UPLOADED, false); 
				values.put(DBHelper.COLUMN_DATE,date); 

				Updated = getWritableDatabase().update(TABLE_TRUCK_DESIGN, values, where, null);
		    return Updated;   
			}
		   
		   /**
		    * Deletes every axle row of the vehicle, so a whole layout can be rewritten with
		    * insertTruckDesign.
		    */
		   public void deleteAxleFormula(int id_mac){
			   getWritableDatabase().delete(TABLE_TRUCK_DESIGN, COLUMN_ID_MAC +" = "+ id_mac, null);
		   }
		   
		   /**
		    * Returns all axle rows for one MAC id, in the order the table returns them.
		    */
		   public Cursor queryTruckDesign(int id_mac){
	    	      String where = COLUMN_ID_MAC +" = "+ id_mac; 
	             
	    	      return getReadableDatabase().query(TABLE_TRUCK_DESIGN, null, where, null, null,null,null);
			}
		   
		   /**
		    * Returns the pending axle rows with their MAC address attached.
		    */
		   public Cursor queryNewTruckDesign(){
	    	      // The left outer join keeps axle rows whose MAC id has no mac row; their id and
	    	      // address come back NULL. SELECT * yields the truckDesign columns followed by
	    	      // the mac columns.
	    	      String sQuery = "SELECT  * FROM  "+TABLE_TRUCK_DESIGN+
	    	      		" LEFT OUTER JOIN "+
	    	      		TABLE_MAC + " ON  " + TABLE_TRUCK_DESIGN + "." + COLUMN_ID_MAC+" = "+TABLE_MAC+"."+COLUMN_ID+ 
	    	      		" WHERE "+TABLE_TRUCK_DESIGN+"."+COLUMN_UPLOADED+ " = 0";
	             return getReadableDatabase().rawQuery(sQuery, null);
			}
		   
		   /******************** Trailers *****************************************************/
		   public void insertTrailer(int trailer_id, String trailer_mac, String nameP1, String nameP2,int Type){
				// The caller chooses the primary key. A duplicate id makes insert log the error
				// and add nothing.
				ContentValues values = new ContentValues();
				values.put(DBHelper.COLUMN_TRAILER_ID, trailer_id);
				values.put(DBHelper.COLUMN_TRAILER_MAC, trailer_mac);
				values.put(DBHelper.COLUMN_TRAILER_NAME_P1, nameP1);
				values.put(DBHelper.COLUMN_TRAILER_NAME_P2, nameP2);
				values.put(DBHelper.COLUMN_TRAILER_TYPE, Type);
				
				getWritableDatabase().insert(TABLE_TRAILERS, null, values);
		   }
		   /**
		    * Despite its name, this method only rewrites the two name parts of one trailer and
		    * returns 1 if that trailer exists, otherwise 0.
		    */
		   public int updateUpload(int ID_TRAILER ,String nameP1,String nameP2){
				int Updated = 0;				
					String where = COLUMN_TRAILER_ID +" = "+ ID_TRAILER;
					ContentValues values = new ContentValues();
					values.put(COLUMN_TRAILER_NAME_P1, nameP1);
		    		values.put(COLUMN_TRAILER_NAME_P2, nameP2);
			    	Updated = getWritableDatabase().update(TABLE_TRAILERS, values, where, null);
		    return Updated;   
			}
		   /**
		    * Returns all trailers, with no filter and no ordering.
		    */
		   public Cursor queryTrailers(){
	    	      		    	      
	    	      return getReadableDatabase().query(TABLE_TRAILERS, null, null, null, null,null,null);
			}
		   /**
		    * The parameter is compared against the trailer id column, not the MAC column.
		    */
		   public Cursor queryTrailer(int mac_id){
	    	      String where = COLUMN_TRAILER_ID +" == "+ mac_id; 
	             
	    	      return getReadableDatabase().query(TABLE_TRAILERS, null, where, null, null,null,null);
			}
		  
		 /**
		  * Stores one reading as not uploaded. It returns the new row id, -1 if the insert fails,
		  * or 0 when the reading is skipped.
		  */
		 public long insertMeasurement(long date, long position, int pressure,int temperature, int voltage,int idmac, int alarm, double lat, double lon, double alt){
		  	ContentValues values = new ContentValues();
		    	values.put(DBHelper.COLUMN_DATE, date); 
		    	// The casts to short keep only the low 16 bits before storage. For example, a
		    	// position of 70000 is stored as 70000 - 65536 = 4464.
		    	values.put(DBHelper.COLUMN_POSITION, (short)position); 
		        values.put(DBHelper.COLUMN_PRESSURE, (short)pressure); 
		        values.put(DBHelper.COLUMN_TEMPERATURE, (short)temperature);
		    	values.put(DBHelper.COLUMN_VOLTAGE, (short)voltage); 
		    	values.put(DBHelper.COLUMN_UPLOADED, false);
		    	values.put(DBHelper.COLUMN_IDMAC, idmac);
                values.put(DBHelper.COLUMN_ALARM, alarm);
                values.put(DBHelper.COLUMN_LAT, lat);
		    	values.put(DBHelper.COLUMN_LON, lon);
                values.put(DBHelper.COLUMN_ALT, alt);
		    	// Invalid pressure readings are not stored
		    	if (pressure == -1 || pressure == 0xFFFF) {
		
		    		// Returning 0 here separates a skipped reading from an insert failure, which
		    		// insert reports as -1.
		    		return 0;
		    	}
		    	else {
		 	    	return getWritableDatabase().insert(TABLE_MEASUREMENT, null, values);
		    	}
		    }
		    
		    /**
		     * Deletes every measurement, including any not yet uploaded.
		     */
		    public void removeMeasures(){
		    	getWritableDatabase().delete( TABLE_MEASUREMENT, null, null);
		    }
		    
		    
		    /**
		     * Returns the readings for one position across all MACs, oldest first, which suits
		     * plotting over time.
		     */
		    public Cursor queryMeasurement(int position){
		     String where = COLUMN_POSITION +" == "+ position; 
		     return getReadableDatabase().query( TABLE_MEASUREMENT, null, where, null, null,null,COLUMN_DATE+" asc");  
		    } 
		    
		    /**
		     * Same filter as queryMeasurement but unordered. It suits checking whether a position
		     * has any rows.
		     */
		    public Cursor checkTirePosition(int position){
			     String where = COLUMN_POSITION +" == "+ position; 
			     return getReadableDatabase().query( TABLE_MEASUREMENT, null, where, null, null,null,null);  
			    } 
		    
		    /**
		     * Returns the readings for one position whose date lies in the range. BETWEEN includes
		     * both ends, so timeL equal to timeR returns the readings at exactly that time.
		     */
		    public Cursor queryMeasurement(long timeL, long timeR, int position){
		    	String where = COLUMN_DATE +" BETWEEN ? AND ? and " +COLUMN_POSITION+" == "+ position;
		    	String[] whereArgs = {Long.toString(timeL),Long.toString(timeR)}; 
		        return 	getReadableDatabase().query( TABLE_MEASUREMENT, null, where, whereArgs, null,null,null);  
		    }
		    
		    /**
		     * Returns a single-row cursor holding the earliest date for the position. With no
		     * matching rows, the one value is NULL.
		     */
		    public Cursor queryMeasurementLeft(int position){
		     String where = COLUMN_POSITION +" == "+ position;
		     return getReadableDatabase().query( TABLE_MEASUREMENT, new String[] { "min("+COLUMN_DATE+")" }, where, null, null,null,null);    
		    }
		    /**
		     * Returns the latest date for the position as a single-row cursor, or NULL when there
		     * are no rows.
		     */
		    public Cursor queryMeasurementRight(int position){
		     String where = COLUMN_POSITION +" == "+ position;
		     return getReadableDatabase().query( TABLE_MEASUREMENT, new String[] { "max("+COLUMN_DATE+")" }, where, null, null,null,null);    
		    }
		    /**
		     * Returns the same result as queryMeasurementRight. Its value is meant to be passed as
		     * date to queryLastPressure.
		     */
		    public Cursor queryLastDate(int position){
			     String where = COLUMN_POSITION +" == "+ position; 
			     return getReadableDatabase().query( TABLE_MEASUREMENT, new String[] { "max("+COLUMN_DATE+")" }, where, null, null,null,null);    
			    }
		    /**
		     * Returns the pressure of every row at exactly this position and date. Readings that
		     * share a timestamp give several rows.
		     */
		    public Cursor queryLastPressure(int position, long date){
			     String where = COLUMN_POSITION +" == "+ position + " AND " + COLUMN_DATE+ "==" + date;
			     return getReadableDatabase().query( TABLE_MEASUREMENT, new String[] { COLUMN_PRESSURE }, where, null, null,null,null);    
			    }
		    
		    ////////////////////////////////// Mac Table //////////////////////////
		    
		    public Cursor getMacs(){
		         // Returns all known MAC addresses with their ids.
		         return getReadableDatabase().query( TABLE_MAC, null, null, null, null,null,null);    
		       
		    }
		    
		    /**
		     * The id of the new row is not read back, so this always returns 0. Callers get the id
		     * through getMac.
		     */
		    public long insertMac(String mac){
		    	String query = "Insert into "+TABLE_MAC+" ("+COLUMN_ADDRESS+")"+"values (?)";
		    	getWritableDatabase().execSQL(query, new Object[]{mac});
		    	return 0;
		    }
		    
		    /**
		     * Returns true only when exactly one row has this address. Zero rows, or duplicates
		     * (the column is not unique), give false.
		     */
		    public boolean checkMac(String mac_mass){
		    	String where = COLUMN_ADDRESS +" = ?"; 
		            
		    	Cursor cursor = getReadableDatabase().query( TABLE_MAC, null, where, new String[]{mac_mass}, null,null,null);
		        int count = cursor.getCount();
		        cursor.close();
		    	if(count==1){
		        	return true;
		        	}
		        else return false;
		    }
		    
		    /**
		     * Returns the id of the first row with this exact address, or -1 when there is none.
		     */
		    public int getMac(String mac_mass){
		    	String where = COLUMN_ADDRESS +" = ?"; 
		         
		    	Cursor cursor = getReadableDatabase().query( TABLE_MAC, null, where, new String[]{mac_mass}, null,null,null);
		    	int macId = -1;
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	macId =  cursor.getInt(cursor.getColumnIndex(COLUMN_ID));   
		        	}
		        cursor.close();
		        return macId;
		    }
		    
		    /**
		     * Returns the pending readings with alarm rows first, since a higher alarm value sorts
		     * earlier under descending order.
		     */
		    public Cursor getNewMeasurement(){
			  	String where = COLUMN_UPLOADED +" = 0";
			     return getReadableDatabase().query( TABLE_MEASUREMENT, null, where, null, null,null,COLUMN_ALARM+" desc");    
			    }

            /**
             * Returns a one-row cursor whose count column counts every measurement, whether
             * uploaded or not.
             */
            public Cursor getMeasurementCount(){
                return getReadableDatabase().query(
                        TABLE_MEASUREMENT,
                        new String[]{"count (*) as " + QUERY_COLUMN_COUNT},
                        null,null,null,null,null);
            }

		    /**
		     * Counts only the inspections that are not yet uploaded, under the same count alias.
		     */
		    public Cursor getInspectionsCount(){
		    	return getReadableDatabase().query(
                        TABLE_INSPECTION,
                        new String[]{"count (*) as " + QUERY_COLUMN_COUNT},
                        COLUMN_INSPECTION_UPLOADED + " = 0",null,null,null,null);
		    }
		    /**
		     * Returns the readings for one MAC id and position, newest first, so the first row is
		     * the latest reading.
		     */
		    public Cursor getMeasurement(int id_mac, int pos){
		    	String where = COLUMN_IDMAC+" = "+id_mac + " AND "+ COLUMN_POSITION+" = "+pos;
		    	
		   	     return getReadableDatabase().query( TABLE_MEASUREMENT, null, where, null, null,null,COLUMN_DATE+" desc");    
		   	    
		    }
		    
		   /**
		    * Rewrites pressure, temperature and alarm on the rows that match the MAC id, position
		    * and exact date, and returns how many changed. The uploaded flag is left as it was.
		    */
		   public int updateMeasure(int idMAc, int position, long date,int pressure, int temperature, int alarm){
				int Updated = 0;
				
					String where=COLUMN_IDMAC + " = " +idMAc+" and "+ COLUMN_POSITION + " = " +position +" and "+ COLUMN_DATE + " = " +date ;  
					ContentValues values = new ContentValues();
					values.put(DBHelper.COLUMN_PRESSURE, pressure);
					values.put(DBHelper.COLUMN_TEMPERATURE, temperature); 
					values.put(DBHelper.COLUMN_ALARM, alarm); 

					Updated = getWritableDatabase().update( TABLE_MEASUREMENT, values, where, null);
		    return Updated;   
			}
		   
		   /**
		    * Marks the listed inspections as uploaded, building the id list the same way as the
		    * other upload-update methods. The list must not be empty, because measures.get(-1)
		    * throws IndexOutOfBoundsException.
		    */
		   public int inspectionUploaded(ArrayList<Long> measures){
			    int Updated = 0;
				    
					String rows="";
					for(int i=0;i<measures.size()-1;i++){
					    rows += Long.toString(measures.get(i))+",";
					    }
					rows += Long.toString(measures.get(measures.size()-1));

					String where=COLUMN_INSPECTION_ID + " in ("+rows+")"+" ";
					ContentValues values = new ContentValues();
					values.put(COLUMN_INSPECTION_UPLOADED, true);
					Updated = getWritableDatabase().update(TABLE_INSPECTION, values, where, null);
					
		    return Updated;   
			}
		    
		  /**
		   * Marks the listed measurement ids as uploaded. For example, [12, 15] yields "id in
		   * (12,15) ". The list must hold at least one id, for the same reason as
		   * inspectionUploaded.
		   */
		  public int updateUpload(ArrayList<Long> measures){
			int Updated = 0;
			String rows="";
			for(int i=0;i<measures.size()-1;i++){
				rows += Long.toString(measures.get(i))+",";
			}
			rows += Long.toString(measures.get(measures.size()-1));

			String where=COLUMN_ID + " in ("+rows+")"+" ";
			ContentValues values = new ContentValues();
			values.put(COLUMN_UPLOADED, true);
			Updated = getWritableDatabase().update( TABLE_MEASUREMENT, values, where, null);
		    return Updated;   
		}
		  /**
		   * Clears the uploaded flag on every measurement whose idmac is below 4, so
		   * getNewMeasurement returns those rows again. It returns how many rows changed.
		   */
		  public int deUpdateUpload(){
			int Updated = 0;
				String where="idmac < 4";
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOADED, false);
				Updated = getWritableDatabase().update( TABLE_MEASUREMENT, values, where, null);
		    return Updated;   
		}
		  
		  /**
		   * Puts one inspection back in the pending set so queryInspections returns it again.
		   */
		  public void reloadInspection(long inspectionId) {
              String where = COLUMN_INSPECTION_ID + " = " + inspectionId + " ";
              ContentValues values = new ContentValues();
              values.put(COLUMN_INSPECTION_UPLOADED, false);
              getWritableDatabase().update(TABLE_INSPECTION, values, where, null);
          }
		  
		  /**
		   * Stores one pending inspection and returns its new row id, which insertTire uses to
		   * attach tires, or -1 on failure.
		   */
		  public long insertInspection(long date, long odometer, int macRef, String design, long creator, Bitmap bitmap){
              ContentValues values = new ContentValues();

              values.put(DBHelper.COLUMN_INSPECTION_DATE, date);
              values.put(DBHelper.COLUMN_INSPECTION_DESIGN, design);
              values.put(DBHelper.COLUMN_INSPECTION_ODOMETER, odometer);
              values.put(DBHelper.COLUMN_INSPECTION_UPLOADED, false);
              values.put(DBHelper.COLUMN_REF_INSPECTION_MAC_ID, macRef);
              values.put(DBHelper.COLUMN_INSPECTION_CREATOR, creator);
              // The bitmap is stored as the bytes that PrefStatic.getBitmapAsByteArray returns.
              values.put(DBHelper.COLUMN_INSPECTION_ODOMETER_PICTURE, PrefStatic.getBitmapAsByteArray(bitmap));
              return getWritableDatabase().insert(TABLE_INSPECTION, null, values);
          }

          /**
           * Returns one inspection by id with its raw MAC id. Unlike queryInspections there is no
           * join and no upload filter.
           */
          public Cursor getInspection(long inspectionId){
			  String sQuery =
			  "SELECT "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ID+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DATE+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DESIGN+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ODOMETER+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_UPLOADED+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_CREATOR+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ODOMETER_PICTURE+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_REF_INSPECTION_MAC_ID+" "+
			  "FROM "+TABLE_INSPECTION+" "+
			  "WHERE "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ID+" = "+inspectionId;
			  return getReadableDatabase().rawQuery(sQuery, null);
		  }

          /**
           * Returns every inspection, uploaded or not, with the same columns as getInspection.
           */
          public Cursor getInspections(){
			  String sQuery =
			  "SELECT "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ID+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DATE+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DESIGN+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ODOMETER+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_UPLOADED+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_CREATOR+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ODOMETER_PICTURE+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_REF_INSPECTION_MAC_ID+" "+
			  "FROM "+TABLE_INSPECTION;
			  return getReadableDatabase().rawQuery(sQuery, null);
		  }
		  /**
		   * Returns the inspections of one MAC id. This column list omits the creator and odometer
		   * picture.
		   */
		  public Cursor getInspections(long macId){
			  String sQuery =
			  "SELECT "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ID+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DATE+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_DESIGN+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_ODOMETER+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_INSPECTION_UPLOADED+" "+
			  ", "+TABLE_INSPECTION+"."+COLUMN_REF_INSPECTION_MAC_ID+" "+
			  "FROM "+TABLE_INSPECTION+" "+
			  "WHERE "+TABLE_INSPECTION+"."+COLUMN_REF_INSPECTION_MAC_ID+" = "+macId;

			  return getReadableDatabase().rawQuery(sQuery, null);
		  }

		  /**
		   * Adds one tire linked to the inspection id and returns the new row id. Tread depth is
		   * stored as the given string.
		   */
		  public long insertTire(long inspectionId,int num, int press, String id, String brand, String model, String size, String depth){
			  ContentValues values = new ContentValues();

			  values.put(DBHelper.COLUMN_TIRE_PRESSURE, press);
			  values.put(DBHelper.COLUMN_TIRE_NUM, num);
			  values.put(DBHelper.COLUMN_TIRE_ID, id);
			  values.put(DBHelper.COLUMN_TIRE_BRAND, brand);
			  values.put(DBHelper.COLUMN_TIRE_MODEL, model);
			  values.put(DBHelper.COLUMN_TIRE_SIZE, size);
			  values.put(DBHelper.COLUMN_TIRE_TREAD_DEPTH, depth);
			  values.put(DBHelper.COLUMN_REF_TIRE_INSPECTION_ID, inspectionId);

			  return getWritableDatabase().insert(TABLE_TIRE, null, values);
		  }

		  /**
		   * Returns the tires of one inspection. The tire's own autoincrement key is not selected.
		   */
		  public Cursor getTires(long inspectionId){
			  String sQuery =
			  "SELECT "+TABLE_TIRE+"."+COLUMN_TIRE_PRESSURE+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_NUM+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_ID+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_BRAND+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_MODEL+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_SIZE+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_TIRE_TREAD_DEPTH+" "+
			  ", "+TABLE_TIRE+"."+COLUMN_REF_TIRE_INSPECTION_ID+" "+
			  " FROM "+TABLE_TIRE+" "+
			  "WHERE "+TABLE_TIRE+"."+COLUMN_REF_TIRE_INSPECTION_ID+" = "+inspectionId;
			  return getReadableDatabase().rawQuery(sQuery,null);
		  }

		 /**
		  * Stores the address without colons, so "AA:BB:CC" becomes "AABBCC". A second insert of
		  * the same address breaks the UNIQUE constraint and returns -1.
		  */
		 public long insertReceiver(String mac){
		 	ContentValues values = new ContentValues();

		 	values.put(DBHelper.COLUMN_UNIQUE_MAC, prepareMacClear(mac));

		 	return getWritableDatabase().insert(TABLE_RECEIVERS, null, values);
		 }

		 /**
		  * The log line shows the quoted, colon-free form from prepareMac. The delete itself binds
		  * the unquoted form, which is how insertReceiver stored it.
		  */
		 public long deleteReceiver(String mac){
		 	Log.d("SensorId","delete where:"+COLUMN_UNIQUE_MAC + " = " + prepareMac(mac));
		 	// Returns the number of receiver rows deleted, 0 or 1 given the UNIQUE address.
		 	return getWritableDatabase().delete(TABLE_RECEIVERS,COLUMN_UNIQUE_MAC + " = ?",new String[]{prepareMacClear(mac)});
		 }

		 /**
		  * Returns only the stored, colon-free address of each receiver.
		  */
		 public Cursor getReceivers(){
		 	String selectArgs[]={COLUMN_UNIQUE_MAC};
			return getReadableDatabase().query(TABLE_RECEIVERS,selectArgs,null,null,null,null,null);

		 }

		 /**
		  * Logs how many sensor rows exist across all receivers.
		  */
		 public void showSensorIdsCount()
		 {

			Cursor cursor = getReadableDatabase().query(TABLE_SENSOR_ID,null,null,null,null,null,null);
		 	int count = cursor.getCount();
		 	cursor.close();

		 	Log.d("SensorId","sensorsId count:"+count);
		 }



		 /**
		  * Removes every colon, so addresses typed with or without colons end up as the same
		  * stored key.
		  */
		 private  String prepareMacClear(String mac){

		 	return mac.replaceAll(":","");

		 }

		 /**
		  * Same as prepareMacClear but wrapped in double quotes. Here it is used only for logging.
		  */
		 private  String prepareMac(String mac){

		 	return "\""+mac.replaceAll(":","")+"\"";


		 }

		/**
		 * Turns an address into the receiver's row id, or -1 when no receiver has that address.
		 */
		private int getReceiverMacId(String mac){
		 	String columns[]={COLUMN_UNIQUE_ID};
			Cursor cursor = getReadableDatabase().query(TABLE_RECEIVERS,columns, COLUMN_UNIQUE_MAC + " = ?",new String[]{prepareMacClear(mac)},null,null,null);

			int macId = -1;
			// moveToFirst returns false on an empty cursor, which leaves the -1 in place.
			if (cursor.moveToFirst())
				macId = cursor.getInt(cursor.getColumnIndex(COLUMN_UNIQUE_ID));
			cursor.close();

		 	return macId;
		}

		/**
		 * Stores a sensor id at one position of a receiver and returns the new row id, or -1 if
		 * insert fails.
		 */
		public long insertSensorId(String mac, String sensorId,int pos){
		 	int macId = getReceiverMacId(mac);
		 	ContentValues values = new ContentValues();
		 	values.put(COLUMN_POS,pos);
		 	values.put(COLUMN_SENSOR_ID,sensorId);
		 	// When the receiver is unknown, macId is -1 and is stored as the receiver id as it
		 	// stands.
		 	values.put(COLUMN_RECEIVER_ID,macId);

		 	// Because position and receiver id form the primary key, a second insert for the same
		 	// pair fails and returns -1 rather than replacing the row.
		 	long id =getWritableDatabase().insert(TABLE_SENSOR_ID,null,values);

		 	Log.d("SensorId","save mac:"+macId+" sensorId:"+sensorId+" pos:"+pos+" id:"+id);


		 	return id;

		}

		public long checkSensorId(String mac, String sensorId, int pos){
			int macId = getReceiverMacId(mac);
			ContentValues values = new ContentValues();
			values.put(COLUMN_POS,pos);
			values.put(COLUMN_SENSOR_ID,sensorId);
			values.put(COLUMN_RECEIVER_ID,macId);

			Log.d("SensorId","save mac:"+mac+" sensorId:"+sensorId+" pos:"+pos);

			return 0;
		}

		/**
		 * Returns each position with its sensor id for one receiver address. An unknown address
		 * gives -1, which matches no receiver and so returns an empty cursor.
		 */
		public Cursor getSensorIds(String mac){
		 	int macId = getReceiverMacId(mac);

			 Log.d("SensorId","receiver MAC ID:"+macId);
		 	showSensorIdsCount();

			// The comma join with RECEIVERS keeps only sensor rows whose receiver row exists, and
			// the id is written into the text rather than bound.
			String sQuery = "SELECT "+
					COLUMN_POS +", "+
					COLUMN_SENSOR_ID +
					" FROM "+TABLE_SENSOR_ID+", "+TABLE_RECEIVERS+
					" WHERE "+ TABLE_RECEIVERS+"."+COLUMN_UNIQUE_ID+" = "+macId+
					" AND "+ TABLE_SENSOR_ID+"."+COLUMN_RECEIVER_ID+" = "+TABLE_RECEIVERS+"."+COLUMN_UNIQUE_ID;

			return getReadableDatabase().rawQuery(sQuery,null);

		}

	}
