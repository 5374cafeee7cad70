/*
 * Static helpers that turn epoch-millisecond times into day boundaries, neighbouring days,
 * calendar fields and formatted text, all in the default time zone. convertToCalendar truncates a
 * time to local midnight, and the four day methods build on it.
 */
package com.sydaro.tktpms;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateHelper {

	public static long getDayBeginning(long time){
		return convertToCalendar(time).getTime().getTime();
	}

	/**
	 * Midnight of the next day minus one second gives 23:59:59 local time of the same day.
	 */
	public static long getDayEnding(long time){
		Calendar cal = DateHelper.convertToCalendar(time);
		cal.add(Calendar.DATE, 1);
		cal.add(Calendar.SECOND, -1);
		return cal.getTime().getTime();
	}
	
	/**
	 * Both neighbour methods return midnight of the adjacent day, not the same time of day.
	 */
	public static long getPrevDay(long time){
		Calendar cal = DateHelper.convertToCalendar(time);
		cal.add(Calendar.DATE, -1);
		return cal.getTime().getTime();
	}

	public static long getNextDay(long time){
		Calendar cal = DateHelper.convertToCalendar(time);
		cal.add(Calendar.DATE, +1);
		return cal.getTime().getTime();
	}

	// calendar set to the start of the day of the given time
	private static Calendar convertToCalendar(long time){
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		// The year-month-day constructor leaves the hour, minute, second and millisecond at zero.
		return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH));
		
	}
	
	public static String getFullTime(long time){
		return
				new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date(time));
	}
	
	public static String getFullTime1(long time, int _seconds){
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm.s ''yy");
		 Date dt = new Date(time);
		 // The seconds field is replaced, so the output shows _seconds rather than the time's own
		 // seconds.
		 dt.setSeconds(_seconds);
		return
				dateFormat.format(dt);
	}

	public static String getSpecFullTime(long time, int _seconds){
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm");
		 Date dt = new Date(time);
		 dt.setSeconds(_seconds);
		return
				dateFormat.format(dt);
	}
	public static long get2014() {
		Calendar c = Calendar.getInstance();
		// Month 0 is January. set() does not clear MILLISECOND, so the current millisecond count
		// is kept.
		c.set(2014, 0, 1, 0, 0, 0 );
		return c.getTime().getTime();
	}
	public static int getDay(long time) {
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	public static int getYear(long time ) {
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}
	public static int getMonth(long time ) {
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		// MONTH counts from zero, so adding 1 gives 1 to 12.
		return cal.get(Calendar.MONTH) + 1;
	}
	public static int getHour(long time ) {
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		// HOUR is the 12-hour field (0–11), so 15:00 gives 3.
		return cal.get(Calendar.HOUR);
	}
	public static int getMinute(long time ) {
		Date date = new Date(time);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		return cal.get(Calendar.MINUTE);
	}

	public static long currentTime() {
		return new Date().getTime();
	}
	
}
