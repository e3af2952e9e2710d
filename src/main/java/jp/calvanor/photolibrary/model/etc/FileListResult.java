/*
 * Bundles the file and folder entries of a listing with an optional AppError, and hasError reports
 * whether one was given. Only the files list has a getter, while the folders list is exposed only
 * through its count.
 */
package jp.calvanor.photolibrary.model.etc;

import java.util.List;

import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.model.PhotoItem;

public class FileListResult {
    private List<PhotoItem> files;
    private List<PhotoItem> folders;
    private AppError error;

    /**
     * With no error given, the error is null and hasError returns false.
     */
    public FileListResult(List<PhotoItem> files, List<PhotoItem> folders) {
        this(files, folders, null);
    }

    public FileListResult(List<PhotoItem> files, List<PhotoItem> folders, AppError error) {
        this.files = files;
        this.folders = folders;
        this.error = error;
    }

    /**
     * Both counts call size directly, so they need non-null lists.
     */
    public int getFileCount() {
        return files.size();
    }

    public int getFolderCount() {
        return folders.size();
    }

    public List<PhotoItem> getFiles() {
        return files;
    }

    public AppError getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }
}
