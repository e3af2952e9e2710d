/*
 * Wraps a caller-supplied photo list as a PhotoCollection so that the shared selection, counting
 * and removal methods work on it.
 */
package jp.calvanor.photolibrary.model.album;

import java.io.Serializable;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class ListPhotoCollection extends PhotoCollection implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.b.e";
	List<PhotoItem> photos;

	public ListPhotoCollection(List<PhotoItem> photos) {
		this.photos = photos;
	}

	public List<PhotoItem> getPhotos() {
		return this.photos;
	}
}
