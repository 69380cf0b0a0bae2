/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 卡路里按月显示 (dateType 3303)
 */
public class TabSportsNewCaloriesMonthActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewCaloriesMonthActivity() {
        super("3303");
    }
}
