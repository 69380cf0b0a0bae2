package apps.utils;

import android.util.Log;

/**
 * 类名称: Logger 类描述: 日志输出类，按级别转发到 android.util.Log，从不抛出异常
 */
public class Logger {

	public static void i(String tag, String msg) {
		Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	/** 自动同步、通知转发的跟踪日志 */
	public static void writeLog(String tag, String msg) {
		i(tag, msg);
	}
}
