/*
 * Relays printer discovery updates from WiFiDirectPrinterListUtils into the printer list adapter,
 * casting each printer to EpsPrinter.
 */
package jp.calvanor.photolibrary.view.parts;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

import jp.calvanor.photolibrary.view.activity.PrinterSelectionActivity;

public class PrinterListController implements WiFiDirectPrinterListUtils.ListController {

	PrinterSelectionActivity.PrinterAdapter adapter;
	public PrinterListController(PrinterSelectionActivity.PrinterAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void addPrinter(Object printer, int insertIndex) {

		// insertIndex is not passed on, and an object that is not an EpsPrinter throws
		// ClassCastException.
		adapter.addPrinter((EpsPrinter)printer);
	}

	@Override
	public void replacePrinter(int index, Object printer, int insertIndex) {

		adapter.setPrinter(index,(EpsPrinter)printer);
	}

}
