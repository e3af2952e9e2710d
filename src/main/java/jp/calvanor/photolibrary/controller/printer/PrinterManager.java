/*
 * Process-wide gateway to a printer's memory card for photo operations; it is created once in a
 * static initializer, and getInstance passes in a Context. The active PrinterProxy lives in a
 * PrinterProxyHolder: prepareStorage installs it and disconnect clears it, and several operations
 * treat a null proxy as disconnected. The intended order is checkDriveAsync, which stores
 * driveChecker and checkDriveResult, then connectSingleStorage or connectAsync, which read them,
 * and only then the file operations. Slow steps run in AsyncTasks whose listeners are called on
 * the main thread, and outcomes are reported as small int status codes.
 */
package jp.calvanor.photolibrary.controller.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.AppPreferences;
import jp.calvanor.photolibrary.controller.command.DriveConnector;
import jp.calvanor.photolibrary.controller.command.PhotoCache;
import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.controller.export.PhotoManager.PhotoManagerFactory;
import jp.calvanor.photolibrary.etc.BitmapUtil;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.etc.PrinterFileInfo;

public class PrinterManager {
	private static PrinterManager instance;
    /**
     * The holder lasts for the life of the singleton; only the proxy inside it is replaced.
     */
    private PrinterProxyHolder connector = new PrinterProxyHolder();
    private Context context;
	private AppPreferences driveChecker;
	/**
	 * Stays -2 until checkDrive runs; connectSingleStorage accepts only 2 or 3.
	 */
	private int checkDriveResult = -2;

	static {
		instance = new PrinterManager();
	}

	private PrinterManager() {

	}
	
	public static PrinterManager getInstance(Context context) {
		// A null context keeps the previous one, so callers without a Context still get the
		// configured instance.
		if (context != null) {
			instance.context = context;
			instance.connector.setContext(context);
		}
		return instance;
	}
	
	public void checkDriveAsync(final StatusListener listener) {
        String ip = getPrinterIp();
		// With no saved printer IP, the listener gets 5 at once on the calling thread and no task
		// starts.
		if (ip == null) {
			listener.onStatus(5);
			return;
		}
		// doInBackground runs on a worker thread, and onPostExecute delivers the result on the
		// main thread.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... voids) {
				return checkDrive();
			}

