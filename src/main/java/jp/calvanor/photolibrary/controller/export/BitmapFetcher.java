/*
 * Loads photo bitmaps off the main thread, from device storage or from the printer's storage
 * depending on the photo's type, and reports each result or an AppError through a Callback.
 * Full-size loads run as plain AsyncTasks and are never cached. Thumbnail loads first check a
 * byte-bounded LruCache shared by all instances, then run through a ThrottledExecutor that caps
 * how many run at once. Each thumbnail request gets an id that stays in a pending map until its
 * result is delivered, so cancel can find it.
 */
package jp.calvanor.photolibrary.controller.export;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.printer.FileAccessException;
import jp.calvanor.photolibrary.controller.printer.PrinterException;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.BitmapUtil;
import jp.calvanor.photolibrary.etc.ThumbnailCache;
import jp.calvanor.photolibrary.model.PhotoItem;

//最小限のリクエストをスレッドで処理するためのクラス
public class BitmapFetcher {

    //キャッシュを保持するためのインスタンス（バイト数で上限を管理）
    private static LruCache<String, Bitmap> memoryCache
            = new LruCache<String, Bitmap>(6291456) {

        // The cache limit of 6291456 is 6 × 1024 × 1024, and sizeOf counts each entry by its pixel
        // byte count, so the cache holds about 6 MiB of thumbnails keyed by file path, evicting
        // the least recently used first.
        protected int bitmapSize(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmapSize(key, bitmap);
        }
    };

    //画像をキャッシュから削除します。
    public static void clearCache() {
        // The cache is static, so this empties it for every BitmapFetcher, and later thumbnail
        // requests reload from storage.
        memoryCache.evictAll();
    }

    //プロパティ
    private long requestCounter;
    /**
     * Entries are added in fetchAsync and removed by cancel or on delivery; the synchronized
     * wrapper keeps these single calls consistent with each other.
     */
    private final Map<Long, FetchTask> pending = Collections.synchronizedMap(new HashMap<Long, FetchTask>());
    /**
     * All thumbnail tasks of this fetcher share this executor, and this field is also the lock
     * ThrottledExecutor and DrainTask hold while touching their counter and queue.
     */
    final Executor executor = new ThrottledExecutor(this);

    /**
     * The entry is removed before cancelling, and cancel(false) does not interrupt a load that is
     * already running; AsyncTask then skips onPostExecute, so the callback is not called. An
     * unknown id, including the 0 returned for a cache hit, does nothing.
     */
    public void cancel(long requestId) {
        FetchTask task = pending.get(requestId);
        if (task != null) {
            pending.remove(requestId);
            task.cancel(false);
        }
    }

    //フルサイズの画像を取得します。
    public void fetch(Context context, PhotoItem photo, Callback callback) {
        //フルサイズで取得
        new FetchTask(context, photo, false, callback).execute(false);
    }

    //比較用のサムネイル画像を取得します。
    //サムネイル画像取得に特化したタスク処理のタイプです。
    //サムネイルは端末またはプリンター内部（ストレージ）から取得します。
    //キャッシュ済みの場合はその画像を返します。
    public long fetchAsync(Context context, PhotoItem photo, Callback callback) {
        //キャッシュのチェック
        Bitmap cached = memoryCache.get(photo.getPath());
        // A cache hit calls back at once on the caller's thread and returns 0. No pending task
        // uses 0, because the counter is incremented before its first use, so real ids start at 1.
        if (cached != null) {
            callback.onBitmap(cached);
            return 0;
        }

        //ロードタスクの作成
        FetchTask task = new FetchTask(context, photo, true, callback);
        requestCounter += 1;
        long currentRequest = requestCounter;
        task.requestId = currentRequest;
        //pendingリストに保留中の処理を登録
        pending.put(currentRequest, task);
        //限定された処理Executorを実行
        task.executeOnExecutor(executor, true);

        return currentRequest;
    }

    //フェッチタスク本体
    private class FetchTask extends AsyncTask<Boolean, Boolean, Bitmap> {

        private Context context;
        private PhotoItem photo;
        private Boolean async;
        private Callback callback;
        /**
         * Starts as "unknown", so a failed load that sets no more specific error reports this one,
         * as device thumbnail failures do.
         */
        private AppError error = new AppError("unknown");
        /**
         * Stays 0 for full-size fetches, which are never put in the pending map.
         */
        private long requestId;

        public FetchTask(Context context, PhotoItem photo, boolean async, Callback callback) {
            this.context = context;
            this.photo = photo;
            this.async = async;
            this.callback = callback;
        }

//プリンター系処理
        //プリンター内の全体サイズの写真を取得
        private Bitmap loadPrinterBitmap(Context context, PhotoItem photo) {
            Bitmap bitmap = null;
            // A storage access failure is reported as no_storage right away. A null bitmap without
            // an exception goes to recordError to find out why.
            try {
                bitmap = printerFor(context).getPrinterThumbnail(photo);
            } catch (FileAccessException ex) {
                error = new AppError("no_storage");
                return null;
            }

            //失敗した場合の処理
            if (bitmap == null) {
                recordError(photo);
                return null;
            }

            return bitmap;
        }

        //プリンター内のサムネイルの取得[lowLevel]
        private Bitmap loadPrinterThumbnail(Context context, PhotoItem photo) {
            Bitmap bitmap = null;

            try {
                PrinterManager printer = printerFor(context);

                bitmap = printer.getThumbnail(photo);

            } catch (FileAccessException ex2){
                error = new AppError("no_storage");
                return null;
            }

            //以下、失敗時の処理
            if (bitmap == null) {
                recordError(photo);
                return null;
            }

            return bitmap;
        }

