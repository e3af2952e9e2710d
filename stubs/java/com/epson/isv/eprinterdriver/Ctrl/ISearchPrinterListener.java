/*
 * Stand-in for the printer driver SDK's search listener (com.epson.isv.eprinterdriver.Ctrl.ISearchPrinterListener).
 * Callbacks that EPrintManager.findPrinter calls from its background thread. Talks to no printer.
 */
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public interface ISearchPrinterListener {

    void onSearchBegin();

    void onFindPrinter(EpsPrinter printer);

    void onSearchFinished(int code);
}
