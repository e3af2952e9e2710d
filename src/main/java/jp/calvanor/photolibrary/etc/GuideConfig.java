package jp.calvanor.photolibrary.etc;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.calvanor.photolibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideConfig extends Application {

	private static Context appContext;
	private String guideListPath = "Guide/list.json";
	private ArrayList<String> urls = new ArrayList<String>();

	/**
	 * Static, so the last parsed version is visible without an instance.
	 */
	public static int guideVersion;

	public GuideConfig(Context context) {
		appContext = context;
		loadGuideList();
	}

	public void loadGuideList(){
		urls = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(readGuideJson());
			guideVersion = json.getJSONObject("Guide").getInt("Version");
			JSONArray guideArray = json.getJSONObject("Guide").getJSONObject("Lang").getJSONArray(getGuideLanguage());
			for ( int i = 0; i < guideArray.length(); i++) {
				urls.add("file:///android_asset/Guide/" + guideArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String readGuideJson() {
		InputStream is = null;
		try {
			is = appContext.getAssets().open(guideListPath);
			// Reads the whole asset in one read, into a buffer sized by available(); an
			// IOException gives null.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			return new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getGuideLanguage() {
		return appContext.getString(R.string.guide_language);
	}

	public ArrayList<String> getUrls() {
		return urls;
	}
}
