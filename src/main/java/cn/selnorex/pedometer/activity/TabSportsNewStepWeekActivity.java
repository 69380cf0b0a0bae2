package cn.selnorex.pedometer.activity;

/**
 * 步数按周显示 (dateType 1102)
 */
public class TabSportsNewStepWeekActivity extends TabSportsNewPeriodFragment {

    /**
     * Screen density; StepRecordWeekView sizes its text and lines from it.
     */
    public static float scale = 1f;

    public TabSportsNewStepWeekActivity() {
        super("1102");
    }
}
