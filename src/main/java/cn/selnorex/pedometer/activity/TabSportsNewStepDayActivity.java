/*
 * Shows steps for each hour of one day through the shared page.
 */
package cn.selnorex.pedometer.activity;

/**
 * 步数按天显示 (dateType 1101)
 */
public class TabSportsNewStepDayActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewStepDayActivity() {
        super("1101");
    }
}
