/*
 * Static entry points that the rest of the app calls to connect to, disconnect from and remember
 * devices reached over SimpleAP or Wi-Fi P2P. Connection requests start ActivityConnectSimpleAP or
 * ActivityConnectP2P, chosen by the "#S " or "#P " prefix through WiFiControl, and the result
 * comes back through the caller's onActivityResult. The last connection string is saved per device
 * type in the PREFS_WIFI preferences, always with a prefix. setConnectInfo also records that
 * string and the printer name in SimpleAPInfoDB. reconnect, disconnect and isNeedConnect read the
 * saved string back through getConnectInfo.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.epson.mobilephone.common.wifidirect.WiFiControl.ConnectType;

public class WiFiDirectManager
{
    private static final String TAG = "WiFiDirectManager";

    /** connect/reconnectメソッドのTimeout値を指定する。 */
    public static final int TIMEOUT_CONNECTING = 90;		// 90sec
    /** disconnectメソッドのdeviceIPに指定するタイムアウト値である  */
    public static final int TIMEOUT_WIFIDIRECTMODE = 120;	// 2min

    /** 接続したデバイスがプリンターだった場合に指定する  */
    public static final String DEVICE_TYPE_PRINTER = "printer";
    /** 接続したデバイスがプリンター以外だった場合に指定する  */
    public static final String DEVICE_TYPE_OTHER = "other";
    /** 接続したデバイスがスキャナーだった場合に指定する  */
    public static final String DEVICE_TYPE_SCANNER = "scanner";

    /**
     * Name of the preference file. Each saved string is keyed by PREFS_WIFI_AUTOCONNECT_SSID
     * followed by a device type, for example PREFS_WIFI_AUTOCONNECT_SSIDprinter.
     */
    public static String PREFS_WIFI = "PREFS_WIFI";
    public static String PREFS_WIFI_AUTOCONNECT_SSID = "PREFS_WIFI_AUTOCONNECT_SSID";

    // デバッグモードになっているかチェックしたかフラグ
    static boolean bCheckDebuggable = false;
    /**
     * Calls EPLog.isDebuggable only the first time. bCheckDebuggable is static, so later calls
     * from any entry point skip the call.
     */
    static void checkDebuggable( Context context )
    {
        if ( !bCheckDebuggable )
        {
            EPLog.isDebuggable( context );
            bCheckDebuggable = true;
        }
    }

    /**
     * SimpleAPまたは、WiFi Direct(P2P)機器との接続要求を行う
     * Activity.onActivityResultにて、結果が返る。
     *
     * @param activity	このアクティビティが、WiFi接続要求結果取得を受け取る。
     * @param deviceName	接続先のデバイス名(SimpleAPであれば、接続先のSSID)
     * @param requestCode	結果受け取りに使われるrequestCodeを指定する。
     * @return 常にtrue
     */
    public static boolean connect( Activity activity, String deviceName, int requestCode )
    {
        checkDebuggable( activity );
        EPLog.d( TAG, "connect()" );
        // The type is read before the prefix is stripped. A string without a prefix counts as NONE
        // and is handled like SimpleAP.
        ConnectType type = WiFiControl.getSSIDType( deviceName );
        deviceName = WiFiControl.removeSSIDPrefix( deviceName );
        Intent intent = null;
        switch ( type )
        {
        case WiFiP2P:
            intent = new Intent( activity, ActivityConnectP2P.class );
            break;
        case SimpleAP:
        default:
            intent= new Intent( activity, ActivityConnectSimpleAP.class );
            break;
        }
        // The target activity gets the name without its prefix, create set to false for joining an
        // existing network, error display turned on, the 90-second timeout, and a request for
        // connection info.
        intent.putExtra( "com.epson.iprint.wifidirect.apname", deviceName );
        intent.putExtra( "com.epson.iprint.wifidirect.create", false );
        intent.putExtra( "com.epson.iprint.wifidirect.showerror", true );
        intent.putExtra( "com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING );
        intent.putExtra( "com.epson.iprint.wifidirect.needinfo", true );
        activity.startActivityForResult( intent, requestCode );
        return true;
    }

    /** SimpleAPの新規作成を行う。
     * Activity.onActivityResultにて、結果が返る。
     * @param activity	このアクティビティが、WiFi接続要求結果取得を受け取る。
     * @param ssid	接続先のSSID
     * @param password パスワード
     * @param requestCode	結果受け取りに使われるrequestCodeを指定する。
     * @return 常にtrue
     */
    public static boolean connectSimpleAP( Activity activity, String ssid, String password, int requestCode )
    {
        checkDebuggable( activity );
        EPLog.d( TAG, "connectSimpleAP()" );
        ssid = WiFiControl.removeSSIDPrefix( ssid );
        Intent intent = new Intent( activity, ActivityConnectSimpleAP.class );
        intent.putExtra( "com.epson.iprint.wifidirect.apname", ssid );
        intent.putExtra( "com.epson.iprint.wifidirect.appass", password );
        // Setting create to true and adding the password ask the activity to set up the SimpleAP
        // connection. Errors and extra info are not requested.
        intent.putExtra( "com.epson.iprint.wifidirect.create", true );
        intent.putExtra( "com.epson.iprint.wifidirect.showerror", false );
        intent.putExtra( "com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING );
        intent.putExtra( "com.epson.iprint.wifidirect.needinfo", false );
        activity.startActivityForResult( intent, requestCode );
        return true;
    }

    /**
     * Disconnects from the saved connection of deviceTypes only when it is the SimpleAP currently
     * joined, and returns false at the first check that fails. A saved P2P string returns true at
     * once, with nothing done.
     */
    public static boolean disconnect( Context context, String deviceTypes, String ssidOrip )
    {
        checkDebuggable( context );
        String ssid = getConnectInfo( context, deviceTypes );
        if ( ssid == null )
        {
            return false;
        }
        // getConnectInfo passes its result through rebuildSSID, so the string always carries a
        // prefix here and the type is SimpleAP or WiFiP2P.
        ConnectType type = WiFiControl.getSSIDType( ssid );
        switch ( type )
        {
        case WiFiP2P:
            break;
        case SimpleAP:
        default:
            ssid = WiFiControl.removeSSIDPrefix( ssid );
            // Only a DIRECT- SSID that equals the current SSID and has a configured network id
            // goes on to be disabled.
            if ( !WiFiControl.isSimpleAP( ssid ) )
            {
                return false;
            }

            WiFiUtils wifiutils = WiFiUtils.getInstance( context );
            if ( !ssid.equals( wifiutils.getCurSSID() ) )
            {
                return false;
            }
            // A return of INVALID_NETWORKID means the SSID has no configured network.
            int net_id = wifiutils.getNetworkId( ssid );
            if ( net_id == WiFiUtils.INVALID_NETWORKID )
            {
                return false;
            }
            EPLog.d( TAG, "disconnect() deviceType = " + deviceTypes + " printerIp = " + ssidOrip );
            // The auto GO timeout of TIMEOUT_WIFIDIRECTMODE seconds is set for ssidOrip before the
            // network is disabled.
            WiFiUtils.setAutoGoTimeout( ssidOrip, TIMEOUT_WIFIDIRECTMODE );

            if ( !wifiutils.disableSimpleAP( context, net_id ) )
            {
                return false;
            }
            break;
        }
        return true;
    }
    /**
     * SimleAPとの接続の切断を行う
     * 現在接続中のSSIDが指定されたSimpleAPの場合のみ対象とする。
     *
     * @param context
     * @param SSID   SimpleAPのSSID
     * @param ssidOrip
     * @return trueの場合、SimpleAPが存在し切断要求が正しく通った場合に返る
     *
     */
    public static boolean disconnectSimpleAP(Context context, String SSID, String ssidOrip)
    {
        checkDebuggable( context );
        if ( SSID == null )
        {
            return false;
        }
        // Runs the same checks and steps as the SimpleAP branch of disconnect, but on the SSID
        // passed in rather than on the saved one; a prefix on it is stripped first.
        SSID = WiFiControl.removeSSIDPrefix( SSID );
        if ( !WiFiControl.isSimpleAP( SSID ) )
        {
            return false;
        }

        WiFiUtils wifiutils = WiFiUtils.getInstance( context );
        if ( !SSID.equals( wifiutils.getCurSSID() ) )
        {
            return false;
        }
        int net_id = wifiutils.getNetworkId( SSID );


        if ( net_id == WiFiUtils.INVALID_NETWORKID )
        {
            return false;
        }
        EPLog.d( TAG, "disconnectSimpleAP() ssid = " + SSID + " printerIp = " + ssidOrip );
        WiFiUtils.setAutoGoTimeout( ssidOrip, TIMEOUT_WIFIDIRECTMODE );

        if ( !wifiutils.disableSimpleAP( context, net_id ) )
        {
            return false;
        }
        return true;
    }
    /**
     * 無線の設定を促す
     * Activity.onActivityResultにて、本メソッドにて設定処理が行われた結果が返される。
     *
     * @param activity	このアクティビティが、処理結果を受け取る。
     * @param requestCode	結果受け取りに使われるrequestCodeを指定する。
     */
    public static void enableWiFi( Activity activity, int requestCode )
    {
        // Opens ActivityControlWiFi with the progress extra turned on and the wifisettings extra
        // turned off.
        Intent intent = new Intent( activity, ActivityControlWiFi.class );
        intent.putExtra( "com.epson.iprint.wifidirect.progress", true );
        intent.putExtra( "com.epson.iprint.wifidirect.wifisettings", false );
        activity.startActivityForResult( intent, requestCode );
    }

    /**
     * Returns the saved connection string for deviceType. It returns null when the type is null or
     * empty or when nothing is saved.
     */
    public static String getConnectInfo( Context context, String deviceType )
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences( PREFS_WIFI, Context.MODE_PRIVATE );
        if ( deviceType == null || deviceType.length() == 0 )
        {
            EPLog.e( TAG, "getConnectInfo Ilegal param" );
            return null;
        }
        String rtn = sharedPreferences.getString( PREFS_WIFI_AUTOCONNECT_SSID + deviceType, null );
        if ( rtn == null )
        {
            // printer and other each fall back to the other's entry when their own is missing;
            // scanner and any other type have no fallback.
            if ( DEVICE_TYPE_PRINTER.equals(deviceType) )
            {
                rtn = sharedPreferences.getString( PREFS_WIFI_AUTOCONNECT_SSID + DEVICE_TYPE_OTHER, null );
            }
            else if ( DEVICE_TYPE_OTHER.equals(deviceType) )
            {
                rtn = sharedPreferences.getString( PREFS_WIFI_AUTOCONNECT_SSID + DEVICE_TYPE_PRINTER, null );
            }
        }
        if ( rtn != null )
        {
            // A saved value without a prefix comes back as SimpleAP, so "DIRECT-AB" is returned as
            // "#S DIRECT-AB".
            rtn = WiFiControl.rebuildSSID( rtn );
        }
        return rtn;
    }
    /** 接続文字列から接続に使うSSIDを推測する */
    public static String getConnectString( Context context, String ssid, String printerName )
    {
        // Delegates to the WiFiControl singleton, which strips the prefix and may rebuild a
        // DIRECT- SSID from printerName.
        return WiFiControl.getInstance( context ).getEstimateSSID( ssid, printerName );
    }
    /** 現在接続/または接続しようとしているネットワーク接続情報種別を取得する */
    public static ConnectType getConnectType(Context context, String connectString )
    {
        return WiFiControl.getSSIDType( connectString );
    }
    /** 現在接続中のネットワーク情報を取得する */
    public static String getCurConnectInfo(Context context, String ssidOrMacAddr)
    {
        return WiFiControl.getInstance( context ).getCurConnectInfo( ssidOrMacAddr );
    }
    /** 現在接続中のSSIDを取得する */
    public static String getCurSSID( Context context )
    {
        WiFiUtils wiFiUtils = WiFiUtils.getInstance( context );
        // Reads the SSID of the network id WiFiUtils reports as current.
        return wiFiUtils.getSSID( wiFiUtils.getCurNetworkId() );
    }
    /**
     * 指定された接続先種別の保存済み接続先に対して、接続処理が必要かを判定する。
     *
     * @param context
     * @param deviceType 接続先種別(DEVICE_TYPE_PRINTER or DEVICE_TYPE_OTHER or DEVICE_TYPE_SCANNER)
     * @return true:接続処理が必要 false:接続済または接続先情報なし
     */
    public static boolean isNeedConnect( Context context, String deviceType )
    {
        // If no entry is saved, even after the printer/other fallback, there is nothing to connect
        // to, so the result is false. Otherwise WiFiControl compares the entry with the current
        // SimpleAP or P2P connection.
        String aSSID = getConnectInfo( context, deviceType );
        if ( aSSID == null )
        {
            return false;
        }
        return WiFiControl.getInstance( context ).isNeedConnect( aSSID );
    }

    public static boolean isSimpleAP( Context context )
    {
        checkDebuggable( context );
        WiFiUtils wiFiUtils = WiFiUtils.getInstance( context );
        // True for any current SSID starting with DIRECT-, including the SSID_P2P_FY18 forms.
        return WiFiControl.isSimpleAP( wiFiUtils.getSSID( wiFiUtils.getCurNetworkId() ) );

    }
    /**
     * FY13以前のWIFI Direct(DIRECT-..EPSON..のSSID)であるかの判定を行う
     * @param context
     * @return true:FY13WiFiDirect false:FY13以外
     */
    public static boolean isWifiDirectFY13(Context context)
    {
        checkDebuggable( context );
        WiFiUtils wiFiUtils = WiFiUtils.getInstance( context );
        return WiFiControl.isSimpleAPFY13WiFiDirect( wiFiUtils.getSSID( wiFiUtils.getCurNetworkId() ) );

    }
    /**
     * WiFi P2Pに接続中であるかを確認する。
     *
     * @param context
     * @return true:WiFiP2P false:違う
     */
    public static boolean isWifiDirectP2P( Context context )
    {
        WifiP2pUtils wifiutils = WifiP2pUtils.getInstance( context );
        return wifiutils.isConnectedWiFiP2P();
    }
    /**
     * WiFiが有効か
     *
     * @param context
     * @return
     */
    public static boolean isWifiEnabled( Context context )
    {
        // Asks the system WifiManager directly; no other state of this class is involved.
        return ( (WifiManager) context.getSystemService( Context.WIFI_SERVICE ) ).isWifiEnabled();
    }
    /**
     * 前回接続成功した接続先に再接続を行う
     * Activity.onActivityResultにて、接続結果が返される。
     *
     * @param activity	このアクティビティが、WiFi接続要求結果取得を受け取る。
     * @param deviceType	接続先の情報を取得する接続先種別(DEVICE_TYPE_PRINTER, DEVICE_TYPE_OTHER, DEVICE_TYPE_SCANNER)
     * @param requestCode	結果受け取りに使われるrequestCodeを指定する。
     *
     * @return true:接続要求を開始した false:接続先情報なし
     */
    public static boolean reconnect( Activity activity, String deviceType, int requestCode )
    {
        checkDebuggable( activity );
        EPLog.d( TAG, "reconnect()" );
        // Follows the same flow as connect, but the string comes from the saved entry for
        // deviceType, with fallback between printer and other. The needinfo extra is not set.
        String ssid = getConnectInfo( activity, deviceType );
        if ( ssid == null )
        {
            EPLog.d( TAG, "getConnectInfo == null" );
            return false;
        }

        ConnectType type = WiFiControl.getSSIDType( ssid );
        ssid = WiFiControl.removeSSIDPrefix( ssid );
        Intent intent = null;
        switch ( type )
        {
        case WiFiP2P:
            intent = new Intent( activity, ActivityConnectP2P.class );
            break;
        case SimpleAP:
        default:
            intent = new Intent( activity, ActivityConnectSimpleAP.class );
            break;
        }
        intent.putExtra( "com.epson.iprint.wifidirect.apname", ssid );
        intent.putExtra( "com.epson.iprint.wifidirect.create", false );
        intent.putExtra( "com.epson.iprint.wifidirect.showerror", true );
        intent.putExtra( "com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING );
        activity.startActivityForResult( intent, requestCode );
        return true;
    }
    /**
     * 保存された接続先情報を削除する
     *
     * @param context
     * @param deviceTypes
     */
    public static void resetConnectInfo( Context context, String deviceTypes )
    {
        EPLog.d( TAG, "resetConnectInfo :" + deviceTypes );
        if ( deviceTypes == null || deviceTypes.length() == 0 )
        {
            EPLog.e( TAG, "resetConnectInfo Ilegal param" );
            return;
        }

        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = context.getSharedPreferences( PREFS_WIFI, Context.MODE_PRIVATE );
        editor = sharedPreferences.edit();
        // Removes only the entry for exactly this type. Resetting printer leaves an other entry in
        // place, and getConnectInfo for printer then falls back to it. The SimpleAPInfoDB row is
        // kept, and commit writes the change before returning.
        editor.remove( PREFS_WIFI_AUTOCONNECT_SSID + deviceTypes );
        editor.commit();
    }

    /**
     * WiFi P2Pプリンター検索を行う。
     *
     * @param context
     * @param handler 戻り先
     * @param what	取得結果response種別
     * @param timeout Searchのタイムアウト値
     * @return SearchWiFiDirectPrinterTaskインスタンス(開始できなかった場合はnull)
     *
     */
    public static SearchWiFiDirectPrinterTask searchWiFiDirectPrinter(Context context,Handler handler, int what, int timeout)
    {
        SearchWiFiDirectPrinterTask searchWiFiDirectPrinterTask = SearchWiFiDirectPrinterTask.getInstance( context );
        // The task is the shared instance from getInstance. null is returned when start reports
        // false.
        if ( searchWiFiDirectPrinterTask.start( 3, handler, what, timeout ) )
        {
            return searchWiFiDirectPrinterTask;
        }
        else
        {
            return null;
        }
    }

    /**
     * 現在接続中の接続先デバイス情報を接続情報として設定する。
     *
     * @param context
     * @param printerName　接続先デバイス名
     * @param connectString 接続先デバイス接続文字列
     */
    public static void setConnectInfo( Context context, String printerName, String connectString )
    {
        // Only prefixed strings are saved, always under the printer type. An unprefixed or null
        // string clears the saved printer entry instead.
        ConnectType type = WiFiDirectManager.getConnectType( context, connectString );
        if ( ConnectType.NONE != type )
        {
            setConnectInfo( context, connectString, DEVICE_TYPE_PRINTER, printerName );
        }
        else
        {
            resetConnectInfo( context, DEVICE_TYPE_PRINTER );
        }
    }

    //
    // Connection WiFi Login Information
    //

    /**
     * デバイス接続情報を接続情報として設定する。
     *
     * @param context
     * @param ssid 接続情報(SSID)
     * @param deviceTypes 指定デバイス種別
     * @param printerName　プリンター名
     */
    public static void setConnectInfo(Context context, String ssid, String deviceTypes, String printerName )
    {
        //AutoConnect用情報保存
        if ( ssid == null )
        {
            EPLog.e( TAG, "SSID Ilegal param" );
            return;
        }

        // The SSID is given a prefix before both the preference entry and the database row are
        // written, so both hold the same key.
        String tssid = WiFiControl.rebuildSSID( ssid );
        EPLog.d( TAG, "setConnectInfo :" + tssid );
        // deviceTypes is checked only after the SSID is rebuilt and logged; an empty type stops
        // here, before anything is written.
        if ( deviceTypes == null || deviceTypes.length() == 0 )
        {
            EPLog.e( TAG, "setConnectInfo Ilegal param" );
            return;
        }

        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = context.getSharedPreferences( PREFS_WIFI, Context.MODE_PRIVATE );
        editor = sharedPreferences.edit();
        editor.putString( PREFS_WIFI_AUTOCONNECT_SSID + deviceTypes, tssid );
        // commit writes the preference before returning.
        editor.commit();

        //強制接続用情報保存
        SimpleAPInfoDB.SimpleAPInfo data = new SimpleAPInfoDB.SimpleAPInfo();
        data.ssid = tssid;
        data.printerName = printerName;
        // The database row keyed by the prefixed SSID is replaced on every successful call.
        SimpleAPInfoDB.updateSimpleAPInfoDB( context, data );
    }
    /**
     * デフォルトネットワークをSimpleAP優先にするか、元に戻すかを切り替える
     * @param context
     * @param pSimpleAP true:SimpleAP優先 false:元に戻す
     */
    public static void setPriorityToSimpleAP( Context context, boolean pSimpleAP )
    {
        // Delegates to ManageDefaultNetwork. WiFiControl.isNeedConnect makes the same two calls
        // when it finds the connection already in place.
        if ( pSimpleAP )
        {
            ManageDefaultNetwork.getInstance( context ).setDefaultNetworkSimpleAp();
        }
        else
        {
            ManageDefaultNetwork.getInstance( context ).resetDefaultNetwork();
        }
    }

}
