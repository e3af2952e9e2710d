/*
 * Wraps a native CIFS client (CifsLib) for one printer's shared storage. The constructor
 * initialises the client and opens the share. Path-based methods turn a path into NUL-terminated
 * UTF-16LE bytes, make one or a few native calls and map the codes they return. checkResult logs
 * each failure with the client's error code. Code -1001 from reads, writes and file lookups
 * becomes FileAccessException, and connection failures become
 * PrinterException("connection_error"). The cifs field holds the connection: disconnect frees it
 * and sets it to null, which isConnected reports, and unitSize caches the storage unit size for
 * the space queries until disconnect.
 */
package jp.calvanor.photolibrary.controller.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.TimeZone;

import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.etc.BitmapUtil;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.etc.PrinterFileInfo;

public class PrinterProxy {
	private static final String TAG = "PrinterProxy";
	private String ip;
	private String sharePath;

	CifsLib cifs;

	/**
	 * Returns result unchanged. On false it logs message with the client's error code, or
	 * "disconnected" when cifs is null, so callers can log and branch in one expression.
	 */
	private boolean checkResult(final boolean result, final String message) {
		if(!result){
			Log.e(TAG, message + " errorCode:" +(cifs != null ? cifs.getErrorCode() + "" : "disconnected"));
			return false;
		}
		return true;
	}

	public PrinterProxy(final String ip, final String sharePath) throws PrinterException{
		this.ip = ip;
		this.sharePath = sharePath;
		this.connect();
	}

	/**
	 * Two NUL chars end the string, and UTF-16LE encodes each as two zero bytes, so "ab" becomes 8
	 * bytes: 61 00 62 00 00 00 00 00.
	 */
	private byte[] toUtf16Bytes(final String path){
		return (path + "\0\0").getBytes(Charset.forName("UTF-16LE"));
	}

	/**
	 * Initialises the client with the IP as UTF-8 bytes and the zone offset in hours, then opens
	 * the share. Either failure frees the client before throwing, so the proxy is left
	 * disconnected.
	 */
	private void connect() throws PrinterException{
		final byte[] bytes = ip.getBytes(Charset.forName("UTF-8"));
		final TimeZone tz = TimeZone.getDefault();
		// The raw offset ignores daylight saving, and integer division keeps whole hours:
		// 32,400,000 ms gives 9, and any part of an hour is dropped.
		int timezoneOffset = tz.getRawOffset()/60/60/1000;

		cifs = new CifsLib();
		int result = cifs.init(bytes, timezoneOffset);
		// A failed init disconnects and, like a failed share connection, is reported to the
		// caller as connection_error.
		if(!checkResult(result != 0, "CifsLib#init failed.")){
			disconnect();
			throw new PrinterException("connection_error");
		}
		
		final byte[] pathBytes = toUtf16Bytes(sharePath);
		result = cifs.connectStrageNative(pathBytes, "","");
		if(!checkResult(result != 0, "CifsLib#connectStrageNative failed. IP:" + ip)){
			disconnect();
			throw new PrinterException("connection_error");
		}
	}

	/**
	 * -1 means not yet fetched; disconnect restores it so the next session queries the size again.
	 */
	int unitSize = -1;
	private int getCachedUnitSize(){
		if(unitSize != -1){
			return unitSize;
		}
		
		unitSize = cifs.getUnitSize();
		checkResult(unitSize > 0, "getUnitSize() failed. unitSize:" + unitSize);
		return unitSize;
	}

	/**
	 * Multiplies units by unit size in long arithmetic, so 1000 units of 4096 give 4,096,000. A
	 * failed unit count is only logged and still flows into the product.
	 */
	public long getTotalSpace(){
		final long totalUnit = cifs.getTotalUnit();
		checkResult(totalUnit > 0, "getTotalUnit() failed. totalUnit:" + totalUnit);
		return totalUnit * getCachedUnitSize();
	}

	public long getFreeSpace(){
		final long freeUnit = cifs.getFreeUnit();
		checkResult(freeUnit > 0, "getFreeUnit() failed. freeUnit:" + freeUnit);
		return freeUnit * getCachedUnitSize();
	}

	/**
	 * Unlike getFreeSpace, this does no logging and does not touch the unit-size cache.
	 */
	public boolean hasFreeSpace(){
		final long freeUnit = cifs.getFreeUnit();
		return freeUnit > 0;
	}

	/**
	 * Returns the local cache file for path when it loads. Otherwise it downloads the file into
	 * that same cache path and loads it again. It returns null when disconnected or when the
	 * download fails with any code other than -1001, which throws instead.
	 */
	public Bitmap getBitmap(final Context context, final String path, boolean isVideo) throws FileAccessException {
		final String targetPath = StorageManager.getCachePath(path);

		final Bitmap bodyImage = BitmapUtil.loadBitmap(context, targetPath, isVideo);
		if(bodyImage != null){
			return bodyImage;
		}

		final byte[] pathBytes = toUtf16Bytes(path);
		if (!isConnected()) return null;
		final int ret = cifs.readFromPrinterMemcard(pathBytes, targetPath);
		if(ret == -1001){
			throw new FileAccessException();
		}
		if(!checkResult(ret == 0, "CifsLib#readFromPrinterMemcard failed. ret:" + ret + " IP:" + ip + " path:" + path)){
			return null;
		}

		return BitmapUtil.loadBitmap(context, targetPath, isVideo);
	}

	/**
	 * Closes the share before freeing the client; a second call returns at the null check.
	 */
	public void disconnect(){
		if(cifs == null){
			// already disconnected
			return;
		}
		cifs.disConnectStrage();
		cifs.free();
		cifs = null;

		unitSize = -1;
	}

	public void removeFromCache(final String path) {
		StorageManager.deleteCache(path);
	}

