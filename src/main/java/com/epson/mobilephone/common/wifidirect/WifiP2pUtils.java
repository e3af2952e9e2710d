/*
 * Asks the platform's Wi-Fi P2P service for the current group and picks the printer peer in it.
 * getP2POwnerInfo sends requestGroupInfo on a channel whose callbacks run on a private
 * HandlerThread. It then blocks the caller on lock for up to 5 s, until the listener stores the
 * group in groupInfo and calls resumeThread. getConnectionInfo, getP2PInterfaceInfo and
 * isConnectedWiFiP2P all rely on that blocking call, so running them on that handler thread would
 * stall until the timeout. PrimaryDeviceType decides whether a peer is a printer by parsing its
 * primary device type string.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.HandlerThread;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;

public class WifiP2pUtils {

    private static final String TAG = "WifiP2pUtils";
    /**
     * Longest wait, in ms, for the group-info callback.
     */
    private static final int TIMEOUT_CONNECTIONINFO = 5000;
    private static WifiP2pUtils instance;
    private Context mAppContext = null;
    private WifiP2pManager mWiFiP2PManager = null;
    private WifiP2pManager.Channel p2pChannnel = null;
    private HandlerThread handlerThread = null;

    /**
     * Monitor shared by the waiting caller and the listener on the handler thread.
     */
    private volatile Object lock = new Object();

    public class ConnectionInfo {
        boolean isGroupOwnerThisDevice;
        public String p2PMacAdder;
        public String printerName;
    }

    enum STATUS {
        IDLE,
        REQUEST_GROUPINFO,

    }
    /**
     * Set to REQUEST_GROUPINFO only while a caller waits in getP2POwnerInfo, then back to IDLE.
     */
    private volatile STATUS status = STATUS.IDLE;

    /**
     * Written by the listener on the handler thread and read by the waiting caller; volatile makes
     * that write visible.
     */
    private volatile WifiP2pGroup groupInfo = null;

    private WifiP2pUtils(Context c) {

        // Below ICE_CREAM_SANDWICH the manager stays null, so methods that need it return null,
        // false or nothing.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        mAppContext = c.getApplicationContext();

        handlerThread = new HandlerThread("Thread for WiFip2p");
        handlerThread.start();

        mWiFiP2PManager = (WifiP2pManager) mAppContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if(mWiFiP2PManager != null) {
            // Callbacks arrive on the handler thread's looper rather than the main thread. A null
            // channel clears the manager, which makes the class do nothing.
            p2pChannnel = mWiFiP2PManager.initialize(mAppContext, handlerThread.getLooper(), null);
            if(p2pChannnel == null) {
                mWiFiP2PManager = null;
            }
        }
    }

    /**
     * Later calls get the first instance whatever Context they pass.
     */
    public static WifiP2pUtils getInstance(Context cont){
        if( instance != null ){
            return instance;// already made instance.
        }
        instance = new WifiP2pUtils(cont);// make it.

        return instance;

    }

    private WifiP2pGroup getP2POwnerInfo() {

        if(mWiFiP2PManager == null) {
            return null;
        }

        final class GroupInfoListenerImpl implements WifiP2pManager.GroupInfoListener  {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                groupInfo = group;
                EPLog.d(TAG, (groupInfo != null) ? "Received EXTRA_WIFI_P2P_GROUP = " + groupInfo.toString() : "Received EXTRA_WIFI_P2P_GROUP = null");

                resumeThread();
            }
        }

        // Cleared before the request so a timeout returns null rather than a group from an earlier
        // call.
        groupInfo = null;
        // The request is sent while lock is held, so the listener cannot notify before wait has
        // released the monitor, and that notify is not lost.
        synchronized(lock) {

            status = STATUS.REQUEST_GROUPINFO;
            mWiFiP2PManager.requestGroupInfo(p2pChannnel, new GroupInfoListenerImpl());

            // 待機
            try {
                // Wakes on notify or after 5 s; a timeout looks the same as a null group.
                lock.wait(TIMEOUT_CONNECTIONINFO);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            status = STATUS.IDLE;

        }

        return groupInfo;
    }

    public void disconnect() {

        if(mWiFiP2PManager == null) {
            return;
        }

        // Returns at once; the outcome is only logged later on the handler thread.
        mWiFiP2PManager.removeGroup(p2pChannnel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                EPLog.d(TAG, "Success removeGroup");
            }

            @Override
            public void onFailure(int reason) {
                EPLog.d(TAG, "Failed removeGroup");
            }
        });
    }

    public ConnectionInfo getConnectionInfo() {

        // Null when no group arrived in time or the group holds no printer.
        WifiP2pGroup owner = getP2POwnerInfo();
        if( owner == null ) {
            return null;
        }
        WifiP2pDevice peer = getP2PPrinterInfo(owner);
        if( peer == null ) {
            return null;
        }

        ConnectionInfo info = new ConnectionInfo();
        info.isGroupOwnerThisDevice = owner.isGroupOwner();
        info.p2PMacAdder = peer.deviceAddress;// MacAddress
        info.printerName = peer.deviceName;
        return info;
    }

    public NetworkInterface getP2PInterfaceInfo() {

        WifiP2pGroup owner = getP2POwnerInfo();
        if( owner == null ) {
            return null;
        }
        try {
            // Finds the Java interface by the group's interface name; any SocketException gives
            // null.
            return NetworkInterface.getByName(owner.getInterface());
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }
    public WifiP2pDevice getP2PPrinterInfo(WifiP2pGroup group) {

        if( group == null ) {
            return null;
        }
        // 自分がGOでなければ、オーナーがプリンターか確認する
        if( !group.isGroupOwner() && group.getOwner() != null
                && PrimaryDeviceType.isPrinter(group.getOwner().primaryDeviceType) ){
            return group.getOwner();// return it if this peer.
        } else {
            for(WifiP2pDevice device:group.getClientList() ) {
                if( PrimaryDeviceType.isPrinter(device.primaryDeviceType)) {
                    return device;
                }
            }
        }
        return null;
    }

    public boolean isConnectedWiFiP2P() {
        // Blocks for up to 5 s through getConnectionInfo.
        return getConnectionInfo() != null;
    }

    void resumeThread() {
        synchronized (lock) {
            try {
                // Wakes every caller waiting in getP2POwnerInfo.
                lock.notifyAll();

            } catch (IllegalMonitorStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static class PrimaryDeviceType {
        private static final String DEMIRITA_WIFI_OUI = "0050F204";
        public static final int P2P_CATEGORY_PRINTER = 3;
        public static final int  P2P_SUBCATEGORY_PRINTER = 1;
        public static final int P2P_SUBCATEGORY_MFP = 5;
        private int categoryId = 0;
        private int subCategoryId = 0;

        public static boolean isPrinter(String primaryDeviceType) {
            PrimaryDeviceType deviceType = parsePrimaryDeviceType(primaryDeviceType);
            if(deviceType == null) {
                return false;
            }
            // True only for category 3 with subcategory 1 or 5. A string without the marker parses
            // to 0/0 and gives false.
            if( P2P_CATEGORY_PRINTER != deviceType.categoryId ) {
                return false;
            }
            if( P2P_SUBCATEGORY_PRINTER == deviceType.subCategoryId
                    || P2P_SUBCATEGORY_MFP == deviceType.subCategoryId) {
                return true;
            }
            return false;

        }

        // [Category ID][OUI][Subcategory ID]
        private static PrimaryDeviceType parsePrimaryDeviceType(String primaryDeviceType) {

            PrimaryDeviceType result = new PrimaryDeviceType();
            result.categoryId = 0;
            result.subCategoryId = 0;

            if (primaryDeviceType == null ) {// null pointer
                return result;
            }
            if (primaryDeviceType.isEmpty() ) {// empty string
                return result;
            }

            primaryDeviceType = primaryDeviceType.toUpperCase(Locale.ENGLISH);
            // Keeps digits, A-Z and the characters ( ) ^, and drops dashes and other separators.
            String str = primaryDeviceType.replaceAll("[^(0-9)^(A-Z)]", "");

            // Splits around the first occurrence. For example, "3-0050F204-5" becomes
            // "30050F2045", which splits into "3" and "5" and parses as hex to category 3,
            // subcategory 5.
            int pos = str.indexOf(DEMIRITA_WIFI_OUI);
            if ( pos < 0) {
                return result;
            }
            String categoryStr = str.substring(0, pos);
            String subStr = str.substring(pos + DEMIRITA_WIFI_OUI.length());
            // A part that is empty or not hex throws. If the category fails, both values stay 0;
            // if only the subcategory fails, the category keeps its value.
            try {
                result.categoryId = Integer.parseInt(categoryStr, 16);
                result.subCategoryId = Integer.parseInt(subStr, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
