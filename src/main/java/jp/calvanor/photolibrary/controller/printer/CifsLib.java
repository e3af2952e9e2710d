/*
 * Java face of the native "adapter" library, which the static block loads when the class is
 * initialised. Paths go in as byte arrays, and results come back as int status codes, byte arrays,
 * sizes or PrinterFileInfo objects built natively.
 */
package jp.calvanor.photolibrary.controller.printer;

import jp.calvanor.photolibrary.model.etc.PrinterFileInfo;

public class CifsLib{

	
	static {
      System.loadLibrary("adapter");
    }

    /**
     * Most methods are synchronized, so calls on one instance run one at a time.
     */
    public native synchronized int getUnitSize();
    public native synchronized int connectStrageNative(byte[] path, String user, String pass);
    public native synchronized int disConnectStrage();
    public native synchronized byte[] getFileList(byte[] path);
    public native synchronized PrinterFileInfo getFileInfo(byte[] path);
    public native synchronized int readFromPrinterMemcard(byte[] srcpath, String dstpath);
    public native int updateTimestamp(byte[] uri, PrinterFileInfo fileInfo);
    public native synchronized int writeToPrinterMemcard(String file, byte[] uri, PrinterFileInfo fileInfo);
    public native synchronized byte[] getStrageNames();
    public native synchronized long getTotalUnit();
    public native synchronized long getFreeUnit();
    public native synchronized int createDirectory(byte[] path);
    public native synchronized int moveFile(byte[] src, byte[] dest);
    public native synchronized int init(byte[] host, int timezoneOffset);
    public native synchronized void free();
    /**
     * cancel, cancelByFileSizeZero, updateTimestamp and getErrorCode are not synchronized. They
     * can run while another thread holds the lock inside a synchronized call such as
     * readFromPrinterMemcard.
     */
    public native void cancel();
    public native void cancelByFileSizeZero();
    public native synchronized long getFileSize(byte[] filepath);
    public native synchronized int deleteFile(byte[] uri);
    public native synchronized int deleteDirectory(byte[] uri);
    public native int getErrorCode();
    


    	
	private long mNativeInscance = 0;
		
}
