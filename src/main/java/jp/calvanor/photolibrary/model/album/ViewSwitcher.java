/*
 * Keeps two sets of calendar and album state and picks one on every get and set by asking
 * PhotoController whether app sharing mode is on. Values stored in one mode are seen only while
 * that mode is active, so after a switch the getters return the other pair, which is null if it
 * was never set.
 */
package jp.calvanor.photolibrary.model.album;

import android.content.Context;

import jp.calvanor.photolibrary.controller.PhotoController;

public class ViewSwitcher {
	private Context context;
	private CalendarCollection calendarPrimary;
	private CalendarCollection calendarSecondary;
	private AlbumSet albumPrimary;
	private AlbumSet albumSecondary;

	private boolean usesSecondaryMode() {
		// The mode is looked up fresh on each call and not cached.
		return PhotoController.getInstance(this.context).isAppSharingMode();
	}

	public CalendarCollection getCalendar() {
		if (usesSecondaryMode()) {
			return this.calendarSecondary;
		}
		return this.calendarPrimary;
	}

	public void setAlbums(AlbumSet albums) {
		if (usesSecondaryMode()) {
			this.albumSecondary = albums;
		} else {
			this.albumPrimary = albums;
		}
	}

	public void setCalendar(CalendarCollection calendar) {
		if (usesSecondaryMode()) {
			this.calendarSecondary = calendar;
		} else {
			this.calendarPrimary = calendar;
		}
	}

	public AlbumSet getAlbums() {
		if (usesSecondaryMode()) {
			return this.albumSecondary;
		}
		return this.albumPrimary;
	}
}
