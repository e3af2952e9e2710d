/*
 * Process-wide LRU cache of photo lists keyed by string; PhotoController uses date strings as
 * keys. getInstance replaces the stored context on every call and builds the cache on first use,
 * and resetCache drops every entry by building a fresh one.
 */
package jp.calvanor.photolibrary.controller.command;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import java.util.List;

import jp.calvanor.photolibrary.model.PhotoItem;

public class PhotoCache {
	private LruCache<String, List<PhotoItem>> lruCache;

	private static PhotoCache instance = new PhotoCache();
	private Context context;

	private PhotoCache() {}

	public static PhotoCache getInstance(Context context) {
		PhotoCache.instance.context = context;
		PhotoCache.instance.ensureCache();

		return PhotoCache.instance;
	}

	public List<PhotoItem> getCachedPhotos(String key) {
		return lruCache.get(key);
	}

	public void ensureCache() {
		if (lruCache == null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The budget is the memory class in megabytes times 1024*1024, in the units sizeOf
			// returns; a memory class of 64 gives 67,108,864 units.
			final int memoryClass = activityManager.getMemoryClass() * 1024 * 1024;
			lruCache = new LruCache<String, List<PhotoItem>>(memoryClass) {
				@Override
				protected int sizeOf(String key, List<PhotoItem> list) {
					// Each photo weighs 1024 units, so 10 photos weigh 10240, and an empty list
					// still weighs 102.
					int size = list.size();
					if (size == 0) {
						return 100 + 2;
					} else {
						return size * 1024;
					}
				}
			};
		}
	}

	public void cachePhotos(String key, List<PhotoItem> list) {
		lruCache.put(key, list);
	}

	public void resetCache() {
		lruCache = null;
		ensureCache();
	}

	public void removePhotos(String date) {
		List<PhotoItem> old = lruCache.remove(date);
		if (old == null) {
			Log.i("PhotoCache", "remove failed :" + date);
		}
	}
}
