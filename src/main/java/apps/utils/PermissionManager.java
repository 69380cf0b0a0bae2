package apps.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名称: PermissionManager 类描述: 运行时权限检查。
 * checkPermissionWithRequest 返回 0 全部已授予，1 已发起请求，2 已请求过但仍被拒绝
 */
public class PermissionManager {

	private final static String TAG = "PermissionManager";

	/** 可选回调，调用方目前都传 null */
	public interface PermissionCallback {
		void onResult(boolean allGranted);
	}

	public static int checkPermissionWithRequest(Activity act, boolean alreadyRequested,
			String[] permissions, int requestCode, PermissionCallback cb) {
		List<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (!isUngrantable(act, p)
					&& ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			if (cb != null) {
				cb.onResult(true);
			}
			return 0;
		}
		if (!alreadyRequested) {
			Logger.i(TAG, "request " + missing);
			ActivityCompat.requestPermissions(act, missing.toArray(new String[missing.size()]), requestCode);
			return 1;
		}
		if (cb != null) {
			cb.onResult(false);
		}
		return 2;
	}

	public static boolean checkPermissionResult(int[] grantResults, PermissionCallback cb) {
		boolean ok = true;
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) {
				ok = false;
			}
		}
		if (cb != null) {
			cb.onResult(ok);
		}
		return ok;
	}

	/** Android 13 起，目标版本 ≥ 33 的应用无法再获得旧的存储权限，跳过它们 */
	private static boolean isUngrantable(Activity act, String p) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && act.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
				&& (Manifest.permission.READ_EXTERNAL_STORAGE.equals(p)
						|| Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p));
	}
}
