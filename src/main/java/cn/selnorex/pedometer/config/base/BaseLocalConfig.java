/*
 * Wraps one private SharedPreferences file behind a lazily created shared instance, with typed get
 * and save calls by key. Each call looks the file up again through the application context. Every
 * write is applied in memory at once and flushed to disk in the background, so a read right after
 * a save sees the new value.
 */
package cn.selnorex.pedometer.config.base;

import android.content.Context;
import android.content.SharedPreferences;

import cn.selnorex.pedometer.application.GlobalApp;

/**
 * Local settings kept in their own SharedPreferences file ("local_config"); the config classes
 * (DeviceConfig, NetConfig) extend it and go through the shared instance.
 */
public class BaseLocalConfig {
    private static final String FILE_NAME = "local_config";
    private static BaseLocalConfig instance;

    /**
     * Synchronized so threads racing on first use still get a single instance.
     */
    public static synchronized BaseLocalConfig getInstance() {
        if (instance == null) {
            instance = new BaseLocalConfig();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return GlobalApp.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