    //プリンター共通処理
        private PrinterManager printerFor(Context context) {
            return PrinterManager.getInstance(context);
        }

        //プリンター内の写真の取得に失敗した原因を調べてエラーを設定します
        private void recordError(PhotoItem photo) {
            // Clears the current error before probing, so the result depends only on these checks.
            // A failed isSameFile gives photo_deleted, a printer failure connection_error, and a
            // storage failure no_storage; otherwise the last error ErrorDialogHelper recorded is
            // used.
            error = null;
            //原因の追究
            AppError newError = null;

            try {
                PrinterManager printer = printerFor(context);

                boolean exists = printer.isSameFile(photo);
                if (!exists) {
                    //ファイルが消失している
                    newError = new AppError("photo_deleted");
                }
            } catch (PrinterException ex) {
                //プリンターにアクセスできていない可能性
                newError = new AppError("connection_error");
            } catch (FileAccessException ex2){
                //SDカードの読み取りでエラーが発生しているかも
                newError = new AppError("no_storage");
            }

            //原因不明の場合は最新のエラーを引きます。
            if (newError == null) {
                newError = ErrorDialogHelper.loadLastError(context);
            }
            error = newError;
        }

//端末共通処理
        //端末の実ファイルからBitmapを取得
        public Bitmap loadDeviceBitmap(PhotoItem photo) {
            // A null result is followed by an existence check. A missing file sets photo_deleted,
            // while a file that exists but does not load is only logged and leaves the error
            // unchanged.
            Bitmap bitmap = BitmapUtil.loadBitmap(context, photo.getPath(), true);

            if (bitmap == null) {
                //読み出しに失敗したら削除されている可能性を検討
                boolean exists = photo.existsOnDisk(context);

                if (!exists) {
                    //写真がストレージから削除されている場合
                    error = new AppError("photo_deleted");
                } else {
                    //原因がよくわからない場合
                    Log.e("BitmapFetcher", "getDeviceBitmap: failed by unknown reason. May be, file is collapsed");
                }
            }
            return bitmap;
        }
        //端末内のファイルのサムネイルを取得するプライベートメソッド
        private Bitmap loadDeviceThumbnail(Context context, PhotoItem photo) {
            Bitmap thumbnail = null;

            ContentResolver resolver = context.getContentResolver();
            String fileSrc = photo.getPath();
            // The item's modified-time field is passed as the id;
            // CollectionCreator.loadDeviceAlbums fills that field with the MediaStore _ID of the
            // row.
            long id = photo.getModifiedTime();
            //例外が発生した際にはnullを返す
            try {
                // An IOException is logged and yields null, and the error keeps its initial value.
                thumbnail = ThumbnailCache.getThumbnail(context, fileSrc, resolver, id);
            }catch(IOException ex){
                Log.e("BitmapFetcher","getDeviceThumb() failed :" + ex.getMessage());
            }

            return thumbnail;
        }
//タイプ毎の振り分け
        //自分の種類によって適切な取得メソッドを実行して結果を取得【バックグラウンド処理】
        private Bitmap loadFromSource(PhotoItem photo) {
            // Type 0 selects the device source and every other value the printer source;
            // loadThumbnail below uses the same split.
            Bitmap source;

            //フルサイズの写真を取得する。
            if (photo.getType() == 0) {//端末の場合
                source = loadDeviceBitmap(photo);
            } else {//外部の場合
                source = loadPrinterBitmap(context, photo);
            }

            return source;
        }

        //自分の種類によって適切な取得メソッドを実行して結果を取得【バックグラウンド処理】
        private Bitmap loadThumbnail(PhotoItem photo) {
            Bitmap source;

            if (photo.getType() == 0) {
                source = loadDeviceThumbnail(context, photo);
            } else {
                source = loadPrinterThumbnail(context, photo);
            }

            return source;
        }

//core
        //バックグランドで処理を行う【本体】[highLevel]
        protected Bitmap fetchInBackground(Boolean... params) {
            Bitmap source;

            // The async flag chooses the kind of image: true (set by fetchAsync) loads a
            // thumbnail, false (set by fetch) the full-size picture. The Boolean passed to execute
            // is not read.
            if (async) {
                source = loadThumbnail(photo);
            } else {
                source = loadFromSource(photo);
            }
            return source;
        }

        //結果を処理します。
        protected void deliverResult(Bitmap source) {
            // Runs on the main thread. The request leaves pending before the callback, so a cancel
            // issued from inside the callback finds nothing.
            pending.remove(requestId);
            if (source != null) {
                //コールバックで呼び出し元に返す
                callback.onBitmap(source);
                // The thumbnail is cached after the callback, under the same path key that
                // fetchAsync looks up.
                if (async) {//サムネイルの場合はキャッシュに保持
                    memoryCache.put(photo.getPath(), source);
                }
            } else {
                // A null result is reported with the error the background load set, unless the
                // task was cancelled.
                if (!isCancelled()) {
                    callback.onError(error);
                }
            }

        }

//core[override]
        //メインスレッド側の結果の処理
        @Override
        protected void onPostExecute(Bitmap source) {
            deliverResult(source);
        }

        /**
         * Runs on a worker thread: a pool thread started by DrainTask for thumbnails, or
         * AsyncTask's default executor for full-size loads.
         */
        @Override
        protected Bitmap doInBackground(Boolean... params) {
            //作業を実行
            return fetchInBackground(params);
        }
    }

    //取得結果を受け取るコールバック
    public interface Callback {
        /**
         * Both methods are called on the main thread, except onBitmap for a cache hit, which runs
         * on the thread calling fetchAsync.
         */
        void onBitmap(Bitmap bitmap);

        void onError(AppError error);
    }
}
