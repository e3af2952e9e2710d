/*
 * Reads EXIF capture dates and file sizes for PhotoItems. readExifInfo writes the date and size
 * into the item, while getExifDate only returns the date. loadPhotoCollection runs readExifInfo
 * over a list and wraps that same list in a SelectedPhotoCollection.
 */
package jp.calvanor.photolibrary.controller.export;

import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;

public class ExifUtils {

    public static SelectedPhotoCollection loadPhotoCollection(List<PhotoItem> activePhotos) {

        // Items are updated in place, so the caller's list sees the new dates and sizes.
        for (PhotoItem photo : activePhotos) {
            readExifInfo(photo);
        }

        return new SelectedPhotoCollection(activePhotos);
    }

    public static void readExifInfo(PhotoItem item) {
        try {
            ExifInterface exif = new ExifInterface(item.getPath());
            String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
            // TAG_DATETIME is preferred; the digitized time is tried only as a fallback, and only
            // on API 23 (M) and later.
            if (dateStr == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            }
            if (dateStr != null) {
                // EXIF dates put colons between year, month and day, so the pattern uses colons in
                // the date part as well as the time. The fixed locale keeps parsing independent of
                // the device locale.
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.JAPAN);
                item.setDate(format.parse(dateStr));
            }
            // The size is set only after the date step succeeds or is skipped. A ParseException,
            // or an IOException from opening the file, leaves the size unset.
            if (item.getPath() != null) {
                File file = new File(item.getPath());
                item.setFileSize(file.length());
            }
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for non-device photos, when neither date tag exists, or when reading or parsing
     * fails; it never changes the item.
     */
    public static Date getExifDate(PhotoItem item) {
        // only photos stored on the device (type 0) carry readable EXIF data
        if (item.getType() != 0) {
            Log.e("PhotoUtil", "getExifDate: Type must be DEVICE");
            return null;
        }
        Date date = null;
        try {
            ExifInterface exif = new ExifInterface(item.getPath());
            String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateStr == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            }
            if (dateStr != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.JAPAN);
                date = format.parse(dateStr);
            }
        } catch (IOException | ParseException e) {
            Log.e("PhotoUtil", "getExifDate: " + e.getMessage());
            e.printStackTrace();
        }
        return date;
    }

}
