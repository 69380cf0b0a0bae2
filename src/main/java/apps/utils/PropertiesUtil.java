package apps.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * 类名称: PropertiesUtil 类描述: 读取 res/raw 下的属性文件（服务器地址等）
 */
public class PropertiesUtil {

	private final static String TAG = "PropertiesUtil";

	private Properties props = new Properties();

	/** 读取失败（含 ctx 为 null）时保留空的 Properties，调用方的默认值生效 */
	public void initResRawPropFile(Context ctx, int rawResId) {
		Properties p = new Properties();
		try {
			InputStream in = ctx.getResources().openRawResource(rawResId);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.w(TAG, "raw properties not loaded: " + e);
			p = new Properties();
		}
		props = p;
	}

	public Properties getPropsObj() {
		return props;
	}
}
