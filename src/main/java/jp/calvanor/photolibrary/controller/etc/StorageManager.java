/*
 * Static helpers for device-side storage: free space on external storage, a private caches folder
 * under the app's files dir, recursive deletion and JPEG writing. attachCachePath fixes the static
 * cachePath once, and getCachePath builds on it, so attachCachePath must run before getCachePath
 * or deleteCache. getCachePath mirrors a printer path inside that folder and creates the parent
 * folders as it goes, so printer thumbnails can be cached on the device. Failures are logged
 * rather than thrown; only saveBitmapAsJpeg and getExternalAvailableSize report them to the
 * caller.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import jp.calvanor.photolibrary.etc.PathUtils;

public class StorageManager {
    private static final String TAG = "StorageManager";

    /**
     * Assigned only in attachCachePath and never reset, so it is null until then; the value ends
     * with a trailing "/caches/".
     */
    private static String cachePath;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getExternalAvailableSize() {
        // -1 marks unmounted storage, so callers can tell it apart from a real zero.
        if (!isExternalStorageMounted()) {
            return -1;
        }

        File ext = Environment.getExternalStorageDirectory();
		StatFs fs = new StatFs(ext.getPath());
		long count = 0;
		long size = 0;

        // API 18 added the long getters, and older releases only have the int ones. Either way
        // bytes = free blocks × block size, e.g. 1000 × 4096 = 4,096,000.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            count = fs.getAvailableBlocksLong();
            size = fs.getBlockSizeLong();
        } else {
            //noinspection deprecation
            count = fs.getAvailableBlocks();
            //noinspection deprecation
            size = fs.getBlockSize();
        }
		
		return count * size;
	}

    public static void attachCachePath(Context context) {
        if (cachePath == null) {
            cachePath = context.getFilesDir().getPath() + "/caches/";
            File cacheDirectory = new File(cachePath);
            // mkdir creates only the last level, which is enough because Android creates the files
            // dir itself. On failure the error is logged but cachePath stays set, so later calls
            // don't retry.
            if (!cacheDirectory.exists() && !cacheDirectory.mkdir()) {
                Log.e(TAG, "attachCachePath: cacheDirectory.mkdir() failed. path:" + cachePath);
            }
        }
    }

    public static void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            for (File child :file.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "deleteRecursive: can't delete :" + file.getPath());
        }
    }

    public static void createDeviceDestinationIfNeeded(String path) {
        File file = new File(path);
        // mkdir, not mkdirs: if a parent is missing this fails and only logs.
        if (!file.exists() && !file.mkdir()) {
            Log.e(TAG, "createDeviceDestinationIfNeeded: mkdir() failed.");
        }
    }

    /**
     * Writes at JPEG quality 100; returns false on any exception or when the bitmap cannot be
     * compressed.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String destinationPath) {
        // try-with-resources closes the stream on every exit, including the early false return.
        try (FileOutputStream outputStream = new FileOutputStream(new File(destinationPath))) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void clearCache(Context context) {
        // Rebuilds the same path as attachCachePath from the context instead of reading the field.
        // Only the folder's contents are deleted; the caches folder itself stays.
        String path = context.getFilesDir().getPath() + "/caches/";
        File[] children = new File(path).listFiles();
        for (File file : children) {
            deleteRecursive(file);
        }
    }

    public static void deleteCache(String printerPath) {
        // getCachePath also creates the parent folders as a side effect.
        String cachePath = getCachePath(printerPath);

        // File.delete removes only a file or an empty directory. A non-empty one stays, and only
        // an info-level line is logged.
        if (!new File(cachePath).delete()) {
            Log.i(TAG, "deleteCache failed. printerPath:" + printerPath + " cachePath:" + cachePath);
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // キャッシュ内のパスは区切り文字を揃えてからディレクトリを作成する。
    public static String getCachePath(String printerPath) {
        // Separator index 1 is used for printer paths and 0 for device paths. The parent segments
        // are converted from one to the other before being appended to cachePath.
        int from = 1;
        int to = 0;

        String parentDirDevice = cachePath
                + PathUtils.getSeparator(to)
                + PathUtils.getParentPath(printerPath, from).replace(PathUtils.getSeparator(from), PathUtils.getSeparator(to));

        File file = new File(parentDirDevice);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(TAG, "getCachePath: dir.mkdirs() failed.");
            }
        }

        // The last segment is joined to the created folder, so the returned path names a file
        // inside it rather than the folder.
        return PathUtils.joinPath(to, parentDirDevice, PathUtils.getLastSegment(printerPath, from));
    }

}
