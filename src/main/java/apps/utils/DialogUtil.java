package apps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 类名称: DialogUtil 类描述: 通用提示框和进度框
 */
public class DialogUtil {

	private final static String TAG = "DialogUtil";

	/** 显示一个只有“确定”按钮的提示框；界面已关闭时不显示 */
	public static void commonDialog(Context ctx, String title, String message) {
		if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
			Logger.w(TAG, "commonDialog skipped: " + message);
			return;
		}
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** 创建（不显示）一个不确定进度框，由调用者 show() */
	public static ProgressDialog comProDialog(Context ctx, String title, String message) {
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setIndeterminate(true);
		pd.setTitle(title);
		pd.setMessage(message);
		return pd;
	}
}
