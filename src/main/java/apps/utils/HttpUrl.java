/*
 * Loads the raw server properties resource once, on first use of the class, and exposes the
 * update-check address.
 */
package apps.utils;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.application.GlobalApp;

public class HttpUrl {

	private static final PropertiesUtil SERVER = new PropertiesUtil();
	static { SERVER.initResRawPropFile(GlobalApp.getAppContext(), R.raw.server); }

	/**
	 * Initialised after the static block, so the properties are loaded before this lookup; the
	 * built-in default applies when the key is absent.
	 */
	public static String APKUPDATAURL= SERVER.getPropsObj().getProperty("server.check_version",
			"http://update.example/common/api/check_version?deviceName=portronicsL28TAPK&version=0.1");
}
