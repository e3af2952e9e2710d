/*
 * Holds one year's month entries, found by month number and created on demand, along with a nested
 * registry that finds or appends years without ordering them.
 */
package jp.calvanor.photolibrary.model.calendar;

import java.util.ArrayList;
import java.util.List;

public class YearEntry {
	private int year;
	private List<MonthEntry> months;

	public static class YearRegistry {
		private List<YearEntry> years = new ArrayList<YearEntry>();

		public List<YearEntry> getYears() {
			return this.years;
		}

		public YearEntry getOrCreateYear(int year) {
			// Linear search; a missing year is appended at the end, so registry order is insertion
			// order.
			for (YearEntry existing : this.years) {
				if (existing.getYear() == year) {
					return existing;
				}

			}
			YearEntry entry = new YearEntry(year);
			this.years.add(entry);
			return entry;
		}
	}

	public YearEntry(int year) {
		this.year = year;
		this.months = new ArrayList<MonthEntry>();
	}

	public int getYear() {
		return this.year;
	}

	public MonthEntry getMonthEntry(int month) {
		for (MonthEntry me : this.months) {
			// The year check compares against this entry's own year, which every month created
			// here shares.
			if ((me.getYear() == this.year) && (me.getMonth() == month)) {
				return me;
			}
		}
		return null;
	}

	public MonthEntry getOrCreateMonth(int month, boolean sort) {
		for (MonthEntry me : this.months) {
			if (me.getMonth() == month) {
				return me;
			}
		}

		MonthEntry entry = new MonthEntry(this.year, month);

		if (sort) {
			// With sort on, the new month goes before the first larger one, e.g. adding 5 to 2, 8
			// gives 2, 5, 8, and it is appended when none is larger; with sort off it is always
			// appended, so the order follows the order of calls.
			int index = -1;
			for (int i = 0; i < this.months.size(); i++) {
				if (this.months.get(i).getMonth() > entry.getMonth()) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				this.months.add(index, entry);
			} else {
				this.months.add(entry);
			}
		} else {
			this.months.add(entry);
		}

		return entry;
	}

	public List<MonthEntry> getMonths() {
		return this.months;
	}

	public int getMonthCount() {
		return this.months.size();
	}
}
