package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 睡眠设置底部菜单：开始睡眠、手动添加睡眠、取消
 * The click listener gets R.id.sleepWheelStart, R.id.sleepWheelAdd and R.id.sleepWheelCancel and
 * dismisses the window itself.
 */
public class NewSleepPop extends PopupWindow {

    public NewSleepPop(Activity context, View.OnClickListener clickListener) {
        super(context);
        View view = context.getLayoutInflater().inflate(R.layout.pop_new_sleep, null);
        view.findViewById(R.id.sleepWheelStart).setOnClickListener(clickListener);
        view.findViewById(R.id.sleepWheelAdd).setOnClickListener(clickListener);
        view.findViewById(R.id.sleepWheelCancel).setOnClickListener(clickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
