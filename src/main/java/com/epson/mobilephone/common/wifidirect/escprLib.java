/*
 * Java side of a native printer-discovery and Wi-Fi Direct library. The native library is loaded
 * once when the class is first used, and the native wrapper methods are then called on an
 * instance. During a search, native code fills printerList and calls findPrinterCB. That callback
 * parses the fields and posts them to the registered Handler, but only while the search flag is
 * set. debugString is passed the same way to javaDebugCB for logging, and getMd5 is a standalone
 * digest helper.
 */
package com.epson.mobilephone.common.wifidirect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class escprLib {
	public static final int EPS_ERR_NONE = 0;
	public static final int EPS_ERR_LIB_INTIALIZED = -1050;
	public static final int EPS_ERR_COMM_ERROR = -1100;
	public static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
	
	public static final String PRINTER_ID			= "id"; 
	public static final String PRINTER_NAME 		= "name";
	public static final String PRINTER_MANIFACTURER = "manufacturer";
	public static final String PRINTER_IP			= "ip";
	public static final String PRINTER_FRIENDLYNAME = "friendlyname";
	public static final String PRINTER_MACADDRESS 	= "mac";
	public static final String PRINTER_PROTCOL 		= "protcol";
	public static final String PRINTER_SUPPORTFUNC 	= "supportfunc";
	public static final String PRINTER_SERIAL_NO 	= "serial_no";
	
	
	private boolean mIsSearch;
	private Handler mHandler;//find printer info to tell UI
    int mIdFound;// message id for a found printer
    private String printerList;
    public static final int EPS_FIND_CANCELED = 0x2A;
    
    static {
    	System.out.println("begin load escpr-wifidirect lib");
    	// Loading in the static initializer binds the native methods before any instance can call
    	// them; if the library is absent, class initialization fails with UnsatisfiedLinkError.
    	System.loadLibrary("escpr-wifidirect"); 
    	System.out.println("load escpr-wifidirect lib finish");
    }
    
	/**
	 * Must be called before a search for results to reach the UI; idFound becomes the what field
	 * of each posted Message.
	 */
	public void setHanlder(Handler handler, int idFound) {
        mHandler = handler;
        mIdFound = idFound;
    }
	 
	// Called from native code with printerList filled as "||"-separated fields
	private void findPrinterCB() {
		
		String temp[] = null;
		if (printerList != null && printerList.length() > 0) {
			EPLog.e(this.getClass().getName(),"EXTRACT Printer information: "
					+ printerList);

			// The pipe is a regex metacharacter, so both are escaped to split on the literal "||".
			// Index 0 is never read, indexes 1 to 8 always are, so the list must carry at least
			// nine fields, and fields 1 and 2 must be decimal integers.
			temp = printerList.split("\\|\\|");

			if (mIsSearch && null != mHandler) {

				Message msg = Message.obtain();
				msg.what = mIdFound;
				Bundle bundle = new Bundle();

				String tmpSerialNo = "";
				// The serial number is taken only when there are exactly ten fields; with nine,
				// the bundle gets an empty serial.
				if (temp.length == 10) {
					if (temp[9] != null) {
						tmpSerialNo = temp[9];
					}
				}

				bundle.putInt(PRINTER_SUPPORTFUNC, Integer.parseInt(temp[1]));
				bundle.putInt(PRINTER_PROTCOL, Integer.parseInt(temp[2]));
				bundle.putString(PRINTER_MANIFACTURER, temp[3]);
				bundle.putString(PRINTER_NAME, temp[4]);
				bundle.putString(PRINTER_IP, temp[5]);
				bundle.putString(PRINTER_FRIENDLYNAME, temp[6]);
				bundle.putString(PRINTER_MACADDRESS, temp[7]);
				bundle.putString(PRINTER_ID, temp[8]);
				bundle.putString(PRINTER_SERIAL_NO, tmpSerialNo);

				msg.setData(bundle);
				mHandler.sendMessage(msg);

			}
		}
		// Cleared whether or not a message was sent, so the next native callback starts from an
		// empty list.
		printerList = "";
	}
    
	/**
	 * While false, found printers are still parsed and logged but not posted.
	 */
	public void setSearchStt(boolean isSearch) {
        this.mIsSearch = isSearch;
    }
	
	private String debugString;
	
	// Called from native code to log debugString
	private void javaDebugCB() {
		EPLog.i(this.getClass().getName(), debugString);
		// Cleared after logging so a stale message is not repeated.
		debugString = "";
	}
	
	/**
	 * Holder object handed to the native connect-string calls.
	 */
	public static class ConnectStrings {
		String ssid;
		String modelName;
		String friendlyName;
		String printerId;
		String printerIp;
		String serialNo;
		String password;
	}
	
	/**
	 * Holder object handed to epsWrapperGetAutoGoTimeOutValues.
	 */
	public static class AutoGoTimeoutInfo {
		int min;
		int cur;
		int max;
	}
	
	public static final int EPS_PROTOCOL_LPR = 0x40;
	public static final int EPS_PROTOCOL_NET = 0xC0;
	public static final int EPS_PROTOCOL_RAW = 0x80;
	public native int epsWrapperInitDriver(int driverType);
	public native int epsWrapperFindPrinter(int protocol, int timeout);
	public native int epsWrapperCancelFindPrinter();
	public native int epsWrapperReleaseDriver();
	public native int epsWrapperGetConnectStrings(byte[] strings, ConnectStrings connectStrings);
	public native int epsWrapperGetSetupConnectStrings(ConnectStrings connectStrings);
	public native int epsWrapperSetAutoGoTimeOut(char[] ssid, int autoGoTimeOut);
	public native int epsWrapperGetAutoGoTimeOutValues(char[] ssid, AutoGoTimeoutInfo timeoutInfo);
	public native int epsWrapperStartWifiDirect(char[] password);
	/**
	 * Returns the 16-byte MD5 digest of b; if MD5 is unavailable, the trace is printed and a
	 * one-byte array is returned, so callers can tell the cases apart by length.
	 */
	public static byte[] getMd5(byte[] b){  
	    MessageDigest digest;  
	    byte []result=new byte[]{0};   
	    try{  
	          digest = MessageDigest.getInstance("MD5");  
	          digest.update(b);  
	          result=digest.digest(); 
	    }catch(NoSuchAlgorithmException ex){  
	          ex.printStackTrace();  
	    }   
	    return result;  
	  }
}
