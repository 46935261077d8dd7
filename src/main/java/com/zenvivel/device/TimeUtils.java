/*
 * Holds shared date formatters bound to the default time zone at class load, and builds timestamp
 * strings from Time fields.
 */
package com.zenvivel.device;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class TimeUtils {
  public static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
  public static SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH");
  public static SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("HH:mm");
  public static final SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm");

  public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MM.dd");
  public static TimeZone timeZone;

  public static String nowString() {
	    return formatTimestamp(System.currentTimeMillis());
	  }
  
  static {
	  // The zone is read once here, so a later change of the device default does not reach these
	  // formatters.
	  timeZone = TimeZone.getDefault();

      dayFormat.setTimeZone(timeZone);
      hourFormat.setTimeZone(timeZone);
      secondFormat.setTimeZone(timeZone);

      minuteFormat.setTimeZone(timeZone);
      twelveHourFormat.setTimeZone(timeZone);

      dayMonthFormat.setTimeZone(timeZone);
  }
  
  /**
   * Time.month counts from 0, hence the +1. Fields are not zero-padded, so minute 5 prints as "5",
   * and the parts are joined with "-", "_" and "-".
   */
  public static String formatTimestamp(long timestamp) {
      Time time = new Time();
      time.set(timestamp);

      StringBuilder sb = new StringBuilder();
      sb.append(time.year).append("-")
      .append(time.month + 1).append("-").append(time.monthDay).append("_")
      .append(time.hour).append("-").append(time.minute).append("-").append(time.second);

      return sb.toString();
  }
}
