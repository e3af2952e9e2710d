/*
 * Applies batch edits to photos kept on the printer: moving them to or from the trash, changing
 * their date, changing album membership, renaming albums, deleting files outright and setting
 * favorites. Most edits follow one order: change or delete files through PrinterManager, register
 * the affected paths with the command PhotoController, send the change through WebApiClient, then
 * call waitForIdle on the DriveConnector. Failures surface as ApiException, except in addToDate,
 * which returns a FileListResult holding the photos done so far and an AppError.
 */
package jp.calvanor.photolibrary.controller.export;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.AppPreferences;
import jp.calvanor.photolibrary.controller.command.DriveConnector;
import jp.calvanor.photolibrary.controller.command.PhotoCache;
import jp.calvanor.photolibrary.controller.command.WebApiClient;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.printer.FileAccessException;
import jp.calvanor.photolibrary.controller.printer.PrinterException;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.etc.FileListResult;

//複数の写真を一度に管理するためのクラス
//写真の削除・ゴミ箱処理は他のクラスに委譲します。

public class PhotoManager {

    private Context context;
    private WebApiClient webApi;
    /**
     * Named in full because the controller-package PhotoController, imported above, is a different
     * class and is used only for notifyPhoto.
     */
    private jp.calvanor.photolibrary.controller.command.PhotoController photoQuery;
    private DriveConnector photoIndex;
    private PrinterManager printer;

    public PhotoManager(Context context){
        this.context=context;
        webApi = new WebApiClient(context);
        photoQuery = new jp.calvanor.photolibrary.controller.command.PhotoController(context);
        photoIndex = DriveConnector.ConnectionHolder.create(context);
        printer = PrinterManager.getInstance(context);
    }
//結果コードからエラーを作成するための共通メソッド
    private AppError errorForCode(int code){
        AppError error;
        if (code == 2){
            //既に削除されている
            error = new AppError(R.string.dialog_title_error_change,R.string.dialog_message_error_already_deleted_photo);
        }else if (code == 4) {
            //読み取り専用
            error = new AppError(R.string.dialog_title_error_change, R.string.dialog_message_error_readOnly);
        }else if (code == 3) {
            //更新エラー
            error = new AppError(R.string.dialog_title_error_update, R.string.dialog_message_error_update);
        }else{
            // Codes other than 2, 3 and 4 fall back to the reason AppPreferences holds for the
            // current drive type, tagged with this class as the source.
            int driveType = DriveType.getDriveType(context);
            //ドライブの種類に応じたエラーメッセージを取得
            AppPreferences local = new AppPreferences(context);
            String msg = local.checkErrorReason(driveType);
            error = new AppError(msg);

            error.setSource(this.getClass());
        }

        return error;
    }

//例外からエラーを作成するための共通メソッド

    private AppError errorForException(final Exception ex){
        // The exception's message becomes the error key, tagged with this class as the source.
        AppError error = new AppError(ex.getMessage());

        error.setSource(this.getClass());

        return error;
    }

    //属性の変更を通知し、さらにそれをアプリに反映します。
    private void updateRecord(String drive,String key,String val)throws ApiException {
        // With no target, -1 is passed as the id.
        updateRecordAt(drive,key,val,-1L);
    }

    private void updateRecordAt(String drive,String key,String val,long id)throws ApiException {
        // The web change is sent before waiting on the connector, so a failing web call throws
        // before any wait.
        webApi.changeAttribute(drive,key,val,id);
        //アプリ内のインデックスを更新
        photoIndex.waitForIdle();
    }

//共通の削除処理
    public void removeRecord(long id)throws ApiException {
        webApi.deleteAlbumRequest(DriveType.getDriveMountPrefix(context),id);
        photoIndex.waitForIdle();
    }

    public void notifyUpload(String targetPath)throws ApiException {
        webApi.notifyUpload(DriveType.getDriveMountPrefix(context),targetPath);
    }

