/*
 * Holds one process-wide mutable static flag, which starts as false.
 */
package cn.selnorex.pedometer.model;

public class IsUpAPK {
    public static boolean isCheck = false;
}
