/*
 * Stand-in for the app's cloud server, which cannot be had: a plain HTTP server on 127.0.0.1.
 * Details, port and version settings in the class comment.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the app's cloud server, which cannot be had: a plain HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) serving the endpoints the app calls, with every reply in the
 * envelope {"result","message","servertime","data"}. Sign-in is a plain stand-in: it registers
 * accounts and accepts a login only with a registered e-mail and password. The rest keeps
 * profiles, passwords, goals, reminders, notification switches and device bindings in memory,
 * stores uploaded sport and sleep records and computes the sleep record and total replies from
 * them like the app's SleepDataOfflineHelper. The version check answers {@link #version}.
 *
 * Port: -Dcloud.port, else the port of server.check_version in src/main/res/raw/server.properties
 * (the file the app reads its server addresses from). Version: -Dcloud.version, else "1.0".
 * Run on its own: see README ("Stand-ins under stubs/").
 */
public class CloudServer {

	public static final String PROPERTIES = "src/main/res/raw/server.properties";

	/** One account; field names as in the server's user data. */
	public static class Account {
		public String userId, userName, password, token = "", watchId = "", noticeStatus = "";
		public final Map<String, String> profile = new TreeMap<>();
		public final Map<String, Integer> goals = new TreeMap<>();
	}

	public volatile String version = System.getProperty("cloud.version", "1.0");
	public final Map<String, Account> accounts = new HashMap<>();
	/** reminder id -> its fields, "status" "1" on and "0" off */
	public final Map<String, Map<String, String>> reminders = new HashMap<>();
	/** watchId -> userId */
	public final Map<String, String> bindings = new HashMap<>();
	/** uploaded records, one JSON object each with userName and watchId added, in arrival order */
	public final Set<String> sportRecords = new LinkedHashSet<>();
	public final Set<String> sleepRecords = new LinkedHashSet<>();

	private final int port;
	private HttpServer server;
	private int nextUserId = 10001;
	private int nextRemindId = 90001;
	private final Random random = new Random();

	public CloudServer(int port) {
		this.port = port;
	}

	/** The port from -Dcloud.port or the app's server settings. */
	public static int configuredPort() throws IOException {
		String p = System.getProperty("cloud.port");
		if (p != null) {
			return Integer.parseInt(p);
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(PROPERTIES)) {
			props.load(in);
		}
		return new URL(props.getProperty("server.check_version")).getPort();
	}

	/** Starts a stand-in on the configured port. */
	public static CloudServer start() throws IOException {
		CloudServer s = new CloudServer(configuredPort());
		s.listen();
		return s;
	}

