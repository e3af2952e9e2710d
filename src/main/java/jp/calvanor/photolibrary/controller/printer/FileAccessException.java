/*
 * Checked exception with no message; PrinterManager maps it to status 6.
 */
package jp.calvanor.photolibrary.controller.printer;

public class FileAccessException extends Exception {
    public FileAccessException() {
        super();
    }
}
