package apps.utils;

import android.content.Context;

/**
 * 类名称: UIHelper 类描述: 按屏幕高度缩放设计尺寸（设计稿高 640）
 */
public class UIHelper {

	private static final float DESIGN_HEIGHT = 640f;

	private final int screenHeight;

	public UIHelper(Context ctx) {
		screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public int computeHeightScale(int designValue) {
		return Math.round(designValue * screenHeight / DESIGN_HEIGHT);
	}
}
