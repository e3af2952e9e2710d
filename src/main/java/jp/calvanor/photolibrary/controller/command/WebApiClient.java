package jp.calvanor.photolibrary.controller.command;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.calvanor.photolibrary.PrinterUrls;
import jp.calvanor.photolibrary.etc.CommonUtil;

import org.json.JSONException;

/**
 * Builds form parameter lists for each device API action and sends them through request.
 */
public class WebApiClient {
	private Context context;

	public WebApiClient(Context context) {
		this.context = context;
	}

	/**
	 * Expects key/value pairs; an odd length throws ArrayIndexOutOfBoundsException on the last
	 * key, and a repeated key keeps its last value.
	 */
	private Map<String, String> toParamMap(String[] table) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < table.length; i = i + 2) {
			String k = table[i];
			String v = table[i + 1];
			map.put(k, v);
		}
		return map;
	}

	/**
	 * 指定されたAPIにリクエストを送信し、JSONをParseして返す
	 * @param action
	 * @param params
	 * @param handleError エラーハンドルをするか
	 * @return
	 * @throws ApiException
	 */
	private synchronized ApiResponse request(String action, String[] params, boolean handleError) throws ApiException {
		String urlServer = getServerUrl();
		String urlRequest = urlServer + action;
		// Stub endpoints are addressed with a ".php" suffix on the action.
		if (PrinterUrls.stubUrlActive) {
			urlRequest += ".php";
		}

		String result = sendHttpRequest(urlRequest, toParamMap(params));

		try {
			ApiResponse response = new ApiResponse(result);
			if (!response.isSuccess()) {
				// An expired token is cleared so the next call fetches a new one; the current call
				// still fails as "connection_error".
				if (response.isTokenExpired()) {
					new TokenManager(context).clearToken();
					throw new ApiException("connection_error");
				} else {
					throw new ApiException(response.getReason());
				}
			}

			if (handleError) {
				// A job still processing is returned without checking job-result, so callers must
				// poll getJobInfo.
				if (response.isProcessing()) {
					return response;
				}

				String jobResult = response.getJobResult();
				// A missing "job-result" is accepted; any other value than "no_error" becomes the
				// exception message.
				if (jobResult != null && !jobResult.equals("no_error")) {
					throw new ApiException(jobResult);
				}
			}

			return response;

		} catch (JSONException e) {
			e.printStackTrace();
			throw new ApiException("connection_error");
		}
	}

	private String getServerUrl() {
		return PrinterUrls.getStoragePath(context);
	}

	private String getClientId() {
		return CommonUtil.getAppIdentifier(context);
	}

	/**
	 * Can issue a token_get request first when no token is stored.
	 */
	private String getSessionToken() throws ApiException {
		return new TokenManager(context).getToken();
	}

	/**
	 * @param urlRequest
	 * @param params
	 * @return リクエストを送信して、結果を得る
	 * @throws ApiException
	 */
	public synchronized String sendHttpRequest(String urlRequest, Map<String, String> params) throws ApiException {
		// Both methods are synchronized on this instance only; other WebApiClient instances send
		// concurrently.
		HttpRequest req = HttpRequest.post(urlRequest);
		try {
			if (params != null) {
				req.form(params);
			}

			req.setReadTimeout(60*  1000); // タイムアウト設定
			req.setConnectTimeout(60*  1000);

			// Any non-2xx status or runtime failure during the call is reported uniformly as
			// "connection_error".
			boolean ok = req.isOk();
			if (!ok) {
				Log.e("WebApi", "request: httpRequest failed");
				throw new ApiException("connection_error");
			}
			return req.getBodyText();

		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new ApiException("connection_error");
		}

	}

	/**
	 * トークン取得
	 *
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse requestToken() throws ApiException {
		String action = "token_get";
		String[] params = {"client-id", CommonUtil.getAppIdentifier(context)};

		return request(action, params, true);
	}

	/**
	 * 指定された位置から、写真をリストアップする
	 *
	 * @param pos リスト開始位置
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse getList(int pos) throws ApiException {
		String action = "list_get";
		String posStr = String.valueOf(pos);
		// Each call fetches the token before building parameters, so a cleared token is renewed
		// here.
		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "pos", posStr};

		return request(action, params, true);
	}

	/**
	 * 指定されたドライブのゴミ箱を空にする
	 *
	 * @param drive
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse emptyTrashDrive(String drive) throws ApiException {
		String action = "trash_empty";
		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "drive", drive};

		return request(action, params, true);
	}

	/**
	 * 指定された ID のアルバムを消去する
	 *
	 * @param drive   ドライブ
	 * @param albumId アルバム ID
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse deleteAlbumRequest(String drive, long albumId) throws ApiException {
		String action = "album_delete";
		String albumIdStr = String.valueOf(albumId);
		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "drive", drive, "album-id", albumIdStr};

		return request(action, params, true);
	}

	/**
	 * 指定された ID のアルバム名、作成日時を変更する
	 *
	 * @param drive
	 * @param albumId    アルバム ID
	 * @param albumName  アルバム名
	 * @param createTime 作成日時
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse renameAlbum(String drive, long albumId, String albumName, String createTime) throws ApiException {
		String action = "album_rename";
		String albumIdStr = String.valueOf(albumId);

		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "drive", drive, "album-id", albumIdStr, "name", albumName, "create-time", createTime};

		return request(action, params, true);
	}

	/**
	 * 指定したドライブから写真をリストアップする
	 *
	 * @param drive ドライブ名
	 * @param type  list_getの type パラメタ
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse startList(String drive, String type) throws ApiException {
		return startFilteredList(drive, type, -1, "");
	}

	/**
	 * 指定したドライブから写真をリストアップする
	 *
	 * @param drive   ドライブ名
	 * @param type    list_getの type パラメタ
	 * @param albumId アルバム ID
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse startAlbumList(String drive, String type, long albumId) throws ApiException {
		return startFilteredList(drive, type, albumId, "");
	}

	/**
	 * 指定したドライブから写真をリストアップする
	 *
	 * @param drive   ドライブ名
	 * @param type    list_getの type パラメタ
	 * @param albumId アルバム ID。（アルバム内の写真をリストアップするときのみ必要。）
	 * @param date    日付の絞り込み。
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse startFilteredList(String drive, String type, long albumId, String date) throws ApiException {
		List<String> paramList = new ArrayList<String>();

		paramList.add("client-id");
		paramList.add(getClientId());
		paramList.add("token");
		paramList.add(getSessionToken());
		paramList.add("drive");
		paramList.add(drive);
		paramList.add("type");
		paramList.add(type);

		// -1 means no album filter; any other id, including 0, is sent.
		if (albumId != -1) {
			paramList.add("album-id");
			paramList.add(String.valueOf(albumId));
		}

		// Null or empty date omits the filter entirely.
		if (date != null && date.length() > 0) {
			paramList.add("date");
			paramList.add(date);
		}

		String action = "list_start";
		String[] params = paramList.toArray(new String[paramList.size()]);

		return request(action, params, true);
	}

	/**
	 * 指定したドライブから写真をリストアップする
	 *
	 * @param drive ドライブ名
	 * @param type  list_getの type パラメタ
	 * @param date  日付の絞り込み。
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse startDateList(String drive, String type, String date) throws ApiException {
		return startFilteredList(drive, type, -1, date);
	}

	/**
	 * 写真の属性を変更する
	 *
	 * @param drive   ドライブ名
	 * @param type    list_getのtypeパラメタ
	 * @param action  変更する属性。
	 * @param albumId アルバム ID。（アルバム内の写真をリストアップするときのみ必要。）
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse changeAttribute(String drive, String type,
	                                   String action, long albumId) throws ApiException {

		List<String> paramList = new ArrayList<String>();
		paramList.add("client-id");
		paramList.add(getClientId());
		paramList.add("token");
		paramList.add(getSessionToken());
		paramList.add("drive");
		paramList.add(drive);
		paramList.add("type");
		paramList.add(type);
		paramList.add("action");
		paramList.add(action);

		if (albumId != -1) {
			paramList.add("album-id");
			paramList.add(String.valueOf(albumId));
		}

		String api = "attrib_change";
		String[] params = paramList.toArray(new String[paramList.size()]);

		return request(api, params, true);
	}

	/**
	 * 指定したドライブの情報を取得する
	 *
	 * @param drive
	 * @param handleError
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse getDriveInfo(String drive, boolean handleError) throws ApiException {
		String action = "drive_info";
		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "drive", drive};

		return request(action, params, handleError);
	}

	/**
	 * パスを登録する
	 *
	 * @param paths
	 * @param init
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse addPaths(List<String> paths, boolean init) throws ApiException {
		List<String> paramList = new ArrayList<String>();
		paramList.add("client-id");
		paramList.add(getClientId());
		paramList.add("token");
		paramList.add(getSessionToken());
		paramList.add("first");
		paramList.add(init ? "true" : "false");

		int count = 0;
		for (String path : paths) {
			// Keys are numbered from 1, e.g. three paths give path1, path2, path3.
			paramList.add("path" + (++count));
			paramList.add(path);
		}

		String action = "list_add";
		String[] params = paramList.toArray(new String[paramList.size()]);

		return request(action, params, true);
	}

	/**
	 * 非同期属性を持つAPIの実行状態を得る
	 *
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse getJobInfo() throws ApiException {
		String action = "job_info";
		String[] params = {"client-id", getClientId(), "token", getSessionToken()};

		return request(action, params, true);
	}

	/**
	 * アップロード通知
	 *
	 * @param drive
	 * @param path
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse notifyUpload(String drive, String path) throws ApiException {
		String action = "upload_notify";
		String[] params = {"client-id", getClientId(), "token", getSessionToken(), "drive", drive, "path", path};

		return request(action, params, true);
	}

	/**
	 * 移動通知
	 *
	 * @param drive
	 * @param oldPath
	 * @param newPath
	 * @return
	 * @throws ApiException
	 */
	public ApiResponse notifyMove(String drive, String oldPath, String newPath) throws ApiException {
		String action = "move_notify";
		String[] params = {"client-id", getClientId(), "token", getSessionToken(),
				"drive", drive, "old-path", oldPath, "new-path", newPath};

		return request(action, params, true);
	}
}
