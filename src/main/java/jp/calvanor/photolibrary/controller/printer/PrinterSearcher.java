/*
 * Singleton that drives the printer driver's search and probe calls and receives its callbacks as
 * the search listener. User searches run through startSearch and stopSearch, and finds reach a
 * PrinterSearchListener while state is SEARCH. startMonitoring probes the saved printer once,
 * synchronously. After that a Timer probes again every 60 s after success, or 1 s after failure.
 * Results go to the monitoring context, as a PrinterStateListener, on the main thread. init must
 * run first, because the search and probe paths use the manager it creates.
 */
package jp.calvanor.photolibrary.controller.printer;

import android.content.Context;
import android.util.Log;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.epson.isv.eprinterdriver.Ctrl.ISearchPrinterListener;

import java.util.Timer;
import java.util.TimerTask;

import jp.calvanor.photolibrary.AppConfig;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.etc.AppPreferences;
import jp.calvanor.photolibrary.etc.SelectedPrinter;
import jp.calvanor.photolibrary.etc.UiThreadRunner;

public class PrinterSearcher implements ISearchPrinterListener {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static PrinterSearcher INSTANCE = new PrinterSearcher();

	private Context context;
	private EPrintManager printManager;
	private PrinterSearchListener searchListener;

	// printer state
	private EpsPrinter printer;
	/**
	 * Takes NO_PRINTER, SEARCH or CONNECTED; DISCONNECTED is only ever passed as a notification
	 * code.
	 */
	private int state = NO_PRINTER;
	private boolean started;
	private Timer timer;
	private PrinterStateListener stateListener;
	/**
	 * Cleared before each probe, and set when the monitored printer is found while CONNECTED.
	 * onSearchFinished then reports a change instead of unavailability.
	 */
	private boolean sameAsPrevious;
	/**
	 * このプリンタとのprobeが成功した後、connectedを通知したかどうか
	 */
	private boolean notified;
	/**
	 * True between the driver's search-begin and search-finished callbacks; startSearch uses it to
	 * avoid issuing a second findPrinter.
	 */
	private boolean searching;

	// リスナーへの通知コードをこのように:
	private final static int NO_PRINTER = 0;
	private final static int CONNECTED = 1;
	private final static int SEARCH = 2;
	private final static int DISCONNECTED = 3;

	public static interface PrinterSearchListener {
		void onSearchStart();
		void onPrinterFound(EpsPrinter printer);
		void onSearchEnd();
	}

	public static interface PrinterStateListener {
		void onNoPrinter();
		void onPrinterConnected(EpsPrinter printer);
		void onPrinterChanged(EpsPrinter printer);
		void onPrinterUnavailable(EpsPrinter printer);
	}

	private PrinterSearcher() {
	}

	public static PrinterSearcher getInstance() {
		return INSTANCE;
	}

	// --------------------------------------------
	// scan printer
	// --------------------------------------------

	public void init(Context context) {
		// A second call returns here, so the library is initialised and the listener registered
		// only once.
		if (printManager != null) {
			return;
		}
		// The app's native library directory as the system installed it; init only runs once,
		// while printManager is still null.
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		printManager = EPrintManager.instance();
		printManager.initEscprLib(context, libDir, "libeprinterdriver.so");
		printManager.addSearchListener(this);
	}

	/**
	 * プリンタを設定します。
	 */
	public void savePrinter(Context context, EpsPrinter printer) {
		// Clears notified when the new printer's MAC differs, so the next CONNECTED notification
		// reaches the listener again. It then stores the location under key_ip_printer and saves
		// the printer as selected.
		PrintFunctionManager.getInstance(context).reset();

		final EpsPrinter oldPrinter = SelectedPrinter.loadSelectedPrinter(context);
		if (oldPrinter != null) {
			if (!oldPrinter.getMacAddress().equals(printer.getMacAddress())) {
				notified = false;
			}
		}

		AppPreferences.getInstance(context).putString2("key_ip_printer", printer.getLocation());

		SelectedPrinter.saveSelectedPrinter(context, printer);
	}

