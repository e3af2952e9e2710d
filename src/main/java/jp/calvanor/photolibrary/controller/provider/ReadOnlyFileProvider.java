/*
 * Serves files to other apps through FileProvider but refuses every write. Insert, update and
 * delete throw. getType, query and openFile first screen the URI path for parent-directory
 * segments, then hand it to FileProvider. attachInfo copies the authority into a static field, and
 * getFileUri builds content URIs with it, so getFileUri works only after a provider has been
 * attached.
 */
package jp.calvanor.photolibrary.controller.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class ReadOnlyFileProvider extends FileProvider {
	/** File provider authority */
	private static String		authority;

	/**
	 * Convert File into Uri based on the Provider.
	 *
	 * @return Uri starting with "content://"
	 */
	public static Uri getFileUri(Context context, File file) {
		return getUriForFile(context, authority, file);
	}

	/**
	 * Prevent directory traversal.
	 */
	static boolean isSafePath(Uri uri) {
		if (uri == null)
			return true;
		String path = uri.getPath();
		// Rejects a path with a ".." segment in the middle or at the end, such as "/a/../b"; names
		// that merely contain two dots, such as "/a..b", pass.
		return !path.contains("/../") && !path.endsWith("/..");
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		authority = info.authority;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external delete");
	}

	@Override
	public String getType(Uri uri) {
		if(!isSafePath(uri))
			return null;
		return super.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external insert");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		if(!isSafePath(uri))
			throw new FileNotFoundException();
		return super.openFile(uri, mode);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if(!isSafePath(uri))
			return null;
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}
}
