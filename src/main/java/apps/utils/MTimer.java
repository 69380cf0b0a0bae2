package apps.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 类名称: MTimer 类描述: 先执行 onPreEvent，稍后再执行 onStartEvent；
 * 再次 startTask 会取消尚未执行的上一次任务
 */
public class MTimer {

	private static final long START_DELAY_MS = 200;

	private static Handler handler;
	private static Runnable pending;

	public interface OnTaskEventListener {
		void onPreEvent();

		void onStartEvent();
	}

	public static synchronized void startTask(final OnTaskEventListener l) {
		if (pending != null) {
			handler.removeCallbacks(pending);
		}
		handler = new Handler(Looper.getMainLooper());
		final Runnable start = new Runnable() {
			@Override
			public void run() {
				l.onStartEvent();
			}
		};
		pending = start;
		Runnable pre = new Runnable() {
			@Override
			public void run() {
				l.onPreEvent();
				synchronized (MTimer.class) {
					if (pending == start) {
						handler.postDelayed(start, START_DELAY_MS);
					}
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			pre.run();
		} else {
			handler.post(pre);
		}
	}
}
