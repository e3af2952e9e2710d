/*
 * Checked exception carrying a message, such as the "connection_error" key PrinterManager throws.
 */
package jp.calvanor.photolibrary.controller.printer;

public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
