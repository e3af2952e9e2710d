/*
 * Builds the printer API URLs for print and storage requests from the saved stub switch and the
 * printer IP, and records in a static flag which branch was taken.
 */
package jp.calvanor.photolibrary;

import android.content.Context;

import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.AppPreferences;

/**
 * Class to expose the urls included in the api requests.
 */
public class PrinterUrls {
    /**
     * Rewritten on each URL build: true when the stub preference was on.
     */
    public static boolean stubUrlActive;

    public static boolean verbose;


    public static String getPrintStoragePath(Context context) {
        return buildBaseUrl(context) + "/storage_print/";
    }

    public static String getStoragePath(Context context) {
        return buildBaseUrl(context) + "/storage/";
    }

    private static String buildBaseUrl(Context context) {
        final boolean isStubOn =
                AppPreferences.getInstance(context).getBoolean2("key_stub_on");
        final String printerIp = PrinterManager.getInstance(context).getPrinterIp();

        if (isStubOn) {
            stubUrlActive = true;
            return "TODO: INPUT STUB URL";
        } else {
            stubUrlActive = false;
            return "http://" + printerIp + "/remote_operation/v1";
        }
    }
}
