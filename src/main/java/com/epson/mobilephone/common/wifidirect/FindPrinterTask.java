package com.epson.mobilephone.common.wifidirect;

import android.os.AsyncTask;
import android.os.Handler;

class FindPrinterTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "FindPrinterTask";
	escprLib mEscprLib = new escprLib();
	int timeout;
	int idFound;
	int idNotFound;
	Handler handler = null;
	boolean canceled = false;

	FindPrinterTask(Handler hl, int timeout, int idFound, int idNotFound) {
		handler = hl;
		this.timeout = timeout;
		this.idFound = idFound;
		this.idNotFound = idNotFound;
	}

	public void cancel() {
		mEscprLib.setSearchStt(false);
		mEscprLib.epsWrapperCancelFindPrinter();
		canceled = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = true;
		// The same value EPS_PROTOCOL_NET must be passed to the find call below so both target the
		// same driver setup.
		int iResult = mEscprLib.epsWrapperInitDriver(escprLib.EPS_PROTOCOL_NET);
		// Init returning EPS_ERR_LIB_INTIALIZED is treated like success and the search still runs;
		// any other failure skips straight to returning true.
		if (iResult == escprLib.EPS_ERR_NONE || iResult == escprLib.EPS_ERR_LIB_INTIALIZED) { // -1050...エラーは無視
			EPLog.d(TAG, "epsWrapperFindPrinter start");
			iResult = mEscprLib.epsWrapperFindPrinter(escprLib.EPS_PROTOCOL_NET, timeout);
			// A find result of EPS_ERR_NONE or EPS_FIND_CANCELED counts as a printer found; every
			// other code leaves result true.
			if (iResult == escprLib.EPS_ERR_NONE || iResult == escprLib.EPS_FIND_CANCELED) {
				result = false;
			}
			// Release runs only when init was accepted, so each accepted init is paired with
			// exactly one release.
			mEscprLib.epsWrapperReleaseDriver();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The "not found" message is sent whenever the task was not cancelled, even when a printer
		// was found; after cancel it is sent only when result is true.
		if (result || canceled == false) {
			EPLog.d(TAG, "epsWrapperFindPrinter = EPS_ERR_PRINTER_NOT_FOUND");
			handler.sendEmptyMessage(idNotFound);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The handler and found id are given to the library before the search starts, since found
		// printers are reported through that handler.
		mEscprLib.setHanlder(handler,idFound);
		mEscprLib.setSearchStt(true);
	}
}
