package apps.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 类名称: NotificationServiceUtil 类描述: 本应用的通知监听服务是否已被授权
 */
public class NotificationServiceUtil {

	public static boolean CheckNotifiServiceValid(Context ctx) {
		try {
			return NotificationManagerCompat.getEnabledListenerPackages(ctx)
					.contains(ctx.getPackageName());
		} catch (Exception e) {
			return false;
		}
	}
}
