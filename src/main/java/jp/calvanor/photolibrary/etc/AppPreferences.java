/*
 * Stores app settings in two private SharedPreferences files. One instance is shared: getInstance
 * saves the caller's Context on it, and each typed put/get call reopens the main file through that
 * saved Context. Printer settings live in a second file, reached through a static call that needs
 * no instance.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences{
	/**
	 * Created once, when the class loads. Every getInstance call replaces its context, so later
	 * reads and writes use the Context from the most recent caller.
	 */
	private static AppPreferences instance = new AppPreferences();
	private Context context;
	
	private AppPreferences()
	{}
	
	public static AppPreferences getInstance(Context context){
		instance.setContext(context);
		return instance;
	}

	public void setContext(Context context){
		this.context = context;
	}

	private SharedPreferences openPreferences(Context context){
		return context.getSharedPreferences(
				"jp.calvanor.photolibrary.etc.l", Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getPreferences()
	{
		return openPreferences(this.context);
	}
	
	public static SharedPreferences getPrinterSettings(Context context) {
		return context.getSharedPreferences(
				"jp.calvanor.photolibrary.etc.l_printer_settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * apply() writes to disk in the background, but the in-memory map changes at once, so reading
	 * the key straight after returns the new value.
	 */
	public void putInt2(String key, int val){
		openPreferences(this.context)
			.edit().putInt(key, val).apply();
	}
	
	/**
	 * An absent key reads as -1, so a stored -1 looks the same as a missing key.
	 */
	public int getInt2(String key){
		return openPreferences(this.context).getInt(key, -1); 
	}

	public void putBoolean2(String key, boolean val){
		openPreferences(this.context)
			.edit().putBoolean(key, val).apply();
	}
	
	public boolean getBoolean2(String key){
		return openPreferences(this.context).
				getBoolean(key, false); 
	}

	public void putString2(String key, String val){
		openPreferences(this.context)
			.edit().putString(key, val).apply();
	}
	
	public String getString2(String key){
		return openPreferences(this.context).
				getString(key, null); 
	}
}
