/*
 * Runs one fetch job on AsyncTask's thread pool. When the job ends, it passes its execution slot
 * to the newest waiting job or gives the slot back.
 */
package jp.calvanor.photolibrary.controller.export;

import android.os.AsyncTask;

class DrainTask extends AsyncTask<Void, Void, Void> {

    final Runnable task;
    final ThrottledExecutor owner;

    DrainTask(final ThrottledExecutor owner, final Runnable runnable) {
        this.owner = owner;
        this.task = runnable;
    }

    protected Void runAndDrain(final Void... voids) {
        task.run();
        Runnable newTask = null;
        synchronized (this.owner.fetcher.executor) {
            if (owner.queue.isEmpty()) {
                owner.active--;
            } else {
                // Takes the last element, so waiting jobs start newest first. The slot stays
                // counted in active, and the job is posted to the handler.
                newTask = owner.queue.remove(owner.queue.size() - 1);
            }
        }
        if (newTask != null) {
            owner.handler.post(new PostTask(this, newTask));
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runAndDrain(voids);
    }
}
