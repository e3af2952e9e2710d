/*
 * Splits albums into an enabled list and a disabled list by their flag at construction, then moves
 * them between the lists on request. After each move the receiving list is re-sorted by ascending
 * id. A current album can be stored alongside for callers to read back.
 */
package jp.calvanor.photolibrary.model.album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumSet {
	private Album current;
	private List<Album> enabled = new ArrayList<Album>();
	private List<Album> disabled = new ArrayList<Album>();

	public AlbumSet(List<Album> albums) {
		for (Album a : albums) {
			// A flag change made later does not move an album; only enable and disable move albums
			// between the lists.
			if (a.isFlagged()) {
				this.enabled.add(a);
			} else {
				this.disabled.add(a);
			}
		}
	}

	public List<Album> getEnabled() {
		return this.enabled;
	}

	public Album getEnabledAt(int position) {
		return this.enabled.get(position);
	}

	public void enable(Album album) {
		Album toRemove = null;
		for (Album a : this.disabled) {
			// A match needs the same id and the same type; if several albums match, the last one
			// found is removed.
			if (a.matches(album)) {
				toRemove = a;
			}
		}
		// When nothing matched, toRemove stays null, no album is removed, and the given album is
		// still added below.
		this.disabled.remove(toRemove);
		this.enabled.add(album);
		// Sorting by id keeps enabled in id order, e.g. ids 7, 2, 5 become 2, 5, 7.
		Collections.sort(this.enabled, new Comparator<Album>() {
			public int compare(Album lhs, Album rhs) {
				if (lhs.getId() < rhs.getId()) {
					return -1;
				}
				return lhs.getId() == rhs.getId() ? 0 : 1;
			}
		});
	}

	public List<Album> getDisabled() {
		return this.disabled;
	}

	public void replaceAlbum(Album album) {
		Album toRemove = null;
		for (Album a : getEnabled()) {
			// Unlike enable and disable, this matches on id alone and ignores type.
			if (a.getId() == album.getId()) {
				toRemove = a;
			}
		}
		if (toRemove != null) {
			// The new album takes the old one's index, so list order is kept; with no match
			// nothing changes.
			int position = getEnabled().indexOf(toRemove);
			getEnabled().remove(toRemove);
			getEnabled().add(position, album);
		}
	}

	public boolean isDisabledEmpty() {
		return getDisabled().size() == 0;
	}

	/**
	 * Mirrors enable: the matched album leaves enabled, the given one joins disabled, and disabled
	 * is re-sorted by ascending id.
	 */
	public void disable(Album album) {
		Album toRemove = null;
		for (Album a : this.enabled) {
			if (a.matches(album)) {
				toRemove = a;
			}
		}
		this.enabled.remove(toRemove);
		this.disabled.add(album);
		Collections.sort(this.disabled, new Comparator<Album>() {
			public int compare(Album lhs, Album rhs) {
				if (lhs.getId() < rhs.getId()) {
					return -1;
				}
				return lhs.getId() == rhs.getId() ? 0 : 1;
			}
		});
	}

	public int size() {
		return this.enabled.size() + this.disabled.size();
	}

	public void setCurrent(Album current) {
		this.current = current;
	}

	public Album getCurrent() {
		return this.current;
	}
}
