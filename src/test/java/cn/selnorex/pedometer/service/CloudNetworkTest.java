package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import stubs.cloud.CloudServer;

/**
 * The network layer's error paths against the cloud stand-in, called the way the screens call it.
 * Its successful calls are tested through the screens (settings, goals, reminders, binding, sleep).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudNetworkTest {

	private CloudServer server;
	private Context ctx;
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the original message after handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** One request as the screens' Runnables make it: URL from R.raw.server, HttpUtil, commonParse. */
	private int call(String key, String path, String params, String type) {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ctx, R.raw.server);
		HttpUtil http = new HttpUtil(ctx);
		int status = http.httpReq("post", pu.getPropsObj().getProperty(key) + path, params);
		return new HttpResDataService(ctx).commonParse(status, http.httpResponseResult, type);
	}

	/**
	 * Up to about 5 s; if no message arrived, remove(0) throws.
	 */
	private Message awaitMessage() throws InterruptedException {
		for (int i = 0; i < 500 && messages.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.remove(0);
	}

	@Test
	public void refusedAndBrokenRepliesComeBackAsTheCodesTheCallersHandle() {
		HttpResDataService p = new HttpResDataService(ctx);
		// An unknown result code parses as 1.
		assertEquals(1, p.commonParse(200, "{\"result\":9999,\"message\":\"bad\"}", "3"));
		// 7784 (the band is bound to another account) is its own code only for an unbind (type 5)
		assertEquals(7784, p.commonParse(200, "{\"result\":7784}", "5"));
		assertEquals(1, p.commonParse(200, "{\"result\":7784}", "3"));

		// An unknown path gives -1, and so does a stopped server below.
		assertEquals(-1, call("server.set.userinfo", "/nowhere", "", "3"));
		// An empty body or a reply without result gives 2; a body that is not JSON gives 3.
		assertEquals(2, p.commonParse(200, "", "3"));
		assertEquals(2, p.commonParse(200, "{\"message\":\"x\"}", "3"));
		assertEquals(3, p.commonParse(200, "<html>", "3"));
		server.stop();
		assertEquals(-1, call("server.set.userinfo", "", "userInfo={}", "3"));
	}

	@Test
	public void noNetworkGivesTheNoNetworkCode() throws Exception {
		// With no active network, the sleep-record request ends with a message whose what is 4.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(new HttpUtil(ctx).isNetworkConnected());
		CloudDataService cloud = new CloudDataService(ctx, handler);
		cloud.setData();
		cloud.getCloudSleepRecordData(0, 86400000L);
		assertEquals(4, awaitMessage().what);
	}
}
