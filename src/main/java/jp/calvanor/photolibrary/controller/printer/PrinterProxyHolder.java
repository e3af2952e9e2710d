/*
 * Holds one proxy per mode and picks the slot on every call from PhotoController's app sharing
 * mode, so a mode change between setProxy and getProxy returns the other slot.
 */
package jp.calvanor.photolibrary.controller.printer;

import android.content.Context;

import jp.calvanor.photolibrary.controller.PhotoController;

public class PrinterProxyHolder {
	
	private PrinterProxy defaultProxy;
	private PrinterProxy alternateProxy;
	private Context context;

	private boolean shouldUseAlternate() {
		return PhotoController.getInstance(context).isAppSharingMode();
	}

	public PrinterProxy getProxy() {
		return shouldUseAlternate()? alternateProxy : defaultProxy;
	}

	/**
	 * Must be set before getProxy or setProxy, because both read the mode through it.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setProxy(PrinterProxy printerProxy) {
		if (shouldUseAlternate()) {
			alternateProxy = printerProxy;
		} else {
			defaultProxy = printerProxy;
		}
	}
	
}
