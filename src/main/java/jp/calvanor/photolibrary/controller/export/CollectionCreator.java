/*
 * Builds the data behind the app's screens: photo lists, album sets and a year and month calendar
 * of date folders. Most of it comes from the printer-side index read through PhotoController, and
 * device albums come from MediaStore. Each method creates its own PhotoController and sets a query
 * on it (startList, startAlbumList or loadPhotosByDate) before reading photos, albums or an edge
 * photo, so that order must be kept. Photo lists then get their starred flags from the favorite
 * list. Several methods throw ApiException("no_photos") when there is no photo, while
 * loadDeviceAlbums returns null instead.
 */
package jp.calvanor.photolibrary.controller.export;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.PhotoCache;
import jp.calvanor.photolibrary.controller.command.PhotoController;
import jp.calvanor.photolibrary.controller.etc.StatusHolder;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;
import jp.calvanor.photolibrary.model.album.CalendarCollection;
import jp.calvanor.photolibrary.model.album.DatePhotoSection;
import jp.calvanor.photolibrary.model.album.ListPhotoCollection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SimplePhotoCollection;
import jp.calvanor.photolibrary.model.calendar.YearEntry;

//画面表示用のデータサービスを提供するクラス
public class CollectionCreator {

    public CollectionCreator() {
    }

    //photoItemList内のお気に入りフラグを設定します。
    private void applyFavoriteFlags(Context context, List<PhotoItem> photoItemList, int driveType, String key) throws ApiException {
        //削除済みは処理しない
        if (key.equals("trash")) {
            // Photos in the trash keep whatever starred flag they already carry.
            return;
        }

        //既にフラグが決まっている場合、これ以上の処理は必要ない
        if (key.equals("favorite")) {
            //オールお気に入りのアルバム
            for (PhotoItem itemTmp : photoItemList) {
                itemTmp.setStarred(true);
            }
            return;
        }

        //属性の書き換え
        PhotoController query = new PhotoController(context);
        // For every other key, each photo's path is searched in this drive's favorite list, so a
        // photo is starred exactly when its path is listed. With n photos and m favorites, this
        // does n linear searches of up to m entries each.
        List<String> favList = query.listPaths(driveType, "favorite");

        //存在チェック
        for (PhotoItem itemTmp : photoItemList) {
            boolean starred = favList.indexOf(itemTmp.getPath()) != -1;
            itemTmp.setStarred(starred);
        }
    }
//トップ画面領域------------------------------------

    //最新の写真を取得します。
    public PhotoItem findLatestPhoto(Context context, int driveType, List<String> sortedPaths) throws ApiException {
        //日付フォルダが無い場合はエラー
        if (sortedPaths.size() == 0) {
            // An empty list is rejected before any query is made.
            throw new ApiException("no_photos");
        }

        // Walks from the last path to the first and returns the first folder whose edge photo is
        // not null. For example, with [a, b, c] where c has no photo, b's photo is returned and a
        // is never queried.
        PhotoController query = new PhotoController(context);

        //日付フォルダを逆順にたどります。
        for (int i = sortedPaths.size() - 1; i >= 0; --i) {

            //日付フォルダ配下の写真を検索し、最も上にあるものを選出します。
            query.loadPhotosByDate(driveType, "date", sortedPaths.get(i));
            PhotoItem photo = query.getEdgePhoto(false, true);

            if (photo != null) {
                //最新の写真を見つけたので、この地点で終了
                return photo;
            }
        }
        //日付フォルダがあって、実際に写真が入っていない
        throw new ApiException("no_photos");
    }

    //以下はアプリ共通

