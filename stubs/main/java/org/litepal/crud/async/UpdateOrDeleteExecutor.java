/*
 * Stand-in for LitePal's org.litepal.crud.async.UpdateOrDeleteExecutor (the LitePal library is not served here).
 */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

import java.util.concurrent.Callable;

/**
 * A pending update or delete. Nothing runs until listen() is called; then the work runs on a new
 * thread and the number of rows touched is posted to the main looper.
 */
public class UpdateOrDeleteExecutor {

    private final Callable<Integer> task;

    public UpdateOrDeleteExecutor(Callable<Integer> task) {
        this.task = task;
    }

    public void listen(final UpdateOrDeleteCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count;
                try {
                    count = task.call();
                } catch (Exception e) {
                    Log.e("LitePal", "update or delete failed", e);
                    count = 0;
                }
                final int rowsAffected = count;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(rowsAffected);
                        }
                    });
                }
            }
        }, "litepal-delete").start();
    }
}
