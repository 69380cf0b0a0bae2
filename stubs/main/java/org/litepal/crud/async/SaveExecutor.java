/*
 * Stand-in for LitePal's org.litepal.crud.async.SaveExecutor (the LitePal library is not served here).
 */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.SaveCallback;

import java.util.concurrent.Callable;

/**
 * A pending save. Nothing runs until listen() is called; then the save runs on a new thread and the
 * callback is posted to the main looper.
 */
public class SaveExecutor {

    private final Callable<Boolean> task;

    public SaveExecutor(Callable<Boolean> task) {
        this.task = task;
    }

    public void listen(final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = task.call();
                } catch (Exception e) {
                    ok = false;
                }
                final boolean success = ok;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(success);
                        }
                    });
                }
            }
        }, "litepal-save").start();
    }
}
