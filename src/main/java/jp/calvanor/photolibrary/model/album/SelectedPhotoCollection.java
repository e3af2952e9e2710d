/*
 * Holds the photos picked from another collection, as built by getSelectedCollection, and reports
 * how many there are and whether they are starred.
 */
package jp.calvanor.photolibrary.model.album;

import java.io.Serializable;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class SelectedPhotoCollection extends PhotoCollection implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.b.i";

	private List<PhotoItem> photos;

	public SelectedPhotoCollection(List<PhotoItem> photos) {
		this.photos = photos;
	}

	public int getCount() {
		return this.photos.size();
	}

	// 0: all starred, 1: none starred, 2: mixed
	public int getSelectionState() {
		// Both flags start true, so an empty list reports 0 as if all were starred; e.g. one
		// starred photo and one unstarred photo clear both flags and give 2.
		boolean noneMarked = true;
		boolean allMarked = true;

		for (PhotoItem photo : this.photos) {
			if (photo.isStarred()) {
				noneMarked = false;
			} else {
				allMarked = false;
			}
		}

		if (allMarked) {
			return 0;
		} else if (noneMarked) {
			return 1;
		} else {
			return 2;
		}
	}

	public List<PhotoItem> getPhotos() {
		return this.photos;
	}
}
