package com.epson.mobilephone.common.wifidirect;

import java.util.Locale;

/**
 * MACアドレスの変換
 * Every string this class returns is 12 upper-case hex digits without separators, so that
 * addresses from Wi-Fi, Wi-Fi Direct and the printer ID can be compared with equals().
 */
public class MacAddrUtils {

    /**
     * "aa:bb:cc:dd:ee:ff" (or without separators) → 6 bytes; null when it is not a MAC address.
     */
    public static byte[] getMacAdressBytes(String macAddr) {
        String hex = p2pAddr2MacAddrStr(macAddr);
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 6 bytes → "AABBCCDDEEFF".
     */
    public static String getMacAdressStr(byte[] macAddr) {
        if (macAddr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : macAddr) {
            sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * "aa:bb:cc:dd:ee:ff" → "AABBCCDDEEFF"; null when it is not a MAC address.
     */
    public static String p2pAddr2MacAddrStr(String p2pAddr) {
        if (p2pAddr == null) {
            return null;
        }
        String hex = p2pAddr.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ENGLISH);
        return hex.matches("[0-9A-F]{12}") ? hex : null;
    }

    /**
     * The printer ID ends with the printer's MAC address (its last 12 hex digits).
     */
    public static String getMacAddressFromPrinterId(String printerId) {
        if (printerId == null) {
            return null;
        }
        String id = printerId.replace(":", "").replace("-", "").trim();
        return id.length() < 12 ? null : p2pAddr2MacAddrStr(id.substring(id.length() - 12));
    }
}
