package jp.calvanor.photolibrary.controller.command;

import android.content.Context;
import android.util.Log;

import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    private Context context;
    private WebApiClient driveService;

    public AppPreferences(Context context) {
        this.context = context;
        this.driveService = new WebApiClient(context);
    }

    /**
     * True only for "no_error". "error_no_media", a missing result and every other result count as
     * not usable.
     */
    private boolean isNoError(ApiResponse res) {
        String error = res.getJobResult();
        if ("no_error".equals(error)) {
            return true;
        }
        else if ("error_no_media".equals(error)) {
        }
        return false;
    }

    /**
     * ドライブの状態を読み取る。
     *
     * @return ドライブの状態（0: USB接続優先, 1: 使用可能なドライブなし, 2: USBのみ, 3: カードのみ, 4: USBとカード）
     * @throws ApiException
     */
    public int getDriveState() throws ApiException {
        // prior-if is read from the usbh response. Any value other than "network" returns 0 before
        // the card is queried. A missing prior-if throws ApiException("connection_error").
        ApiResponse res = this.driveService.getDriveInfo("usbh", false);
        JSONObject obj = res.getJson();
        boolean is_prior_if_nw = true;
        try {
            String priorIf = obj.getString("prior-if");
            is_prior_if_nw = priorIf.equals("network");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("connection_error");
        }

        if (!is_prior_if_nw) {
            return 0;
        }

        boolean bActiveUsb = isNoError(res);
        res = this.driveService.getDriveInfo("card", false);
        boolean bActiveCard = isNoError(res);

        // USB and card give 4, USB only gives 2, card only gives 3, and neither gives 1.
        if (bActiveUsb && bActiveCard) {
            return 4;
        }
        else if (bActiveUsb && !bActiveCard) {
            return 2;
        }
        else if (!bActiveUsb && bActiveCard) {
            return 3;
        }
        else {
            return 1;
        }
    }

    /**
     * アクティブなドライブのトップディレクトリを読み取り、PathUtilsに保持する。
     * ドライブが書き込み不可の場合はエラー値を返す。
     *
     * @param driveNum ドライブ(0:USB, 1:SD)
     * @return エラーコード
     * @throws ApiException
     */
    public int prepareDrive(int driveNum) throws ApiException {
        // Returns 0 on success, and also when a field is missing: the JSONException is only
        // printed and the base path is then left unchanged. Returns 1 when the media is not
        // writable.
        int result = 0;

        // Any driveNum other than 0 selects the card.
        String driveName = driveNum == 0 ? "usbh" : "card";
        ApiResponse res = this.driveService.getDriveInfo(driveName, true);
        JSONObject obj = res.getJson();

        try {
            boolean isWritable = obj.getBoolean("writable-media");
            if (!isWritable) {
                return 1;
            }
            PathUtils.setBasePath(obj.getString("top-folder"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * アクティブなドライブのエラー原因を読み取る
     *
     * @return エラーコード
     */
    public String getErrorReason(){
        return checkErrorReason(DriveType.getDriveType(context));
    }

    /**
     * チェックするドライブのエラー原因を読み取る
     *
     * @param driveType ドライブ種類 {@link DriveType}
     * @return エラーコード
     */
    public String checkErrorReason(int driveType){
        // Checked in order: a job result error is returned as is, then USB priority, then write
        // protection. A no_error or missing result that passes both checks, or an ApiException,
        // gives "connection_error". Any driveType other than 0 selects the card.
        try {
            String driveName = driveType == 0 ? "usbh" : "card";
            ApiResponse res = this.driveService.getDriveInfo(driveName, false);
            String errVal = res.getJobResult();

            if(errVal != null && !errVal.equals("no_error")){
                return errVal;
            }

            JSONObject obj = res.getJson();
            try {
                String priority = obj.getString("prior-if");
                if (priority.equals("usb")) {
                    return "usb_priority";
                }

                boolean isWritable = obj.getBoolean("writable-media");
                if (!isWritable) {
                    return "storage_write_protect";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("DriveInfoManager", "checkErrorReason: unhandled error");
            return "connection_error";
        } catch (ApiException e) {
            Log.w("DriveInfoManager", "checkErrorReason " + e.getMessage());
            return "connection_error";
        }
    }
}
