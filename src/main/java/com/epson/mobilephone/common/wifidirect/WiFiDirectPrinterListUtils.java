/*
 * Merges printers reported by separate searches (USB, local network, Wi-Fi Direct or SimpleAP)
 * into one UI list so the same device is not shown twice. Each addPrinter call classifies the id
 * with getType, compares the MAC with the entries in innerPrinterList from earlier calls, and then
 * adds through ListController, replaces an existing UI item, or drops the printer. UI items are
 * found again by calling indexOf with the stored printer object, so the two lists must hold the
 * same objects. clearPrinterInfoList empties the inner list and recomputes p2pPrinterMacAddr; the
 * constructor calls it too.
 */
package com.epson.mobilephone.common.wifidirect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.AbstractList;
import java.util.ArrayList;

public class WiFiDirectPrinterListUtils {
	private static final String TAG = "WiFiDirectPrinterListUtils";

	/**
	 * Context
	 */
	private Context mAppContext = null;

	/**
	 * ListControllerインターフェース
	 */
	private ListController listController = null;

	/**
	 * WiFiControl
	 */
	private WiFiControl wiFiControl = null;

	/**
	 * 内部保持プリンタリスト
	 */
	private ArrayList<PrinterInfo> innerPrinterList = null;

	/**
	 * UIのプリンタリスト
	 */
	private AbstractList<Object> uiPrinterList = null;

	/**
	 * 現在の接続情報
	 */
	private String curConnectInfo = null;

	/**
	 * WifiP2pUtilsのPrinterMacAddress
	 */
	private String p2pPrinterMacAddr = null;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param list リスト
	 * @param listController リストコントローラ
	 * @param curConnectionInfo 現在の接続情報
	 */
	public WiFiDirectPrinterListUtils(Context context, AbstractList<Object> list, ListController listController, String curConnectionInfo) {
		// Only the application context is kept; the WiFiControl, WifiP2pUtils and MacAddrFilter
		// singletons receive it.
		mAppContext = context.getApplicationContext();
		this.wiFiControl = WiFiControl.getInstance(mAppContext);
		this.innerPrinterList = new ArrayList<PrinterInfo>();
		this.uiPrinterList = list;
		this.listController = listController;
		this.curConnectInfo = curConnectionInfo;
		clearPrinterInfoList();
	}

	/**
	 * ListControllerインターフェース。
	 * プリンタのリストを制御するListControllerを使用するのは、WiFiDirectPrinterListUtilsのみとする。
	 */
	public interface ListController {
		/**
		 * insertIndex is passed through unchanged from addPrinter; for replacePrinter, index is
		 * the position in the UI list of the item being replaced.
		 */
		void addPrinter(Object printer, int insertIndex);
		void replacePrinter(int index, Object printer, int insertIndex);
	}

	/**
	 * プリンタリスト。
	 */
	private class PrinterInfo {
		/**
		 * For LOCAL entries the id is stored in ip and ssid is null; for WIFIDIRECT entries the id
		 * is stored in ssid and ip is null.
		 */
		PRINTER_TYPE type;
		String macAddr;
		String ip;
		String ssid;
		Object printer;
		public PrinterInfo(PRINTER_TYPE type, String mac, String ip, String ssid, Object printer) {
			this.type = type;
			this.macAddr = mac;
			this.ip = ip;
			this.ssid = ssid;
			this.printer = printer;
		}
	}

