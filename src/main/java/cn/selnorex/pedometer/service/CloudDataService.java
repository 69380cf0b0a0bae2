package cn.selnorex.pedometer.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.NetworkUtil;
import apps.utils.PropertiesUtil;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.application.GlobalApp;

/**
 * Fetches the account's sleep data from the cloud server for the sleep screens. The screens call it
 * on the main thread, so each request runs on its own thread; the reply body is put in respondBody
 * before the caller's Handler gets the message: 200 for the sleep records, 0 for the totals, or on
 * failure the HttpResDataService code (4 when there is no network), always with a String as obj.
 */
public class CloudDataService {

	private static final String TAG = "CloudDataService";

	/** Read by the screens when the success message arrives; they also set it for offline data. */
	public volatile String respondBody = "";

	private final Context mContext;
	private final Handler mHandler;
	private String userId = "";
	private String userName = "";
	private String watchId = "";
	private String recordUrl = "";
	private String totalUrl = "";

	public CloudDataService(Context context, Handler handler) {
		mContext = context != null ? context : GlobalApp.getAppContext();
		mHandler = handler;
	}

	/** Reads the account, the bound band and the server addresses for the next requests. */
	public void setData() {
		userId = (String) ConfigHelper.getCommonSharePref(mContext, "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
		userName = (String) ConfigHelper.getSharePref(mContext, "setting", "login_username_key", ConfigHelper.DATA_STRING);
		watchId = ConfigHelper.GetBind_DN(mContext);
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(mContext, R.raw.server);
		recordUrl = pu.getPropsObj().getProperty("server.sleep.record", "");
		totalUrl = pu.getPropsObj().getProperty("server.sleep.total", "");
	}

	/** The sleep records (with their details and awake counts) between two times in ms. */
	public void getCloudSleepRecordData(long startTime, long endTime) {
		request(recordUrl, startTime, endTime, "0", 200);
	}

	/** Sleep totals in hours between two times in ms, per day (qryType "1") or per week ("2"). */
	public void getCloudSleepTotalData(long startTime, long endTime, String qryType) {
		request(totalUrl, startTime, endTime, qryType, 0);
	}

	private void request(final String url, long startTime, long endTime, String qryType, final int okWhat) {
		final String params = "userId=" + userId + "&userName=" + userName + "&watchId=" + watchId
				+ "&startDate=" + startTime / 1000 + "&endDate=" + endTime / 1000 + "&qryType=" + qryType;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtil.isNetworkConnected(mContext)) {
					mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
					return;
				}
				HttpUtil httpUtil = new HttpUtil(mContext);
				int status = httpUtil.httpReq("post", url, params);
				String body = httpUtil.httpResponseResult;
				int code = new HttpResDataService(mContext).commonParse(status, body, "200");
				Log.d(TAG, url + " -> " + code);
				if (code == 0) {
					respondBody = body;
					mHandler.obtainMessage(okWhat, "operation success!").sendToTarget();
				} else {
					mHandler.obtainMessage(code, "[" + code + "] " + body).sendToTarget();
				}
			}
		}).start();
	}
}
