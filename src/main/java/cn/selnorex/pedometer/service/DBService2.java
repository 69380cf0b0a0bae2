package cn.selnorex.pedometer.service;

import android.content.Context;

/**
 * Opened next to DBService by the sync service and the sleep screens; nothing is read or written
 * through it.
 */
public class DBService2 {

    public DBService2(Context context) {
    }
}
