/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 里程按天显示 (dateType 2201)
 */
public class TabSportsNewDistanceDayActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewDistanceDayActivity() {
        super("2201");
    }
}
