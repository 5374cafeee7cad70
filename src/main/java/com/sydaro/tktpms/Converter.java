/*
 * Turns raw sensor values into display numbers and strings. Raw pressure is multiplied by Pcoef to
 * get kPa, then by a fixed factor to get bar, kg or psi; pressureKgTo8bit maps kg back to the raw
 * scale. Temperatures arrive as whole Celsius degrees and are formatted as integers with a degree
 * sign, converted to Fahrenheit when asked. A helper also packs a hex string into bytes.
 */
package com.sydaro.tktpms;

import com.sydaro.tktpms.IncludeFile.PRESSURE_DIMENSIONS;
import com.sydaro.tktpms.IncludeFile.TEMPERATURE_DIMENSIONS;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Converter {
	public final static double resolution = 512;
	/**
	 * 1400 / 512 = 2.734375 kPa per raw step.
	 */
	private final static double Pcoef = 1400 / resolution;

	private final static double oneKg_to_kP = 98.0665; //9.80665 * 10; 
	private final static double onekPa_to_Bar = 1/100.;
	private final static double onekPa_to_Psi = 0.14503773773;
	private final static double onekPa_to_Kg = 0.01019716212978;
	
	public static String temperatureToString(int temp, TEMPERATURE_DIMENSIONS tmpDim) {
		
		if(temp == -56)
			return "";
		
		if (temp == 200) // hardware null
			return "";
		
		// Both units use "##0", so the text is a whole number: 25 in FAHRENHEIT becomes
		// celsToFahr(25) = 77, shown as "77°".
		switch(tmpDim) {
		case CELSIUS:
			return new DecimalFormat("##0").format(temp) + "\u00b0";
		case FAHRENHEIT:
			return new DecimalFormat("##0").format(celsToFahr(temp)) + "\u00b0";
		default:
			return "---";			
		}
	}

	//-------- Convert pessure from 8 bit to units
    public static double pressure8bitToBar(int pressure8bit) {
    	// Raw 100 gives 100 * 2.734375 = 273.4375 kPa, which is 2.734375 bar.
    	return pressure8bit * Pcoef * onekPa_to_Bar;
    }
    
    /**
     * Raw 100 gives 273.4375 kPa * 0.0101972, about 2.788 kg.
     */
    public static double pressure8bitToKg(int press) {
    	return press * Pcoef * onekPa_to_Kg;
    }
    
    public static int pressure8bitToKpa(int press) {
    	// Truncates: 100 gives (int)273.4375 = 273.
    	return (int)(press * Pcoef);
    }
    
    /**
     * Raw 100 gives 273.4375 kPa * 0.1450377, about 39.66 psi.
     */
    public static double pressure8bitToPsi(int pressure8bit) {
    	return pressure8bit * Pcoef * onekPa_to_Psi;  
    }
	
    /**
     * Unlisted units return 0, and KPA comes back as the truncated whole number from
     * pressure8bitToKpa.
     */
    public static double getPressureUnit(int p, PRESSURE_DIMENSIONS units) {   	
		double value = 0;
		
		switch(units) {
		case BAR:
			value = pressure8bitToBar(p);
			break;
		case KG:
			value = pressure8bitToKg(p);
			break;
		case KPA:
			value = pressure8bitToKpa(p);
			break;
		case PSI:
			value = pressure8bitToPsi(p);
			break;
		default:
			break;
		}
		
		return value;
    }
    
    /**
     * Scales by resolution, the inverse of pressure8bitToKg: 2.0 kg gives (int)71.73 = 71.
     */
    public static int pressureKgTo8bit(double valueKg) {   			
    	return (int) (valueKg * oneKg_to_kP * resolution /1400);
	}
    
    public static String pressureShowToString(double value, PRESSURE_DIMENSIONS units) {
    	String str = "";
    	// Locale.ENGLISH makes the decimal separator a dot whatever the device locale is.
    	DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    	 	
    	if(value < 0)
    		return "-";
    	
    	// Bar and kg keep one decimal (2.734375 gives "2.7"), kPa is padded to three digits (95
    	// gives "095"), and psi is rounded to a whole number (39.66 gives "40").
    	switch(units) {
    	case BAR:
    		df.applyPattern("#0.0");
	    	str = df.format(value);
	    	break;
    	case KG:
    		df.applyPattern("#0.0");
	    	str = df.format(value);
	    	break;
    	case KPA:
    		df.applyPattern("#000");
	    	str = df.format(value);
	    	break;
    	case PSI:
    		df.applyPattern("###");
	    	str = df.format(value);
	    	break;
    	default:
	    	str = "---";
	    	break;
	    }
	   	return str;
    }
    
    /**
     * Because the method is static and synchronized, calls lock Converter.class, so only one
     * thread formats at a time.
     */
    public static synchronized String pressure8bitToString(int value, PRESSURE_DIMENSIONS units) {
    	String str="";
    	DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    	
		// negative values and sensor error codes are shown as "-"
		if(value < 0 || value == 65535 || value == 511)
    		return "-";

		double tempValue; 
		switch(units) {
    	case BAR:
    		tempValue = pressure8bitToBar(value); 
    		if(tempValue < 0) 
    			tempValue = 0.0;
    		df.applyPattern("#0.0");
    		str = df.format(tempValue);
    		break;
    	case KG:
    		tempValue = pressure8bitToKg(value); 
    		if(tempValue < 0) 
    			tempValue = 0.0;
    		df.applyPattern("#0.0");
    		str = df.format(tempValue);
		    	break;
    	case KPA:
    		// kPa is written with Integer.toString, so unlike pressureShowToString there is no
    		// zero padding: raw 100 gives "273".
    		value = pressure8bitToKpa(value);
    		if(value < 0)
    			value = 0;
    		str = Integer.toString(value);
		    	break;
    	case PSI:
    		tempValue = pressure8bitToPsi(value); 
    		if(tempValue < 0) 
    			tempValue = 0.0;
    		df.applyPattern("###");
    		str = df.format(tempValue);
		    	break;
		default:
    		str = "---";
    	}
    	
    	return str;
    }
   
    // ------------------------------------------------------
    public static int celsToFahr(int temp) {
    	// Example: 25 gives 45.0 + 32 = 77. The cast truncates toward zero, so -1 gives 30.2 and
    	// then 30.
    	return (int) ((temp * 9 / 5.) + 32); 
    }
    
    public static int fahrToCels(int temp) {
    	// Example: 100 gives 68 * 5 / 9. = 37.78, truncated to 37.
    	return (int) ((temp - 32) * 5 / 9.); 
    }

    /**
     * Each pair of characters becomes one byte, with the first character as the high nibble: "1F"
     * gives 31 and "FF" gives (byte)255 = -1. An odd length throws StringIndexOutOfBoundsException
     * on the last pair, and Character.digit returns -1 for a non-hex character without raising an
     * error.
     */
    public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