			@Override
			protected void onPostExecute(Integer status) {
				listener.onStatus(status);
			}
		};
		
		task.execute();
	}

	private void setConnection(PrinterProxy proxy) {
        connector.setProxy(proxy);
	}

	private boolean existsOnSmartphone(PhotoItem photo, String destDir) {
		// Index 0 picks the device separator. Only a file's presence under that name is checked,
		// not its size or content.
		String destPath = PathUtils.joinPath(0, destDir, photo.getFileName());
		File destination = new File(destPath);
		if (destination.exists()) {
			return true;
		}

		return false;
	}
	
	private boolean initConnection(String path) {
		// The upload notice is sent first, then the call blocks until the drive connector reports
		// idle. An ApiException at either step gives false.
		try {
			PhotoManagerFactory.create(context).notifyUpload(path);
		} catch (ApiException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
            DriveConnector.ConnectionHolder.create(context).waitForIdle();
		} catch (ApiException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	private String getAvailableName(String path) throws FileAccessException, PrinterException {
		int from = 1;

		// Example: if the shortened name has base IMG and extension JPG, it tries IMG_0001.JPG,
		// IMG_0002.JPG and so on in the same folder and returns the first one the printer lacks.
		// After index 9989 it logs and returns null.
		String shortPath = PathUtils.shortenFileName(path);
		String basePath = PathUtils.getLastSegment(shortPath, from);
		String dirPath = PathUtils.getParentPath(shortPath, from);
		String ext = PathUtils.getExtension(basePath);
		String baseName = PathUtils.getBaseName(basePath);
		for (int i = 1; i < 9990; i++) {
			String testBase = baseName + String.format("_%1$04d", i) + "." + ext;
			String testPath = PathUtils.joinPath(from, dirPath, testBase);
			if (!getConnection().exists(testPath)) {
				return testPath;
			}
		}
		Log.e("PrinterManager", "rename: can't rename :" + path);
		return null;
	}

    private Bitmap createThumbnail(PhotoItem photo) throws FileAccessException {
		// An uploaded photo gives null with no printer call.
		if (photo.isUploaded()) {
			return null;
		}
        String resourcePath = photo.getDisplayPath(true);
        Bitmap bitmap;
		if (isConnected()) {
			bitmap = getConnection().getBitmap(context, resourcePath, false);
		} else {
			return null;
		}

        if (bitmap == null) {
			Log.e("PrinterManager", "createThumbnailByOwn: Bitmap is nothing ::" + photo.getPath());
        	return null;
        }
        // Takes a square centre crop. The result is cached on the device at the mirrored library
        // path, then copied to the printer's library folder.
        bitmap = BitmapUtil.cropCenterSquare(bitmap, 200);
		if (bitmap != null) {
			String libraryFolder = PathUtils.getLibraryPath(resourcePath);
			String cachePath = StorageManager.getCachePath(libraryFolder);
			StorageManager.saveBitmapAsJpeg(bitmap, cachePath);

			PrinterFileInfo info = new PrinterFileInfo();
			String libraryFolderParent = PathUtils.getParentPath(libraryFolder, 1);

			// The connection is checked again before each printer call because disconnect can
			// clear the proxy from its own thread between steps.
			if (!isConnected()) {
				return null;
			}
			// A failure to create the parent folder or to copy is only logged, and the cropped
			// bitmap is still returned for display.
			if (getConnection().createDirectoryRecursively(libraryFolderParent) != 0) {
				Log.e("PrinterManager", "createThumbnailByOwn createDirectoryRecursively failed"
				+ libraryFolderParent);
			}
			if (!isConnected()) {
				return null;
			}
			if (!getConnection().writeToMemcard(cachePath, libraryFolder, info)) {
				Log.e("PrinterManager", "createThumbnailByOwn: copyToPrinter failed."
						+ libraryFolder);
			}
		} else {
			Log.e("PrinterManager", "createThumbnailByOwn: doCenterCropAsSquare() failed. ::"
					+ photo.getPath());
			return null;
		}

        return bitmap;
	}

	private int prepareStorage(int driveType)  {
		// Stored before the proxy is built because getDriveTypeName reads the type back from the
		// context.
		DriveType.setDriveType(context, driveType);
		try {
			// Needs the driveChecker that checkDrive sets. Results: 1 is passed through from
			// prepareDrive, 0 means the root folder is present, 2 absent, 3 a proxy or API error,
			// 4 no media.
			int status = driveChecker.prepareDrive(driveType);
			if (status == 1) {
				return 1;
			}

			try {
				setConnection(new PrinterProxy(getPrinterIp(), DriveType.getDriveTypeName(context)));
				if (hasRootDirectory()) {
					return 0;
				} else {
					return 2;
				}
			} catch (PrinterException ce) {
				return 3;
			}
		} catch (ApiException e) {
			// getMessage can be null; that counts as a connection error.
			if ("error_no_media".equals(e.getMessage())) {
				return 4;
			} else {
				return 3;
			}
		}
	}

	private int checkDrive() {
		// Maps drive state 0 to 3, 2 or 3 to 0, 4 to 1, anything else to 2, and an ApiException to
		// 4. The raw state is kept for connectSingleStorage.
		try {
			driveChecker = new AppPreferences(context);
			checkDriveResult = driveChecker.getDriveState();
			if (checkDriveResult == 0) {
				return 3;
			}
			if (checkDriveResult == 3 || checkDriveResult == 2) {
				return 0;
			}
			if (checkDriveResult == 4) {
				return 1;
			}
			return 2;
		} catch (ApiException e) {
			e.printStackTrace();
			return 4;
		}
	}

    private PrinterProxy getConnection() {
        return connector.getProxy();
    }

	public int copyToSmartphone(PhotoItem photo, String destDir) throws PrinterException {

		// A file with the same name already on the device counts as success, and nothing is
		// copied.
		if (existsOnSmartphone(photo, destDir)) {
			return 0;
		}

		StorageManager.createDeviceDestinationIfNeeded(destDir);
		String dest = PathUtils.joinPath(0, destDir, photo.getFileName());
		String source = photo.getDisplayPath(true);

		PrinterFileInfo info = null;

		try {
			info = getConnection().getFileInfo(source);
			if (info == null) {
				return 2;
			}

			// A failed copy deletes whatever was written, so no partial file is left.
			if (!getConnection().copyToSmartphone(source, dest)) {
				new File(dest).delete();
				return 1;
			}
		} catch (FileAccessException e) {
			return 6;
		}

		File file = new File(dest);
		if (!file.exists()) {
			return 1;
		}

		// The size check catches truncated copies: a 2048-byte source that arrives as 1024 bytes
		// is deleted and reported as 1.
		if (info.fileSize != file.length()) {
			Log.e(PrinterManager.class.getSimpleName(), "copyToSmartphone: file collapsed. " + dest);
			new File(dest).delete();
			return 1;
		}

		return 0;
	}
	

	public int setFileDate(PhotoItem photo, Date selectedDateTime) throws FileAccessException, PrinterException {
		String source = photo.getDisplayPath(true);
		String libraryFolder = PathUtils.getLibraryPath(source);

		PrinterFileInfo sourceFileInfo = getConnection().getFileInfo(source);
		if (sourceFileInfo == null) {
			return 2;
		}
		
		// A read-only file gives 4 before any folder is created.
		if (sourceFileInfo.isReadOnly()) {
			return 4;
		}

		String destDir = PathUtils.getDatePath(selectedDateTime, true);
		String destinationLibraryFolder = PathUtils.joinPath(
						1, destDir, PathUtils.getLibraryFolder());
		// The destination library folder is created first, and its 3 or 1 is returned unchanged.
		int status = createPrinterDirectory(destinationLibraryFolder);
		if (status != 0) {
			return status;
		}
		
		PrinterFileInfo info = new PrinterFileInfo();
		info.setDate(selectedDateTime);

		// When isSameDay holds, only the timestamp is rewritten and nothing is moved.
		if (DateTimeUtil.isSameDay(photo.getDate(), selectedDateTime)) {
			photo.setDate(selectedDateTime);
			if (getConnection().setTimestamp(source, info)) {
				return 0;
			} else {
				return 1;
			}
		}

		// Otherwise the file moves. The cached photos for the old date folder and the device
		// caches for the file and its library entry are dropped first, so none of them points at
		// the old path.
		String fromDirPath = PathUtils.getDatePath(photo.getDate(), false);
		PhotoCache.getInstance(context).removePhotos(fromDirPath);

		StorageManager.deleteCache(source);
		StorageManager.deleteCache(libraryFolder);
		
		String destination = PathUtils.joinPath(1, destDir, photo.getFileName());
		// If the name is taken in the target folder, the file gets the first free _NNNN name.
		if (getConnection().exists(destination)) {
			destination = getAvailableName(destination);
		}
		
		// The library entry takes the destination's base name, so a renamed IMG_0001.JPG pairs
		// with library item IMG_0001.
		String destinationLibrary = PathUtils.joinPath(1, destinationLibraryFolder,
											PathUtils.getBaseName(PathUtils.getLastSegment(destination, 1)));

		if (!getConnection().moveFile(source, destination)) {
			return 1;
		}
		// The photo takes the name the move gave it, which the caller tells the printer.
		photo.setPath(PathUtils.stripBasePath(destination));

		getConnection().moveFile(libraryFolder, destinationLibrary);
		if (!getConnection().setTimestamp(destination, info)) {
			return 1;
		}
		
		// Reached only after the move and timestamp succeed; any earlier failure returns before
		// the old folder is touched.
		String oldDir = PathUtils.getParentPath(libraryFolder, 1);
		getConnection().deleteEmptyDirectoryRecursively(oldDir);
		return 0;
	}
	
	public Bitmap getPrinterThumbnail(PhotoItem photo) throws FileAccessException {
		PrinterProxy connection = getConnection();
		if (connection != null) {
			return connection.getBitmap(context, photo.getDisplayPath(true), true);
		} else {
			return null;
		}
	}

    public String getPrinterIp() {
        return jp.calvanor.photolibrary.etc.AppPreferences.getInstance(context).getString2("key_ip_printer");
    }

	public void connectSingleStorage(final ResultListener listener) {
		int driveType;

		// Only states 2 and 3 from checkDrive pick a drive (0 and 1). Any other value is logged
		// and the method returns without calling the listener.
		if (checkDriveResult == 2) {
			driveType = 0;
		} else if (checkDriveResult == 3) {
			driveType = 1;
		} else {
			Log.e(PrinterManager.class.getSimpleName(), "connectSingleStorage: invalid checkDriveResult :" + checkDriveResult);
			return;
		}

		connectAsync(driveType, listener);
	}

	public void connectAsync(final int drive, final ResultListener listener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... voids) {
				return prepareStorage(drive);
			}

			@Override
			protected void onPostExecute(Integer status) {
				listener.onResult(status);
			}
		};

		task.execute();
	}

	public interface ResultListener {

		void onResult(int status);
	}

	public boolean loadFileInfo(List<PhotoItem> photos) throws FileAccessException, PrinterException {
		if (getConnection() == null) {
			throw new PrinterException("connection_error");
		}

		// Reconnects once before the loop; a PrinterException from it propagates.
		getConnection().reconnect();

		for (PhotoItem photo : photos) {
			String displayPath = photo.getDisplayPath(true);
			PrinterFileInfo info = getConnection().getFileInfo(displayPath);
			// The first missing entry aborts with the reason AppPreferences gives for the current
			// drive. Photos earlier in the list keep their updated size and date.
			if (info == null) {
				AppPreferences prefs = new AppPreferences(context);
				String errorMessage = prefs.checkErrorReason(DriveType.getDriveType(context));
				throw new PrinterException(errorMessage);
			}
			photo.setFileSize(info.fileSize);
			photo.setDate(CommonUtil.toDate(info));
		}

		return true;
	}

	public Bitmap getThumbnail(PhotoItem photo) throws FileAccessException {
		String path = PathUtils.getLibraryPath(photo.getDisplayPath(true));
		Bitmap bitmap = null;
		// Read once, as disconnect can clear the proxy on its own thread.
		PrinterProxy connection = getConnection();
		if (connection != null) {
			bitmap = connection.getBitmap(context, path, false);
		} else {
			return null;
		}

		// If the printer has no library thumbnail, one is built from the photo, which also uploads
		// it.
		if (bitmap == null) {
			bitmap = createThumbnail(photo);
		}
		return bitmap;
	}

	public void disconnect() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
                // On a worker thread, the drive type is reset to -1 before the proxy is dropped.
                // The method returns before either happens.
                DriveType.setDriveType(context, -1);
                if (getConnection() != null) {
					getConnection().disconnect();
                    setConnection(null);
				}
				return null;
			}
		};
		
		task.execute();
	}
	
	public void deleteFile(String path) {
		// Needs a live connection. It only evicts the photo and its library path from the proxy's
		// cache; nothing is removed from the card.
		String createdLibrary = PathUtils.getLibraryPath(path);
        getConnection().removeFromCache(path);
        getConnection().removeFromCache(createdLibrary);
	}

	public boolean isConnected() {
		return getConnection() != null;
	}

	public long getFreeSpace() {
		if (!isConnected()) {
			return -1;
		}
		return getConnection().getFreeSpace();
	}

    public int createPrinterDirectory(String dir) {
        int status = getConnection().createDirectoryRecursively(dir);
        // Proxy status 0 becomes 0, 2 becomes 3 and anything else 1, the same mapping
        // saveToPrinter applies inline.
        if (status == 0) {
            return 0;
        } else if (status == 2) {
            return 3;
        } else {
            return 1;
        }
    }
	
	public int compareFile(PhotoItem photo) throws FileAccessException, PrinterException {
		if (!isConnected()) {
			throw new PrinterException("connection_error");
		}

		String localPath = photo.getDisplayPath(true);
		PrinterFileInfo info = getConnection().getFileInfo(localPath);
		// Returns 1 when the printer has no entry, 0 when equalsFile matches the photo, and 3 for
		// a different file at the same path.
		if (info == null) {
			return 1;
		}
		if (info.equalsFile(photo)) {
			return 0;
		} else {
			return 3;
		}
	}

	public static interface StatusListener {
		public void onStatus(int status);
	}

	public long getTotalSpace() {
		if (!isConnected()) {
			return -1;
		}
		return getConnection().getTotalSpace();
	}

	public boolean isSameFile(PhotoItem photo) throws FileAccessException, PrinterException {
		int status = compareFile(photo);
		if (status == 0) {
			return true;
		}
		return false;
	}

	public boolean hasRootDirectory() throws PrinterException {
		if (!isConnected()) {
			return false;
		}

		String path = PathUtils.getBasePath();
		PrinterFileInfo fileInfo = null;
		// A FileAccessException is logged and counts as no root folder.
		try {
			fileInfo = getConnection().getFileInfo(path);
		} catch (FileAccessException e) {
			e.printStackTrace();
		}

		return fileInfo != null && fileInfo.isDirectory();
	}

	public boolean isRootDirectoryPresent() {
		String basePath = PathUtils.getBasePath();
		// Creates the base folder if it is missing, so this check has a side effect. It returns
		// true only for status 0.
		return (getConnection().createDirectoryRecursively(basePath) == 0);
	}

	public boolean isPrinterIpSet() {
        return getPrinterIp() != null;
	}

	public boolean checkMediaReady() {
		if (getConnection() == null) {
			return false;
		}
		try {
			// Any reconnect failure reads as not ready.
			getConnection().reconnect();
		} catch (PrinterException e) {
			return false;
		}
		return getConnection().hasFreeSpace();
	}

	public int saveToPrinter(PhotoItem photo) throws PrinterException {
        String resourcePath = photo.getDisplayPath(true);

        // Size and date come from the local photo, so the written copy is tagged with them.
        PrinterFileInfo info = new PrinterFileInfo();
        info.fileSize = photo.getFileSize();
        info.setDate(photo.getDate());
		String availableName = resourcePath;

		try {
			// compareFile throws PrinterException when disconnected; it is not caught here.
			int status = compareFile(photo);

			if (status == 0) {
				photo.setRelativePath(resourcePath);
				return 0;
			} else if (status == 1) {
				availableName = resourcePath;
			} else if (status == 3) {
				// Same name but a different file: the photo is written under the first free _NNNN
				// name, and 5 is returned when none is left.
				availableName = getAvailableName(resourcePath);
				if (availableName == null) {
					return 5;
				}
			}

			photo.setRelativePath(availableName);
			String directory = PathUtils.getParentPath(availableName, 1);
			// Parent folder status 1 returns 1 and 2 returns 3, as in createPrinterDirectory.
			status = getConnection().createDirectoryRecursively(directory);

			if (status == 1) {
				return 1;
			} else if (status == 2) {
				return 3;
			}

			if (!getConnection().writeToMemcard(photo.getPath(), availableName, info)) {
				// A failed write gives 2 when the local source has gone, otherwise 1.
				if (!photo.existsOnDisk(context)) {
					return 2;
				}
				return 1;
			}
		} catch (FileAccessException e) {
			return 6;
		}

		// After a successful write, the upload is announced with the path minus the base folder.
		// If that fails the result is 1, even though the file is already on the card.
		String dirPath = PathUtils.stripBasePath(availableName);
		if (!initConnection(dirPath)) {
			return 1;
		}

		return 0;
	}

}
