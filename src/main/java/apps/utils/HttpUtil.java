package apps.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;

import cn.selnorex.pedometer.application.GlobalApp;

/**
 * HTTP requests to the cloud server over HttpURLConnection. httpReq returns the HTTP status, or a
 * negative code when no answer came: -1 no response (refused or timed out), -2 bad URL or protocol,
 * -3 body not decodable, -4 any other IO failure. The body of the last call is in
 * httpResponseResult ("" when there was none).
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";
	/** The screens give up after 15 s, so a request must end before that. */
	private static final int TIMEOUT = 10000;

	public String httpResponseResult = "";

	private Context mContext;

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		mContext = context;
	}

	/** GET of a URL that already holds its query string. */
	public int httpGetReq(String url) {
		return httpReq("get", url, null);
	}

	/**
	 * params is a form string "a=1&b=x": each value is URL-encoded here (split on '&', then on the
	 * first '='), as the callers build it by plain concatenation.
	 */
	public int httpReq(String method, String url, String params) {
		return httpReq(method, url, params, false);
	}

	/** As above, with encoded true when the caller has URL-encoded each value of params itself. */
	public int httpReq(String method, String url, String params, boolean encoded) {
		httpResponseResult = "";
		HttpURLConnection conn = null;
		try {
			boolean post = "post".equalsIgnoreCase(method);
			String form = encoded ? params : encodeForm(params);
			if (!post && form.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + form;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) {
					buf.write(b, 0, n);
				}
				in.close();
				httpResponseResult = buf.toString("UTF-8");
			}
			Log.d(TAG, method + " " + url + " -> " + status);
			return status;
		} catch (ConnectException | SocketTimeoutException e) {
			Log.w(TAG, "no response: " + url, e);
			return -1;
		} catch (MalformedURLException | ProtocolException | IllegalArgumentException e) {
			Log.w(TAG, "bad request: " + url, e);
			return -2;
		} catch (UnsupportedEncodingException | CharacterCodingException e) {
			Log.w(TAG, "undecodable: " + url, e);
			return -3;
		} catch (IOException e) {
			Log.w(TAG, "io failure: " + url, e);
			return -4;
		} catch (Exception e) {
			Log.w(TAG, "request failed: " + url, e);
			return -4;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeForm(String params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null || params.length() == 0) {
			return "";
		}
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	public boolean isNetworkConnected() {
		return NetworkUtil.isNetworkConnected(mContext != null ? mContext : GlobalApp.getAppContext());
	}
}