	/**
	 * Requires a live connection. A return code of -1001 throws, and any other non-zero code is
	 * logged and returns false.
	 */
	public boolean copyToSmartphone(final String fromFile, final String toFile) throws FileAccessException{
		final byte[] bytes = toUtf16Bytes(fromFile);
		final int ret = cifs.readFromPrinterMemcard(bytes, toFile);
		if(ret == -1001){
			throw new FileAccessException();
		}
		return checkResult(ret == 0, "copyToSmartphone # readFromPrinterMemcard failed. ret:" + ret);
	}

	/**
	 * Uploads the local fromFile to toFile on the card, passing info through to the native write,
	 * with the same code mapping as copyToSmartphone.
	 */
	public boolean writeToMemcard(final String fromFile, final String toFile, final PrinterFileInfo info) throws FileAccessException {
		final byte[] toFileBytes =  toUtf16Bytes(toFile);
		final int ret = cifs.writeToPrinterMemcard(fromFile, toFileBytes, info);
		if(ret == -1001){
			throw new FileAccessException();
		}
		return checkResult(ret == 0, "writeToPrinterMemcard failed. ret :" +ret + " path:" + toFile);
	}

	public boolean setTimestamp(final String filePath, final PrinterFileInfo info){
		final byte[] bytes = toUtf16Bytes(filePath);
		final int ret = cifs.updateTimestamp(bytes, info);
		return checkResult(ret == 0, "updateTimeStamp failed. ret:" + ret);
	}

	/**
	 * Reopens the share on the existing client without running init again, so cifs must be
	 * non-null. A failure throws but leaves the client allocated.
	 */
	public void reconnect() throws PrinterException{
		cifs.disConnectStrage();

		final byte[] bytes = toUtf16Bytes(sharePath);
		final int result = cifs.connectStrageNative(bytes, "","");
		if(!checkResult((result != 0), "CifsLib#reconnect failed")){
			throw new PrinterException("connection_error");
		}
	}

	/*
	 * Deletes the directories of path one level at a time, stopping at the base path.
	 */
	public boolean deleteEmptyDirectoryRecursively(String path) throws PrinterException {
		// Reconnecting first means a connection failure throws PrinterException before any
		// directory is deleted.
		reconnect();

		final String basePath = PathUtils.getBasePath().replace(PathUtils.getSeparator(1), "");

		// Each pass deletes the current path and then cuts it at its last separator. The loop ends
		// once the path is no longer than the base path with its separators stripped. The first
		// failed delete returns false and leaves the parent directories in place.
		while(path.length() > basePath.length()){
			final byte[] bytes = toUtf16Bytes(path);
			final int ret = cifs.deleteDirectory(bytes);
			if(!checkResult(ret == 0, "deleteEmptyDirectoryRecursively deleteDirectory failed. ret:" + ret + " path :" + path)){
				return false;
			}

			path = path.substring(0, path.lastIndexOf(PathUtils.getSeparator(1)));
		}
		return true;
	}

	public boolean moveFile(String fromPath, String toPath){
		final byte[] fromBytes = toUtf16Bytes(fromPath);
		final byte[] toBytes = toUtf16Bytes(toPath);
		final int result = cifs.moveFile(fromBytes, toBytes);
		return checkResult(result == 0, "doFileMove moveFile failed. ret:" + result + " src:" + fromPath + " dest:" + toPath);
	}

	/*
	 * ret = 0: success
	 * ret = 1: failure
	 * ret = 2: a path element exists but is not a directory
	 */
	public int createDirectoryRecursively(final String path){
		// Builds the path one piece at a time with joinPath: for pieces a, b, c it checks a, then
		// a+b, then a+b+c, and creates only the ones with no file info. An empty split returns 0
		// with no native calls.
		String p = "";
		final String[] separatedDate = PathUtils.splitDate(path);
		for(int i = 0, n = separatedDate.length; i < n; i++){
			p = PathUtils.joinPath(1, p, separatedDate[i]);
			
			final byte[] bytes = toUtf16Bytes(p);
			// Each native call is preceded by a connection check that returns 1 when cifs is null.
			if (!isConnected()) return 1;
			PrinterFileInfo info = cifs.getFileInfo(toUtf16Bytes(p));

			if(info == null){
				if (!isConnected()) return 1;
				if(cifs.createDirectory(bytes) != 0){
					if (!isConnected()) return 1;
					Log.e(TAG, "createDirectoryRecursively failed :" + p + "code:" + cifs.getErrorCode());
					return 1;
				}
			} else {
				// An existing non-directory returns 2 at once, and later pieces are not checked.
				if(! info.isDirectory()){
					return 2;
				}
			}
		}

		return 0;
	}

	/**
	 * Codes -1100 and -1001 surface as exceptions instead of false, so only other lookup failures
	 * count as absent.
	 */
	public boolean exists(final String path) throws FileAccessException, PrinterException{
		return getFileInfo(path) != null;
	}

	public boolean isConnected() {
		return cifs != null;
	}

	/**
	 * A null lookup is mapped by the client's error code: -1100 throws PrinterException, -1001
	 * throws FileAccessException, and any other code returns null.
	 */
	public PrinterFileInfo getFileInfo(final String path) throws FileAccessException, PrinterException {
		if (!isConnected()) {
			throw new PrinterException("connection_error");
		}
		final byte[] pathBytes = toUtf16Bytes(path);
		PrinterFileInfo fileInfo = cifs.getFileInfo(pathBytes);
		if (fileInfo != null) {
			return fileInfo;
		}
		final int errorCode = cifs.getErrorCode();
		switch (errorCode) {
			case -1100:
				throw new PrinterException("connection_error");
			case -1001:
				throw new FileAccessException();
		}
		return null;
	}
}
