/*
 * Shows sleep hours for each weekday, Monday to Sunday, through the shared page.
 */
package cn.selnorex.pedometer.activity;

/**
 * 睡眠按周显示 (dateType 4402)
 */
public class TabSportsNewSleepWeekActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewSleepWeekActivity() {
        super("4402");
    }
}
