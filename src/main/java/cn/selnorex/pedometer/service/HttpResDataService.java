package cn.selnorex.pedometer.service;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a cloud server reply {"result":0,"message":..,"servertime":..,"data":..} into the codes the
 * screens switch on: 0 success (for type "9", add remind, a value from 90000 up), 1 refused by the
 * server (its result is in getResultCode()), 2 empty reply or no result, 3 not JSON, -1 no answer or
 * HTTP status other than 200, and the negative codes of HttpUtil.httpReq passed on.
 */
public class HttpResDataService {

	private static final String TAG = "HttpResDataService";

	private String resultCode = "";

	public HttpResDataService(Context context) {
	}

	/**
	 * @param status HTTP status or negative code from HttpUtil.httpReq
	 * @param body   the reply body
	 * @param type   the caller's request: "11" remind delete/modify, "9" remind add, "7" goals,
	 *               "200" sleep goal, notification switches and sleep data, "3" user info,
	 *               "" password, "5" unbind
	 */
	public int commonParse(int status, String body, String type) {
		resultCode = "";
		if (status < 0) {
			return status;
		}
		if (status != 200) {
			return -1;
		}
		if (body == null || body.trim().length() == 0) {
			return 2;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (!json.has("result")) {
				return 2;
			}
			resultCode = String.valueOf(json.get("result"));
			if ("0".equals(resultCode)) {
				if ("9".equals(type)) {
					// the server's id for the new reminder, numbered from 90000
					JSONObject data = json.optJSONObject("data");
					return Math.max(90000, data == null ? 0 : data.optInt("id"));
				}
				return 0;
			}
			Log.w(TAG, "type " + type + " refused: " + resultCode + " " + json.optString("message"));
			if ("5".equals(type) && "7784".equals(resultCode)) {
				return 7784;
			}
			return 1;
		} catch (JSONException e) {
			Log.w(TAG, "not JSON: " + body);
			return 3;
		}
	}

	/** The server's result of the last parse, as text ("" when there was none). */
	public String getResultCode() {
		return resultCode;
	}
}
