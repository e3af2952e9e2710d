/*
 * Waits for the device's current job to finish by polling WebApiClient job info until job-state
 * leaves "processing". Each connector owns its own WebApiClient built from the given Context.
 */
package jp.calvanor.photolibrary.controller.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveConnector {
    Context context;
    WebApiClient driveService;

    public static class ConnectionHolder {
        /**
         * Builds a new connector on every call; nothing is cached or shared.
         */
        public static DriveConnector create(Context context) {
            return new DriveConnector(context);
        }
    }
    public DriveConnector(Context context) {
        this.context = context;
        this.driveService = new WebApiClient(this.context);
    }

    // ジョブが処理中の間、100ms間隔で状態を確認し続ける
    public void waitForIdle() throws ApiException {
        // Polls every 100 ms until job-state is anything other than "processing". An interrupt or a
        // missing job-state becomes ApiException.
        try {
            JSONObject obj = this.driveService.getJobInfo().getJson();

            String state = obj.getString("job-state");

            // The state is read once before the loop, so a job that is already idle returns
            // without sleeping.
            while (state.equals("processing")) {
             Thread.sleep(100);
             state = this.driveService.getJobInfo().getJson().getString("job-state");
            }
        } catch (JSONException | InterruptedException e) {
            throw new ApiException(e);
        }
    }
}
