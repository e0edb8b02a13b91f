/*
 * Stand-in for Groundy's GroundyTask, written for this project: a job run by Groundy.queueUsing on
 * a background thread. Groundy hands it the application context and its arguments before
 * doInBackground; updateProgress reaches the callback on the main thread.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public abstract class GroundyTask {
    private Context context;
    private Bundle args = new Bundle();
    private Groundy.Callback callback;
    private Handler mainHandler;

    void attach(Context context, Bundle args, Groundy.Callback callback, Handler mainHandler) {
        this.context = context;
        this.args = args;
        this.callback = callback;
        this.mainHandler = mainHandler;
    }

    protected abstract TaskResult doInBackground();

    protected long getLongArg(String key, long def) {
        return args.getLong(key, def);
    }

    protected String getStringArg(String key) {
        return args.getString(key);
    }

    protected final Context getContext() {
        return context;
    }

    /** True once the thread running the task has been interrupted. */
    protected boolean isQuitting() {
        return Thread.currentThread().isInterrupted();
    }

    protected TaskResult succeeded() {
        return new TaskResult(TaskResult.Type.SUCCESS);
    }

    protected TaskResult failed() {
        return new TaskResult(TaskResult.Type.FAILURE);
    }

    protected TaskResult cancelled() {
        return new TaskResult(TaskResult.Type.CANCEL);
    }

    protected void updateProgress(int progress, Bundle extras) {
        final Groundy.Callback cb = callback;
        if (cb == null || mainHandler == null) {
            return;
        }
        final Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.putInt("progress", progress);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onProgress(bundle);
            }
        });
    }
}
