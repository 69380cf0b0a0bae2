/*
 * Shows steps for each day of one month through the shared page.
 */
package cn.selnorex.pedometer.activity;

/**
 * 步数按月显示 (dateType 1103)
 */
public class TabSportsNewStepMonthActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewStepMonthActivity() {
        super("1103");
    }
}
