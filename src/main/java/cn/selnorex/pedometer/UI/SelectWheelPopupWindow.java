package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 单个滚轮选择弹窗（无按钮）
 * The caller takes the value in onScrollingFinished, so the window has no buttons and closes by a
 * touch outside it.
 */
public class SelectWheelPopupWindow extends BottomPopup {

    private final WheelView wheel;

    public SelectWheelPopupWindow(Activity context, String[] items, int visibleItems, int currentItem,
                                  OnWheelScrollListener scrollListener) {
        this(context, R.layout.pop_select_wheel, items, visibleItems, currentItem, scrollListener, null);
    }

    /** A layout holding the wheel R.id.pop_wheel and the given buttons. */
    SelectWheelPopupWindow(Activity context, int layout, String[] items, int visibleItems, int currentItem,
                           OnWheelScrollListener scrollListener, View.OnClickListener clickListener, int... buttons) {
        super(context, layout, clickListener, buttons);
        wheel = (WheelView) getContentView().findViewById(R.id.pop_wheel);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
        wheel.setVisibleItems(visibleItems);
        wheel.setCurrentItem(currentItem);
        if (scrollListener != null) {
            wheel.addScrollingListener(scrollListener);
        }
    }

    public void setWheelCurrentItem(int index) {
        wheel.setCurrentItem(index);
    }
}
