/*
 * Indexes photo dates as year entries that hold month entries, each month being a list of date
 * path strings, over a source photo collection. Years are kept in ascending order. A flat month
 * list is rebuilt from them whenever dates change, so month positions run across all years in
 * order. Separate year and month cursors step back and forward over these lists. recordDates adds
 * a new date and drops an old one, and removePhotos passes deletions on to the source.
 */
package jp.calvanor.photolibrary.model.album;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;
import jp.calvanor.photolibrary.model.calendar.YearEntry;

public class CalendarCollection {
	private int yearIndex, monthIndex;
	private List<YearEntry> yearEntries;
	private List<MonthEntry> monthEntries;
	private SimplePhotoCollection source;

	public CalendarCollection(List<YearEntry> yearEntries, SimplePhotoCollection source) {
		this.yearEntries = yearEntries;
		// Puts years in ascending order, e.g. 2021, 2019, 2020 become 2019, 2020, 2021; the
		// caller's list is sorted in place and kept, so later inserts change that same list.
		Collections.sort(this.yearEntries, new Comparator<YearEntry>() {
			public int compare(YearEntry lhs, YearEntry rhs) {
				if (lhs.getYear() < rhs.getYear()) {
					return -1;
				}
				return 1;
			}
		});
		this.source = source;
		// The flat month list must exist before any month lookup or month cursor use.
		rebuildMonths();
	}

	private YearEntry getOrCreateYear(int year) {

		int index = indexOfYear(year);

		if (index == -1) {
			YearEntry entry = new YearEntry(year);
			int i = 0;
			// Stops at the first year greater than the new one so that insertion keeps ascending
			// order; e.g. inserting 2020 into 2018, 2021 stops at 1, and when none is greater, i
			// ends at size and the add appends.
			for (i = 0; i < this.yearEntries.size(); i++) {
				if (this.yearEntries.get(i).getYear() > entry.getYear()) {
					break;
				}
			}

			if (i != -1) {
				this.yearEntries.add(i, entry);
				return entry;
			}
			this.yearEntries.add(entry);
			return entry;
		}
		return getYearEntry(index);
	}

	// flattens the months of all years into one list
	private void rebuildMonths() {
		// A fresh list is built on each call, so a position taken before a rebuild may point to a
		// different month afterwards.
		this.monthEntries = new ArrayList<MonthEntry>();
		for (YearEntry ye : this.yearEntries) {
			List<MonthEntry> list = ye.getMonths();
			for (MonthEntry m : list) {
				this.monthEntries.add(m);
			}
		}
	}

	public int getYearEntryCount() {
		return this.yearEntries.size();
	}

	public int indexOfYear(int year) {
		int indexOfYear = -1;
		// Scans the whole list and keeps the last match; returns -1 when the year is absent.
		for (int i = 0; i < this.yearEntries.size(); i++) {
			if (year == this.yearEntries.get(i).getYear()) {
				indexOfYear = i;
			}
		}
		return indexOfYear;
	}

	//monthIndex find
	public int indexOfMonth(int year, int month) {
		// Returns a position in the flattened list; e.g. if 2019 holds months 3 and 7 and 2020
		// holds month 1, then month 1 of 2020 is at 2.
		for (int i = 0; i < this.monthEntries.size(); i++) {
			MonthEntry me = this.monthEntries.get(i);
			if ((me.getYear() == year) && (me.getMonth() == month)) {
				return i;
			}
		}
		return -1;
	}

	public void recordDates(Date oldDate, Date newDate) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(newDate);
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to get the 1 to 12 numbering the entries use.
		int month = cal.get(Calendar.MONTH) + 1;
		// The new date is always recorded, creating its year and a sorted month if needed;
		// addUnique skips a path that is already present.
		getOrCreateYear(year).getOrCreateMonth(month, true).addUnique(PathUtils.getDatePath(newDate, false));

		// A null old date means there is nothing to remove.
		if (oldDate != null) {
			cal.setTime(oldDate);
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;

			int yearIndex = indexOfYear(year);
			if (yearIndex != -1) {
				// The old path is removed only when its year exists; the month entry stays even if
				// it becomes empty.
				getYearEntry(yearIndex).getMonthEntry(month).remove(PathUtils.getDatePath(oldDate, false));
			}
		}
		// Rebuilding here makes a newly created month visible in the flat list.
		rebuildMonths();
	}

	public void removePhotos(List<PhotoItem> filesToDelete) {
		this.source.removePhotos(filesToDelete);
	}

	public int getTotalMonthCount() {
		int totalMonthCount = 0;
		for (YearEntry entry : this.yearEntries) {
			totalMonthCount += entry.getMonthCount();
		}
		return totalMonthCount;
	}

	public YearEntry getYearEntry(int position) {
		return this.yearEntries.get(position);
	}

	public int getYearIndex() {
		return this.yearIndex;
	}

	public void setYearIndex(int yearIndex) {
		this.yearIndex = yearIndex;
	}

	public int previousYear() {
		// Stops at 0 and returns the cursor value after the step.
		if (this.yearIndex > 0) {
			return --this.yearIndex;
		}
		return this.yearIndex;
	}

	public void setMonthIndex(int monthIndex) {
		this.monthIndex = monthIndex;
	}

	public int nextYear() {
		// Steps forward while below the year count, so the cursor can reach size, one past the
		// last entry; at size it returns size + 1 without moving when the source still has photos.
		if (this.yearIndex < this.yearEntries.size()) {
			return ++this.yearIndex;
		} else if (hasSourcePhotos()) {
			return this.yearIndex + 1;
		}
		return this.yearIndex;
	}

	public MonthEntry getMonthEntry(int position) {
		return this.monthEntries.get(position);
	}

	public int nextMonth() {
		// Stops at the last month position; e.g. with 5 months the cursor never goes past 4.
		if (this.monthIndex < this.monthEntries.size() - 1) {
			return ++this.monthIndex;
		}
		return this.monthIndex;
	}

	public int getMonthNumber(int position) {
		MonthEntry me = this.monthEntries.get(position);
		if (me == null) {
			Log.e("CalendarCollection", "getMonth: invalid serializedPosition= " + position);
			return 0;
		}
		return me.getMonth();
	}

	public int previousMonth() {
		if (this.monthIndex > 0) {
			return --this.monthIndex;
		}
		return this.monthIndex;
	}

	public boolean isAtYearCount(int yearCount) {
		return yearCount == getYearCount();
	}

	public int getLastYearIndex() {
		return this.yearEntries.size() - 1;
	}

	public int getLastMonthIndex() {
		return this.monthEntries.size() - 1;
	}

	public boolean hasSourcePhotos() {
		return !this.source.isEmpty();
	}

	public SimplePhotoCollection getSource() {
		return this.source;
	}

	public int getYearCount() {
		return this.yearEntries.size();
	}
}
