/*
 * Stand-in for LitePal's org.litepal.crud.callback.UpdateOrDeleteCallback (the LitePal library is not served here).
 */
package org.litepal.crud.callback;

/**
 * Told on the main thread how many rows an asynchronous update or delete touched.
 */
public interface UpdateOrDeleteCallback {

    void onFinish(int rowsAffected);
}
