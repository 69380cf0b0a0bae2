package apps.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 类名称: AppManager 类描述: 已打开的 Activity 栈
 */
public class AppManager {

	public static Stack<Activity> activityStack = new Stack<Activity>();
}
