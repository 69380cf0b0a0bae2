/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 里程按周显示 (dateType 2202)
 */
public class TabSportsNewDistanceWeekActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewDistanceWeekActivity() {
        super("2202");
    }
}
