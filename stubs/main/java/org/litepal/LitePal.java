/*
 * Stand-in for the LitePal ORM library's org.litepal.LitePal, which no registry here serves.
 * Only what the app calls: initialize(Context). The rest of the stand-in lives in org.litepal.crud.
 */
package org.litepal;

import android.content.Context;

/**
 * Entry point of the LitePal stand-in: remembers the application context the database is opened with.
 */
public class LitePal {

    private static Context context;

    /**
     * Called once from Application.onCreate(), before any DataSupport method. A new application
     * context makes the next DataSupport operation open that context's database.
     */
    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** The context given to initialize(). */
    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        return context;
    }
}
