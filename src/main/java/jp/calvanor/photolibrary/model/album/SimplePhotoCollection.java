/*
 * Wraps a caller-supplied photo list as a PhotoCollection; CalendarCollection uses one as its
 * source for emptiness checks and deletions.
 */
package jp.calvanor.photolibrary.model.album;

import java.io.Serializable;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class SimplePhotoCollection extends PhotoCollection implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.b.g";

	List<PhotoItem> photos;

	public SimplePhotoCollection(List<PhotoItem> photos) {
		this.photos = photos;
	}

	@Override
	public List<PhotoItem> getPhotos() {
		return this.photos;
	}
}
