package cn.selnorex.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import apps.utils.ConfigHelper;
import apps.utils.GetNewAPKVersion;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.database.BandSleepData;
import cn.selnorex.pedometer.offlineModel.SportDataOfflineHelperTest;
import stubs.cloud.CloudServer;

/** The network layer against the cloud stand-in, called the way the screens and services call it. */
@RunWith(RobolectricTestRunner.class)
public class CloudNetworkTest {

	private static final String WATCH = "L28T0000000000012345";

	private CloudServer server;
	private Context ctx;
	private HttpResDataService parser;
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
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
		parser = new HttpResDataService(ctx);
		return parser.commonParse(status, http.httpResponseResult, type);
	}

	private String register(String email, String password) {
		assertEquals(0, call("server.reg", "", "userName=" + email + "&password=" + password, ""));
		for (CloudServer.Account a : server.accounts.values()) {
			if (email.equals(a.userName)) {
				return a.userId;
			}
		}
		throw new AssertionError(email);
	}

	private Message awaitMessage() throws InterruptedException {
		for (int i = 0; i < 500 && messages.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.remove(0);
	}

	@Test
	public void versionCheckAnswersTheServersVersion() {
		server.version = "2.5";
		assertEquals("2.5", GetNewAPKVersion.getNewVersion("1.0.0"));
	}

	@Test
	public void settingsCallsSucceedAndAreStored() {
		String uid = register("ann@example.com", "secret1");
		CloudServer.Account a = server.accounts.get(uid);

		assertEquals(0, call("server.set.userinfo", "", "userInfo={\"userId\":\"" + uid + "\",\"userName\":\"Ann Lee\","
				+ "\"gender\":\"1\",\"email\":\"\",\"height\":\"170.5\",\"heightUnit\":\"0\",\"nickName\":\"Ann Lee\"}", "3"));
		assertEquals("Ann Lee", a.profile.get("nickName"));
		assertEquals("170.5", a.profile.get("height"));

		assertEquals(0, call("server.modify.password", "", "accountId=" + uid + "&oldPassword=secret1&newPassword=secret2", ""));
		assertEquals("secret2", a.password);

		assertEquals(0, call("server.goal.set", "/" + uid, "personId=" + uid + "&stepsTarget=8000&distanceTarget=6"
				+ "&activeTimeTarget=45&caloriesTarget=400&sleepTarget=7", "7"));
		assertEquals(0, call("server.upload_sleepgoal", "/" + uid, "personId=" + uid + "&target=9", "200"));
		assertEquals(8000, (int) a.goals.get("stepsTarget"));
		assertEquals(9, (int) a.goals.get("sleepTarget"));

		int added = call("server.remind.add", "", "userId=" + uid + "&watchId=" + WATCH + "&repeat=1100000&time=7:05"
				+ "&type=00000010&text=Take pills&detail=Take pills&status=1&doType=1&id=0", "9");
		assertTrue(added >= 90000);
		assertEquals("Take pills", server.reminders.get(String.valueOf(added)).get("text"));
		assertEquals(0, call("server.remind.mod", "", "id=3&status=0", "11"));
		assertEquals("0", server.reminders.get("3").get("status"));
		assertEquals(0, call("server.remind.del", "", "userId=" + uid + "&watchId=" + WATCH + "&id=[{\"id\":\"3\"}]", "11"));
		assertFalse(server.reminders.containsKey("3"));

		assertEquals(0, call("server.set_notisw", "", "userId=" + uid + "&watchId=" + WATCH + "&status=1010000", "200"));
		assertEquals("1010000", a.noticeStatus);

		assertEquals(0, call("server.bind.bind", "", "userId=" + uid + "&watchId=" + WATCH, ""));
		assertEquals(0, call("server.bind.unbind", "", "userId=" + uid + "&watchId=" + WATCH, "5"));
		assertNull(server.bindings.get(WATCH));
	}

	@Test
	public void refusedCallsComeBackAsTheCodesTheCallersHandle() {
		String ann = register("ann@example.com", "secret1");
		String bob = register("bob@example.com", "secret1");

		assertEquals(1, call("server.modify.password", "", "accountId=" + ann + "&oldPassword=wrong&newPassword=x", ""));
		assertEquals("1111", parser.getResultCode());
		assertEquals("secret1", server.accounts.get(ann).password);

		// a name with a quote makes the unescaped userInfo invalid JSON
		assertEquals(1, call("server.set.userinfo", "", "userInfo={\"userId\":\"" + ann + "\",\"nickName\":\"A\"B\"}", "3"));
		assertEquals("9999", parser.getResultCode());

		assertEquals(0, call("server.bind.bind", "", "userId=" + bob + "&watchId=" + WATCH, ""));
		assertEquals(7784, call("server.bind.unbind", "", "userId=" + ann + "&watchId=" + WATCH, "5"));
		assertEquals(bob, server.bindings.get(WATCH));

		assertEquals(-1, call("server.set.userinfo", "/nowhere", "", "3"));
		HttpResDataService p = new HttpResDataService(ctx);
		assertEquals(2, p.commonParse(200, "", "3"));
		assertEquals(2, p.commonParse(200, "{\"message\":\"x\"}", "3"));
		assertEquals(3, p.commonParse(200, "<html>", "3"));
		server.stop();
		assertEquals(-1, call("server.set.userinfo", "", "userInfo={}", "3"));
	}

	@Test
	public void uploadedSleepComesBackAsCloudRecordAndTotal() throws Exception {
		ConfigHelper.setSharePref(ctx, "setting", "CURRENT_USERID_ITEM", "10001");
		ConfigHelper.setSharePref(ctx, "setting", "login_username_key", "ann@example.com");
		ConfigHelper.setSharePref(ctx, "setting", "CURRENT_BIND_ID_ITEM", WATCH);
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.DECEMBER, 16, 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		long midnight = day.getTimeInMillis() / 1000;
		// start 1:00, light 1:10, deep 3:00, awake 4:00, light 4:20, end 7:00
		int[][] recs = {{16, 60}, {1, 70}, {0, 180}, {2, 240}, {1, 260}, {17, 420}};
		List<BandSleepData> rows = new ArrayList<>();
		for (int[] r : recs) {
			BandSleepData b = new BandSleepData(rows.size() + 1, r[0], midnight + r[1] * 60);
			b.setUserName("ann@example.com");
			b.setWatchId(WATCH);
			rows.add(b);
		}
		SportDataOfflineHelperTest.saveAll(rows);

		Robolectric.buildService(UploadDataService.class).create().startCommand(0, 1);
		for (int i = 0; i < 500 && server.sleepRecords.size() < recs.length; i++) {
			Thread.sleep(10);
		}
		assertEquals(recs.length, server.sleepRecords.size());

		CloudDataService cloud = new CloudDataService(ctx, handler);
		cloud.setData();
		cloud.getCloudSleepRecordData(midnight * 1000, (midnight + 86400) * 1000);
		assertEquals(200, awaitMessage().what);
		JSONObject record = new JSONObject(cloud.respondBody).getJSONArray("data").getJSONObject(0);
		JSONArray details = record.getJSONArray("details");
		List<Integer> statuses = new ArrayList<>();
		for (int i = 0; i < details.length(); i++) {
			statuses.add(details.getJSONObject(i).getInt("status"));
		}
		assertEquals(Arrays.asList(16, 1, 0, 2, 1, 17), statuses);
		assertEquals((midnight + 3600) * 1000, details.getJSONObject(0).getLong("startTime"));
		assertEquals(1, record.getInt("awakeCount"));

		cloud.getCloudSleepTotalData(midnight * 1000, (midnight + 86400) * 1000, "1");
		assertEquals(0, awaitMessage().what);
		JSONObject total = new JSONObject(cloud.respondBody).getJSONArray("data").getJSONObject(0);
		assertEquals(4.5, total.getDouble("lightDuration"), 0);
		assertEquals(1.0, total.getDouble("deepDuration"), 0);
		assertEquals(0.3333, total.getDouble("awakeDuration"), 0);
		assertEquals(6.0, total.getDouble("totalDuration"), 0);
	}

	@Test
	public void noNetworkGivesTheNoNetworkCode() throws Exception {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(new HttpUtil(ctx).isNetworkConnected());
		CloudDataService cloud = new CloudDataService(ctx, handler);
		cloud.setData();
		cloud.getCloudSleepRecordData(0, 86400000L);
		assertEquals(4, awaitMessage().what);
	}
}
