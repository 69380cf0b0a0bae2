/*
 * Saves and reads the device power level as an int under the key device_power in the shared
 * BaseLocalConfig instance, returning 0 when nothing was saved.
 */
package cn.selnorex.pedometer.config;

import cn.selnorex.pedometer.config.base.BaseLocalConfig;

public class DeviceConfig extends BaseLocalConfig {
    private static final String device_power = "device_power";

    public static int getDevicePower() {
        return getInstance().getInt(device_power, 0);
    }

    public static void setDevicePower(int power) {
        getInstance().saveInt(device_power, power);
    }
}
