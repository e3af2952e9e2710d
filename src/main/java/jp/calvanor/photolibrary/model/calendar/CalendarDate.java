/*
 * Holds a calendar day as year, month 1 to 12 and day, and formats it with a SimpleDateFormat
 * pattern.
 */
package jp.calvanor.photolibrary.model.calendar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarDate implements Serializable {

	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.a.a";
	private int year, month, day;

	public int getYear() {
		return year;
	}

	public CalendarDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public String format(String pattern) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat spf = new SimpleDateFormat(pattern);
		// Calendar months start at 0, so 1 is subtracted; the time of day stays at the current
		// moment, which matters only if the pattern shows time.
		cal.set(this.year, this.month - 1, this.day);
		return spf.format(cal.getTime());
	}

	public int getMonthIndex() {
		return this.month - 1;
	}

	public int getDay() {
		return this.day;
	}
}
