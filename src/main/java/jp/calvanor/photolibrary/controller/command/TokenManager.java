/*
 * Keeps the session token in app preferences under key_token and fetches one from the server when
 * none is stored. getToken reads the preference, calls fetchToken if the value is null, and then
 * reads it again. clearToken stores null, so the next getToken fetches anew; WebApiClient calls it
 * when a reply reports token-expiration.
 */
package jp.calvanor.photolibrary.controller.command;

import android.content.Context;

import jp.calvanor.photolibrary.etc.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
	WebApiClient webApi;

	Context context;

	public TokenManager(Context context) {
		this.context = context;
		webApi = new WebApiClient(context);
	}

	private String readStoredToken() {
		return AppPreferences.getInstance(context).getString2("key_token");
	}

	/**
	 * @return トークン文字列を返す
	 * @throws ApiException
	 */
	public String getToken() throws ApiException {
		if (readStoredToken() == null) {
			fetchToken();
		}
		return readStoredToken();
	}

	public void clearToken() {
		AppPreferences.getInstance(context).putString2("key_token", null);
	}

	/**
	 * トークンを取得して保存する
	 *
	 * @throws ApiException
	 */
	public void fetchToken() throws ApiException {
		ApiResponse response = webApi.requestToken();
		JSONObject json = response.getJson();

		try {
			// A reply without a token key becomes an ApiException and leaves the stored value as
			// it was.
			String token = json.getString("token");
			AppPreferences.getInstance(context).putString2("key_token", token);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ApiException(e.getMessage());
		}
	}
}
