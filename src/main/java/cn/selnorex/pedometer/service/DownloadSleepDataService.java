package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * The sleep screens register for its broadcasts, DOWNLOADSLEEP_DATA_OK (they reload) and
 * DOWNLOADSLEEP_DATA_FAIL (they tell the user), through makeGattUpdateIntentFilter.
 */
public class DownloadSleepDataService extends Service {

	public final static String ACTION_DOWNLOADSLEEP_DATA_OK = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK";
	public final static String ACTION_DOWNLOADSLEEP_DATA_FAIL = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";

	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DOWNLOADSLEEP_DATA_OK);
		intentFilter.addAction(ACTION_DOWNLOADSLEEP_DATA_FAIL);
		return intentFilter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
