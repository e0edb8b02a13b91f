/*
 * Stand-in for Groundy's task launcher, written for this project: Groundy.create(Task.class)
 * .arg(..).callback(..).queueUsing(context) runs the task's doInBackground on a background thread
 * (one at a time, in order) and delivers the result to the Callback on the main looper.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Groundy {

    public interface Callback {
        void onSuccess(Bundle result);

        void onFailure(Bundle result);

        void onCancel(Bundle result);

        /** The extras of updateProgress plus the int "progress". */
        void onProgress(Bundle progress);
    }

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "groundy");
            t.setDaemon(true);
            return t;
        }
    });

    private final Class<? extends GroundyTask> taskClass;
    private final Bundle args = new Bundle();
    private Callback callback;

    private Groundy(Class<? extends GroundyTask> taskClass) {
        this.taskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> task) {
        return new Groundy(task);
    }

    public Groundy arg(String key, String value) {
        args.putString(key, value);
        return this;
    }

    public Groundy arg(String key, long value) {
        args.putLong(key, value);
        return this;
    }

    public Groundy callback(Callback cb) {
        this.callback = cb;
        return this;
    }

    public void queueUsing(Context ctx) {
        final GroundyTask task;
        try {
            task = taskClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + taskClass.getName(), e);
        }
        Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final Callback cb = callback;
        task.attach(app != null ? app : ctx, new Bundle(args), cb, main);
        // This stub runs the task on a static single-thread executor in the calling process, while
        // Groundy hands the task to its Android service.
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                TaskResult result;
                try {
                    result = task.doInBackground();
                } catch (RuntimeException e) {
                    Log.e("Groundy", taskClass.getName() + " failed", e);
                    result = null;
                } finally {
                    Thread.interrupted();
                }
                if (result == null) {
                    result = task.failed();
                }
                final TaskResult done = result;
                if (cb == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done.type == TaskResult.Type.SUCCESS) {
                            cb.onSuccess(done.data);
                        } else if (done.type == TaskResult.Type.CANCEL) {
                            cb.onCancel(done.data);
                        } else {
                            cb.onFailure(done.data);
                        }
                    }
                });
            }
        });
    }
}