    //端末からアルバムデータを取得します。
    //戻り値はアルバムのセットです。アルバムのIDや名前などが設定されています
    public AlbumSet loadDeviceAlbums(Context context) {
        //コンテンツリゾルバを取得する
        ContentResolver resolver = context.getContentResolver();

        //クエリの実行
        String[] projections = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE
        };
        // Queries all images on external storage with no filter and no sort order, so rows come in
        // the provider's default order.
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, null
        );

        //必須チェック
        if (cursor == null) {
            // A null cursor is logged and gives null, the same result as finding no JPEG at all.
            Log.e("CollectionCreator", "Cursor is null. Parameter may be wrong ");
            return null;
        }

        //データを取得
        List<Album> albums = new ArrayList<Album>();
        // moveToFirst, together with the moveToNext at the end of each pass, walks exactly
        // getCount rows; on an empty cursor the loop does not run.
        cursor.moveToFirst();

        int i = 0;
        //カーソルを回してデータを取得
        for (; i < cursor.getCount(); ++i) {
            //基本情報を抽出・ID・ファイルのフルパス・バケット（フォルダのＩＤ、繰り返しの可能性あり）・フォルダの名前
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(projections[0]));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(projections[1]));
            long bucketId = cursor.getLong(cursor.getColumnIndexOrThrow(projections[2]));
            String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(projections[3]));
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(projections[4]));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(projections[5]));


            //繰り返しチェック
            Album album = null;
            // Linear search for this bucket's album. An album is added only when none matches, so
            // each bucket id appears once and at most one album matches.
            for (Album tmp : albums) {
                if (tmp.getId() == bucketId) {
                    album = tmp;
                }
            }

            //新規作成
            if (album == null) {
                // The album is created even when this row is not a JPEG; albums that end up empty
                // are removed below.
                album = new Album(bucketId, bucketName);
                albums.add(album);
            }

            //アイテムを作成（基本情報をセット）
            PhotoItem photo = new PhotoItem(0, path);
            // The MediaStore _ID is stored in the modified-time field; BitmapFetcher later passes
            // that value as the id for device thumbnails.
            photo.setModifiedTime(id);
            photo.setMimeType(mimeType);
            photo.setFileSize(size);
            // Only JPEG rows join an album; other image types are skipped.
            if (photo.isJpeg()) {
                album.addPhoto(photo);
            }

            cursor.moveToNext();
        }//for endポイント

        cursor.close();

        //アルバムの選別
        for (Iterator<Album> iter = albums.iterator(); iter.hasNext(); ) {
            Album album = iter.next();
            int count = album.getPhotos().size();

            //jpegが0個しかないアルバムは削除する
            if (count == 0) {
                // Removing through the iterator lets albums be dropped during the loop without a
                // ConcurrentModificationException.
                iter.remove();
            }
        }

        //アルバムデータをセットにして返す
        if (albums.size() > 0) {
            // Returns null rather than an empty set when nothing remains, so callers must check
            // for null.
            return new AlbumSet(albums);
        } else {
            return null;
        }
    }

    //プリンター内のアルバムデータを取得します。
    //戻り値はアルバムのセットです。アルバムのIDや名前などが設定されています
    public AlbumSet loadAlbumList(Context context, int driveType) throws ApiException {
        PhotoController query = new PhotoController(context);
        //アルバム一覧をクエリに設定
        query.startList(driveType, "albumlist");

        //アルバム一覧を取得
        List<Album> albums = query.getAlbums();

        // The album list query and each album query share one controller, and each startAlbumList
        // replaces the previous query. Only flagged albums get their edge photo added; the others
        // stay in the set with no photo added here.
        for (Album album : albums) {

            //対象のアルバムのみ処理
            if (album.isFlagged()) {
                //アルバムをクエリに設定
                query.startAlbumList(driveType, "album", album.getId());
                //アルバムの最新の写真を追加
                album.addPhoto(query.getEdgePhoto(false, true));
            }
        }

        return new AlbumSet(albums);
    }
//アルバム系以外で使用されるものです-------------------------------------
    //プリンター内の指定された種類の写真を取得します。
    public PhotoCollection loadPhotosByType(Context context, int driveType, String key) throws ApiException {
        PhotoController query = new PhotoController(context);

        //種類をクエリに設定
        query.startList(driveType, key);

        //写真を取得
        List<PhotoItem> photoItems = query.getPhotos(!key.equals("registered"));
        // Flags are applied after reading: for "trash" they stay as returned, for "favorite" all
        // become true, and for any other key they follow the favorite list.
        applyFavoriteFlags(context, photoItems, driveType, key);

        return new ListPhotoCollection(photoItems);
    }

    //アルバムに含まれている写真を全て取得します。
    public PhotoCollection loadAlbumPhotos(Context context, int driveType, Album album) throws ApiException {
        PhotoController query = new PhotoController(context);

        //アルバムをクエリに設定
        query.startAlbumList(driveType, "album", album.getId());

        //アルバム内の写真を取得
        List<PhotoItem> photoItems = query.getPhotos(true);
        // The key "album" is neither "trash" nor "favorite", so flags come from the favorite list.
        applyFavoriteFlags(context, photoItems, driveType, "album");

        return new ListPhotoCollection(photoItems);
    }


