package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 睡眠设置底部菜单：开始睡眠、手动添加睡眠、取消
 * The click listener gets R.id.sleepWheelStart, R.id.sleepWheelAdd and R.id.sleepWheelCancel and
 * dismisses the window itself.
 */
public class NewSleepPop extends BottomPopup {

    public NewSleepPop(Activity context, View.OnClickListener clickListener) {
        super(context, R.layout.pop_new_sleep, clickListener,
                R.id.sleepWheelStart, R.id.sleepWheelAdd, R.id.sleepWheelCancel);
    }
}
