/*
 * Formats dates as fixed patterns or as relative phrases built from string resources, and parses
 * eight- or ten-character date strings back into dates. Two shared static formatters serve the
 * yyyy年MM月dd日 and yyyy-MM-dd methods, while the other pattern methods build a new formatter on
 * each call. getReadableStr falls back to getDateStrYMD2 for anything a week old or older.
 */
package cn.meltavo.mveker.util;

import android.content.Context;
import android.content.res.Resources;

import cn.meltavo.mveker.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static String getYyyyMMddStr(Date dt) {
		if (dt == null) {
			return "";
		}
		return df.format(dt);

	}
	
	public static String getYyyyMMddStr2(Date dt) {
		if (dt == null) {
			return "";
		}
		return df1.format(dt);
	}
	
	public static String getReadableStr(Date dt, Context context) {
		Resources r = context.getResources();
	
		long current = System.currentTimeMillis();
		long diff = (current - dt.getTime())/1000;
		
		// A date at or after the current instant is shown as 2 seconds ago rather than as zero or
		// a negative count.
		if (diff <= 0) {
			String s = String.format("%d" + r.getString(R.string.seconds_ago), 2);
			return s;
		}
		
		if (diff < 60) {
			String s = String.format("%d" + r.getString(R.string.seconds_ago), diff);
			return s;
		}
		
		// Each band uses integer division by its own unit, so 3599 seconds gives 3599/60 = 59
		// minutes, 3600 enters the hour band as 1 hour, and 86399 gives 23 hours.
		if (diff < 60 * 60) {
			String s = String.format("%d" + r.getString(R.string.minutes_ago), diff/60);
			return s;
		}
		
		if (diff < 24 * 60 * 60) {
			String s = String.format("%d" + r.getString(R.string.hours_ago), diff/3600);
			return s;
		}
		
		if (diff < 7 * 24 * 60 * 60) {
			String s = String.format("%d" + r.getString(R.string.days_ago), diff/(24*3600));
			return s;
		}
		
		return getDateStrYMD2(dt);
	}
	
	public static String getHourStr(Date dt) {
		if (dt == null) {
			return "";
		}

		// Hours and minutes are padded to two digits and seconds are not, then the offset from
		// getTimezoneOffset is appended in minutes, so 9:05:07 at UTC+8 gives 09:05:7:-480.
		return (dt.getHours() <= 9 ? ("0" + dt.getHours()) : dt.getHours()) + ":" + (dt.getMinutes() <= 9 ? ("0" + dt.getMinutes()) : dt.getMinutes()) +":"+ dt.getSeconds()+":" + dt.getTimezoneOffset();
	}
	
	public static String getDateStr(Date dt) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return (dt == null) ? "" : df.format(dt);
	}
	
	public static String getDateStrYMD(Date dt) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		return (dt == null) ? "" : df.format(dt);
	}
	public static String getDateStrYMD2(Date dt) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return (dt == null) ? "" : df.format(dt);
	}
	
	static SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
	static SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
	
	public static Date getDateBefore(Date dt, int dayBefore) {
		Date d = dt;
        Calendar now = Calendar.getInstance();  
        now.setTime(d);  
        now.set(Calendar.DATE, now.get(Calendar.DATE)-dayBefore);  
        
        return now.getTime();
	}
	
	public static Date getDateAfter(Date dt, int dayAfter) {
		
		Date d = dt;
        Calendar now = Calendar.getInstance();  
        now.setTime(d);  
        now.set(Calendar.DATE, now.get(Calendar.DATE)+dayAfter);  
        
        return now.getTime();
	}
	
	public static Date getDateByStr(String dateStr) throws Exception {
		Calendar c = Calendar.getInstance();
		// An empty or null string returns the current date and time; the equals call runs first
		// and returns false for null rather than throwing.
		if("".equals(dateStr) || null == dateStr){
			return c.getTime();
		}
		// Eight characters are read as yyyyMMdd and ten as yyyy-MM-dd with the separators skipped;
		// the month is shifted to Calendar's zero-based months, and the time of day stays at the
		// current time.
		if(dateStr.length() == 8){
			int year = Integer.parseInt(dateStr.substring(0, 4));
			int month = Integer.parseInt(dateStr.substring(4, 6));
			int day = Integer.parseInt(dateStr.substring(6, 8));
			c.set(year, month-1, day);
		}else if(dateStr.length() == 10){
			int year = Integer.parseInt(dateStr.substring(0, 4));
			int month = Integer.parseInt(dateStr.substring(5, 7));
			int day = Integer.parseInt(dateStr.substring(8, 10));
			c.set(year, month-1, day);
		}else{
			return c.getTime();
		}
		return c.getTime();
	}
}
