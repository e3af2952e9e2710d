/*
 * Gathers small app-wide static helpers: readable byte and recording-time strings, a persistent
 * random app identifier, date conversion and range checks, debug-only logging, a media-scan
 * request for a photo, and tests for screen size and the debuggable flag. The methods stand alone,
 * except that debugLog depends on isDebuggable and isValidDate on isInValidDateRange.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.etc.PrinterFileInfo;

public class CommonUtil {
	public static String formatFileSize(long value) {
		long kb = value / 1024;
		long mb = kb / 1024;
		long gb = mb / 1024;
		long tb = gb / 1024;

		float num;
		String unit;
		// Picks the largest unit that has a whole count of at least one, then divides in floating
		// point to get two decimals. For example, 1536 gives kb 1 and mb 0, so the result is
		// 1.50KB.
		if(tb > 0) {
			num = value / 1024f / 1024f / 1024f / 1024f;
			unit = "TB";
		} else if(gb > 0) {
			num = value / 1024f / 1024f / 1024f;
			unit = "GB";
		} else if(mb > 0) {
			num = value / 1024f / 1024f;
			unit = "MB";
		} else if(kb > 0) {
			num = value / 1024f;
			unit = "KB";
		} else {
			num = value;
			unit = "B";
		}

		return String.format("%.2f%s", num, unit);
	}

	/** Get application identifier. */
	public static String getAppIdentifier(Context context) {
		String ret = AppPreferences.getInstance(context).getString2("key_app_identifier");
		// Generated on the first call and stored, so later calls return the same UUID.
		if(ret == null) {
			ret = UUID.randomUUID().toString();
			AppPreferences.getInstance(context).putString2("key_app_identifier", ret);
		}
		return ret;
	}

	/**
	 * Format recording time as like 45min, 1hour, 1hour30min.
	 */
	public static String formatRecordingTime(Context context, long size, boolean isStandard) {
		long kbPerSecond = 600;
		if(!isStandard)
			kbPerSecond = 1000;
		// size is in bytes and is divided by the rate in KB per second: 600 for standard, 1000
		// otherwise.
		long secs = size / (kbPerSecond * 1024);
		String min = context.getString(R.string.minute);
		if(secs <= 60)
			return "1" + min;
		if(secs <= 120)
			return "2" + min;
		if(secs <= 180)
			return "3" + min;
		if(secs <= 240)
			return "4" + min;
		if(secs <= 300)
			return "5" + min;
		if(secs <= 600)
			return "10" + min;
		if(secs <= 1200)
			return "20" + min;
		if(secs <= 1800)
			return "30" + min;
		if(secs <= 2700)
			return "45" + min;
		// Beyond 45 minutes, the leftover minutes are rounded up to quarter hours. For example,
		// 5000 secs gives 1 hour plus 1400 secs, which rounds up to 24 minutes and is shown as 30.
		// More than 45 leftover minutes roll into the next hour.
		long hours = secs / 3600;
		long mins = (secs % 3600 + 59) / 60;	// round up
		if (mins > 45) {
			hours++;
			// -1 marks a whole hour, which is printed without a minute part.
			mins = -1;
		} else if (mins > 30) {
			mins = 45;
		} else if (mins > 15) {
			mins = 30;
		} else if (mins > 0) {
			mins = 15;
		} else {
			mins = -1;
		}
		String h = context.getString(R.string.hour);
		return mins == -1 ? hours + h : hours + h + mins + min;
	}

	public static DateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
	}

	/** Convert PrinterFileInfo to date. */
	public static Date toDate(PrinterFileInfo info) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, info.year);
		// Calendar.MONTH is zero-based, while PrinterFileInfo.month is 1-based.
		calendar.set(Calendar.MONTH, info.month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, info.day);
		calendar.set(Calendar.HOUR_OF_DAY, info.hour);
		calendar.set(Calendar.MINUTE, info.minute);
		calendar.set(Calendar.SECOND, info.second);
		return calendar.getTime();
	}

	public static void debugLog(final Context context, String tag, final String msg) {
		if(isDebuggable(context))
			Log.d(tag, msg);
	}

	/** メディアスキャンを手動で実行する */
	public static void scanMediaFile(final Context context, PhotoItem info) {
		final String imagePath = PathUtils.getExternalRoot() + info.getFileName();
		final File imageFile = new File(imagePath);
		// Inform other applications that the photo should be rescanned.
		Uri contentUri = Uri.fromFile(imageFile);
		// The scanner broadcast asks the media database to pick up the file at that path.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
	}

	/** 指定された日付がサポート範囲内かを返します */
	public static boolean  isInValidDateRange(int year, int month, int day) {
		// Packs the date into one decimal number so the range check becomes two integer
		// comparisons; any packed value from 19800001 up to 20999999 passes.
		int yyyymmdd = year * 10000 + month * 100 + day;
		//supported date range: 1980/1/1 to 2100/1/1
		return 19800001 <= yyyymmdd && 21000000 > yyyymmdd;
	}

	/** 指定された日付がサポート範囲内かを返します */
	public static boolean isValidDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return isInValidDateRange(
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean hasLargeScreen(Context context) {
		// Masks out the size class, so both large and extra-large layouts count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
