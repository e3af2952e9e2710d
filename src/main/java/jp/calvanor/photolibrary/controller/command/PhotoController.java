/*
 * Fetches listings from the web API and turns them into albums, photo items or path strings,
 * keeping sorted date listings in PhotoCache. getAlbums, getPhotos and listPaths page the same
 * way: they call getList with an offset equal to the number of items read so far, until the
 * reply's next field reads fin. loadPhotosByDate either takes a cached list into cachedPhotos,
 * which getPhotos then returns with no request, or records the date in cacheKey so a later sorted
 * getPhotos stores its result. startList and startAlbumList clear both fields.
 */
package jp.calvanor.photolibrary.controller.command;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoController {
	private WebApiClient webApi;
	private PhotoCache photoCache;

	private List<PhotoItem> cachedPhotos;
	private String cacheKey;

	/**
	 * @param context あプリケーションコンテキスト
	 */
	public PhotoController(Context context) {
		webApi = new WebApiClient(context);
		photoCache = PhotoCache.getInstance(context);
	}

	/**
	 * Drive 0 maps to usbh; every other value, negative ones included, maps to card.
	 */
	private String driveName(int drive) {
		String driveName = "card";
		if (drive == 0) {
			driveName = "usbh";
		}

		return driveName;
	}

	/**
	 * Reads the path of each entry in the reply's list array; a missing key fails the whole page
	 * as an ApiException.
	 */
	private List<String> parsePaths(ApiResponse response) throws ApiException {
		List<String> paths = new ArrayList<String>();

		try {
			JSONArray list = response.getJson().getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject drivePhoto = list.getJSONObject(i);
				String path = drivePhoto.getString("path");
				paths.add(path);
			}
		} catch (JSONException e) {
			throw new ApiException(e.getMessage());
		}

		return paths;
	}

	private void addPathsBatch(List<String> paths, boolean clear) throws ApiException {
		webApi.addPaths(paths, clear);
	}

	/**
	 * Paging stops only when next equals fin; any other value means more pages, and a missing next
	 * field throws.
	 */
	private boolean hasMorePages(ApiResponse response) throws ApiException {
		boolean hasMorePages = false;

		try {
			String status = response.getJson().getString("next");
			hasMorePages = !status.equals("fin");
		} catch (JSONException e) {
			throw new ApiException(e);
		}

		return hasMorePages;
	}

	private List<Album> parseAlbums(ApiResponse response) throws ApiException {
		List<Album> albums = new ArrayList<Album>();

		try {
			JSONArray list = response.getJson().getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject drivePhoto = list.getJSONObject(i);
				int id = drivePhoto.getInt("album-id");
				String name = drivePhoto.getString("name");

				// Dates use yyyy-MM-dd HH:mm:ss. An empty create-time leaves the date null, while
				// a malformed one fails the whole call with an ApiException.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
				String dateString = drivePhoto.getString("create-time");
				Date createTime = null;
				if (dateString != null && dateString.length() > 0) {
					createTime = dateFormat.parse(drivePhoto.getString("create-time"));
				}

				boolean used = drivePhoto.getBoolean("used");
				int num = drivePhoto.getInt("photo-num");
				Album album = new Album(id, name, createTime, used, num);
				albums.add(album);
			}
		} catch (JSONException | ParseException e) {
			throw new ApiException(e.getMessage());
		}

		return albums;
	}

	/**
	 * Unlike parseAlbums, a time that fails to parse is only logged and leaves the item's date
	 * null. Every item is built with 1 as its first argument.
	 */
	private List<PhotoItem> parsePhotos(ApiResponse response) throws ApiException {
		List<PhotoItem> photos = new ArrayList<PhotoItem>();

		try {
			JSONArray list = response.getJson().getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject drivePhoto = list.getJSONObject(i);
				String path = drivePhoto.getString("path");

				String timeString = drivePhoto.getString("time");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

				Date date = null;
				try {
					date = dateFormat.parse(timeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				PhotoItem photoItem = new PhotoItem(1, path);
				photoItem.setDate(date);
				photos.add(photoItem);
			}
		} catch (JSONException e) {
			throw new ApiException(e.getMessage());
		}

		return photos;
	}

	public List<Album> getAlbums() throws ApiException {
		List<Album> listAll = new ArrayList<Album>();

		boolean hasMorePages = true;
		int count = 0;
		while (hasMorePages) {
			ApiResponse response = webApi.getList(count);
			List<Album> albums = parseAlbums(response);
			listAll.addAll(albums);

			hasMorePages = hasMorePages(response);
			// count is the offset of the next page: after pages of 20 and 15 albums, the third
			// request asks for position 35.
			count += albums.size();
		}

		// Orders the collected albums by ascending id.
		Collections.sort(listAll, new Comparator<Album>() {
			@Override
			public int compare(Album lhs, Album rhs) {
				if (lhs.getId() > rhs.getId()) {
					return 1;
				} else {
					return -1;
				}
			}
		});

		return listAll;
	}

	public List<PhotoItem> getPhotos(final boolean sort) throws ApiException {
		// Returns the list set by loadPhotosByDate from PhotoCache, the same list the cache holds;
		// only sorted lists are cached, so it meets either sort flag.
		if (cachedPhotos != null) {
			return cachedPhotos;
		}

		List<PhotoItem> listAll = new ArrayList<PhotoItem>();

		boolean hasMorePages = true;
		int count = 0;
		while (hasMorePages) {
			ApiResponse response = webApi.getList(count);
			List<PhotoItem> photos = parsePhotos(response);
			listAll.addAll(photos);

			hasMorePages = hasMorePages(response);
			count += photos.size();
		}

		if (sort) {
			try {
				// A null date from parsePhotos (an unparsable time) sorts first.
				Collections.sort(listAll, new Comparator<PhotoItem>() {
					@Override
					public int compare(PhotoItem lhs, PhotoItem rhs) {
						if (lhs.getDate() == null || rhs.getDate() == null) {
							// With a null lhs date and a dated rhs this gives 0 - 1 = -1, so lhs
							// goes first; two null dates give 0.
							return (lhs.getDate() == null ? 0 : 1) - (rhs.getDate() == null ? 0 : 1);
						}
						return lhs.getDate().compareTo(rhs.getDate());
					}
				});
			} catch (IllegalArgumentException e) {
				// A failed sort is only logged; the list is still returned and, for a date
				// listing, cached.
				e.printStackTrace();
			}
		}
		// cacheKey is set only by a loadPhotosByDate that missed the cache, so only date listings
		// are cached, and only sorted ones.
		if (cacheKey != null && sort) {
			photoCache.cachePhotos(cacheKey, listAll);
		}

		return listAll;
	}

	/**
	 * first picks index 0 and otherwise the last item; with sort on, that is the earliest or
	 * latest date. An empty listing gives null.
	 */
	public PhotoItem getEdgePhoto(boolean first, boolean sort) throws ApiException {
		List<PhotoItem> photos = getPhotos(sort);
		if (photos.size() == 0) {
			return null;
		}
		return photos.get(first ? 0 : photos.size() - 1);
	}

	public void startList(int drive, String type) throws ApiException {
		String driveName = driveName(drive);
		// With both fields cleared, the next getPhotos fetches from the server and does not cache,
		// since no date key is set.
		cacheKey = null;
		cachedPhotos = null;
		webApi.startList(driveName, type);
	}

	public void startAlbumList(int drive, String type, long albumId) throws ApiException {
		String driveName = driveName(drive);
		cacheKey = null;
		cachedPhotos = null;
		webApi.startAlbumList(driveName, type, albumId);
	}

	public void loadPhotosByDate(int drive, String type, String date) throws ApiException {
		// On a hit, the selection of every cached item is cleared and no request is sent. The same
		// list object held by the cache is what getPhotos later returns.
		cachedPhotos = photoCache.getCachedPhotos(date);
		if (cachedPhotos != null) {
			for (PhotoItem photo : cachedPhotos) {
				photo.setSelected(false, false);
			}
			return;
		}
		// Stays set until another listing is started, so only this date's listing is stored under it.
		cacheKey = date;
		webApi.startDateList(driveName(drive), type, date);
	}

	/**
	 * 一括登録
	 *
	 * @param paths
	 * @param init
	 * @throws ApiException
	 */
	public void addPathsInBatches(List<String> paths, boolean init) throws ApiException {
		// More than 200 paths are refused before any request is sent. Otherwise they go out in
		// requests of at most 10, so 25 paths become 10, 10 and 5.
		if (paths.size() > 200) {
			throw new ApiException("limit_over");
		}

		if (paths.size() > 10) {
			List<String> batch = paths.subList(0, 10);
			List<String> rest = paths.subList(10, paths.size());
			addPathsBatch(batch, init);
			// Only the first batch passes init; later batches send false, so init applies once per
			// call.
			addPathsInBatches(rest, false);
		} else {
			addPathsBatch(paths, init);
		}
	}

	public List<String> listPaths(int drive, String type) throws ApiException {
		// Starts an unfiltered listing, which also clears the date cache fields, then pages it
		// like getPhotos but keeps only the paths.
		startList(drive, type);

		List<String> listAll = new ArrayList<String>();

		boolean hasMorePages = true;
		int count = 0;
		while (hasMorePages) {
			ApiResponse response = webApi.getList(count);
			List<String> paths = parsePaths(response);
			listAll.addAll(paths);

			hasMorePages = hasMorePages(response);
			count += paths.size();
		}

		return listAll;
	}

	/**
	 * 指定された日付の写真の枚数を返す
	 *
	 * @param date
	 * @return
	 * @throws ApiException
	 */
	public int countPhotos(int drive, String date) throws ApiException {
		loadPhotosByDate(drive, "date", date);
		// Passing false means a freshly fetched list is never stored, so a date that is not yet
		// cached is counted from the server each time, and a cached date is counted from the
		// cache.
		List<PhotoItem> list = getPhotos(false);

		return list.size();
	}
}