	/** Binds 127.0.0.1:port, waiting up to 60 s while another run still holds the port. */
	public void listen() throws IOException {
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(addr, 16);
			} catch (BindException e) {
				if (tries >= 300) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = start();
		System.out.println("cloud stand-in on http://127.0.0.1:" + s.port + "/ (version " + s.version + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		JsonObject reply;
		int status = 200;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
			p.putAll(parseForm(buf.toString("UTF-8")));
			synchronized (this) {
				reply = route(ex.getRequestURI().getPath(), p);
			}
			if (reply == null) {
				status = 404;
				reply = envelope(404, "no such path", "");
			}
		} catch (RuntimeException e) {
			reply = envelope(9999, "program exception: " + e, "");
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	private static JsonObject envelope(int result, String message, Object data) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		o.addProperty("message", message);
		o.addProperty("servertime", System.currentTimeMillis() / 1000);
		if (data instanceof JsonElement) {
			o.add("data", (JsonElement) data);
		} else {
			o.addProperty("data", String.valueOf(data));
		}
		return o;
	}

	private static JsonObject ok(Object data) {
		return envelope(0, "success", data);
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** The account of a user id; an id the stand-in never saw gets an empty account. */
	private Account account(String userId) {
		Account a = accounts.get(userId);
		if (a == null) {
			a = new Account();
			a.userId = userId;
			accounts.put(userId, a);
		}
		return a;
	}

	private Account byName(String userName) {
		for (Account a : accounts.values()) {
			if (userName.equalsIgnoreCase(a.userName)) {
				return a;
			}
		}
		return null;
	}

	private JsonObject route(String path, Map<String, String> p) {
		if (path.equals("/common/api/check_version")) {
			JsonObject d = new JsonObject();
			d.addProperty("version", version);
			d.addProperty("updateurl", "http://127.0.0.1:" + port + "/app.apk");
			return ok(d);
		}
		if (path.startsWith("/api/sport-info/target/set")) {
			return setGoals(path.substring("/api/sport-info/target/set".length()), p);
		}
		if (path.startsWith("/api/sport-info/sleep-target/set")) {
			return setGoals(path.substring("/api/sport-info/sleep-target/set".length()), p);
		}
		switch (path) {
			case "/sport/api/register": return register(p);
			case "/sport/api/login": return login(p);
			case "/sport/api/get_token": return token(p);
			case "/sport/api/set_user_info": return setUserInfo(p);
			case "/sport/api/modify_password": return modifyPassword(p);
			case "/sport/api/add_remind_info": return addRemind(p);
			case "/sport/api/modify_remind_status": return modifyRemind(p);
			case "/sport/api/delete_remind_info": return deleteRemind(p);
			case "/api/sport-info/notice-switch/set": return noticeSwitch(p);
			case "/sport/api/device_bind": return bind(p);
			case "/sport/api/device_unbind": return unbind(p);
			case "/sport/api/upload_sport_data": return upload(p, sportRecords, "sport_type", "sport_time_stamp",
					"sport_steps", "sport_energy", "sport_cal");
			case "/sport/api/upload_sleep_data": return upload(p, sleepRecords, "sleep_type", "sleep_time_stamp");
			case "/sport/api/get_sleep_record": return sleepRecord(p);
			case "/sport/api/get_sleep_total": return sleepTotal(p);
			default: return null;
		}
	}

	// ---- sign-in ----

	private JsonObject userData(Account a, boolean withToken) {
		JsonObject d = new JsonObject();
		d.addProperty("userId", a.userId);
		d.addProperty("accountId", a.userId);
		d.addProperty("userName", a.userName);
		d.addProperty("email", a.userName);
		for (String k : new String[]{"nickName", "gender", "birthDay", "height", "heightUnit", "weight", "weightUnit", "imgUrl"}) {
			String v = a.profile.get(k);
			d.addProperty(k, v == null ? "" : v);
		}
		d.addProperty("watchId", a.watchId);
		for (Map.Entry<String, Integer> g : a.goals.entrySet()) {
			d.addProperty(g.getKey(), g.getValue());
		}
		if (withToken) {
			d.addProperty("token", newToken(a));
		}
		return d;
	}

	private String newToken(Account a) {
		a.token = "tok-" + a.userId + "-" + Long.toHexString(random.nextLong());
		return a.token;
	}

	private JsonObject register(Map<String, String> p) {
		String name = get(p, "userName");
		if (name.isEmpty() || get(p, "password").isEmpty()) {
			return envelope(9999, "user name and password required", "");
		}
		if (byName(name) != null) {
			return envelope(4001, "user name exists", "");
		}
		Account a = account(String.valueOf(nextUserId++));
		a.userName = name;
		a.password = get(p, "password");
		for (String k : new String[]{"nickName", "gender", "birthDay", "height", "heightUnit", "weight", "weightUnit"}) {
			if (!get(p, k).isEmpty()) {
				a.profile.put(k, get(p, k));
			}
		}
		return ok(userData(a, true));
	}

	private JsonObject login(Map<String, String> p) {
		Account a = byName(get(p, "userName"));
		if (a == null) {
			return envelope(1001, "user does not exist", "");
		}
		if (!a.password.equals(get(p, "password"))) {
			return envelope(1002, "user name or password error", "");
		}
		return ok(userData(a, true));
	}

	private JsonObject token(Map<String, String> p) {
		Account a = accounts.get(get(p, "userId"));
		if (a == null || a.userName == null) {
			a = byName(get(p, "userName"));
			if (a != null && !a.password.equals(get(p, "password"))) {
				a = null;
			}
		}
		if (a == null) {
			return envelope(1002, "user name or password error", "");
		}
		return ok(newToken(a));
	}

	// ---- settings ----

	private JsonObject setUserInfo(Map<String, String> p) {
		JsonObject info;
		try {
			info = JsonParser.parseString(get(p, "userInfo")).getAsJsonObject();
		} catch (RuntimeException e) {
			return envelope(9999, "program exception: userInfo is not JSON", "");
		}
		String userId = info.has("userId") ? info.get("userId").getAsString() : "";
		String nick = info.has("nickName") ? info.get("nickName").getAsString() : "";
		for (Account other : accounts.values()) {
			if (!nick.isEmpty() && !other.userId.equals(userId) && nick.equals(other.profile.get("nickName"))) {
				return envelope(7794, "nickname exists", "");
			}
		}
		Account a = account(userId);
		for (Map.Entry<String, JsonElement> e : info.entrySet()) {
			String v = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
			if (!v.isEmpty() && !e.getKey().equals("userId")) {
				a.profile.put(e.getKey(), v);
			}
		}
		return ok("");
	}

	private JsonObject modifyPassword(Map<String, String> p) {
		Account a = accounts.get(get(p, "accountId"));
		if (a == null || a.password == null) {
			return envelope(1001, "account does not exist", "");
		}
		if (!a.password.equals(get(p, "oldPassword"))) {
			return envelope(1111, "old password incorrect", "");
		}
		if (get(p, "newPassword").isEmpty()) {
			return envelope(9999, "new password required", "");
		}
		a.password = get(p, "newPassword");
		return ok("");
	}

	/** path rest is "/<userId>"; all five goals, or only "target" as the sleep goal. */
	private JsonObject setGoals(String rest, Map<String, String> p) {
		String userId = rest.startsWith("/") ? rest.substring(1) : get(p, "personId");
		Map<String, Integer> goals = new HashMap<>();
		try {
			if (p.containsKey("target")) {
				goals.put("sleepTarget", Integer.parseInt(get(p, "target")));
			}
			for (String k : new String[]{"stepsTarget", "distanceTarget", "activeTimeTarget", "caloriesTarget", "sleepTarget"}) {
				if (p.containsKey(k)) {
					goals.put(k, Integer.parseInt(get(p, k)));
				}
			}
		} catch (NumberFormatException e) {
			return envelope(9999, "goal is not a number", "");
		}
		if (goals.isEmpty()) {
			return envelope(9999, "no goal given", "");
		}
		account(userId).goals.putAll(goals);
		return ok("");
	}

	private JsonObject addRemind(Map<String, String> p) {
		Map<String, String> r = new HashMap<>(p);
		String id = String.valueOf(nextRemindId++);
		r.put("id", id);
		reminders.put(id, r);
		JsonObject d = new JsonObject();
		d.addProperty("id", Integer.parseInt(id));
		return ok(d);
	}

	/** Reminders are numbered by the app: an id never added is kept from now on. */
	private JsonObject modifyRemind(Map<String, String> p) {
		String id = get(p, "id"), status = get(p, "status");
		if (id.isEmpty() || !(status.equals("0") || status.equals("1"))) {
			return envelope(9999, "id and status 0 or 1 required", "");
		}
		Map<String, String> r = reminders.get(id);
		if (r == null) {
			r = new HashMap<>();
			r.put("id", id);
			reminders.put(id, r);
		}
		r.put("status", status);
		return ok("");
	}

	/** id is a JSON list [{"id":"3"},...]; ids never seen are taken as already gone. */
	private JsonObject deleteRemind(Map<String, String> p) {
		JsonArray ids;
		try {
			ids = JsonParser.parseString(get(p, "id")).getAsJsonArray();
		} catch (RuntimeException e) {
			return envelope(9999, "id is not a JSON list", "");
		}
		for (JsonElement e : ids) {
			reminders.remove(e.getAsJsonObject().get("id").getAsString());
		}
		return ok("");
	}

	private JsonObject noticeSwitch(Map<String, String> p) {
		String status = get(p, "status");
		if (!status.matches("[01]{7}")) {
			return envelope(9999, "status must be 7 characters of 0 and 1", "");
		}
		account(get(p, "userId")).noticeStatus = status;
		return ok("");
	}

	private JsonObject bind(Map<String, String> p) {
		String userId = get(p, "userId"), watchId = get(p, "watchId");
		String owner = bindings.get(watchId);
		if (watchId.isEmpty() || (owner != null && !owner.equals(userId))) {
			return envelope(7785, "bound to another user", "");
		}
		bindings.put(watchId, userId);
		account(userId).watchId = watchId;
		return ok("");
	}

	/** A band the stand-in never saw bound is taken as unbound already. */
	private JsonObject unbind(Map<String, String> p) {
		String userId = get(p, "userId"), watchId = get(p, "watchId");
		String owner = bindings.get(watchId);
		if (owner != null && !owner.equals(userId)) {
			return envelope(7784, "device bound to another user", "");
		}
		bindings.remove(watchId);
		account(userId).watchId = "";
		return ok("");
	}

	// ---- records ----

	/** Stores each record of "data" with the sender's userName and watchId once. */
	private JsonObject upload(Map<String, String> p, Set<String> store, String... fields) {
		JsonArray data;
		try {
			data = JsonParser.parseString(get(p, "data")).getAsJsonArray();
		} catch (RuntimeException e) {
			return envelope(9999, "data is not a JSON list", "");
		}
		int saved = 0;
		for (JsonElement e : data) {
			JsonObject in = e.getAsJsonObject(), rec = new JsonObject();
			rec.addProperty("userName", get(p, "userName"));
			rec.addProperty("watchId", get(p, "watchId"));
			for (String f : fields) {
				rec.addProperty(f, in.get(f).getAsLong());
			}
			if (store.add(rec.toString())) {
				saved++;
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("saved", saved);
		return ok(d);
	}

	/** The account's sleep records {type, time in s} with startDate <= time <= endDate, by time. */
	private List<long[]> sleepRows(Map<String, String> p) {
		long start = Long.parseLong(get(p, "startDate")), end = Long.parseLong(get(p, "endDate"));
		List<long[]> rows = new ArrayList<>();
		for (String s : sleepRecords) {
			JsonObject r = JsonParser.parseString(s).getAsJsonObject();
			long ts = r.get("sleep_time_stamp").getAsLong();
			if (r.get("userName").getAsString().equals(get(p, "userName"))
					&& r.get("watchId").getAsString().equals(get(p, "watchId")) && ts >= start && ts <= end) {
				rows.add(new long[]{r.get("sleep_type").getAsLong(), ts});
			}
		}
		rows.sort((a, b) -> Long.compare(a[1], b[1]));
		return rows;
	}

	/**
	 * One entry per sleep, from a 16 (start) record to the next 17/18 (end): times in s, durations
	 * in s (awake, light, deep, other sleep, total), the awake count, and the runs of equal type.
	 */
	private static class Sleep {
		long start, end, awake, light, deep, other, total;
		int awakeCount;
		final List<long[]> runs = new ArrayList<>();
	}

	private static List<Sleep> sleeps(List<long[]> rows) {
		List<Sleep> out = new ArrayList<>();
		List<long[]> cur = null;
		for (long[] r : rows) {
			if (r[0] == 16) {
				cur = new ArrayList<>();
				cur.add(r);
			} else if (cur != null) {
				cur.add(r);
				if (r[0] == 17 || r[0] == 18) {
					out.add(sleep(cur));
					cur = null;
				}
			}
		}
		return out;
	}

	private static Sleep sleep(List<long[]> recs) {
		Sleep s = new Sleep();
		s.start = recs.get(0)[1];
		s.end = recs.get(recs.size() - 1)[1];
		s.total = s.end - s.start;
		long[] run = recs.get(0);
		s.runs.add(run);
		for (long[] r : recs) {
			if (r[0] == run[0]) {
				continue;
			}
			long d = r[1] - run[1];
			if (run[0] == 1) {
				s.light += d;
			} else if (run[0] == 0) {
				s.deep += d;
			} else if (run[0] == 3) {
				s.other += d;
			} else if (run[0] == 2) {
				s.awake += d;
				s.awakeCount++;
			}
			run = r;
			s.runs.add(run);
		}
		// an awake run right before the end is no waking up
		if (recs.size() > 1 && recs.get(recs.size() - 2)[0] == 2) {
			s.awakeCount--;
		}
		return s;
	}

	private static int personId(Map<String, String> p) {
		try {
			return Integer.parseInt(get(p, "userId"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private JsonObject sleepRecord(Map<String, String> p) {
		JsonArray data = new JsonArray();
		for (Sleep s : sleeps(sleepRows(p))) {
			int id = 1000000 + random.nextInt(1000000);
			JsonObject e = new JsonObject();
			e.addProperty("id", id);
			e.addProperty("personId", personId(p));
			e.addProperty("deviceType", "L28");
			e.addProperty("startTime", s.start * 1000);
			e.addProperty("endTime", s.end * 1000);
			e.addProperty("sleepDuration", s.other / 60);
			e.addProperty("awakeDuration", s.awake / 60);
			e.addProperty("lightDuration", s.light / 60);
			e.addProperty("deepDuration", s.deep / 60);
			e.addProperty("totalDuration", s.total / 60);
			e.addProperty("awakeCount", s.awakeCount);
			e.addProperty("quality", 99);
			JsonArray details = new JsonArray();
			for (long[] run : s.runs) {
				JsonObject d = new JsonObject();
				d.addProperty("id", id + details.size() + 1);
				d.addProperty("sleepRecordId", id);
				d.addProperty("status", run[0]);
				d.addProperty("startTime", run[1] * 1000);
				details.add(d);
			}
			e.add("details", details);
			data.add(e);
		}
		return ok(data);
	}

	/** Sleeps summed per start day, in hours; labelled by day (qryType 1) or by weekday offset from startDate (2). */
	private JsonObject sleepTotal(Map<String, String> p) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String[] weeks = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
		Map<String, Sleep> byDay = new TreeMap<>();
		for (Sleep s : sleeps(sleepRows(p))) {
			String key = day.format(s.start * 1000);
			Sleep t = byDay.get(key);
			if (t == null) {
				byDay.put(key, s);
			} else {
				t.awake += s.awake;
				t.light += s.light;
				t.deep += s.deep;
				t.other += s.other;
				t.total += s.total;
				t.awakeCount += s.awakeCount;
			}
		}
		JsonArray data = new JsonArray();
		for (Map.Entry<String, Sleep> en : byDay.entrySet()) {
			Sleep s = en.getValue();
			JsonObject e = new JsonObject();
			e.addProperty("personId", personId(p));
			e.addProperty("deviceType", "L28");
			e.addProperty("quality", 99);
			if ("2".equals(get(p, "qryType"))) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(Long.parseLong(get(p, "startDate")) * 1000);
				for (int i = 0; i < 7; i++, c.add(Calendar.DATE, 1)) {
					if (day.format(c.getTime()).equals(en.getKey())) {
						e.addProperty("weeks", weeks[i]);
					}
				}
			} else {
				e.addProperty("days", en.getKey());
			}
			e.addProperty("sleepDuration", hours(s.other));
			e.addProperty("awakeDuration", hours(s.awake));
			e.addProperty("lightDuration", hours(s.light));
			e.addProperty("deepDuration", hours(s.deep));
			e.addProperty("totalDuration", hours(s.total));
			e.addProperty("awakeCount", s.awakeCount);
			data.add(e);
		}
		return ok(data);
	}

	private static double hours(long seconds) {
		return new BigDecimal(seconds / 3600.0).setScale(4, RoundingMode.HALF_UP).doubleValue();
	}
}
