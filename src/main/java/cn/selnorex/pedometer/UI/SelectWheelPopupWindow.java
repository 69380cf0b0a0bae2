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
 * 单个滚轮选择弹窗（无按钮）
 * The caller takes the value in onScrollingFinished, so the window has no buttons and closes by a
 * touch outside it.
 */
public class SelectWheelPopupWindow extends PopupWindow {

    private WheelView wheel;

    public SelectWheelPopupWindow(Activity context, String[] items, int visibleItems, int currentItem,
                                  OnWheelScrollListener scrollListener) {
        super(context);
        View view = context.getLayoutInflater().inflate(R.layout.pop_select_wheel, null);
        wheel = (WheelView) view.findViewById(R.id.pop_wheel);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
        wheel.setVisibleItems(visibleItems);
        wheel.setCurrentItem(currentItem);
        if (scrollListener != null) {
            wheel.addScrollingListener(scrollListener);
        }

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setWheelCurrentItem(int index) {
        wheel.setCurrentItem(index);
    }
}