	/**
	 * 画面に表示されたプリンタの名前を取得する
	 * ※AndroidO以降の空白のSSIDが返された時にそのプリンタがSimpleAPの場合、
	 * それは位置情報が無効状態だった為である。その場合はSimpleAPと表示する。
	 *
	 * @param activity Activity。AndroidO以下では、指定は不要。
	 * @param curPrinter 現在表示されてるプリンタ
	 * @param curConnectInfo 現在の接続先情報
	 * @return 現在のプリンタ
	 */
	public static String getCurPrinterString(Activity activity, String curPrinter, String curConnectInfo) {
		// With no connection info, the given display name is returned unchanged.
		if (null == curConnectInfo) {
			return curPrinter;
		}

		// The SSID is replaced by curPrinter only when it is a SimpleAP SSID, the API level is O
		// or later, the current SSID is SimpleAP and coarse location is not granted. activity must
		// be non-null on that path.
		if(WiFiControl.ConnectType.SimpleAP.equals(WiFiControl.getSSIDType(curConnectInfo))) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (WiFiControl.isSimpleAP(WiFiUtils.getInstance(activity).getCurSSID())) {
					if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return curPrinter;
					}
				}
			}
		}
		return curConnectInfo;
	}

	/**
	 * プリンタタイプの区別
	 * @param id ID
	 * @return プリンタタイプ
	 */
	private PRINTER_TYPE getType(String id) {
		// Any id with an SSID type other than NONE is WIFIDIRECT; otherwise only the exact string
		// "USB" gives USB.
		WiFiControl.ConnectType ssidType = WiFiControl.getSSIDType(id);
		if(WiFiControl.ConnectType.NONE.equals(ssidType)) {
			if("USB".equals(id)) {
				return PRINTER_TYPE.USB;
			}
			return PRINTER_TYPE.LOCAL;
		}
		return PRINTER_TYPE.WIFIDIRECT;
	}

	/**
	 * リストにプリンタを追加する
	 *
	 * @param printer プリンタオブジェクト。
	 * @param insertIndex 挿入位置
	 * @param id ID
	 * @param mac Mac
	 */
	public void addPrinter(Object printer, int insertIndex, String id, String mac) {
		//前回リストにないプリンタはリストに追加する
		boolean needAdd = true;

		PRINTER_TYPE pt = getType(id);
		switch (pt) {
		case USB:
			// USB printers skip the duplicate checks and are never recorded in innerPrinterList.
			listController.addPrinter(printer, insertIndex);
			return;

		case LOCAL:
			if(mac == null || mac.isEmpty()){
				EPLog.w(TAG, "Invalid MacAddress");
				return;
			}

			//P2P接続でこの機器の発見は無視
			if(mac.equals(p2pPrinterMacAddr)) {
				// p2pPrinterMacAddr is set by updateP2pPrinterMacAddr; it is null when there is no
				// P2P connection or its MAC is excluded.
				EPLog.d(TAG,"Ignore Printer. This printer communicates via P2P:" + id);
				return;
			}

			for(PrinterInfo info : innerPrinterList) {
				// A local result is compared only with Wi-Fi Direct entries; on a MAC match it
				// takes over that UI item in place.
				if(PRINTER_TYPE.LOCAL.equals(info.type)) {
					continue;
				}
				String macAddrOnList = info.macAddr;

				if(mac != null && mac.equals(macAddrOnList)) {
					EPLog.d(TAG, "Replace Duplicate Printer:" + info.ssid + "->" + id);
					int index = uiPrinterList.indexOf(info.printer);
					if(-1 != index) {
						listController.replacePrinter(index, printer, insertIndex);
						needAdd = false;
						break;
					}
					else {
						EPLog.e(TAG, "Illegal curPrinterList1 (Maybe replaced):" + id);
					}
				}
			}
			//前回リストにないプリンタはリストに追加する
			if(needAdd) {
				listController.addPrinter(printer, insertIndex);
			}
			// The entry is recorded even after a replace, so later Wi-Fi Direct results can still
			// match this MAC.
			innerPrinterList.add(new PrinterInfo(PRINTER_TYPE.LOCAL, mac, id, null, printer));
			break;

		case WIFIDIRECT:
			searchLoop:
			for(PrinterInfo info : innerPrinterList) {
				String ptrMacAddrOnList = info.macAddr;
				// WIFIDIRECT entries may hold a null MAC and are skipped here.
				if (ptrMacAddrOnList == null || ptrMacAddrOnList.isEmpty()) {
					EPLog.w(TAG, "Invalid MacAddress");
					continue;
				}

				// A local entry matches if the new MAC equals either its stored MAC or the P2P
				// form derived from it.
				if(!PRINTER_TYPE.WIFIDIRECT.equals(info.type)) {
					//（PtrMac=xx:xx...）
					String macAddrOnList = ptrMacAddrOnList;
					//（P2PMac）
					String p2pMacAddrOnList = WiFiControl.p2pPtrAddr2PtrAddr(ptrMacAddrOnList);

					if((macAddrOnList != null && macAddrOnList.equals(mac))	|| (p2pMacAddrOnList != null && p2pMacAddrOnList.equals(mac))) {
						//一致する機器が見つかったら検索を終了する（置換できなかった場合を除く）
						String curConnectID = wiFiControl.getCurConnectInfo(macAddrOnList);
						// Example: a local entry has MAC A, and a SimpleAP id arrives with MAC A.
						// If getCurConnectInfo(A) equals curConnectInfo, the local UI item is
						// replaced. If it returns something else, the new printer is dropped. If
						// it returns null, the printer is also dropped.
						if(curConnectID != null){
							switch (WiFiControl.getSSIDType(id)) {
							case SimpleAP:
								//SimpleAPかつ接続中接続シだったら、ListContoroller.replacePrinterする。
								if(curConnectID.equals(curConnectInfo)){
									EPLog.d(TAG, "Replace Duplicate Printer:" + info.ip + "->" + id);
									int index =  uiPrinterList.indexOf(info.printer);
									if(-1 != index) {
										listController.replacePrinter(index, printer, insertIndex);
										needAdd = false;
										break searchLoop;
									}
									else {
										EPLog.e(TAG, "Illegal curPrinterList3 (Maybe replaced):" + id);
									}
								}
								else{
									EPLog.d(TAG, "Found Duplicate Printer:" + info.ip + "("+ id + ")");
									needAdd = false;
									break searchLoop;
								}
								// Reached only when the replace failed; the search then continues
								// through the continue below.
								break;

							default:
								// For other SSID types the search stops with needAdd still true,
								// so the printer is added.
								break searchLoop;
							}
						}
						else{
							EPLog.d(TAG, "Found Duplicate Printer:" + info.ip + "("+ id + ")");
							needAdd = false;
							break searchLoop;
						}
					}
					continue;
				}

				// Two Wi-Fi Direct entries must have exactly the same MAC to match.
				if(mac == null || !mac.equals(ptrMacAddrOnList)) {
					continue;
				}

				switch (WiFiControl.getSSIDType(id)) {
				case WiFiP2P:
					//前回のプリンタリストにあるかい
					if(!info.ssid.equals(curConnectInfo)) {
						EPLog.d(TAG, "Replace Duplicate Printer:" + info.ssid + "->" + id);
						int index =  uiPrinterList.indexOf(info.printer);
						if(-1 != index) {
							listController.replacePrinter(index, printer, insertIndex);
							needAdd = false;
						}
						else {
							EPLog.e(TAG, "Illegal curPrinterList2 (Maybe replaced):" + id);
						}
					}
					break;

				case SimpleAP:
					//前回のプリンタリストにあるかい
					if (!id.equals(curConnectInfo)) {
						EPLog.d(TAG, "Found Duplicate Printer:" + info.ssid + "(" + id + ")");
						needAdd = false;
					}
					break;

				default:
					EPLog.w(TAG, "Invalid Type");
				}
			}
			//前回リストにないプリンタはリストに追加する
			if(needAdd) {
				listController.addPrinter(printer, insertIndex);
			}
			// Stored whether it was added, replaced or suppressed.
			innerPrinterList.add(new PrinterInfo(PRINTER_TYPE.WIFIDIRECT, mac, null, id, printer));
			break;

		default:
			EPLog.w(TAG, "Un known Type");
			return;
		}
	}

	/**
	 * P2Pのプリンタを検索するたびに内部リストは更新される。
	 * UIリスト<-----([同期])------> 内部リスト
	 * 内部リストは、プリンタを検索した結果によって、クリアされる可能性がある。
	 */
	public void clearPrinterInfoList() {
		EPLog.d(TAG, "clearPrinterInfoList()");
		// Only the inner list is cleared; the UI list is left to its owner.
		this.innerPrinterList.clear();
		updateP2pPrinterMacAddr();
	}

	/**
	 *  WifiP2pUtilsがもつプリンタのMacAddressを更新する
	 */
	public void updateP2pPrinterMacAddr() {
		EPLog.d(TAG, "updateP2pPrinterMacAddr()");

		WifiP2pUtils.ConnectionInfo connectInfo = WifiP2pUtils.getInstance(mAppContext).getConnectionInfo();
		if (connectInfo != null) {
			// The conversion used depends on whether this device is the P2P group owner.
			if (connectInfo.isGroupOwnerThisDevice) {
				p2pPrinterMacAddr = WiFiControl.p2pAddr2PtrAddr(connectInfo.p2PMacAdder, connectInfo.printerName);
			} else {
				p2pPrinterMacAddr = WiFiControl.p2pAddr2PtrAddrP2P(connectInfo.p2PMacAdder, connectInfo.printerName);
			}
			// The exclusion check always uses the group-owner style conversion, whatever the
			// device's role.
			String macAddr = WiFiControl.p2pAddr2PtrAddr(connectInfo.p2PMacAdder, connectInfo.printerName);
			if (!MacAddrFilter.getInstance(mAppContext).isExcludedMacAddress(macAddr)) {
				return;
			}
		}
		// Reached with no connection info, or when the MAC is excluded.
		p2pPrinterMacAddr = null;
	}

	//接続種類
	enum PRINTER_TYPE {
		USB, LOCAL, WIFIDIRECT
	}

}