    //指定されたリストのファイルの状態(ゴミ箱N/Y)を編集します
    private void updateTrash(List<PhotoItem> photos,boolean trashed)throws ApiException {
        //アプリ内部キャッシュの削除
        for(PhotoItem p:photos){
            //写真の日付のキャッシュを削除する
            String targetDate = PathUtils.getDatePath(p.getDate(),false);
            // For each photo, its cached day is cleared and its printer file deleted, whether the
            // photo is being trashed or restored.
            PhotoCache.getInstance(context).removePhotos(targetDate);

            //プリンター内の写真を削除
            printer.deleteFile(p.getDisplayPath(true));
        }

        //ゴミ箱フラグを更新
        List<String> pathList = PathUtils.getPhotoPaths(photos,false);
        // All paths are registered with the query controller before the single trash change is
        // sent for the whole batch.
        photoQuery.addPathsInBatches(pathList, true);

        String val = trashed ? "add":"remove";
        //ネットワークに接続
        updateRecord(DriveType.getDriveMountPrefix(context),"trash",val);
    }

    public void updateTrashInBatches(List<PhotoItem> photos, boolean trashed)throws ApiException {
        // Splits the list into chunks of 200 by recursing on subList views; for example, 450
        // photos become 200, then 200, then 50, each a separate updateTrash with its own web call.
        // A failure throws, leaving earlier chunks applied and later ones untouched.
        int limit = 200;

        if(photos.size() > limit){
            List<PhotoItem> pre = photos.subList(0, limit);
            List<PhotoItem> post = photos.subList(limit, photos.size());
            //1回目
            updateTrash(pre,trashed);
            //再帰呼び出し
            updateTrashInBatches(post,trashed);
        }else{
            updateTrash(photos,trashed);
        }
    }

    //日付の割り当てメソッド
    public FileListResult addToDate(List<PhotoItem> targets, Date date) {
        //処理が完了した結果はここに積算されます。
        List<PhotoItem> doneList = new ArrayList<PhotoItem>();

        AppError error = null;

        // targets must not be empty, because the date check below reads its first item.
        int driveType = DriveType.getDriveType(context);
        String dateFolder = PathUtils.getDatePath(date, false);

        //経過日の変更をするか否か
        boolean isNotChangeDate = DateTimeUtil.isSameDay(targets.get(0).getDate(), date);

        // Only the first target's date is compared; when it already falls on the same day as the
        // new date, the capacity check is skipped.
        if (!isNotChangeDate) {
            try{
                int internalCount = photoQuery.countPhotos(driveType, dateFolder);
                int totalCount = targets.size() + internalCount;

               // Rejects the whole batch when the folder would exceed 9990 photos; for example,
               // 9900 existing plus 100 targets gives 10000, and nothing is changed.
               if (totalCount > 9990) {
                    error = new AppError(R.string.dialog_title_date_limit_number, R.string.dialog_message_date_limit_number);
                    return new FileListResult(doneList, targets, error);
                }
            }catch (ApiException e){
               error = errorForException(e);
                return new FileListResult(doneList, targets, error);
           }
        }

       // The target day's cached photos are dropped once, before any file is changed.
       PhotoCache.getInstance(context).removePhotos(PathUtils.getDatePath(date, false));

        for (PhotoItem item : targets ) {
            // Read before setFileDate, so the move notice gets the path from before the change.
            String from = item.getDisplayPath(false);

            //日付を変更します。
            try {
                // Each item is dated, then announced as moved, then added to doneList. The first
                // failure returns at once with the items done so far: earlier items stay changed
                // and later ones are untouched.
                int code = printer.setFileDate(item, date);
                if (code == 0) {
                    //成功時（＝失敗時はループを終了して処理）
                } else {
                    error = errorForCode(code);
                    return new FileListResult(doneList,targets,error);
                }
            //プリンターとの通信エラー
            } catch (PrinterException ex) {
                error = errorForException(ex);
                return new FileListResult(doneList,targets,error);
            //ストレージのエラー
            } catch (FileAccessException ex2){
                error = new AppError("no_storage");
                return new FileListResult(doneList,targets,error);
            }

            // The new path is the date folder plus the name the move gave the file.
            String to = PathUtils.joinPath(1, dateFolder,item.getFileName());

            //移動～プリンター内同期
            try {
                webApi.notifyMove(DriveType.getDriveMountPrefix(context), from, to);
                DriveConnector.ConnectionHolder.create(context).waitForIdle();
            } catch (ApiException ex) {
                error = errorForException(ex);
                return new FileListResult(doneList,targets,error);
            }

            //成功リストに登録
            doneList.add(item);
        }//endFor

        // On success the result carries no error, and the full targets list is passed as well.
        return new FileListResult(doneList,targets);
    }

