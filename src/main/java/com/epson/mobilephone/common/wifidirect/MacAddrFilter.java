package com.epson.mobilephone.common.wifidirect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MacAddrFilter {
    private static final String TAG = "MacAddrFilter";
    private static MacAddrFilter instance = null;

    private Context mAppContext = null;

    private static String COMMENT_PREFIX = "#";
    private static String EXCLUDE_MACADDRESS_FILE = "exclude_macaddress.csv";
    private ArrayList<MacAddressEntry> excludeMacAddressList = null;

    private MacAddrFilter(Context c) {
        mAppContext = c.getApplicationContext();
    }

    public static MacAddrFilter getInstance(Context c) {
        if (instance != null)
            return instance;

        instance = new MacAddrFilter(c);
        return instance;
    }

    class MacAddressEntry {
        String start;
        String end;

        public MacAddressEntry(String start, String end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MacAddressEntry) {
                MacAddressEntry tmp = (MacAddressEntry) o;
                return this.start.equals(tmp.start) && this.end.equals(tmp.end);
            } else
                return false;
        }
    }

    private ArrayList<MacAddressEntry> readMacAddressTable(String path) {
        long startTime = System.currentTimeMillis();
        EPLog.d(TAG, "Enter readMacAddressTable: path = " + path);

        int readlinecount = 0;
        InputStream is = null;
        BufferedReader br = null;
        ArrayList<MacAddressEntry> list = new ArrayList<MacAddressEntry>();

        try {
            is = mAppContext.getAssets().open(path);
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
                String readStr = "";

                while ((readStr = br.readLine()) != null) {
                    if (readStr.isEmpty())
                        continue;

                    if (readStr.startsWith(COMMENT_PREFIX))
                        continue;

                    readlinecount++;
                    String[] temp = readStr.split("[,\\u002C\t\\u0009]+");

                    if (temp.length < 2) {
                        EPLog.w(TAG, "Illegal Line = " + readStr);
                        continue;
                    }

                    for (int i = 1; i < temp.length; i++) {
                        String item = temp[i];
                        if (item.startsWith("\""))
                            item = item.substring(1);
                        if (item.endsWith("\""))
                            item = item.substring(0, item.length() - 1);

                        item = item.trim();
                        temp[i] = item;
                    }

                    for (int i = 1; i < temp.length; i++) {
                        String item = temp[i].replaceAll("[-\u2013]", " ");
                        String[] entries = item.split("[\\s]+");
                        if (entries.length != 2) {
                            EPLog.w(TAG, "Illegal item = " + item);
                            continue;
                        }

                        String start = MacAddrUtils.p2pAddr2MacAddrStr(entries[0]);
                        String end = MacAddrUtils.p2pAddr2MacAddrStr(entries[1]);

                        if (start == null || start.length() != 12 || end == null || end.length() != 12) {
                            EPLog.w(TAG, "Illegal Line = " + readStr);
                            continue;
                        }

                        MacAddressEntry entry = new MacAddressEntry(start, end);

                        if (!list.contains(entry)) {
                            list.add(entry);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long end = System.currentTimeMillis();
        long time = end - startTime;
        EPLog.d(TAG, "Leave readMacAddressTable: readlinecount = " + readlinecount + " entry = " + list.size() + " time = " + time + " msec");

        return list;
    }

    public boolean isExcludedMacAddress(String p2pAddr) {
        try {
            String macAddr = MacAddrUtils.p2pAddr2MacAddrStr(p2pAddr);

            if (excludeMacAddressList == null) {
                excludeMacAddressList = readMacAddressTable(EXCLUDE_MACADDRESS_FILE);
            }

            for (MacAddressEntry entry : excludeMacAddressList) {
                if ((entry.start.compareTo(macAddr) <= 0) && (entry.end.compareTo(macAddr) >= 0)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
