/*
 * Groups the photos of one day, given as year, month and day, in a list the caller supplies and
 * the section uses directly, and can return the subset currently selected.
 */
package jp.calvanor.photolibrary.model.album;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class DatePhotoSection extends PhotoCollection implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.b.f";
	int year;
	int month;
	int day;
	List<PhotoItem> photos;

	public DatePhotoSection(int year, int month, int day, List<PhotoItem> photos) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.photos = photos;
	}

	public int getYear() {
		return this.year;
	}

	public int getMonth() {
		return this.month;
	}

	public int getDay() {
		return this.day;
	}

	public List<PhotoItem> getSelectedPhotos() {
		// A new list is built on each call, in the section's order, so changing the result does
		// not alter the section's own list.
		List<PhotoItem> selected = new ArrayList<PhotoItem>();
		for (PhotoItem p : this.photos) {
			if (p.isSelected()) {
				selected.add(p);
			}
		}
		return selected;
	}

	@Override
	public List<PhotoItem> getPhotos() {
		return this.photos;
	}
}