    //アルバムへ過不足を連絡します。
    public void updateAlbum(List<PhotoItem> targets, Album album, boolean add)throws ApiException {
        // Membership changes for the whole list in one web call carrying the album id. The album's
        // photos are then replaced by a fresh query of that album.
        List<String> paths = PathUtils.getPhotoPaths(targets, false);
        photoQuery.addPathsInBatches(paths, true);

        String val = add ? "add" : "remove";

        //アルバムが変更されたことを通知
        updateRecordAt(DriveType.getDriveMountPrefix(context), "album", val, album.getId());
        //対象のアルバムをクエリに設定
        photoQuery.startAlbumList(DriveType.getDriveType(context), "album", album.getId());
        //アルバムにアプリ内の写真を適用
        album.setPhotos(photoQuery.getPhotos(true));
    }

    //アルバムの日付や名前を変更する
    public void renameAlbum(Album album)throws ApiException {
        //Webのプリンター内のデータベースを更新
        String dateString = CommonUtil.createDateFormat().format(album.getDate());
        // The album date is formatted with CommonUtil's date format and sent together with the id
        // and name.
        webApi.renameAlbum(DriveType.getDriveMountPrefix(context), album.getId(), album.getName(), dateString);
        //アプリ内のデータベースを更新
        photoIndex.waitForIdle();
    }

    //プリンター内の写真を空にする（ゴミ箱を空にする）
    public void deleteGroup(PhotoCollection collection)throws ApiException {
        //今回はダイレクトに写真を削除
        PrinterManager manager = PrinterManager.getInstance(context);

        //ファイルを一つずつ削除する
        List<PhotoItem> photos = collection.getPhotos();
        // Each file is deleted from the printer before the web API empties the trash and the index
        // is waited on.
        for (PhotoItem p : photos) {
            manager.deleteFile(p.getDisplayPath(true));
        }

        //ゴミ箱を空にする
        webApi.emptyTrashDrive(DriveType.getDriveMountPrefix(context));
        //アプリ側のデータベースの更新
        photoIndex.waitForIdle();
    }

//お気に入りの設定
    //targetsに含まれているPhotoItemのお気に入り状態を、favVal(true/false)に変更します
    public boolean setFavorite(List<PhotoItem> targets,boolean favVal)throws ApiException {
        // An empty list is rejected before any work is done.
        if(targets.size() == 0){ throw new ApiException("no photo"); }

        //内部的に処理する必要のあるリストのみに削る
        List<PhotoItem> newMemberList = new ArrayList<PhotoItem>();
        for (PhotoItem p : targets){

            //既に処理済みの場合は省略
            if( (favVal && !p.isStarred()) || (!favVal && p.isStarred())){
                newMemberList.add(p);
            }
        }

        //アプリ内ＤＢのお気に入りのパスを一致させる。
        List<String> paths = PathUtils.getPhotoPaths(newMemberList, false);
        photoQuery.addPathsInBatches(paths,true);

        String changeVal = (favVal ? "add":"remove");

        updateRecord(DriveType.getDriveMountPrefix(context),"favorite",changeVal);

        //結果をアプリに反映
        //リスト編集（同期）
        PhotoController controller = PhotoController.getInstance(context);
        // The favorite list is read back after the change. Every target, including skipped ones,
        // takes its flag from that list and is passed to the controller singleton.
        List<String> favs = photoQuery.listPaths(DriveType.getDriveType(context),"favorite");
        for (PhotoItem p: targets) {
            boolean isExist = favs.indexOf(p.getDisplayPath(false)) != -1;
            p.setStarred(isExist);

            //内部キャッシュの反映
            controller.notifyPhoto(p);
        }
        // Returns true whenever no exception is thrown.
        return true;
    }

    //創設ユーティリティ
    public static class PhotoManagerFactory {
        //ファクトリーメソッド
        public static PhotoManager create(Context context) {
            return new PhotoManager(context);
        }

    }
}
