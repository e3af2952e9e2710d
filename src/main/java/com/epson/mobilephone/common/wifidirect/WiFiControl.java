/*
 * Classifies and rewrites the connection strings used across the package: a "#S " prefix marks a
 * SimpleAP SSID and a "#P " prefix a Wi-Fi P2P device name. The static helpers add, strip, test
 * and interpret these prefixes and the DIRECT- SSID patterns, and derive a printer MAC address
 * from a P2P MAC address by clearing or flipping fixed bits. The singleton, holding the
 * application context, combines these helpers with the current Wi-Fi and P2P state. It uses them
 * to map an address to the prefixed name of the current connection, to estimate the SSID to
 * connect to, and to decide whether a connection is still needed.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;

import java.util.regex.Pattern;

public class WiFiControl
{
    private static final String TAG = "WiFiControl";

    public enum ConnectType
    {
        SimpleAP,
        WiFiP2P,
        NONE
    }

    // SSID
    public static final String SSID_SIMPLEAP_PREFIX = "DIRECT-";
    /**
     * Matches only SSIDs of exactly 16 characters: DIRECT-, any two characters, the fixed tag,
     * then two more characters.
     */
    public static final String SSID_WIFIDIRECTMODE_FY13 = "^DIRECT-..EPSON..$";
    public static final String P2P_FY14_17_DEFAULT = "^EPSON...... ";
    public static final String SSID_P2P_FY18 = "^DIRECT-..-";
    public static final String SSID_P2P_FY18_DEFAULT = "^DIRECT-..-EPSON-";
    /**
     * Has the same start as SSID_P2P_FY18_DEFAULT but must end in exactly six upper-case hex
     * digits. getPrinterNetworkName keeps such SSIDs whole.
     */
    public static final String SSID_P2P_FY18_LCD = "^DIRECT-..-EPSON-[0-9A-F]{6}$";

    /**
     * Both prefixes are three characters, including the trailing space. rebuildSSID treats a
     * stored string that has neither prefix as SimpleAP.
     */
    private static final String PREFIX_SIMPLEAP = "#S ";
    private static final String PREFIX_WIFIP2P = "#P ";

    // getEstimateSSIDでプリンター名から読み飛ばす文字数
    private static final int MACADDR2SSID_OFFSET = 4;

    /**
     * Set on the first getInstance call and reused afterwards.
     */
    public static WiFiControl instance;

    private Context mAppContext = null;

    /**
     * Keeps only the application context, so the static instance does not hold on to an Activity.
     */
    private WiFiControl(Context context)
    {
        mAppContext = context.getApplicationContext();
    }

    /**
     * SSIDに"#S "または"#P "のプレフィックスを付加する。
     *
     * @param pConnectSSID SSIDあるいはMACアドレス
     * @return プレフィックスを含むSSID
     */
    public static String addSSIDPrefix( String pConnectSSID, ConnectType pType )
    {
        // A string that already starts with either prefix is returned unchanged, so the prefix is
        // never doubled, even if pType names the other kind.
        if ( hasSSIDPrefix( pConnectSSID ) )
        {
            return pConnectSSID;
        }
        switch ( pType )
        {
        case SimpleAP:
            return PREFIX_SIMPLEAP + pConnectSSID;
        case WiFiP2P:
            return PREFIX_WIFIP2P + pConnectSSID;
        default:
            // NONE logs a warning and falls through, so the input is returned without a prefix.
            EPLog.w( TAG, "Unknown Type" );
            break;
        }
        return pConnectSSID;
    }

    /**
     * Creates the instance on the first call only; the context passed to any later call is
     * ignored.
     */
    public static WiFiControl getInstance( Context context )
    {
        if ( instance != null )
        {
            return instance;
        }
        instance = new WiFiControl( context );
        return instance;
    }

    /**
     * SSIDからプリンタ名(ネットワーク名)を取得する。
     * 		SimpleAP(FY13) DIRECT-..EPSON.. はそのまま返す
     * 		EPSON...... xxx は先頭部分を除去する
     * 		DIRECT-..-EPSON-xxx は先頭部分を除去する(DIRECT-..-EPSON-XXXXXXはそのまま)
     *
     * @param ssid SSID
     * @return プリンターネットワーク名
     */
    public static String getPrinterNetworkName( String ssid )
    {
        // The prefix is stripped first, then the first matching form decides the result. The
        // SSID_P2P_FY18_DEFAULT form followed by "Office" yields "Office", and so does the
        // 12-character P2P_FY14_17_DEFAULT form followed by "Office". The FY18 form ending in six
        // hex digits such as "1A2B3C" is returned whole, as is a FY13 SSID. Any other string is
        // returned with only its prefix removed.
        String testStr = removeSSIDPrefix( ssid );
        if ( isSimpleAPFY13WiFiDirect( testStr ) )
        {
            return testStr;
        }
        else if ( Pattern.matches( "^EPSON...... .*", testStr ) )
        {
            testStr = testStr.replaceFirst( "^EPSON...... ", "" );
        }
        else if ( Pattern.matches( "^DIRECT-..-EPSON-.*", testStr ) )
        {
            if ( Pattern.matches( SSID_P2P_FY18_LCD, testStr ) )
            {
                return testStr;
            }
            testStr = testStr.replaceFirst( SSID_P2P_FY18_DEFAULT, "" );
        }
        return testStr;
    }

    /**
     * @param pSSID SSID
     * @return SSIDのプレフィックスからの種類
     */
    public static ConnectType getSSIDType( String pSSID )
    {
        // Only the prefix is examined. An unprefixed SSID, even one starting with DIRECT-, is
        // NONE, as are null and the empty string.
        if ( ( pSSID == null ) || ( pSSID.isEmpty() ) )
        {
            return ConnectType.NONE;
        }
        if ( pSSID.startsWith( PREFIX_SIMPLEAP ) )
        {

            return ConnectType.SimpleAP;
        }
        else if ( pSSID.startsWith( PREFIX_WIFIP2P ) )
        {
            return ConnectType.WiFiP2P;
        }
        return ConnectType.NONE;
    }

    /**
     * "#S "または"#P "のプレフィックスを含むか
     *
     * @param pConnectSSID SSID
     * @return プレフィックスの存在
     */
    public static boolean hasSSIDPrefix( String pConnectSSID )
    {
        if ( pConnectSSID == null )
        {
            return false;
        }
        // True exactly when removing a prefix changes the string, that is, when it starts with "#S
        // " or "#P ".
        return pConnectSSID.equals( removeSSIDPrefix( pConnectSSID ) ) ? false : true;
    }

    public static boolean isSimpleAP(String ssid)
    {
        if ( ssid != null )
        {
            // Also true for SSIDs of the SSID_P2P_FY18 forms, because they share the DIRECT-
            // start.
            return removeSSIDPrefix( ssid ).startsWith( SSID_SIMPLEAP_PREFIX );
        }
        return false;
    }
    /**
     * DIRECT-..EPSON..であるかどうか。
     *
     * @param ssid SSID
     * @return true:FY13形式 false:それ以外
     */
    public static boolean isSimpleAPFY13WiFiDirect(String ssid)
    {
        if ( ssid != null )
        {
            // Applies the same test as SSID_WIFIDIRECTMODE_FY13, after the prefix is removed.
            return removeSSIDPrefix( ssid ).matches( "^DIRECT-..EPSON..$" );
        }
        return false;
    }

    /**
     * P2PのMACアドレスからプリンターのMACアドレスを算出する。
     * 先頭バイトのbit1を落とし、ptrMacAddrがnullまたはDIRECT-..-形式の場合は5バイト目のbit7を反転する。
     *
     * @param p2pMacAddr P2PのMACアドレス
     * @param ptrMacAddr プリンター名(SSID)
     * @return MACアドレス文字列
     */
    public static String p2pAddr2PtrAddr( String p2pMacAddr, String ptrMacAddr )
    {
        byte[] macAdressHex = MacAddrUtils.getMacAdressBytes( p2pMacAddr );

        // ビット判定P2P MACのbit1を落とす
        byte bt = 0x02;
        // Clears the locally administered bit, which is bit 1 of the first byte: 0x12 becomes
        // 0x10, and 0x10 stays as it is.
        macAdressHex[0] &= ~bt;

        boolean p2p = false;
        // The fifth byte is flipped when no name is given, or when the name without its prefix
        // starts in the SSID_P2P_FY18 form.
        if ( ptrMacAddr == null )
            p2p = true;
        else
        {
            String tmpstr = hasSSIDPrefix( ptrMacAddr ) ? removeSSIDPrefix( ptrMacAddr ) : ptrMacAddr;
            if ( tmpstr.matches( WiFiControl.SSID_P2P_FY18 + ".*" ) )
            {
                p2p = true;
            }
        }
        if ( p2p )
        {
            // XOR with 0x80 toggles bit 7, so 0x9A becomes 0x1A and 0x1A becomes 0x9A.
            macAdressHex[4] ^= ( 1 << 7 );
        }

        return MacAddrUtils.getMacAdressStr( macAdressHex );
    }
    /**
     * P2PのMACアドレスからプリンターのMACアドレスを算出する(P2Pクライアント時)。
     * ptrMacAddrがDIRECT-..-形式でなければ5バイト目のbit7を反転する。
     *
     * @param p2pMacAddr P2PのMACアドレス
     * @param ptrMacAddr プリンター名(SSID)
     * @return MACアドレス文字列
     */
    public static String p2pAddr2PtrAddrP2P( String p2pMacAddr, String ptrMacAddr )
    {
        // Unlike p2pAddr2PtrAddr, this leaves the first byte alone and returns the address
        // unchanged for a null name. The fifth byte is flipped only when the name is not of the
        // SSID_P2P_FY18 form.
        byte[] macAdressHex = MacAddrUtils.getMacAdressBytes( p2pMacAddr );

        if ( ptrMacAddr != null )
        {
            boolean p2p = false;
            String tmpstr = hasSSIDPrefix( ptrMacAddr ) ? removeSSIDPrefix( ptrMacAddr ) : ptrMacAddr;
            if ( tmpstr.matches( WiFiControl.SSID_P2P_FY18 + ".*" ) )
            {
                p2p = true;
            }

            if ( !p2p )
            {
                macAdressHex[4] ^= ( 1 << 7 );
            }

        }
        return MacAddrUtils.getMacAdressStr( macAdressHex );

    }
    /**
     * The conversion depends on the address itself. With bit 1 of the first byte clear, the
     * address is returned unchanged. Otherwise that bit is cleared and bit 7 of the fifth byte is
     * toggled, for example first byte 0x12 to 0x10 and fifth byte 0x9A to 0x1A.
     */
    public static String p2pPtrAddr2PtrAddr( String p2pMacAddr )
    {
        byte[] macAdressHex = MacAddrUtils.getMacAdressBytes( p2pMacAddr );

        // ビット判定P2P MACのbit1が1の場合のみ変換

        if ( ( macAdressHex[0] & 0x02 ) == 0 ) {
            return MacAddrUtils.getMacAdressStr( macAdressHex );
        }
        else {
            byte bt = 0x02;
            macAdressHex[0] &= ~bt;
            macAdressHex[4] ^= ( 1 << 7 );
        }

        return MacAddrUtils.getMacAdressStr( macAdressHex );
    }

    /**
     * プレフィックスのないSSIDにSimpleAPのプレフィックスを付加する。
     *
     * @param rawSSID SSIDあるいはMACアドレス
     * @return プレフィックスを含むSSID
     */
    public static String rebuildSSID(String rawSSID )
    {
        String rtn = rawSSID;
        // For example, "DIRECT-AB" becomes "#S DIRECT-AB", while "#P Name" is returned as it is.
        if ( !hasSSIDPrefix( rawSSID ) )
        {
            rtn = WiFiControl.addSSIDPrefix( rawSSID, WiFiControl.ConnectType.SimpleAP );
        }
        return rtn;
    }

    /**
     * SSIDから"#S "または"#P "のプレフィックスを除去する。
     *
     * @param pRowSSID SSIDあるいはMACアドレス
     * @return プレフィックスのないSSID
     */
    public static String removeSSIDPrefix( String pRowSSID )
    {
        if ( pRowSSID == null )
        {
            return null;
        }
        else if ( pRowSSID.startsWith( PREFIX_SIMPLEAP ) )
        {

            // replaceFirst takes a regular expression, but the prefixes hold no special characters
            // and the string starts with one, so only the leading prefix is removed: "#S
            // DIRECT-AB" gives "DIRECT-AB".
            return pRowSSID.replaceFirst( PREFIX_SIMPLEAP, "" );
        }
        else if ( pRowSSID.startsWith( PREFIX_WIFIP2P ) )
        {

            return pRowSSID.replaceFirst( PREFIX_WIFIP2P, "" );
        }
        else
        {
            return pRowSSID;
        }
    }

    /**
     * The address compared against in getCurConnectInfo; when the current address equals it,
     * matching falls back to the current SSID.
     */
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";


    /**
     * Maps the given string, compared against derived MAC addresses, to the prefixed name of the
     * matching current connection, or to null. A P2P connection is checked first. The printer
     * address is derived by p2pAddr2PtrAddr when this device is group owner and by
     * p2pAddr2PtrAddrP2P otherwise, and a match returns "#P " plus the P2P printer name.
     */
    public String getCurConnectInfo( String pInputSSID )
    {
        WiFiUtils wifiutils = WiFiUtils.getInstance( mAppContext );

        // prepare
        if ( pInputSSID == null || pInputSSID.isEmpty() )
        {
            return null;
        }

        // P2pが最優先
        WifiP2pUtils wifip2putils = WifiP2pUtils.getInstance( mAppContext );
        WifiP2pUtils.ConnectionInfo connectInfo = wifip2putils.getConnectionInfo();

        if ( connectInfo != null )
        {
            String p2pmacAddr = p2pAddr2PtrAddr( connectInfo.p2PMacAdder, connectInfo.printerName );
            // If an address in the MacAddrFilter exclusion list equals the input, the lookup ends
            // with null before the Wi-Fi connection is tried.
            if ( MacAddrFilter.getInstance( mAppContext ).isExcludedMacAddress( p2pmacAddr )
                && p2pmacAddr.equals( pInputSSID ) )
            {
                return null;
            }
            if ( connectInfo.isGroupOwnerThisDevice )
            {
                if ( pInputSSID.equals(p2pAddr2PtrAddr( connectInfo.p2PMacAdder, connectInfo.printerName )) )
                {
                    return WiFiControl.addSSIDPrefix( connectInfo.printerName, WiFiControl.ConnectType.WiFiP2P );
                }
            }
            else
            {
                if ( pInputSSID.equals(p2pAddr2PtrAddrP2P( connectInfo.p2PMacAdder, connectInfo.printerName )) )
                {
                    return WiFiControl.addSSIDPrefix( connectInfo.printerName, WiFiControl.ConnectType.WiFiP2P );
                }

            }
        }
        // Otherwise the address from getCurP2PMacAdder is converted by
        // MacAddrUtils.p2pAddr2MacAddrStr, and a match returns "#S " plus the current SSID.
        String curSSID = wifiutils.getCurSSID();
        String curMacAddr = wifiutils.getCurP2PMacAdder();

        // A null current address skips both checks and yields null.
        if ( curMacAddr != null )
        {
            if ( !DEFAULT_MAC_ADDRESS.equals( curMacAddr ) )
            {
                String cursimleapMacAddr =  MacAddrUtils.p2pAddr2MacAddrStr( curMacAddr );
                if ( pInputSSID.equals( cursimleapMacAddr ) )
                {
                    return WiFiControl.addSSIDPrefix( curSSID, WiFiControl.ConnectType.SimpleAP );
                }
            }
            else
            {
                // MACアドレスが取得できない場合はSSIDで判定
                if ( WiFiControl.isSimpleAP( curSSID ) )
                {
                    // In this fallback the input is not compared at all: any current SSID of the
                    // DIRECT- form is returned with the SimpleAP prefix.
                    return WiFiControl.addSSIDPrefix( curSSID, WiFiControl.ConnectType.SimpleAP );
                }
            }
        }

        return null;
    }

    /**
     * 渡されたSSID情報から接続に必要な情報の推測を作成
     *
     * @param pSSID SSID
     * @param pOpID プリンター名
     * @return SSID
     */
    public String getEstimateSSID( String pSSID, String pOpID )
    {
        String rtn = null;
        // A SimpleAP string, and a P2P string not of the P2P_FY14_17_DEFAULT form, lose only their
        // prefix. An unprefixed or null input is returned unchanged.
        ConnectType type = getSSIDType( pSSID );
        switch ( type )
        {
        case SimpleAP:
            rtn = removeSSIDPrefix( pSSID );
            break;
        case WiFiP2P:
            rtn = removeSSIDPrefix( pSSID );
            if ( Pattern.matches( "^EPSON...... .*", rtn ) )
            {
                // Builds a DIRECT- SSID from the printer name by skipping its first
                // MACADDR2SSID_OFFSET (4) characters, so "abcdXY-Name" gives "DIRECT-XY-Name".
                // Here pOpID must be non-null and at least 4 characters long, or substring throws.
                rtn = "DIRECT-" + pOpID.substring( MACADDR2SSID_OFFSET );
            }
            break;
        default:
            rtn = pSSID;
        }
        return rtn;
    }
    /**
     * 接続するための処理をすべきかどうか。
     *
     * @param pConnectSSID
     * @return true:接続処理 false:処理済み
     */
    public boolean isNeedConnect( String pConnectSSID )
    {
        if ( pConnectSSID == null || pConnectSSID.isEmpty() )
        {
            return false;
        }
        String tmpSSID = removeSSIDPrefix( pConnectSSID );
        // The type comes from the prefixed string, while the comparisons below use tmpSSID, which
        // has no prefix.
        ConnectType type = getSSIDType( pConnectSSID );
        switch ( type )
        {
        case SimpleAP:
            String currentSSID = WiFiUtils.getInstance( mAppContext ).getCurSSID();
            if ( tmpSSID.equals( currentSSID ) )
            {
                EPLog.w( TAG, "Already connected : SimpleAP" );
                // Already on this SimpleAP: the default network is pointed at it before reporting
                // that no connection is needed.
                ManageDefaultNetwork.getInstance( mAppContext ).setDefaultNetworkSimpleAp();
                return false;
            }
            break;
        case WiFiP2P:
            WifiP2pUtils.ConnectionInfo info = WifiP2pUtils.getInstance( mAppContext ).getConnectionInfo();
            if ( info != null )
            {
                if ( tmpSSID.equals( info.printerName ) )
                {
                    EPLog.w( TAG, "Already connected : P2P" );
                    // Already on this P2P device: the default network is reset instead.
                    ManageDefaultNetwork.getInstance( mAppContext ).resetDefaultNetwork();
                    return false;
                }
            }
            break;
        default:
            // An unprefixed string reaches here and true is returned, so the caller goes on to
            // connect.
            EPLog.w( TAG, "Unknown Type" );
            break;
        }
        return true;
    }
}
