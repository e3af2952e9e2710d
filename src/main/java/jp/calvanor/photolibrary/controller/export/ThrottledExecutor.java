/*
 * Executor that lets at most 12 jobs run on AsyncTask's thread pool and keeps the rest in a list
 * until a running DrainTask frees its slot.
 */
package jp.calvanor.photolibrary.controller.export;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

//写真取得タスクの同時実行数を制限します。
//超えた分はキューに入れて順次処理する
class ThrottledExecutor implements Executor {

    final BitmapFetcher fetcher;
    int active;
    List<Runnable> queue;
    Handler handler;

    ThrottledExecutor(BitmapFetcher fetcher) {
        this.fetcher = fetcher;
        this.active = 0;
        this.queue = new ArrayList<>();
        // The Handler is bound to the looper of the thread that constructs the BitmapFetcher;
        // queued jobs are restarted there.
        this.handler = new Handler();
    }

    final void runOnPool(Runnable runnable) {
        new DrainTask(this, runnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void execute(Runnable runnable) {
        // fetcher.executor is this executor, so this is the same lock DrainTask holds while
        // changing active and queue.
        synchronized (fetcher.executor) {
            if (active == 12) {
                queue.add(runnable);
                return;
            }

            active += 1;
        }

        runOnPool(runnable);
    }

}
