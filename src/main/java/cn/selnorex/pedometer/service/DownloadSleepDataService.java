package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import apps.utils.ConfigHelper;
import cn.selnorex.pedometer.database.BandSleepData;

/**
 * Downloads the account's sleep records of a time range (extras "startTime"/"endTime" in ms, the
 * last 30 days by default) from the cloud server into the local database, so the offline sleep
 * screens show them, then broadcasts DOWNLOADSLEEP_DATA_OK or DOWNLOADSLEEP_DATA_FAIL, on which the
 * sleep screens reload or tell the user.
 */
public class DownloadSleepDataService extends Service {

	private static final String TAG = "DownloadSleepData";
	public final static String ACTION_DOWNLOADSLEEP_DATA_OK = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK";
	public final static String ACTION_DOWNLOADSLEEP_DATA_FAIL = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";

	private CloudDataService mCloud;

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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		long now = System.currentTimeMillis();
		long end = intent != null ? intent.getLongExtra("endTime", now) : now;
		long start = intent != null ? intent.getLongExtra("startTime", end - 30 * 86400000L) : end - 30 * 86400000L;
		mCloud = new CloudDataService(this, new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 200 || !save(mCloud.respondBody)) {
					Log.w(TAG, "download failed: " + msg.obj);
					finish(ACTION_DOWNLOADSLEEP_DATA_FAIL);
				}
			}
		});
		mCloud.setData();
		mCloud.getCloudSleepRecordData(start, end);
		return START_NOT_STICKY;
	}

	/** Turns each record's details back into band records, stores the new ones, then reports OK. */
	private boolean save(String body) {
		try {
			String userName = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", 1);
			String watchId = ConfigHelper.GetBind_DN(this);
			List<BandSleepData> list = new ArrayList<>();
			JSONArray data = new JSONObject(body).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONArray details = data.getJSONObject(i).getJSONArray("details");
				for (int j = 0; j < details.length(); j++) {
					JSONObject d = details.getJSONObject(j);
					BandSleepData b = new BandSleepData(d.getInt("id"), d.getInt("status"), d.getLong("startTime") / 1000);
					b.setWatchId(watchId);
					b.setUserName(userName);
					if (!DataSupport.isExist(BandSleepData.class, "sleep_type=? and sleep_time_stamp=? and watchId=? and userName=?",
							b.getSleep_type() + "", b.getSleep_time_stamp() + "", watchId, userName)) {
						list.add(b);
					}
				}
			}
			BandSleepData.saveAllAsync(list).listen(new SaveCallback() {
				@Override
				public void onFinish(boolean success) {
					finish(success ? ACTION_DOWNLOADSLEEP_DATA_OK : ACTION_DOWNLOADSLEEP_DATA_FAIL);
				}
			});
			return true;
		} catch (Exception e) {
			Log.w(TAG, "bad reply: " + body, e);
			return false;
		}
	}

	private void finish(String action) {
		sendBroadcast(new Intent(action));
		stopSelf();
	}
}
