package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EPLog {
    /**
     * Starts false, so every logging method stays silent until isDebuggable(Context) has been
     * called and found the debuggable flag set.
     */
    private static boolean isDebuggable = false;

    /**
     * Sends a DEBUG log message.
     *
     * @param tag
     *            Tag of the source of the log message.
     * @param msg
     *            The message you would like logged.
     */
    public final static void d(String tag, String msg) {
	// Messages are dropped rather than queued while the flag is false; output only begins after
	// the flag is set.
	if (isDebuggable) {
	    Log.d(tag, msg);
	}
    }

    /**
     * Sends a ERROR log message.
     *
     * @param tag
     *            Tag of the source of the log message.
     * @param msg
     *            The message you would like logged.
     */
    public final static void e(String tag, String msg) {
	if (isDebuggable) {
	    Log.e(tag, msg);
	}
    }

    /**
     * Sends a INFO log message.
     *
     * @param tag
     *            Tag of the source of the log message.
     * @param msg
     *            The message you would like logged.
     */
    public final static void i(String tag, String msg) {
	if (isDebuggable) {
	    Log.i(tag, msg);
	}
    }

    /**
     * Check AndroidManifest.xml android:debuggable at RuntTime.
     *
     * @param context
     *            Context
     */
    public static boolean isDebuggable(Context context) {
	PackageManager packageManager = context.getPackageManager();

	ApplicationInfo applicationInfo;

	try {
	    applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException e) {
	    applicationInfo = null;
	    isDebuggable = false;
	}

	// If the package lookup failed, applicationInfo is null here and this dereference throws
	// NullPointerException.
	if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
	    // Only ever set to true; a later call for a non-debuggable package does not clear a flag
	    // already set by an earlier call.
	    isDebuggable = true;
	}

	return isDebuggable;
    }

    /**
     * Sends a VERBOSE log message.
     *
     * @param tag
     *            Tag of the source of the log message.
     * @param msg
     *            The message you would like logged.
     */
    public final static void v(String tag, String msg) {
	if (isDebuggable) {
	    Log.v(tag, msg);
	}
    }

    /**
     * Sends a WARNING log message.
     *
     * @param tag
     *            Tag of the source of the log message.
     * @param msg
     *            The message you would like logged.
     */
    public final static void w(String tag, String msg) {
	if (isDebuggable) {
	    Log.w(tag, msg);
	}
    }
}
