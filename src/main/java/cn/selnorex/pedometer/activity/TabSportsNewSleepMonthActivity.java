/*
 * Shows sleep hours for each day of a month through the shared page.
 */
package cn.selnorex.pedometer.activity;

/**
 * 睡眠按月显示 (dateType 4403)
 */
public class TabSportsNewSleepMonthActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewSleepMonthActivity() {
        super("4403");
    }
}
