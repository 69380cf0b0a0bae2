/*
 * Holds one process-wide mutable static flag, which starts as true.
 */
package cn.selnorex.pedometer.entity;

public class IsFristInApp {
    public static boolean FirstInFlag = true;
}
