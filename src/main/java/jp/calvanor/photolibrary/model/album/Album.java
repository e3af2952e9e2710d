/*
 * Models a photo album in one of two forms. An album made with only an id and a name keeps its
 * photos in memory and reports their live count. An album made with a date, flag and count reports
 * the count it was given. The type field tells the two apart, and together with the id it decides
 * whether two albums match.
 */
package jp.calvanor.photolibrary.model.album;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class Album extends PhotoCollection implements Serializable {
	public static final String CLASS_NAME = "jp.calvanor.photolibrary.model.b.a";
	/**
	 * 0 for albums made by the two-argument constructor and 1 for the five-argument one; getCount
	 * and matches both read it.
	 */
	private int type = 0;
	private long id;
	private int count;
	private boolean flagged;
	private String name;
	private Date date;
	private List<PhotoItem> photos = new ArrayList<PhotoItem>();

	public Album(long id, String name) {
		this.id = id;
		this.name = name;
		// Albums created this way start flagged, so AlbumSet files them as enabled.
		this.flagged = true;
	}

	public Album(long id, String name, Date date, boolean hidden, int photoCount) {
		this.type = 1;
		this.id = id;
		this.name = name;
		this.date = date;
		this.flagged = hidden;
		this.count = photoCount;
	}

	public int getType() {
		return this.type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhotos(List<PhotoItem> photos) {
		this.photos = photos;
		// Only setPhotos refreshes the stored count; addPhoto leaves it as it was.
		this.count = photos.size();
	}

	public void addPhoto(PhotoItem item) {
		this.photos.add(item);
	}

	public boolean matches(Album album) {
		return (getId() == album.getId()) && (this.type == album.getType());
	}

	public int getCount() {
		// Type 0 counts the live list; type 1 returns the stored count, which after construction
		// changes only through setPhotos.
		if (this.type == 0) {
			return this.photos.size();
		}
		return this.count;
	}

	public String getName() {
		return this.name;
	}

	public long getId() {
		return this.id;
	}

	public PhotoItem getLastPhoto() {
		int size = this.photos.size();
		if (size > 0) {
			return this.photos.get(size - 1);
		}
		return null;
	}

	public Date getDate() {
		return this.date;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	@Override
	public List<PhotoItem> getPhotos() {
		return this.photos;
	}
}
