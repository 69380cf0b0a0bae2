package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;

/**
 * 单个滚轮选择弹窗（取消/保存）
 * The click listener gets the views R.id.WheelCancel and R.id.WheelSave and dismisses the window
 * itself; the scroll listener reads the wheel's current item.
 */
public class SelectWheelPopupWindow2 extends SelectWheelPopupWindow {

    public SelectWheelPopupWindow2(Activity context, String[] items, int visibleItems, int currentItem,
                                   OnWheelScrollListener scrollListener, OnDismissListener dismissListener,
                                   View.OnClickListener clickListener) {
        super(context, R.layout.pop_select_wheel2, items, visibleItems, currentItem, scrollListener, clickListener,
                R.id.WheelCancel, R.id.WheelSave);
        setOnDismissListener(dismissListener);
    }
}