//datefoldersシリーズ------------------------------------
    //日付フォルダのリストからカレンダーデータに変換します。
    public CalendarCollection loadDateFolders(Context context, int driveType) throws ApiException {
        //キャッシュのリロード
        PhotoCache.getInstance(context).resetCache();

        PhotoController query = new PhotoController(context);

        //datefolderのglobalIndexを取得
        List<String> globalIndex = query.listPaths(driveType, "datefolder");
        // Taken before the range filter below, so date folders that are all out of range still
        // count as existing and prevent the no_photos error.
        boolean noDateFolders = globalIndex.size() == 0;

        //2つ以上あれば日付順に並び替えます。
        if (globalIndex.size() >= 2) {
            // Sorts oldest first by the time parsed from each folder path. If any path fails to
            // parse, the sort still runs to its end and the failure's message is thrown
            // afterwards.
            final StatusHolder status = new StatusHolder();
            Collections.sort(globalIndex, new Comparator<String>() {
                @Override
                public int compare(String p1, String p2) {
                    try {
                        long t1 = PathUtils.parseDateMillis(p1);
                        long t2 = PathUtils.parseDateMillis(p2);
                        // A successful comparison does not clear an earlier parse failure.
                        status.setEnabled(status.getMessage() == null);
                        return Long.compare(t1, t2);
                    } catch (ApiException ex) {
                        status.setEnabled(false);
                        status.setMessage(ex.getMessage());
                        return -9999;
                    }
                }
            });
            if (!status.isEnabled()) {
                throw new ApiException(status.getMessage());
            }
        }

        //日付フォルダを日付毎にカレンダーに振り分けます。
        YearEntry.YearRegistry registry = new YearEntry.YearRegistry();
        // Folder paths are visited in sorted order and added to the month of their year, creating
        // the year or month when needed. Paths whose year, month and day fall outside CommonUtil's
        // accepted range are skipped.
        for (String path : globalIndex) {
            //年・月・日を抽出[0]年,[1]月,[2]日
            Integer[] parts = PathUtils.parseDateParts(path);
            //設定可能範囲外のものは処理しない
            if (!CommonUtil.isInValidDateRange(parts[0], parts[1], parts[2])) {
                continue;
            }
            //対象の月に追加
            registry
                    .getOrCreateYear(parts[0])
                    .getOrCreateMonth(parts[1], false)
                    .add(path);
        }

        //未整理の写真を検索します。
        query.loadPhotosByDate(driveType, "date", PathUtils.getNoneFolder());

        //写真を取得できたらお気に入り設定
        List<PhotoItem> unsorted = query.getPhotos(false);
        // Flags are applied only when loose photos were found; an empty list is still wrapped
        // below.
        if (unsorted.size() > 0) {
            applyFavoriteFlags(context, unsorted, driveType, "date");
        }

        SimplePhotoCollection group = new SimplePhotoCollection(unsorted);

        //完全に写真が入っていない場合
        if (noDateFolders && group.isEmpty()) {
            // Fails only when there is neither a date folder nor a loose photo.
            throw new ApiException("no_photos");
        }

        //カレンダーを組み上げ
        List<YearEntry> years = registry.getYears();

        return new CalendarCollection(years, group);
    }

    //一日の写真の内直近の写真を検索します
    public PhotoItem findDatePhoto(Context context, int driveType, String folderName) throws ApiException {
        PhotoController query = new PhotoController(context);

        //クエリに書き込み
        query.loadPhotosByDate(driveType, "date", folderName);

        //検索して直近のものを選定します。
        PhotoItem photo = query.getEdgePhoto(false, true);
        // Here a null edge photo is an error, while findLatestPhoto moves on to the previous
        // folder.
        if (photo == null) {
            throw new ApiException("no_photos");
        }
        return photo;
    }

    //一日の分の写真を取得します
    public DatePhotoSection loadDatePhotos(Context context, int driveType, String folderPath) throws ApiException {
        PhotoController query = new PhotoController(context);

        //クエリに書き込み
        query.loadPhotosByDate(driveType, "date", folderPath);
        //写真を取得
        List<PhotoItem> photoItems = query.getPhotos(true);
        // Emptiness is checked before flags are applied and before the folder path is parsed, so
        // an empty day never reaches parseDateParts.
        if (photoItems.size() == 0) {
            throw new ApiException("no_photos");
        }
        applyFavoriteFlags(context, photoItems, driveType, "date");
        //写真のセクションを作成します。
        Integer[] parts = PathUtils.parseDateParts(folderPath);//年・月・日
        // Year, month and day come from parsing the folder path itself, not from the photos.
        return new DatePhotoSection(parts[0], parts[1], parts[2], photoItems);
    }

}
