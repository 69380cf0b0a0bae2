package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 单个滚轮选择弹窗（取消/保存）
 * The click listener gets the views R.id.WheelCancel and R.id.WheelSave and dismisses the window
 * itself; the scroll listener reads the wheel's current item.
 */
public class SelectWheelPopupWindow2 extends PopupWindow {

    private WheelView wheel;

    public SelectWheelPopupWindow2(Activity context, String[] items, int visibleItems, int currentItem,
                                   OnWheelScrollListener scrollListener, OnDismissListener dismissListener,
                                   View.OnClickListener clickListener) {
        super(context);
        View view = context.getLayoutInflater().inflate(R.layout.pop_select_wheel2, null);
        wheel = (WheelView) view.findViewById(R.id.pop_wheel);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
        wheel.setVisibleItems(visibleItems);
        wheel.setCurrentItem(currentItem);
        if (scrollListener != null) {
            wheel.addScrollingListener(scrollListener);
        }
        view.findViewById(R.id.WheelCancel).setOnClickListener(clickListener);
        view.findViewById(R.id.WheelSave).setOnClickListener(clickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (dismissListener != null) {
            setOnDismissListener(dismissListener);
        }
    }

    public void setWheelCurrentItem(int index) {
        wheel.setCurrentItem(index);
    }
}
