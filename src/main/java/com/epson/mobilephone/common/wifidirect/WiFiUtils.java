/*
 * Wraps the platform WifiManager and ConnectivityManager in one shared instance that creates,
 * enables, disables and removes saved Wi-Fi profiles for printer access points, and that reports
 * on the current connection. createSimpleAP and enableSimpleAP first disable the profile in use
 * and then enable the target through wifiManager_connect. invalidateSimpleAP and removeSimpleAP
 * first disconnect the target if it is in use, then call reConnectNetwork to bring other saved
 * profiles back. Before M, a disabled profile is kept by renaming its SSID with the UNUSED-,
 * DISABLED- or -DISABLED marks, and getExistSimpleApDisabled looks for those renamed forms. Every
 * lookup by SSID or id reads getConfiguredNetworks again.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

public class WiFiUtils {
	
	private static final String TAG = "WiFiUtils";
	
	/**
	 * replaceUnusedSSID swaps this prefix for PREFIX_SIMPLEAP_UNUSED.
	 */
	static final String PREFIX_SIMPLEAP_DIRECT = "DIRECT-";

	/* Added Prefix to DISABLE profile */
	static final String PREFIX_SIMPLEAP_UNUSED = "UNUSED-";
	/**
	 * invalidateSimpleAP appends this below LOLLIPOP; from LOLLIPOP up to M it uses the prefix
	 * form below instead.
	 */
	static final String SUFIX_SIMPLEAP_DISALBED = "-DISABLED";// for API21-
	static final String PREFIX_SIMPLEAP_DISALBED = "DISABLED-";// for API21+

	/**
	 * Built lazily by getInstance and then shared by every caller.
	 */
	private static WiFiUtils instance;
	/**
	 * Created when the class loads but started only on the first toast request; this class never
	 * stops it, so later toasts reuse its looper.
	 */
	private static HandlerThread htforToast = new HandlerThread("Thread for Toast");

	/**
	 * Posting to the background looper lets callers on worker threads without a looper show a
	 * toast. Starting the thread only while it is NEW keeps a second call from calling start
	 * again, which would throw.
	 */
	static void displayToastThroughHandlerThread(final Context c, final int resTextId) {
		if (htforToast.getState() == Thread.State.NEW) {
			htforToast.start();
		}
		Handler handler = new Handler(htforToast.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, c.getString(resTextId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private WifiManager wm = null;
	private ConnectivityManager cm = null;
	
	/**
	 * invalidateSimpleAP never restores this text; getCurSSID treats it as if no SSID had been
	 * read.
	 */
	final static String WifiSsid_NONE = "<unknown ssid>";
	/**
	 * Both the WifiManager calls and this class use this id to mean "no profile".
	 */
	final static int INVALID_NETWORKID = -1;
	
	/**
	 * Both managers come from the application context, so the shared instance keeps no reference
	 * to an Activity that was passed in.
	 */
	private WiFiUtils(Context c) {
		wm = (WifiManager) c.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) c.getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns the first instance ever built and ignores the Context passed by later calls.
	 */
	public static WiFiUtils getInstance(Context cont){
		if( instance != null ){
			return instance;// already made instance.
		}
		instance = new WiFiUtils(cont);// make it.
		
		return instance;
		
	}
	
	/**
	 * Writes the low byte first, so 0x0101A8C0 gives 192.168.1.1.
	 */
	private static void putAddress(StringBuffer sb, int addr) {
		sb.append((addr >> 0)  & 0xFF).append('.');
		sb.append((addr >> 8)  & 0xFF).append('.');
		sb.append((addr >> 16) & 0xFF).append('.');
		sb.append((addr >> 24) & 0xFF);
	}
	
	/**
	 * WifiConfiguration keeps SSIDs inside double quotes. A pair is stripped only when both ends
	 * have a quote, so "\"abc\"" gives abc, while a lone leading quote stays and null passes
	 * through.
	 */
	public static String removeQuotationsInSSID(String ssid) {
		if( ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") ) {
			return ssid.substring(1, ssid.length() -1);
		}
		return ssid;
	}
	
	/**
	 * Only a leading DIRECT- is replaced: DIRECT-ab-P becomes UNUSED-ab-P. Other SSIDs and null
	 * come back unchanged.
	 */
	public static String replaceUnusedSSID(String ssid) {
		if( ssid != null && ssid.startsWith(PREFIX_SIMPLEAP_DIRECT) ) {
			return PREFIX_SIMPLEAP_UNUSED + ssid.substring(PREFIX_SIMPLEAP_DIRECT.length());
		}
		return ssid;
	}
	
	/** 現在の設定を 指定された AutoGO時間の設定に切り替える */
	static public int setAutoGoTimeout(final String ssid, final int timeoutsec) {
		if (ssid == null) {
			return -1;
		}
		// A fresh library object is used on each call; it is initialised, used and released within
		// this method.
		escprLib lib = new escprLib();
		int ret = lib.epsWrapperInitDriver(escprLib.EPS_PROTOCOL_NET); //- - - - - - - - - - - - - - - - - - - - - - - - - //ドライバー初期化。
		// The driver is released only when initialisation returned EPS_ERR_NONE or
		// EPS_ERR_LIB_INTIALIZED; otherwise that init code is returned as it is.
		if ((ret == escprLib.EPS_ERR_LIB_INTIALIZED) || (ret == escprLib.EPS_ERR_NONE)) {
			// This result replaces the init code as the value returned.
			ret = lib.epsWrapperSetAutoGoTimeOut(ssid.toCharArray(), timeoutsec);
			EPLog.i(TAG, "epsWrapperSetAutoGoTimeOut ret = " + ret);
			lib.epsWrapperReleaseDriver();
		}
		return ret;
	}
	
	/** OSのWifi設定画面の起動 */
	public static void showOsWifiSettings(Activity activity, int requestCode) {
		// The result reaches the activity's onActivityResult under requestCode.
		Intent it = new Intent("android.settings.WIFI_SETTINGS");
		activity.startActivityForResult(it, requestCode);
	}

	/**
	 * Polls every 200 ms for at most 5 s; a timeout or an interrupt is only logged (the interrupt
	 * stays set for the caller), and the caller carries on regardless.
	 */
	private void waitDisconnect() {
		try {
			final int SLEEP_MSEC = 200;
			final int MAX_WAIT_TIME_MS = 5 * 1000;

			int sleepCount = 0;
			// isConnectedWifi also counts Ethernet, so a wired link keeps this loop running until
			// the timeout.
			while( sleepCount < MAX_WAIT_TIME_MS && isConnectedWifi() ) {
				EPLog.w(TAG, "Waiting wifi disconnected");
				Thread.sleep(SLEEP_MSEC);
				sleepCount += SLEEP_MSEC;
			}
			// Logged whenever the loop has run all 25 rounds.
			if( sleepCount >= MAX_WAIT_TIME_MS ) {
				EPLog.e(TAG, "TIMEOUT wifi disconnected");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Passing true for disableOthers also disables every other saved profile; the change is then
	 * saved. The method returns false at the first step that fails, and earlier steps stay
	 * applied.
	 */
	private boolean wifiManager_connect(int networkId) {
		if(! wm.enableNetwork(networkId, true) )  {
			EPLog.e(TAG, "Failed  enableNetwork");
			return false;
		}
		if( !wm.saveConfiguration() ) {
			EPLog.e(TAG, "Failed  saveConfiguration");
			return false;
		}
		return true;
	}

    /** SimpleAPを生成する */
	public int createSimpleAP(String ssid, String key) {
		 
		WifiConfiguration wfc = new WifiConfiguration();

		// Above N_MR1, an existing profile with this SSID is removed and then added again. At
		// N_MR1 and below, its id is kept and updateNetwork is used.
		int networkId = getNetworkId(ssid);
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && networkId != INVALID_NETWORKID) {
			if( !removeNetwork(networkId) ) {
				return INVALID_NETWORKID;
			}
			networkId = INVALID_NETWORKID;
		}
		
		wfc.SSID = "\"" + ssid + "\"";
		wfc.preSharedKey = "\"" + key + "\"";

		wfc.status = WifiConfiguration.Status.ENABLED;

		// Sets up WPA_PSK over RSN, with TKIP and CCMP both allowed as group and pairwise ciphers.
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		
		wfc.networkId = networkId;
		
		if(networkId == INVALID_NETWORKID) {
			EPLog.i(TAG, "call addNetwork!!");
			networkId = wm.addNetwork(wfc);
			
			if( networkId == INVALID_NETWORKID ) {
				EPLog.w(TAG, "Failed addNetwork. Try ramdam ssid!");
				
				// SSIDを乱数を元にしたものにして生成し、あとであらためてSSIDを更新する。
				wfc.SSID = "\"" + UUID.randomUUID().toString().replace("-", "") + "\"";
				// If this retry also fails, networkId stays -1 and the check below returns.
				networkId = wm.addNetwork(wfc);
				if(networkId !=  INVALID_NETWORKID) {
					// あらためてSSIDを更新
					wfc.SSID = "\"" + ssid + "\"";
					wfc.networkId = networkId;
					// updateNetwork returns the id again, or -1, which the check below catches.
					networkId = wm.updateNetwork(wfc);
				}
			}
		} else {
			EPLog.i(TAG, "call updateNetwork!!");
			networkId = wm.updateNetwork(wfc);
		}
		
		if(networkId == INVALID_NETWORKID) {
			EPLog.e(TAG, "Failed addNetwork or updateNetwork");
			return INVALID_NETWORKID;
		}

		// Read after the new profile is stored; it is -1 when no connection has reached COMPLETED,
		// and then nothing is disabled.
		int oldNetworkId = getCurNetworkId();
		/** 既存wifiの切断処理 */
		if(oldNetworkId != INVALID_NETWORKID) {
			wm.disableNetwork(oldNetworkId);
		}
		
		if(! wifiManager_connect(networkId)) {
			EPLog.e(TAG, "Failed  wifiManager_connect");
			return INVALID_NETWORKID;
		}
		
		return networkId;
	}
	/** コネクトしているWiFiのIDを返す */
	@Deprecated
	public int getCurNetworkId() {
		// Only a COMPLETED supplicant state counts; states such as associating or scanning give
		// -1.
		WifiInfo conInfo = wm.getConnectionInfo();
		if( conInfo != null && conInfo.getNetworkId() != INVALID_NETWORKID && SupplicantState.COMPLETED.equals(conInfo.getSupplicantState())) {
			return conInfo.getNetworkId();
		} else {
			return INVALID_NETWORKID;
		}
	}
    /**
     * Returns the BSSID of the connection without checking the supplicant state, or null when the
     * platform gives no info.
     */
    public String getCurP2PMacAdder() {
        WifiInfo wi = wm.getConnectionInfo();
        if( wi != null ) {
            return wi.getBSSID();
        }
        return null;
    }

    /** コネクトしているネットワークのSSIDを返す */
	public String getCurSSID() {

		WifiInfo conInfo = wm.getConnectionInfo();
        if (conInfo != null && SupplicantState.COMPLETED.equals(conInfo.getSupplicantState())) {
            // Up to P, the SSID is first read from the saved profile with the connection's id.
            // From Q on, or when that read gives an empty result, WifiInfo.getSSID is used.
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && (conInfo.getNetworkId() != INVALID_NETWORKID)) {

				String ret =  removeQuotationsInSSID(getSSID(conInfo.getNetworkId()));
				if(ret != null && ret.length() > 0) {
					return ret;
				}
			}

			String ret =  removeQuotationsInSSID(conInfo.getSSID());
			// The placeholder WifiSsid_NONE counts as failure, just as null or empty does; the log
			// names location permission as the likely cause.
			if(ret != null && ret.length() > 0 && (! WifiSsid_NONE.equals(ret)) ) {
				return ret;
			} else {
				EPLog.e(TAG,"Error getCurSSID() : Do you have location permission?");
			}
		}
		return null;
	}
	
	@Deprecated
	public int getExistSimpleApDisabled(String ssid) {
		int networkId = INVALID_NETWORKID;
		// Tries the renamed forms from invalidateSimpleAP in a fixed order. For DIRECT-ab-P it
		// tries UNUSED-ab-P, then DIRECT-ab-P-DISABLED, then DISABLED-DIRECT-ab-P. For an SSID
		// without DIRECT-, the first lookup is of the SSID itself.
		networkId = getNetworkId(replaceUnusedSSID(ssid));
		if(networkId == INVALID_NETWORKID) {
			networkId = getNetworkId(ssid + SUFIX_SIMPLEAP_DISALBED);
		}
		if(networkId == INVALID_NETWORKID) {
			networkId = getNetworkId(PREFIX_SIMPLEAP_DISALBED + ssid);
		}
		return networkId;
	}

	@Deprecated
	public int getNetworkId(String ssid) {
		if(ssid == null) {
			return INVALID_NETWORKID;
		}
		List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
		if(configuredNetworks != null) {
			for(WifiConfiguration w:configuredNetworks) {
				// Quotes are stripped on both sides, so quoted and plain SSIDs match. The first
				// match in list order wins, and a null list gives -1.
				if( removeQuotationsInSSID(ssid).equals(removeQuotationsInSSID(w.SSID)) ){
					return w.networkId;
				}
			}
		}
		return INVALID_NETWORKID;
	}
	
	@Deprecated
	public String getSSID(int networkId) {
		if(networkId == INVALID_NETWORKID) {
			return null;
		}

		// Yields null for a -1 id or an unknown id, and otherwise the profile's SSID without
		// quotes.
		WifiConfiguration w = getWifiConfig(networkId);
		if(w != null) {
			return removeQuotationsInSSID(w.SSID);
		}
						
		return null;
	}
	
	@Deprecated
	public WifiConfiguration getWifiConfig(int networkId) {
		// Callers such as enableSimpleAP and invalidateSimpleAP change fields of the returned
		// entry and pass it to updateNetwork.
		List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
		if(configuredNetworks != null) {
			for(WifiConfiguration w:configuredNetworks) {
				if( w.networkId == networkId ) {
					return w;
				}
			}
		}
		return null;
	}
	
	public boolean disableSimpleAP( Context context, int networkId ) {
		EPLog.d(TAG, "Enter disableSimpleAP()");
		// Up to N_MR1, the profile is disabled and renamed through invalidateSimpleAP. From O on,
		// only the default network is reset, networkId is not used, and the result is true.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			return invalidateSimpleAP(context, networkId);
		}else{
			// API26以降はManageDefaultNetworkでデフォルトネットワークを戻す
			ManageDefaultNetwork manageDefaultNetwork = ManageDefaultNetwork.getInstance(context);
			manageDefaultNetwork.resetDefaultNetwork();
			return true;
		}
	}
	public boolean enableSimpleAP(int networkId, String ssid) {
		WifiConfiguration w = getWifiConfig(networkId);
		if(w == null) {
			return false;
		}
		EPLog.i(TAG, "Enable Wifi Profile: SSID = " + w.SSID);

		// Below M, the saved SSID is set back to ssid, undoing the rename made by
		// invalidateSimpleAP. From M on, the profile is enabled as it stands.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
			w.SSID = "\"" + ssid + "\"";
			if(wm.updateNetwork(w) == INVALID_NETWORKID)  {
				EPLog.e(TAG, "Failed  updateNetwork");
				return false;
			}
		}
		int oldNetworkId = getCurNetworkId();
		/** 既存wifiの切断処理 */
		if(oldNetworkId != INVALID_NETWORKID) {
			wm.disableNetwork(oldNetworkId);
		}

		// A connect failure is only logged and true is still returned, so false means a missing
		// profile or a failed rename.
		if(! wifiManager_connect(networkId)) {
			EPLog.e(TAG, "Failed  wifiManager_connect");
		}
		return true;
	}
	/**
	 * 
	 * WiFiプロファイルを無効にする
	 */
	public boolean invalidateSimpleAP(Context context, int networkId ) {
		
		EPLog.d(TAG, "Enter invalidateSimpleAP()");
		if(networkId == INVALID_NETWORKID) {
			return false;
		}
		
		boolean isDisabledwifi = false;
		/** 処理を実行しているwifiの場合のみの処理 */
		if(networkId == getCurNetworkId()) {
			if( !wm.disableNetwork(networkId) ) {
				EPLog.e(TAG, "Failed  disableNetwork");
				return false;
			}
			if( !wm.disconnect() ) {
				EPLog.e(TAG, "Failed  disconnect");
				return false;
			}
			waitDisconnect();
			displayToastThroughHandlerThread(context, R.string.str_notice_wifi_disconnected );
			isDisabledwifi = true;
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			/** Wifiプロファイルをバックアップする */
			WifiConfiguration w = getWifiConfig(networkId);
			if(w == null) {
				return false;
			}
			EPLog.d(TAG, "Disable Wifi Profile : SSID = " + w.SSID + " networkid = " +w.networkId + " status = " +w.status);
			// Matches DIRECT-, two characters, a dash, then anything. DIRECT-ab-Printer becomes
			// UNUSED-ab-Printer. Any other SSID gets DISABLED- from LOLLIPOP on, so Home becomes
			// DISABLED-Home, or -DISABLED before LOLLIPOP.
			if( removeQuotationsInSSID(w.SSID).matches("^DIRECT-..-.*") ) {
				w.SSID = "\"" + replaceUnusedSSID(removeQuotationsInSSID(w.SSID)) + "\"";// for direct printer
			}else{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					w.SSID = "\"" + PREFIX_SIMPLEAP_DISALBED + removeQuotationsInSSID(w.SSID) + "\"";
				}else{
					w.SSID = "\"" + removeQuotationsInSSID(w.SSID)+SUFIX_SIMPLEAP_DISALBED + "\"";
				}
			}
			for(WifiConfiguration config:wm.getConfiguredNetworks()) {
				//同じssidが既に存在する場合は削除する　ただし、自分自身は削除しない
				if(config.networkId != networkId && w.SSID.equals(config.SSID) ) {
					EPLog.i(TAG, "Delete network for Backup : " + config.SSID);
					wm.removeNetwork(config.networkId);
				}
			}
			
		    // WifiProfile上書き保存
			if(wm.updateNetwork(w) == INVALID_NETWORKID)  {
				EPLog.e(TAG, "Failed  updateNetwork");
				return false;
			}
			if( !wm.saveConfiguration() ) {
				EPLog.e(TAG, "Failed  saveConfiguration");
				return false;
			}
		}

		// Other profiles are re-enabled and reassociated only when the profile in use was dropped
		// above.
		if(isDisabledwifi) {
			reConnectNetwork();
		}
		return true;
	}
	
	public boolean isConnectedWifi(){

		// From LOLLIPOP on, each Network is queried; before it, getAllNetworkInfo is used. Either
		// way, Wi-Fi or Ethernet in the connected state counts as connected.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			for (Network network:cm.getAllNetworks()) {
				NetworkInfo networkinfo = cm.getNetworkInfo(network);
				if(networkinfo != null){
					int type = networkinfo.getType();
					if((type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) &&
							networkinfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						EPLog.i(TAG,String.format("isConnectedWifi = true : TypeName = %s",networkinfo.getTypeName()));
						return true;					
					}
				}
			}
		}else{
			for (NetworkInfo networkinfo : cm.getAllNetworkInfo()) {
				int type = networkinfo.getType();
				if( (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) &&
						networkinfo.isConnected() ) {
					EPLog.i(TAG,String.format("isConnectedWifi = true : TypeName = %s",networkinfo.getTypeName()));
					return true;
				}
			}
		}
		return false;
	}
	public void pingWiFiDirectPrinter() {
		// Probes the DHCP server address of the current Wi-Fi link with a 1 s isReachable timeout;
		// the result and any exception are only logged.
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		if (null == dhcpInfo) {
			return;
		}
		// 疎通確認
		StringBuffer iptext = new StringBuffer();
		putAddress(iptext, dhcpInfo.serverAddress);

		try {
			InetAddress iaddr = InetAddress.getByName(iptext.toString());
			if (iaddr != null) {
				try {
					boolean result = iaddr.isReachable(1000);
					if (result) {
						EPLog.d(TAG, "Success ping " + iptext);
					} else {
						EPLog.d(TAG, "Failed ping " + iptext);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public void reConnectNetwork() {
		EPLog.i(TAG, "called reConnectNetwork");

        // Every profile that WiFiControl.isSimpleAP accepts is disabled. Each other profile not
        // already ENABLED is enabled without disabling the rest. The config is then saved and a
        // reassociate is requested, and failures are only logged.
        for (WifiConfiguration w:wm.getConfiguredNetworks()) {
            if (WiFiControl.isSimpleAP(removeQuotationsInSSID(w.SSID))) {
                wm.disableNetwork(w.networkId);
            }else if( w == null || w.status == WifiConfiguration.Status.ENABLED ) {
                continue;
            }else{
                wm.enableNetwork(w.networkId, false);
            }
		}

		if( !wm.saveConfiguration() ) {
			EPLog.e(TAG, "Failed  saveConfiguration");
		}
		if( !wm.reassociate() ) {
			EPLog.e(TAG, "Failed  reassociate");
		}
	}
	
	public boolean removeNetwork(int networkId) {
		// Returns false when no profile has this id, or when removal or saving fails.
		WifiConfiguration w = getWifiConfig(networkId);
		if(w == null) {
			return false;
		}
		EPLog.d(TAG, "Remove Wifi Profile : SSID = " + w.SSID + " networkid = " +w.networkId + " status = " +w.status);
		if( !wm.removeNetwork(networkId) ) {
			EPLog.e(TAG, "Failed  removeNetwork");
			return false;
		}
		if( !wm.saveConfiguration() ) {
			EPLog.e(TAG, "Failed  saveConfiguration");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * WiFiプロファイルを削除する
	 */
	public boolean removeSimpleAP(int networkId) {
		if(networkId == INVALID_NETWORKID) {
			return false;
		}
		
		/** 処理を実行しているwifiの場合のみの処理 */
		if(networkId == getCurNetworkId()) {
			if( !wm.disconnect() ) {
				EPLog.e(TAG, "Failed  disconnect");
				return false;
			}
		}
		// On failure, reConnectNetwork is skipped and the earlier disconnect stays in effect.
		if(! removeNetwork(networkId ) ) {
			return false;
		}
		
		/** "手動切断をしたwifi"を自動的に復旧させる */
		reConnectNetwork();
		return true;
	}
	
	/**
	 * Polls every 500 ms for up to 10 s (20 rounds). A timeout or an interrupt is only logged, so
	 * callers learn the outcome only by checking isConnectedWifi again.
	 */
	public void waitConnected() {
		try {
			final int SLEEP_MSEC = 500;
			final int MAX_WAIT_TIME_MS = 10 * 1000;

			int sleepCount = 0;
			while (sleepCount < MAX_WAIT_TIME_MS && !isConnectedWifi()) {
				EPLog.w(TAG, "Waiting wifi connected");
				Thread.sleep(SLEEP_MSEC);
				sleepCount += SLEEP_MSEC;
			}
			if( sleepCount >= MAX_WAIT_TIME_MS ) {
				EPLog.e(TAG, "TIMEOUT wifi connected");
			}
		} catch ( InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
}
