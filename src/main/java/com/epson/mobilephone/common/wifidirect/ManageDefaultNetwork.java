/*
 * Binds this process's network traffic to the current Wi-Fi network when that network is judged to
 * have no Internet access, and releases the binding later. setDefaultNetworkSimpleAp checks the
 * current SSID through checkCurSSIDisOnline, caching the result per SSID. If the network is
 * offline, it requests a Wi-Fi network that need not offer Internet, and the callback's
 * onAvailable binds the process to it. onLost, or a direct resetDefaultNetwork call, removes the
 * binding and unregisters the callback. One shared instance holds the cache and the callback.
 */
package com.epson.mobilephone.common.wifidirect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The class uses API 21 types throughout. Each method still checks SDK_INT before calling
 * version-specific binding methods.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManageDefaultNetwork {
    private static final String TAG = "ManageDefaultNetwork";
    private static ManageDefaultNetwork manageDefaultNetwork = null;

    private ManageDefaultNetworkCallback manageDefaultNetworkCallback = null;
    private Context mContext = null;
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;

    /**
     * SSID whose online state is held in isOnline. A change of SSID forces a new HTTP check, while
     * the same SSID reuses the cached answer.
     */
    private String checkedSSID = null;
    private boolean isOnline = false;

    private static final String CHECKURL = "http://connectivity-check.example";
    private static final int TIMEOUT_CHECKURL = 5000;

    /**
     * Monitor that pairs the caller's timed wait with the check thread's notifyAll.
     */
    private volatile Object lock = new Object();

    /**
     * Written by the check thread and read by the waiting caller after wait returns. It is
     * volatile so the caller sees that write.
     */
    volatile boolean canConnected = false;


    private ManageDefaultNetwork(Context c) {
        mContext = c.getApplicationContext();
        connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static ManageDefaultNetwork getInstance(Context c) {
        if (manageDefaultNetwork != null)
            return manageDefaultNetwork;

        manageDefaultNetwork = new ManageDefaultNetwork(c);
        return manageDefaultNetwork;
    }

    /**
     * Receives results of the network request made in setDefaultNetworkSimpleAp. It binds the
     * first network that becomes available and undoes everything when that network goes away.
     */
    class ManageDefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            EPLog.d(TAG, "Call onAvailable");
            super.onAvailable(network);

            String message = "";

            // Android 6.0 and later use bindProcessToNetwork, while 5.x uses the static
            // setProcessDefaultNetwork. Both paths return early and log nothing if a network is
            // already bound or the bind fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (connectivityManager.getBoundNetworkForProcess() != null)
                    return;

                if (!connectivityManager.bindProcessToNetwork(network))
                    return;

                message = "bindProcessToNetwork";
            } else {
                if (ConnectivityManager.getProcessDefaultNetwork() != null)
                    return;

                if (!ConnectivityManager.setProcessDefaultNetwork(network))
                    return;

                message = "setProcessDefaultNetwork";
            }

            EPLog.d(TAG, message);
        }

        @Override
        public void onLost(Network network) {
            EPLog.d(TAG, "Call onLost");
            super.onLost(network);
            resetDefaultNetwork();
        }
    }

    /**
     * Returns true only when an HTTP HEAD request to CHECKURL gets a positive response code within
     * the wait. A simple AP SSID returns false without any request. On 6.0 and later, a cellular
     * active network also returns false, since the probe would travel over cellular rather than
     * the Wi-Fi being judged.
     */
    synchronized boolean checkCurSSIDisOnline(String ssid) {

        canConnected = false;

        if (WiFiControl.isSimpleAP(ssid))
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();

            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    EPLog.d(TAG, "WiFi connected, But default network is cellular. " + ssid + "is offline.");
                    return false;
                }
            }
        }

        // The lock is taken before the worker starts and is released only by lock.wait. The
        // worker's notifyAll therefore cannot fire before the caller is waiting and be lost.
        synchronized (lock) {
            EPLog.d(TAG, "Checking whether isOnline : " + ssid);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Check whether an Internet connection is available

                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(CHECKURL);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Connection", "close");
                        urlConnection.setConnectTimeout(TIMEOUT_CHECKURL);
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        EPLog.d(TAG, "getResponseCode() : " + responseCode);
                        urlConnection.disconnect();
                        // Any status code counts as online, including error codes such as 404 or
                        // 500.
                        if (responseCode > 0)
                            canConnected = true;
                    } catch (IOException e) {
                        EPLog.e(TAG, "HttpURLConnection failed");
                        canConnected = false;
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    synchronized (lock) {
                        try {
                            lock.notifyAll();
                        } catch (IllegalMonitorStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
            try {
                // Waits at most 10000 ms (5000 × 2). If the worker has not finished by then, the
                // method returns whatever canConnected holds, which is false unless the worker
                // already set it.
                lock.wait(TIMEOUT_CHECKURL * 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            return canConnected;
        }
    }

    /**
     * Clears the process binding first, then unregisters the callback and nulls it, so the next
     * setDefaultNetworkSimpleAp builds a fresh callback. Below API 21 it returns before touching
     * the callback.
     */
    public synchronized void resetDefaultNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager.getBoundNetworkForProcess() != null) {
                EPLog.d(TAG, "resetProcessDefaultNetwork");
                connectivityManager.bindProcessToNetwork(null);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.x
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                EPLog.d(TAG, "resetProcessDefaultNetwork");
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } else {
            return;
        }

        try {
            if (manageDefaultNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(manageDefaultNetworkCallback);
                manageDefaultNetworkCallback = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Possible outcomes: no SSID, return; same SSID as before and online, return; new SSID that
     * tests online, return. Otherwise the network is offline, so it binds unless a binding already
     * exists. For example, calling twice on the same offline SSID runs the HTTP check only once,
     * and the second call stops at the existing-binding check.
     */
    public synchronized void setDefaultNetworkSimpleAp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        String ssid = WiFiUtils.getInstance(mContext).getCurSSID();
        if (ssid == null) {
            EPLog.d(TAG, "Not connected");
            return;
        } else if (ssid.equals(checkedSSID)) {
            if (isOnline) {
                EPLog.d(TAG, ssid + "is online.");
                return;
            }
        } else {
            checkedSSID = ssid;
            isOnline = checkCurSSIDisOnline(ssid);
            if (isOnline) {
                // It is not SimpleAP, connect to other
                EPLog.d(TAG, ssid + "is online.");
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager.getBoundNetworkForProcess() != null) {
                EPLog.d(TAG, "Already bindProcessToNetwork called");
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Android 5.X
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                EPLog.d(TAG, "Already setProcessDefaultNetwork called");
                return;
            }
        } else {
            return;
        }


        // Dropping NET_CAPABILITY_INTERNET lets the request match a Wi-Fi network that has no
        // Internet. Without it, such a network would not satisfy the request.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        try {
            if (manageDefaultNetworkCallback == null)
                manageDefaultNetworkCallback = new ManageDefaultNetworkCallback();
            connectivityManager.requestNetwork(builder.build(), manageDefaultNetworkCallback);
        } catch (SecurityException e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.System.canWrite(mContext)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                            mContext.startActivity(intent);
                            return;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
