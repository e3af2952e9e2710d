/*
 * Fans a PhotoItem out to the registered PhotoListeners, on the main thread, through
 * UiThreadRunner.
 */
package jp.calvanor.photolibrary.controller.etc;

import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.etc.UiThreadRunner;
import jp.calvanor.photolibrary.model.PhotoItem;

public class PhotoEventDispatcher {

    /**
     * Duplicates are allowed: a listener added twice is called twice, and removeListener drops one
     * occurrence.
     */
    private List<PhotoListener> listeners = new ArrayList<>();

    public void addListener(PhotoListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners(final PhotoItem photo) {
        // The list is iterated when the posted Runnable runs, so listeners added or removed before
        // then change who is notified.
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PhotoListener listener : listeners) {
                    listener.onPhoto(photo);
                }
            }
        });
    }

    public void removeListener(PhotoListener listener) {
        listeners.remove(listener);
    }

    public interface PhotoListener {
        void onPhoto(PhotoItem photo);
    }
}
