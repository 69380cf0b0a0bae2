/*
 * Runs one upload per start command on a background thread. It reads the user id, user name and
 * bound band id from the preferences, loads the BandSportData and BandSleepData rows matching that
 * user name and band id through LitePal, and turns each set into a JSON array. Each array is
 * posted as form parameters to a URL taken from the raw server properties file. Each reply goes
 * through HttpResDataService.commonParse, and its code is only logged: nothing is retried or
 * stored.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.database.BandSportData;

/**
 * Started by SynBlueToothDataService after each band sync: sends the sport and sleep records stored
 * for the logged-in account and the bound band to the cloud server, which drops the ones it already
 * has, then stops. Skipped without network, login or bound band.
 */
public class UploadDataService extends Service {

	private static final String TAG = "UploadDataService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The work runs on its own thread because upload does database and network I/O, and
		// onStartCommand is called on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					upload();
				} catch (Exception e) {
					// Catching everything here keeps a JSON or runtime failure from ending the
					// thread before stopSelf, which would leave the service running.
					Log.w(TAG, "upload failed", e);
				}
				// stopSelf(startId) stops the service only if no later start has arrived, so a
				// newer request keeps it alive for its own thread.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed mid-upload the service is not recreated; the next start command
		// uploads again.
		return START_NOT_STICKY;
	}

	private void upload() throws JSONException {
		String userId = (String) ConfigHelper.getCommonSharePref(this, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
		String userName = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", ConfigHelper.DATA_STRING);
		String watchId = ConfigHelper.GetBind_DN(this);
		HttpUtil httpUtil = new HttpUtil(this);
		// The user id and band id must be non-empty, and the device must be online. The user name
		// is not checked here, though it filters the queries below.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(watchId) || !httpUtil.isNetworkConnected()) {
			Log.d(TAG, "nothing to upload: not logged in, not bound or offline");
			return;
		}
		PropertiesUtil pu = new PropertiesUtil();
		// The upload URLs come from this properties file; a missing key yields "", which is passed
		// to httpReq as is.
		pu.initResRawPropFile(this, R.raw.server);

		JSONArray sport = new JSONArray();
		// Rows are matched by user name and band id only; the user id is sent as a parameter but
		// not used to filter.
		List<BandSportData> sportList = DataSupport.where("userName=? and watchId=?", userName, watchId)
				.find(BandSportData.class);
		for (BandSportData d : sportList) {
			sport.put(new JSONObject().put("sid", d.getSid()).put("sport_type", d.getSport_type())
					.put("sport_time_stamp", d.getSport_time_stamp()).put("sport_steps", d.getSport_steps())
					.put("sport_energy", d.getSport_energy()).put("sport_cal", d.getSport_cal()));
		}
		JSONArray sleep = new JSONArray();
		List<BandSleepData> sleepList = DataSupport.where("userName=? and watchId=?", userName, watchId)
				.find(BandSleepData.class);
		for (BandSleepData d : sleepList) {
			sleep.put(new JSONObject().put("sleep_id", d.getSleep_id()).put("sleep_type", d.getSleep_type())
					.put("sleep_time_stamp", d.getSleep_time_stamp()));
		}
		// The JSON array's text follows "data=", for example "...&watchId=X&data=[{\"sid\":..}]".
		String params = "userId=" + userId + "&userName=" + userName + "&watchId=" + watchId + "&data=";
		// An empty array is not sent, so an account with sleep rows but no sport rows makes only
		// the sleep request.
		if (sport.length() > 0) {
			send(httpUtil, pu.getPropsObj().getProperty("server.upload.sport", ""), params + sport);
		}
		if (sleep.length() > 0) {
			send(httpUtil, pu.getPropsObj().getProperty("server.upload.sleep", ""), params + sleep);
		}
	}

	private void send(HttpUtil httpUtil, String url, String params) {
		int status = httpUtil.httpReq("post", url, params);
		// httpResponseResult is read after httpReq returns, so it holds this request's body. Type
		// "200" makes commonParse return 0 on result "0" and 1 on a refusal.
		int code = new HttpResDataService(this).commonParse(status, httpUtil.httpResponseResult, "200");
		Log.d(TAG, url + " -> " + code);
	}
}
