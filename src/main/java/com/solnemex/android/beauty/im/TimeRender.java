/*
 * Formats times with android.text.format.Time strftime-style patterns: the current time, a given
 * Time, or a millisecond timestamp turned into a relative day label.
 */
package com.solnemex.android.beauty.im;

import android.text.format.Time;

public class TimeRender{
	
	public static String getDate(String time){
		Time t=new Time();
		t.setToNow();
		return t.format(time);
	}
	
	public static String getDate(){
		return getDate("%H:%M:%S");
	}
	
	public static String getDate(Time t){
		return t.format("%H:%M:%S");
	}
	
	public static String formatDate(String strLongTime){
		Time d = new Time();//创建Time对象
		d.set(Long.parseLong(strLongTime));
		Time now = new Time();
		now.setToNow();
		
		// The difference is target day minus today in local Julian days, so past times are
		// negative; e.g. yesterday evening gives -1 and "昨天 HH:MM", while five days ago falls to
		// the month-day branch.
		int dayDiff = Time.getJulianDay(d.toMillis(false), d.gmtoff) - Time.getJulianDay(now.toMillis(false), now.gmtoff);
		if (dayDiff == 0) {//今天
			return d.format("今天 %H:%M");
		}else if(dayDiff == -1){//昨天
			return d.format("昨天 %H:%M");
		}else if(dayDiff == -2){//前天
			return d.format("前天 %H:%M");
		}else if(dayDiff == 1){//明天
			return d.format("明天 %H:%M");
		}else if(dayDiff == 2){//后天
			return d.format("后天 %H:%M");
		}else {
			return d.format("%m月%d日 %H:%M");
		}
	}
	
}
