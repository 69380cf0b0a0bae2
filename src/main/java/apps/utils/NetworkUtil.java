package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 类名称: NetworkUtil 类描述: 网络状态判断
 */
public class NetworkUtil {

	/** 有已连接的活动网络时返回 true；ctx 为 null 或出错时返回 false */
	public static boolean isNetworkConnected(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
