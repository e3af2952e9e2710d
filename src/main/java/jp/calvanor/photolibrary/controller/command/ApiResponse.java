/*
 * Wraps a JSON reply parsed once in the constructor and reads its status fields on demand.
 * isSuccess must run before getReason or isTokenExpired, since only a failed isSuccess fills
 * reason. getJobResult reads job-result once and then returns the stored value.
 */
package jp.calvanor.photolibrary.controller.command;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	private JSONObject json;
	private String jobResult;
	private String reason;

	public ApiResponse(String result) throws JSONException {
		json = new JSONObject(result);
	}

	public boolean isSuccess() {
		if (json == null) {
			return false;
		}

		try {
			boolean success = json.getBoolean("success");
			if (success) {
				return true;
			} else {
				reason = json.getString("reason");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getReason() {
		return reason;
	}

	public JSONObject getJson() {
		return json;
	}

	public String getJobResult() {
		try {
			if (jobResult == null) {
				jobResult = json.getString("job-result");
			}
			return jobResult;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public boolean isProcessing() {
		try {
			// A reply without a job-state key counts as not processing rather than as an error.
			return json.getString("job-state").equals("processing");
		} catch (JSONException e) {
		}

		return false;
	}

	public boolean isTokenExpired() {
		return reason != null && reason.equals("token-expiration");
	}

}
