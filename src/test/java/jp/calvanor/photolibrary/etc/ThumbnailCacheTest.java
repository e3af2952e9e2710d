/*
 * Checks that ThumbnailCache, when it makes thumbnails itself rather than taking them from the
 * media store, keeps only the thumbnail for a photo's current modification time. The cache keeps
 * one folder per photo, named by the hash of the photo's path, and one entry in it named by the
 * modification time.
 */
package jp.calvanor.photolibrary.etc;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.calvanor.photolibrary.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {
    @After
    public void tearDown() {
        // Later tests start with the media store's thumbnails, as the app does.
        ThumbnailCache.useMediaStore = true;
    }

    @Test
    public void aChangedPhotosThumbnailReplacesTheOldOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // PrinterStandIn.taken writes a photo carrying the given taken time and returns its file.
        File photo = PrinterStandIn.taken(new File(context.getExternalFilesDir(null), "DCIM/a.jpg"), "2023:04:07 12:00:00");
        // Thumbnails made by the app rather than the media store.
        ThumbnailCache.setUseMediaStore(context, false);
        ThumbnailCache.initialize(context);
        // The first call caches a thumbnail under the original modification time.
        ThumbnailCache.getThumbnail(context, photo.getPath(), context.getContentResolver(), photo.lastModified());

        // The photo is moved one minute (60000 ms) later, so the next call sees a changed photo.
        photo.setLastModified(photo.lastModified() + 60000);
        ThumbnailCache.getThumbnail(context, photo.getPath(), context.getContentResolver(), photo.lastModified());

        File cached = new File(ThumbnailCache.getCacheDirectory(context), String.valueOf(photo.getPath().hashCode()));
        // Only the entry for the new time is left; the older one was removed.
        assertArrayEquals(new String[] {String.valueOf(photo.lastModified())}, cached.list());
    }
}