	/**
	 * probeを少し待って再度実行します。
	 */
	private void scheduleCheck() {
		// A new Timer replaces the old one because a cancelled java.util.Timer cannot schedule
		// again. The cancel also drops any pending 60 s probe.
		if (!started) {
			return;
		}
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkPrinterStatus();
			}
		}, 1000);
	}

	public void startSearch(PrinterSearchListener searchListener) {
		if(printManager == null){
			Log.e("PrinterSearcher", "findPrinter: EPrintManager isn't initialized.");
			return;
		}
		// The listener is replaced even when a search is already running, so that search's later
		// callbacks go to this caller.
		this.searchListener = searchListener;

		if(!searching){
			// 探索中でない時のみ検索を開始します。
			printManager.findPrinter(60);
			state = SEARCH;
		}
	}


	public void stopSearch() {
		if(printManager == null){
			return;
		}

		// Clearing the listener and setting NO_PRINTER also keeps onSearchFinished from restarting
		// the search.
		printManager.cancelFindPrinter();
		searchListener = null;
		state = NO_PRINTER;
	}

	@Override
	public void onFindPrinter(final EpsPrinter foundPrinter) {
		// During a user search every find is forwarded; in other states only the monitored
		// printer's own entry is used.
		if (state == SEARCH) {
			if(searchListener != null){
				searchListener.onPrinterFound(foundPrinter);
			}
		} else if (state == CONNECTED && printer.getMacAddress().equals(foundPrinter.getMacAddress())){
			// While connected, only the monitored printer's own entry (same MAC) is taken; with a
			// new location it is saved, so later probes reach the new address.
			sameAsPrevious = true;
			boolean doUpdate = !printer.getLocation().equals(foundPrinter.getLocation());

			if(doUpdate){
				savePrinter(context, foundPrinter);
			}
			printer = foundPrinter;
		}
	}

	@Override
	public void onSearchBegin() {
		searching = true;
		if(state == SEARCH){
			if(searchListener != null) searchListener.onSearchStart();
		}
	}

	@Override
	public void onSearchFinished(int err) {
		// In CONNECTED, a refind of the monitored printer reports onPrinterChanged, error 262145
		// reports nothing, and any other outcome reports unavailability and schedules a probe. In
		// NO_PRINTER with a listener still set, the search restarts; otherwise the search listener
		// gets onSearchEnd.
		searching = false;
		if (state == CONNECTED) {

			int notify;
			if (sameAsPrevious) {
				// 同じプリンタをつなぎなおしたので、そのまま
				notify = SEARCH;
			} else if (err == 262145) {
				return;
			} else {
				notify = DISCONNECTED;
			}
			notifyListener(notify);

		} else if (state == NO_PRINTER && searchListener != null) {
			startSearch(searchListener);

		} else {
			if(searchListener != null){
				searchListener.onSearchEnd();
			}
		}
	}

	private void notifyListener(final int code) {
		if (stateListener == null) {
			return;
		}
		// The runnable reads stateListener and printer when it runs on the main thread, not when
		// it is posted.
		UiThreadRunner.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				switch (code) {
				case NO_PRINTER:
					stateListener.onNoPrinter();
					break;

				case CONNECTED:
					// Reported once per selected printer; savePrinter clears the flag when the MAC
					// changes.
					if (!notified) {
						stateListener.onPrinterConnected(printer);
						notified = true;
					}
					break;

				case SEARCH: // 検索でヒット
					stateListener.onPrinterChanged(printer);
					break;

				case DISCONNECTED:
					stateListener.onPrinterUnavailable(printer);
					scheduleCheck();
					break;
				}
			}
		});
	}

	public void startMonitoring(Context context) {
		// The context is saved on every call, even while monitoring already runs. It must
		// implement PrinterStateListener, or the cast throws.
		this.context = context;
		if (started) {
			return;
		}

		started = true;
		timer = new Timer();
		stateListener = (PrinterStateListener) context;
		printer = loadSavedPrinter(context);

		if (printer == null) {
			notifyListener(NO_PRINTER);

		// printer != null
		} else {
			checkPrinterStatus();
			// Posted after a synchronous probe: CONNECTED when it succeeded, else unavailable.
			notifyListener(state == CONNECTED ? CONNECTED : DISCONNECTED);
		}
	}

	public void stopMonitoring() {
		// Resetting started makes later probe results stop rescheduling, and timer.cancel drops
		// any probe still pending.
		started = false;

		if (printManager != null) {
			printManager.cancelFindPrinter();
		}

		if (timer != null) {
			timer.cancel();
		}

		state = NO_PRINTER;
	}

	/**
	 * プリンタを probe() します。
	 */
	private void checkPrinterStatus() {
		// A result of 0 schedules the next probe in 60 s; any other result retries after 1 s.
		sameAsPrevious = false;
		final String modelName = printer.getModelName();
		final String macAddress = printer.getMacAddress();

		final int result = printManager.probePrinter(modelName, macAddress, 60);
		if (result != 0) {
			// scheduleCheck retries only while monitoring.
			scheduleCheck();
		} else {
			// A user-started search keeps its state, so its finds still reach the search listener.
			if (state != SEARCH) {
				state = CONNECTED;
			}

			if (started) {
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						checkPrinterStatus();
					}
				}, 60 * 1000);
			}
		}
	}

	public boolean isSupported(EpsPrinter printer) {
		// Reads preferences through the context saved by startMonitoring. The stub preference only
		// counts when AppConfig.STUB_SUPPORTED is true.
		boolean stubOn = AppPreferences.getInstance(context).getBoolean2("key_stub_on");
		if (AppConfig.STUB_SUPPORTED && stubOn) {
			return true;
		}
		return SelectedPrinter.isSupportedModel(printer);
	}

	public EpsPrinter loadSavedPrinter(Context context) {
		return SelectedPrinter.loadSelectedPrinter(context);
	}

	public boolean isPrinterSaved(Context context, EpsPrinter printer) {
		return SelectedPrinter.isSelectedPrinter(context, printer);
	}
}
