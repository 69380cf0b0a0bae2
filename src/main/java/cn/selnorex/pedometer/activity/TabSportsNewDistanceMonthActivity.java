/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 里程按月显示 (dateType 2203)
 */
public class TabSportsNewDistanceMonthActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewDistanceMonthActivity() {
        super("2203");
    }
}
