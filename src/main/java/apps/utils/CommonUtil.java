package apps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 类名称: CommonUtil 类描述: 通用工具（同日判断、睡眠数据合并、分享等）
 */
public class CommonUtil {

	private final static String TAG = "CommonUtil";

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** 两个秒数是否在默认时区的同一天；任一 ≤ 0 返回 false */
	public static boolean isSameDay(long time1, long time2) {
		if (time1 <= 0 || time2 <= 0) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		return f.format(new Date(time1 * 1000)).equals(f.format(new Date(time2 * 1000)));
	}

	/** 把 piece 按键合并进 target：已有的键追加，没有的键放入副本 */
	public static <T> void myAddPieceSleepData(Map<String, List<T>> target, Map<String, List<T>> piece) {
		if (target == null || piece == null) {
			return;
		}
		for (Map.Entry<String, List<T>> e : piece.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			List<T> old = target.get(e.getKey());
			if (old == null) {
				target.put(e.getKey(), new ArrayList<T>(e.getValue()));
			} else {
				old.addAll(e.getValue());
			}
		}
	}

	/** 以文本方式分享当前界面上显示的文字 */
	public static void showShareView(Activity a) {
		if (a == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(a.getString(R.string.app_name));
		collectText(a.getWindow().getDecorView(), sb);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, sb.toString());
		try {
			a.startActivity(Intent.createChooser(send, a.getString(R.string.share)));
		} catch (Exception e) {
			Logger.w(TAG, "share failed: " + e);
		}
	}

	private static void collectText(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && !(v instanceof Button)) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append('\n').append(t);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectText(g.getChildAt(i), sb);
			}
		}
	}

	/** 记录全局 Context（应用级，避免泄漏 Activity） */
	public static void updateGobalcontext(Context ctx) {
		if (ctx != null) {
			PublicData.appContext2 = ctx.getApplicationContext();
		}
	}

	public static boolean emailFormat(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
}
