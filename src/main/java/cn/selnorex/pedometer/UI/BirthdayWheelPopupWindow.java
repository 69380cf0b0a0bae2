package cn.selnorex.pedometer.UI;

import android.widget.PopupWindow;

/**
 * 生日选择弹窗
 * BaseSettingActivity only declares a field of this type; the birthday itself is picked with a
 * DatePickerDialog (BaseSettingActivity.getDate), so nothing more is called on it.
 */
public class BirthdayWheelPopupWindow extends PopupWindow {
}
