package apps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 类名称: PublicData 类描述: 全局状态（绑定状态、单位与选择列表、语言、运行标志）
 */
public class PublicData {

	/** 是否已绑定手环（调用方把 isBindingPedometer 的结果写回这里） */
	public static boolean BindingPedometer = false;

	/** 身高单位 0 英制(ft/in) 1 公制(cm)；体重单位 0 lbs 1 kg */
	public static int heightVal_unit = 1;
	public static int weightVal_unit = 1;
	/** 滚轮选择结果：整数部分为列表下标，小数部分为英寸(0-11)或十分位(0-9) */
	public static int heightVal_int = 0;
	public static int heightVal_dec = 0;
	public static int weightVal_int = 0;
	public static int weightVal_dec = 0;

	/** 下标 i 表示 90+i cm */
	public static String[] arrHeight_Int;
	/** 下标 i 表示 3+i 英尺，形如 "5'" */
	public static String[] arrHeightFt_Int;
	public static String[] arrHeightUnit;
	/** 下标 i 表示 30+i kg */
	public static String[] arrWeight_Int;
	/** 下标 i 表示 66+i lbs */
	public static String[] arrWeightlbs_Int;
	public static String[] arrWeightUnit;
	/** [0] 男 [1] 女 */
	public static String[] arrgender;

	/** 1 运动页 2 提醒页 3 设置页：从绑定页返回时回到的页 */
	public static int Is2ActivityIndex = 1;
	/** 当前语言代码，如 "en" "zh" "ko" */
	public static String currentLang = "";
	/** 头像图片目录 */
	public static String SAVE_IMG_PATH;
	/** 应用级 Context */
	public static Context appContext2;

	/** 同步运动数据正在进行 */
	public static volatile boolean isSynningSportData = false;
	public static volatile boolean isConnectBle = false;
	/** 正在解绑：断开广播忽略一次 */
	public static volatile boolean isUnPair = false;
	/** 睡眠查询窗口是否按时区原始偏移平移（存储的睡眠时间戳统一加了 8 小时） */
	public static boolean mIsNeedAdd8Hour = true;

	/** 已绑定（setting 里 CURRENT_BIND_ID_ITEM 非空）；只报告，不提示（调用方都传 false） */
	public static boolean isBindingPedometer(Context ctx, boolean prompt) {
		String id = ConfigHelper.GetBind_DN(ctx);
		return id != null && id.length() > 0;
	}

	/** 未绑定时记下返回页 backTabIndex，并提示去绑定手环 */
	public static boolean isBindingPedometer(Context ctx, int backTabIndex) {
		boolean bound = isBindingPedometer(ctx, false);
		if (!bound) {
			Is2ActivityIndex = backTabIndex;
			promptBind(ctx);
		}
		return bound;
	}

	private static void promptBind(final Context ctx) {
		if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(ctx).setMessage(R.string.no_band_bound)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setClassName(ctx, "cn.selnorex.pedometer.activity.SetUpDeviceActivity");
						ctx.startActivity(i);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** 读取手机语言，记入 currentLang，并同步到应用资源配置 */
	public static void setCurrentLang(Context ctx) {
		Locale locale = Locale.getDefault();
		currentLang = locale.getLanguage();
		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		if (!locale.equals(conf.locale)) {
			conf.locale = locale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	/** 返回当前语言代码并刷新 currentLang */
	public static String getCurSystemLang(Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		currentLang = (locale != null ? locale : Locale.getDefault()).getLanguage();
		return currentLang;
	}

	/** 填充身高、体重、性别选择列表（可重复调用） */
	public static void InitDragListData(Context ctx) {
		arrHeight_Int = range(90, 240, "");
		arrHeightFt_Int = range(3, 7, "'");
		arrHeightUnit = new String[] { "ft in", "cm" };
		arrWeight_Int = range(30, 400, "");
		arrWeightlbs_Int = range(66, 881, "");
		arrWeightUnit = new String[] { "lbs", "kg" };
		arrgender = new String[] { ctx.getString(R.string.gender_male), ctx.getString(R.string.gender_female) };
	}

	private static String[] range(int from, int to, String suffix) {
		String[] a = new String[to - from + 1];
		for (int i = 0; i < a.length; i++) {
			a[i] = (from + i) + suffix;
		}
		return a;
	}
}
