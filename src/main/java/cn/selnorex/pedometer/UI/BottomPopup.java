package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 底部弹窗的共同设置：全屏宽、点外面关闭、透明背景
 * The layout's views named in buttons report to the click listener.
 */
abstract class BottomPopup extends PopupWindow {

    BottomPopup(Activity context, int layout, View.OnClickListener clickListener, int... buttons) {
        super(context);
        View view = context.getLayoutInflater().inflate(layout, null);
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
