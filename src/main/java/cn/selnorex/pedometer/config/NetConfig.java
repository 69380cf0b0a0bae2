package cn.selnorex.pedometer.config;

import cn.selnorex.pedometer.config.base.BaseLocalConfig;

public class NetConfig extends BaseLocalConfig {
    private static final String access_token = "access_token";

    public static String getAccessToken() {
        // Empty when no token has been saved, so the welcome screen does not skip login.
        return getInstance().getString(access_token, "");
    }

    public static void setAccessToken(String token) {
        getInstance().saveString(access_token, token);
    }

    public static void clearAccessToken() {
        getInstance().remove(access_token);
    }
}
