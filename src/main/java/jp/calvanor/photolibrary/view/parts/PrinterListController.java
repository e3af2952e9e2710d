package jp.calvanor.photolibrary.view.parts;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

import jp.calvanor.photolibrary.view.activity.PrinterSelectionActivity;

/**
 * Adapts the untyped callbacks of the Wi-Fi Direct printer list to PrinterAdapter. Each Object
 * passed in must be an EpsPrinter, or the cast throws ClassCastException.
 */
public class PrinterListController implements WiFiDirectPrinterListUtils.ListController {

	PrinterSelectionActivity.PrinterAdapter printerListener;
	public PrinterListController(PrinterSelectionActivity.PrinterAdapter ad){
		printerListener = ad;
	}

	@Override
	public void addPrinter(Object x, int idx) {

		EpsPrinter localPrinter = (EpsPrinter)x;
		printerListener.addPrinter(localPrinter);
	}

	@Override
	public void replacePrinter(int pdx, Object x, int idx) {

		EpsPrinter localPrinter = (EpsPrinter)x;
		printerListener.setPrinter(pdx,localPrinter);
	}

}
