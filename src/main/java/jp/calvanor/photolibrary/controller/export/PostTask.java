/*
 * Carries a queued job to the handler's thread, where runOnPool starts it on the pool.
 */
package jp.calvanor.photolibrary.controller.export;

class PostTask implements Runnable {

    final DrainTask drainTask;
    final Runnable task;

    PostTask(final DrainTask drainTask, final Runnable runnable) {
        this.drainTask = drainTask;
        this.task = runnable;
    }

    @Override
    public void run() {
        drainTask.owner.runOnPool(task);
    }
}
