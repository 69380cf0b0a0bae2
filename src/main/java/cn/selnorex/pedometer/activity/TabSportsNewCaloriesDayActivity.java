/*
 * Configures TabSportsNewPeriodFragment entirely through the dateType its no-argument constructor
 * passes.
 */
package cn.selnorex.pedometer.activity;

/**
 * 卡路里按天显示 (dateType 3301)
 */
public class TabSportsNewCaloriesDayActivity extends TabSportsNewPeriodFragment {

    public TabSportsNewCaloriesDayActivity() {
        super("3301");
    }
}
