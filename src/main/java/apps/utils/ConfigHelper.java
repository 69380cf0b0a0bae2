/*
 * Stores and reads typed values in Android SharedPreferences files opened in private mode, one
 * file per name the caller passes. Writers choose the putter from the value's runtime class and
 * commit; readers take one of the DATA_* codes and return a boxed value or a fixed default. No
 * state is held here: each call reopens the named file through the given Context, so a value
 * written for a file and key is seen by any later read of the same file and key.
 */
package apps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 类名称: ConfigHelper 类描述: 配置数据存取类
 */
public class ConfigHelper {

	private final static String TAG = "NMGConfigHelper";

	/**
	 * Type codes passed to the getters; any other number makes them return null.
	 */
	public static final int DATA_STRING = 1;
	public static final int DATA_INT = 2;
	public static final int DATA_LONG = 3;
	public static final int DATA_BOOLEAN = 4;
	public static final int DATA_FLOAT = 5;

	@SuppressWarnings("static-access")
	public static String GetBind_DN(Context context) {

		String bindID = "";

		// Reads CURRENT_BIND_ID_ITEM from the "setting" file as a string, so this yields "" when
		// the key is absent or the context is null, and null if the stored value is not a string.
		bindID = (String) ConfigHelper.getSharePref(context, "setting",
                "CURRENT_BIND_ID_ITEM", DATA_STRING);

		return bindID;
	}

	public static boolean setSharePref(Context context, String fileName,
			String configKey, Object configValue) {
		boolean bRet = false;

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		Editor et = sp.edit();
		Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());

		// Exact class comparison picks the putter; types outside these five, such as Double,
		// return false with nothing written. A null value has already thrown NullPointerException
		// at the log call above.
		if (configValue.getClass() == String.class) {
			Logger.i(TAG, "String.class");
			et.putString(configKey, (String) configValue);
		} else if (configValue.getClass() == Integer.class) {
			et.putInt(configKey, (Integer) configValue);
		} else if (configValue.getClass() == Boolean.class) {
			et.putBoolean(configKey, (Boolean) configValue);
		} else if (configValue.getClass() == Long.class) {
			Logger.i(TAG, "Long.class");
			et.putLong(configKey, (Long) configValue);
		} else if (configValue.getClass() == Float.class) {
			et.putFloat(configKey, (Float) configValue);
		} else {
			return bRet;
		}

		et.commit();

		bRet = true;

		return bRet;
	}

	/**
	 * Same steps and results as setSharePref for the same file name and key.
	 */
	public static boolean setCommonSharePref(Context context, String fileName,
			String configKey, Object configValue) {
		boolean bRet = false;

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		Editor et = sp.edit();
		Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());

		if (configValue.getClass() == String.class) {
			Logger.i(TAG, "String.class");
			et.putString(configKey, (String) configValue);
		} else if (configValue.getClass() == Integer.class) {
			et.putInt(configKey, (Integer) configValue);
		} else if (configValue.getClass() == Boolean.class) {
			et.putBoolean(configKey, (Boolean) configValue);
		} else if (configValue.getClass() == Long.class) {
			Logger.i(TAG, "Long.class");
			et.putLong(configKey, (Long) configValue);
		} else if (configValue.getClass() == Float.class) {
			et.putFloat(configKey, (Float) configValue);
		} else {
			return bRet;
		}

		et.commit();

		bRet = true;

		return bRet;
	}

	public static boolean delSharePref(Context context, String fileName,
			String configKey) {
		boolean bRet = false;

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		Editor et = sp.edit();

		et.remove(configKey);

		// Removing an absent key still commits; the result is commit's own success flag.
		bRet = et.commit();

		return bRet;
	}

	public static boolean delSharePref(Context context, String fileName) {
		boolean bRet = false;

		SharedPreferences sp = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		Editor et = sp.edit();

		et.clear();

		bRet = et.commit();

		return bRet;
	}

	public static Object getSharePref(Context context, String fileName,
			String configKey, int type) {
		Object retObj = null;

		// Without a context the same defaults as for a missing key are returned, so callers cannot
		// tell the two apart; for example DATA_INT gives -1 either way, while DATA_LONG gives 0.
		if (null == context) {
			switch (type) {
			case DATA_STRING:
				retObj = "";
				break;
			case DATA_INT:
				retObj = -1;
				break;
			case DATA_LONG:
				retObj = 0L;
				break;
			case DATA_BOOLEAN:
				retObj = false;
				break;
			case DATA_FLOAT:
				retObj = 0.0f;
				break;
			default:
				retObj = null;
				break;
			}

		} else {
			// If the key holds a value of another type, the getter throws ClassCastException,
			// which is swallowed here and leaves retObj null; unboxing that result in a caller
			// would then throw.
			try {
				SharedPreferences sp = context.getSharedPreferences(fileName,
						Activity.MODE_PRIVATE);
				switch (type) {
				case DATA_STRING:
					retObj = sp.getString(configKey, "");
					break;
				case DATA_INT:
					retObj = sp.getInt(configKey, -1);
					break;
				case DATA_LONG:
					retObj = sp.getLong(configKey, 0);
					break;
				case DATA_BOOLEAN:
					retObj = sp.getBoolean(configKey, false);
					break;
				case DATA_FLOAT:
					retObj = sp.getFloat(configKey, 0.0f);
					break;
				default:
					retObj = null;
					break;
				}
			} catch (Exception e) {
			}
		}

		return retObj;
	}

	/**
	 * Behaves as getSharePref, with the same defaults and the same null results for unknown codes
	 * or type mismatches.
	 */
	public static Object getCommonSharePref(Context context, String fileName,
			String configKey, int type) {
		Object retObj = null;

		if (null == context) {
			switch (type) {
			case DATA_STRING:
				retObj = "";
				break;
			case DATA_INT:
				retObj = -1;
				break;
			case DATA_LONG:
				retObj = 0L;
				break;
			case DATA_BOOLEAN:
				retObj = false;
				break;
			case DATA_FLOAT:
				retObj = 0.0f;
				break;
			default:
				retObj = null;
				break;
			}

		} else {
			try {
				SharedPreferences sp = context.getSharedPreferences(fileName,
						Activity.MODE_PRIVATE);
				switch (type) {
				case DATA_STRING:
					retObj = sp.getString(configKey, "");
					break;
				case DATA_INT:
					retObj = sp.getInt(configKey, -1);
					break;
				case DATA_LONG:
					retObj = sp.getLong(configKey, 0);
					break;
				case DATA_BOOLEAN:
					retObj = sp.getBoolean(configKey, false);
					break;
				case DATA_FLOAT:
					retObj = sp.getFloat(configKey, 0.0f);
					break;
				default:
					retObj = null;
					break;
				}
			} catch (Exception e) {
			}
		}

		return retObj;
	}
}
