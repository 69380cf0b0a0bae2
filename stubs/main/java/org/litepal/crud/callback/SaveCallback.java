/*
 * Stand-in for LitePal's org.litepal.crud.callback.SaveCallback (the LitePal library is not served here).
 */
package org.litepal.crud.callback;

/**
 * Told on the main thread whether an asynchronous save succeeded.
 */
public interface SaveCallback {

    void onFinish(boolean success);
}
