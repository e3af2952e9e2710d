/*
 * Builds photo thumbnails and caches each one as a JPEG in external cache storage. Each source
 * path maps to a directory named by the path's hashCode, which holds one file named by the
 * source's last-modified time. The class extends File for that directory and overrides
 * lastModified and setLastModified to read and set that time. getThumbnail reuses the cached file
 * when the times match; otherwise it takes a thumbnail from MediaStore or decodes one itself,
 * rotates it by EXIF and writes it back.
 */
package jp.calvanor.photolibrary.etc;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.calvanor.photolibrary.controller.export.BitmapFetcher;

public class ThumbnailCache extends File {
	public interface CompletionCallback {
		void onCompleted();
	}

	static boolean useMediaStore = true;
	/**
	 * -1 until a file whose name is a valid timestamp is found or set; cacheFile is the file
	 * inside this directory that holds the JPEG.
	 */
	long	cacheTimestamp = -1;
	File 	cacheFile = null;

	public ThumbnailCache(String path) {
		super(path);
		if(exists()) {
			if(isDirectory()) {
				// Each plain file is taken in turn, so with more than one, the last one listed
				// wins. A name that is not a number changes cacheFile but keeps the previous
				// timestamp.
				for(File file : listFiles()) {
					if(file.isDirectory())
						continue;
					// found cache data
					cacheFile = file;
					try {
						cacheTimestamp = Long.parseLong(file.getName());
					} catch(NumberFormatException e) {
						Log.e("ThumbnailCache", e.getMessage());
					}
				}
			} else if(isFile()) {
				// remove unknown file
				delete();
			}
		}
	}

	/**
	 * Generate a thumbnail from an image file, and cache.
	 *
	 * @param resolver	Get a thumbnail from a MediaColumn.
	 */
	public static Bitmap getThumbnail(Context context, final String srcFilePath, ContentResolver resolver, long image_id)
		throws IOException {

		File srcFile = new File(srcFilePath);
		String cacheFilePath = new File(getCacheDirectory(context), String.valueOf(srcFilePath.hashCode())).toString();
		ThumbnailCache cache = new ThumbnailCache(cacheFilePath);
		Bitmap ret = null;
		try {
			if (cache.exists()) {
				// A hit needs the directory to exist and its stored time to equal the source
				// file's. If decoding the hit returns null, the code falls through and builds a
				// new thumbnail.
				if (cache.lastModified() == srcFile.lastModified()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					ret = BitmapFactory.decodeFile(cache.getCachePath(), options);	// load cache

					if(ret != null)
						return ret;
				} else {
					// The folder goes only once its old file has gone.
					if (cache.cacheFile != null)
						cache.cacheFile.delete();
					cache.delete(); // remove old cache
				}
			}
			if (useMediaStore) {
				// MediaStore
				ret = MediaStore.Images.Thumbnails.getThumbnail(
						resolver, image_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else {
				// Create Thumbnail
				ret = createScaledThumbnail(srcFilePath, 96);
			}

			// Rotate
			if(ret!=null) {
				ret = BitmapUtil.rotateByExif(ret, srcFilePath);
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		} catch(Exception e) {
			// Out-of-memory leaves ret null and skips caching. Other exceptions propagate only in
			// debuggable builds and are otherwise swallowed.
			if(CommonUtil.isDebuggable(context))
				throw e;
		}

		if(ret != null) {
			// Must come before getCachePath, because it names cacheFile after the source time and
			// getCachePath returns that name. When a hit decoded to null, the same name is reused
			// and the write overwrites the old file.
			cache.setLastModified(srcFile.lastModified());
			FileOutputStream fos = new FileOutputStream(cache.getCachePath());
			try {
				ret.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		}

		return ret;
	}

	private static Bitmap createScaledThumbnail(
			final String srcFilePath, int targetSize) {
		Bitmap ret = null;
		BitmapFactory.Options options;
		try {
			// imagefile info
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcFilePath, options);
			if ((options.outWidth == 0) || (options.outHeight == 0)) {
				return null;
			}

			// load file
			int sampling = Math.min(
					options.outWidth / targetSize,
					options.outHeight / targetSize);

			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = sampling;

			// Create Bitmap
			ret = BitmapFactory.decodeFile(srcFilePath, options);
			if(ret == null) {
				return null;
			}

			// center crop
			int cropSize = Math.min(ret.getWidth(), ret.getHeight());
			float scaling = (float) targetSize / cropSize;

			Matrix matrix = new Matrix();
			matrix.postScale(scaling, scaling);

			ret = Bitmap.createBitmap(
					ret,
					(ret.getWidth() - cropSize) / 2,
					(ret.getHeight() - cropSize) / 2,
					cropSize, cropSize,
					matrix, true);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void initialize(Context context) {
		ensureCacheDir(context);
		useMediaStore = AppPreferences.getInstance(context).getPreferences().getBoolean(
				"use_mediastore_thumbnail", true);
	}

	/** Delete cache asynchronously. */
	private static void clearCacheAsync(final Context context, final CompletionCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				File cacheDir = getCacheDirectory(context);
				if(cacheDir.exists())
					deleteRecursively(cacheDir);
				// clear cached bitmap;
				BitmapFetcher.clearCache();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				callback.onCompleted();
			}
		}.execute();
	}

	protected static void setUseMediaStore(Context context, boolean use) {
		AppPreferences.getInstance(context).putBoolean2("use_mediastore_thumbnail", use);
	}

	/** Set use or unuse MediaStore. */
	public static void configure(Context context, boolean use, CompletionCallback callback) {
		useMediaStore = use;
		setUseMediaStore(context, useMediaStore);
		clearCacheAsync(context, callback);
		ensureCacheDir(context);
	}

	/** @return true if use MediaStore. */
	public static boolean isUseMediaStore() {
		return useMediaStore;
	}

	/** Get cache existing dir. */
	static File getCacheDirectory(Context context) {
		if(context == null)
			return null;
		return new File(context.getExternalCacheDir(), "thumbnail");
	}

	/** Delete all files recursively. */
	private static void deleteRecursively(File fileOrDir) {
		if(!fileOrDir.exists())
			return;
		if(!fileOrDir.isDirectory()) {
			fileOrDir.delete();
			return;
		}
		// Children are removed depth-first, but the directory passed in is kept, so clearing
		// leaves an empty thumbnail folder.
		for(File file : fileOrDir.listFiles()) {
			if(file.isDirectory()) {
				deleteRecursively(file);
			}
			if(file.exists())
				file.delete();
		}
	}

	/** Create a thumbnail cache folder. */
	public static void ensureCacheDir(Context context) {
		File cacheDir = getCacheDirectory(context);
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Access to cached thumbnail file.
	 *
	 * @return cache file path.
	 */
	public String getCachePath() {
		// Creates this cache directory on demand; cacheFile must already be set, as
		// setLastModified does.
		if(!exists())
			mkdir();
		return cacheFile.getPath();
	}

	@Override
	public long lastModified() {
		return this.cacheTimestamp;
	}

	@Override
	public boolean setLastModified(long time) {
		// Removes the directory only if it is empty, then points cacheFile at a file named by the
		// new time. Nothing is written here, and it always reports success.
		delete();
		this.cacheTimestamp = time;
		cacheFile = new File(getPath(), String.valueOf(time));
		return true;
	}
}
