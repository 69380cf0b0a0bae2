/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 卡路里按周显示 (dateType 3302)
 */
public class TabSportsNewCaloriesWeekActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewCaloriesWeekActivity() {
        super("3302");
    }
}
