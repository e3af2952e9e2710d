/*
 * Saves the chosen printer as one comma-joined string in AppPreferences, and rebuilds an
 * EpsPrinter from that string each time a lookup needs it. updateCurPrinterString separately
 * caches an identifier from WiFiDirectPrinterListUtils. isSelectedPrinter compares that cached
 * identifier with a printer's ID, so it finds no match until the cache has been filled. A fixed
 * list of model names decides which printers are supported.
 */
package jp.calvanor.photolibrary.etc;

import android.app.Activity;
import android.content.Context;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsProtocol;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

public class SelectedPrinter {

	
	private static final String[] SUPPORTED_MODELS = new String[] {
			"EP-879A Series", 
			"EP-880A Series",
			"EP-881A Series",
			"EP-882A Series",
			"EP-982A3 Series"
	};

	/**
	 * Exact, case-sensitive match against the five listed names.
	 */
	public static boolean isSupportedModel(EpsPrinter printer) {
		String modelName = printer.getModelName();
		
		for (int i = 0; i < SUPPORTED_MODELS.length; i++) {
			if (modelName.equals(SUPPORTED_MODELS[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Null until updateCurPrinterString runs, and also null when no printer is saved. While it is
	 * null, isSelectedPrinter returns false for every printer.
	 */
	static String selectedPrinterString;

	public static String getSelectedModelName(Context context) {
        EpsPrinter printer = loadSelectedPrinter(context);
        if (printer != null) {
        	return printer.getModelName();
        }
        return null;
    }

	public static void updateCurPrinterString(Activity activity, String tag) {
		EpsPrinter printer = loadSelectedPrinter(activity);
		selectedPrinterString = printer == null ? null : WiFiDirectPrinterListUtils.getCurPrinterString(activity, printer.getPrinterID(), tag);
	}

	public static boolean isSelectedPrinter(Context context, EpsPrinter printer) {		
		if(selectedPrinterString == null)return false;
		return selectedPrinterString.equals(printer.getPrinterID());
	}

	public static EpsPrinter loadSelectedPrinter(Context context){
		String str = AppPreferences.getInstance(context).getString2("key_selected_printer");
		if(str == null)return null;
		// Fields are comma-separated in the order written by saveSelectedPrinter, which escapes
		// a comma inside a field as %2C and a % as %25.
		String[] parts = str.split(",");
		// Unescapes in the reverse order of saving. A literal "%2C" was saved as "%252C", which
		// contains no "%2C", so only the "%25" step applies and restores it.
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].replace("%2C", ",").replace("%25", "%");
		}
		// model, location, printer_id, SSID, MAC, manufacture, language, support_func, eps_protocol
		//  0       1            2       3     4       5           6            7          8
		
		String model = parts[0],
				location = parts[1],
				printer_id = parts[2],
				ssid = parts[3],
				mac = parts[4],
				manufacture = parts[5];
		// Numeric fields go through Integer.valueOf, so a non-number throws NumberFormatException.
		int support_func = Integer.valueOf(parts[7]);
		EpsProtocol eps_protocol = new EpsProtocol(Integer.valueOf(parts[8]));
		
		EpsPrinter ret = new EpsPrinter(support_func, 
				eps_protocol, manufacture, model, ssid, location, printer_id);
		ret.setLanguage(Integer.valueOf(parts[6]));
		ret.setMacAddress(mac);
		return ret;
	}
	
	public static void saveSelectedPrinter(Context context, EpsPrinter printer){	
		String[] parts = new String[]{
			printer.getModelName(),
			printer.getLocation(),
			printer.getPrinterID(),
			printer.getFriendlyName(), //SSID
			printer.getMacAddress(),
			printer.getManufacturerName(),
			String.valueOf(printer.getLanguage()),
			String.valueOf(printer.getSupportFuncs()),
			String.valueOf(printer.getEpsProtocol().getProtocol())
		};
		
		String str = "";
		for(String part : parts){
			// "%" must be escaped before ",", or the "%" in each new "%2C" would be escaped again;
			// "a,b" becomes "a%2Cb". String.valueOf stores a null field as the text "null".
			str += String.valueOf(part).replace("%", "%25").replace(",", "%2C") + ",";
		}
		// Removes the comma left after the last field.
		str = str.substring(0, str.length() - 1);
		AppPreferences.getInstance(context).putString2("key_selected_printer", str);
	}
}
