/*
 * Holds one month of one year as a list of date path strings, which are parsed through PathUtils
 * to find a day or to sort the list by time. addUnique keeps the list free of repeated paths and
 * in time order, while add appends without either check.
 */
package jp.calvanor.photolibrary.model.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.etc.PathUtils;

public class MonthEntry implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.a.b";
	private int year;
	private int month;

	private List<String> entries = new ArrayList<String>();

	public MonthEntry(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public int getYear() {
		return this.year;
	}

	public String findByDay(int day) {
		for (String str : this.entries) {
			// Element 2 of the parsed path is compared with the day; the first matching entry
			// wins, and null is returned if none matches.
			int entrydate = PathUtils.parseDateParts(str)[2];

			if (day == entrydate) {
				return str;
			}
		}
		return null;
	}

	public void add(String date) {
		this.entries.add(date);
	}

	public int getMonth() {
		return this.month;
	}

	public void addUnique(String date) {
		boolean found = false;
		for (String datestring : this.entries) {
			if (datestring.equals(date)) {
				found = true;
			}
		}
		if (!found) {
			this.entries.add(date);
		}
		// Sorting runs even when nothing was added, so entries appended earlier through add also
		// fall into order.
		sortEntries();
	}

	//月選択用のインデックス
	public int getMonthIndex() {
		return this.month - 1;
	}

	public void remove(String oldPath) {
		String toRemove = null;
		for (String d : this.entries) {
			if (d.equals(oldPath)) {
				toRemove = d;
			}
		}
		// Removes one equal entry; when none matches, toRemove stays null and no entry is removed.
		this.entries.remove(toRemove);
	}

	public List<String> getEntries() {
		return this.entries;
	}

	public void sortEntries() {
		Collections.sort(this.entries, new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				long val1;
				long val2;
				try {
					// Each comparison parses both paths to millisecond times; e.g. the paths for
					// the 3rd and the 1st compare as 1, which puts the 1st first, and when either
					// path fails to parse, the exception is printed and a negative value treats
					// lhs as smaller.
					val1 = PathUtils.parseDateMillis(lhs);
					val2 = PathUtils.parseDateMillis(rhs);
				} catch (ApiException e) {
					e.printStackTrace();
					return -9999;
				}
				if (val1 < val2) {
					return -1;
				}
				return val1 == val2 ? 0 : 1;
			}
		});
	}
}
