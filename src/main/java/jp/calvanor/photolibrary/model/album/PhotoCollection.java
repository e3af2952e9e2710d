/*
 * Provides shared operations on a photo list that each subclass supplies through getPhotos. Every
 * method works on that one list, so any change made here alters the subclass's own list. The
 * selection helpers skip already uploaded photos where noted, the counters walk the whole list,
 * and removal edits the list in place.
 */
package jp.calvanor.photolibrary.model.album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public abstract class PhotoCollection {

	public abstract List<PhotoItem> getPhotos();

	// already uploaded photos are skipped
	public void setAllSelected(boolean checkAll) {
		for (PhotoItem photoItem : getPhotos()) {
			if (photoItem.isUploaded()) {
				continue;
			}
			photoItem.setSelected(checkAll, false);
		}
	}

	public void removePhotos(List<PhotoItem> filesToDelete) {
		// removeAll relies on PhotoItem equality and removes every occurrence of each photo it
		// matches.
		getPhotos().removeAll(filesToDelete);
	}

	public int countSelected() {
		int count = 0;
		for (PhotoItem photo : getPhotos()) {
			if (photo.isSelected()) {
				count++;
			}
		}
		return count;
	}

	public void deselectAll() {
		for (PhotoItem photo : getPhotos()) {
			photo.setSelected(false, false);
		}
	}

	public int countMarked() {
		int count = 0;
		for (PhotoItem photo : getPhotos()) {
			if (photo.isStarred()) {
				count++;
			}
		}
		return count;
	}

	// true when every photo that is not uploaded yet is selected
	public boolean isAllChecked() {
		boolean allSelected = true;
		for (PhotoItem photo : getPhotos()) {
			// Uploaded photos are ignored, so an empty list, or one holding only uploaded photos,
			// counts as all checked.
			if ((!photo.isUploaded()) && (!photo.isSelected())) {
				allSelected = false;
			}
		}
		return allSelected;
	}

	public long getTotalSize() {
		long totalSize = 0L;
		for (PhotoItem photo : getPhotos()) {
			totalSize += photo.getFileSize();
		}
		return totalSize;
	}

	public SelectedPhotoCollection getSelectedCollection() {
		// Selected photos are gathered into a new list in list order; the PhotoItem objects
		// themselves are shared with this collection.
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		for (PhotoItem photo : getPhotos()) {
			if (photo.isSelected()) {
				photos.add(photo);
			}
		}
		return new SelectedPhotoCollection(photos);
	}

	public void clear() {
		// Removing the whole list from itself empties it in place and keeps the same list object.
		getPhotos().removeAll(getPhotos());
	}

	public boolean isEmpty() {
		return getPhotos().size() == 0;
	}

	public void removeUnmarked() {
		// Unstarred photos are collected first and removed afterwards, because removing while
		// iterating the same list would throw ConcurrentModificationException.
		List<PhotoItem> toRemove = new ArrayList<PhotoItem>();
		for (PhotoItem photo : getPhotos()) {
			if (!photo.isStarred()) {
				toRemove.add(photo);
			}
		}
		removePhotos(toRemove);
	}

	public void sortByDate() {
		try {
			// Sorts oldest first by date; an IllegalArgumentException thrown during the sort is
			// printed and not rethrown.
			Collections.sort(getPhotos(), new Comparator<PhotoItem>() {
				public int compare(PhotoItem lhs, PhotoItem rhs) {
					return lhs.getDate().compareTo(rhs.getDate());
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
