/*
 * Formats a date as year, month and day, each followed by its unit string from resources. Also
 * tests whether two dates fall on the same calendar day in the default time zone.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import jp.calvanor.photolibrary.R;

public class DateTimeUtil {
	/** 年月日フォーマット文字列を取得します */
	public static String formatDate(Context context, int year, int month, int day) {

		StringBuilder builder = new StringBuilder();

		// Numbers are appended without padding, so month 3 shows as 3, not 03.
		builder.append(year)
		.append(context.getString(R.string.year))
		.append(month)
		.append(context.getString(R.string.month))
		.append(day)
		.append(context.getString(R.string.day));

		return builder.toString();
	}

	/** 年月日フォーマット文字列を取得します */
	public static String formatDateLocalized(Context context, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return formatDate(
				context,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	public static boolean isSameDay(Date from, Date to) {
		if(from == null || to == null) {
			Log.i("DateTimeUtil", "date1 or date2 is null");
			return false;
		}
		Calendar calFrom = Calendar.getInstance();
		Calendar calTo = Calendar.getInstance();
		calFrom.setTime(from);
		calTo.setTime(to);
		// Year plus day of year identifies one calendar day; a null for either date gives false.
		return calFrom.get(Calendar.YEAR) == calTo.get(Calendar.YEAR)
				&& calFrom.get(Calendar.DAY_OF_YEAR) == calTo.get(Calendar.DAY_OF_YEAR);
	}
}
