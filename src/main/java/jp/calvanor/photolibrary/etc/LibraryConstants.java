/*
 * Holds fixed strings for building a redirect query, where each parameter prefix carries its own
 * "&" or "=". Also holds two lookups: a test for two printer status codes, and a choice of help
 * page based on the saved printer's model name.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.util.Log;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public class LibraryConstants {
	public static String driverTag = "iprt";
	public static String appName = "PhotoLibrary";
	public static String redirectBaseUrl = "http://go.vendor.example/redirect.aspx?";
	public static String languageParam = "LG2=";
	public static String countryParam = "&CN2=";
	public static String ctcParam = "&CTC=";
	public static String productParam = "&PRD=";
	public static String ardApiName = "ARDAPI";
	public static String osVersionParam = "&OSV=";
	public static String driverVersion = "1.0.";
	public static String attributeParam = "&OATR=";
	public static String space = " ";
	public static String underscore = "_";
	
	/**
	 * Returns true only for 10000 and 10001. Every other code, including 0 and negative values,
	 * counts as no printer error.
	 */
	public static boolean isPrinterError(int code)
	{
		if( code == 10000 ||
			code == 10001 )
		{
			return true;
		}
		return false;
	}
	
    /**
     * Reads the printer saved by SelectedPrinter. If none is saved, or its model is not listed,
     * the common page is returned; an unlisted model also logs its name. Three of the models share
     * the third page.
     */
    public static String getGuidePageUrl(Context context)
    {
        EpsPrinter printer = SelectedPrinter.loadSelectedPrinter(context);
        if (printer == null) {
            return "http://support.vendor.example/setupnavi/photolib/common.html";
        }
        
        String prn = printer.getModelName();
        switch (prn) {
        case "EP-879A Series":
            return "http://support.vendor.example/setupnavi/photolib/photolib1.html";
        case "EP-880A Series":
            return "http://support.vendor.example/setupnavi/photolib/photolib2.html";
        case "EP-881A Series":
        case "EP-882A Series":
        case "EP-982A3 Series":
            return "http://support.vendor.example/setupnavi/photolib/photolib3.html";
        default:
            Log.e("MyConstants", "getGuidePageUrl: Invalid Printer Name: " + prn);
            return "http://support.vendor.example/setupnavi/photolib/common.html";
        }
    }
}
