// Stand-in for the app's HTTP server, for tests and local runs: an
// in-memory server on 127.0.0.1. It is not the real server. Verification codes go to its log, where
// a real server would send an SMS or e-mail, and there is no push service (token changes are logged).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server for one test or run: users, verification codes, devices, keys (mappings),
 * records, installation requests, crash logs and firmware files, all kept in memory.
 * Every endpoint is a POST with a UTF-8 form body and answers one JSON object whose "status" is a
 * string; {@code source_file} answers the raw firmware bytes or 404 with an empty body.
 * Requests run on a thread pool; the state is guarded by this object's lock.
 */
public final class FakeServer {

	private static final String TAG = "FakeServer";
	private static final long CODE_LIFETIME_MS = 30 * 60 * 1000L;
	private static final int CODE_MAX_TRIES = 5;
	private static final int DEFAULT_RSSI_LIMIT = 85;
	/**
	 * Matches exactly the line issueCode writes, so lastCodeLogged can read codes back; change the
	 * two together.
	 */
	private static final Pattern CODE_LINE =
			Pattern.compile("VERIFICATION-CODE to=(\\S*) purpose=\\S+ code=(\\d{6}) expires=\\S+");
	/**
	 * The version is the name's digits, at most nine so Integer.parseInt cannot overflow: 12.bin
	 * is version 12, and other names are skipped.
	 */
	private static final Pattern FIRMWARE_FILE = Pattern.compile("(\\d{1,9})\\.bin");
	private static final Pattern SAFE_NAME = Pattern.compile("[0-9A-Za-z_-]+");

	/** Endpoints that do not check username and password first. */
	private static final Set<String> OPEN = Set.of("user_register", "submit_account", "submit_account_reset_pw",
			"username_exist", "verify_account", "reset_password", "fw_version", "send_log");
	/** Endpoints that answer "0" when username and password do not match. */
	private static final Set<String> AUTHED = Set.of("user_exist", "update_password", "update_account",
			"update_nickname", "sync_device", "sync_record", "setup_device", "delete_device", "send_key",
			"receive_key", "delete_key", "delete_self_key", "update_devicename", "update_rssi_limit",
			"update_device_version", "update_device_battery", "push_location", "push_record", "push_old_record",
			"install_query_submit", "upload_install_image");
	/** Endpoints that need the requester's mapping on the device: none → "3", not active → "0". */
	private static final Set<String> NEEDS_ACTIVE = Set.of("update_devicename", "update_rssi_limit",
			"update_device_version", "update_device_battery", "push_location", "push_record", "push_old_record");

	private final HttpServer http;
	private final ExecutorService pool;
	private final File firmwareDir;
	private final SecureRandom random = new SecureRandom();
	private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());

	// The state; every access holds this object's lock.
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Mapping> mappings = new ArrayList<>();
	private final List<Rec> records = new ArrayList<>();
	private final Map<String, Query> queries = new LinkedHashMap<>();
	private final List<JSONObject> logs = new ArrayList<>();
	private long nextRecordId = 1;

	private FakeServer(HttpServer http, ExecutorService pool, File firmwareDir) {
		this.http = http;
		this.pool = pool;
		this.firmwareDir = firmwareDir;
	}

	/**
	 * Starts a server on 127.0.0.1 and a free port. Firmware images are read at request time from
	 * {@code <firmwareDir>/<typecode>/<version>.bin}; a null or missing directory is an empty store.
	 */
	public static FakeServer start(File firmwareDir) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			AtomicInteger n = new AtomicInteger();
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, TAG + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
			FakeServer server = new FakeServer(http, pool, firmwareDir);
			http.createContext("/", server::handle);
			http.setExecutor(pool);
			http.start();
			server.log("STARTED " + server.url() + " firmware=" + firmwareDir);
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The base URL, ending in "/", to which the app appends the endpoint names. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- outside the API

	/** The code in the last VERIFICATION-CODE line written for username, or null: reading the log like an SMS. */
	public String lastCodeLogged(String username) {
		List<String> lines = logLines();
		// Scans from the newest line, so after two codes for one user the later one is returned.
		for (int i = lines.size() - 1; i >= 0; i--) {
			Matcher m = CODE_LINE.matcher(lines.get(i));
			if (m.matches() && m.group(1).equals(username)) return m.group(2);
		}
		return null;
	}

	/** A copy of every line written to the log so far. */
	public List<String> logLines() {
		synchronized (logLines) {
			return new ArrayList<>(logLines);
		}
	}

	/** The operator's answer to a user's installation request: status becomes "replied". */
	public synchronized void replyInstallQuery(String username, String feedback) {
		Query q = queries.get(username);
		if (q == null) throw new IllegalArgumentException("no install query for " + username);
		q.status = "replied";
		q.feedback = nz(feedback);
		log("INSTALL-QUERY replied to=" + username);
	}

	/**
	 * The whole state as JSON, for tests to check effects: users (without passwords), codes (purpose
	 * and expiry, without the digits), devices, mappings, records, queries (with images) and logs.
	 */
	public synchronized JSONObject snapshot() {
		JSONArray us = new JSONArray(), ds = new JSONArray(), ms = new JSONArray(), rs = new JSONArray();
		for (User u : users.values()) us.put(with(u.json(), "last_phone_info", u.phoneInfo, "device_token", u.token));
		for (Device d : devices.values()) ds.put(d.json());
		for (Mapping m : mappings) ms.put(m.json());
		for (Rec r : records) rs.put(r.json());
		JSONObject cs = new JSONObject(), qs = new JSONObject();
		for (Map.Entry<String, Code> e : codes.entrySet())
			with(cs, e.getKey(), obj("purpose", e.getValue().purpose, "expires", Instant.ofEpochMilli(e.getValue().expires).toString()));
		for (Map.Entry<String, Query> e : queries.entrySet()) {
			Query q = e.getValue();
			JSONArray images = new JSONArray();
			for (int i = 1; i <= 5; i++) images.put(q.images[i]);
			with(qs, e.getKey(), obj("address", q.address, "image_count", q.imageCount, "images", images,
					"status", q.status, "feedback", q.feedback));
		}
		return obj("users", us, "codes", cs, "devices", ds, "mappings", ms, "records", rs, "queries", qs,
				"logs", new JSONArray(logs));
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		// Leading and trailing slashes are dropped, so /user_exist/ and user_exist reach the same
		// endpoint.
		String endpoint = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		try {
			// source_file takes typecode and latest from the URL query but credentials from the
			// body; every other endpoint uses only the body.
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (endpoint.equals("source_file")) {
				byte[] image;
				synchronized (this) {
					image = sourceFile(query, form);
				}
				log("HTTP source_file -> " + (image == null ? "404" : "200 (" + image.length + " bytes)"));
				if (image == null) send(ex, 404, null, new byte[0]);
				else send(ex, 200, "application/octet-stream", image);
				return;
			}
			JSONObject reply;
			synchronized (this) {
				reply = answer(endpoint, form);
			}
			if (reply == null) {
				log("HTTP " + endpoint + " -> 404 (no such endpoint)");
				send(ex, 404, null, new byte[0]);
				return;
			}
			log("HTTP " + endpoint + " -> status " + reply.optString("status", "-"));
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | IOException e) {
			log("HTTP " + endpoint + " -> 500 " + e);
			send(ex, 500, null, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		// For HttpExchange, -1 means no body, while 0 would start a chunked body.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Decodes an x-www-form-urlencoded string (body or query) as UTF-8. */
	private static Map<String, String> parseForm(String s) {
		Map<String, String> out = new HashMap<>();
		if (s == null || s.isEmpty()) return out;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	// ---------------------------------------------------------------- endpoints

	/** The reply for a JSON endpoint, or null for an unknown one. */
	private JSONObject answer(String e, Map<String, String> f) {
		if (!OPEN.contains(e) && !AUTHED.contains(e)) return null;
		User r = auth(f);
		if (AUTHED.contains(e) && r == null) return status("0");
		String name = p(f, "username"), deviceId = p(f, "device_id");
		Mapping mine = r == null ? null : mine(r, deviceId);
		// Checks run in this order: an unknown endpoint gives null, failed credentials on an
		// AUTHED endpoint give "0", then for NEEDS_ACTIVE no mapping or no device gives "3" before
		// a non-active key gives "0". The cases below rely on this order to use r, mine and
		// devices.get(deviceId) without null checks.
		if (NEEDS_ACTIVE.contains(e)) {
			if (mine == null) return status("3");
			if (!mine.status.equals("active")) return status("0");
		}
		switch (e) {
		// ---- account
		case "user_exist": {
			String info = p(f, "phone_info"), token = token(info);
			if (!r.token.isEmpty() && !r.token.equals(token)) log("PUSH logout to " + r.token);
			r.phoneInfo = info;
			r.token = token;
			return view(obj("status", "1", "uuid", r.uuid, "nickname", r.nickname), r, true);
		}
		case "user_register": {
			String pw = p(f, "password"), nick = p(f, "nickname"), code = p(f, "code"), info = p(f, "phone_info");
			if (badName(name) || pw.isEmpty() || nick.isEmpty() || code.isEmpty() || info.isEmpty()
					|| users.containsKey(name)) return status("0");
			if (!checkCode(name, "register", code, true)) return status("2");
			User u = new User(name, pw, nick);
			u.phoneInfo = info;
			u.token = token(info);
			users.put(name, u);
			return view(obj("status", "1", "uuid", u.uuid, "nickname", u.nickname), u, true);
		}
		case "submit_account":
			if (badName(name) || users.containsKey(name)) return status("0");
			issueCode(name, "register");
			return status("1");
		case "submit_account_reset_pw":
		case "username_exist": // the older e-mail recovery: the reset code is the recovery message
			if (!users.containsKey(name)) return status("0");
			issueCode(name, "reset");
			return status("1");
		case "verify_account":
			// A null purpose accepts a code of either purpose, and useUp false leaves it for the
			// register or reset call that follows; a wrong code still spends a try.
			return status(checkCode(name, null, p(f, "code"), false) ? "1" : "0");
		case "reset_password": {
			User u = users.get(name);
			String pw = p(f, "password");
			if (u == null || pw.isEmpty()) return status("0");
			if (!checkCode(name, "reset", p(f, "code"), true)) return status("2");
			u.setPassword(pw);
			return status("1");
		}
		case "update_password": {
			String pw = p(f, "npassword");
			if (pw.isEmpty()) return status("0");
			r.setPassword(pw);
			return status("1");
		}
		case "update_account": {
			String to = p(f, "nusername");
			if (badName(to) || users.containsKey(to) || mappings.stream().anyMatch(m -> m.email.equals(to)))
				return status("0");
			rename(r, to);
			return status("1");
		}
		case "update_nickname": {
			String nick = p(f, "nnickname");
			if (nick.isEmpty()) return status("0");
			r.nickname = nick;
			return status("1");
		}
		// ---- sync
		case "sync_device":
			return view(status("1"), r, false);
		case "sync_record":
			return with(status("1"), "records", recordsFor(r));
		// ---- devices and keys
		case "setup_device": {
			String key = p(f, "key"), deviceName = p(f, "device_name");
			Integer version = toInt(p(f, "version"));
			if (deviceId.isEmpty() || key.isEmpty() || version == null) return status("0");
			if (devices.containsKey(deviceId)) removeDevice(deviceId); // the lock was factory-reset
			String location = isLocation(p(f, "device_location")) ? p(f, "device_location") : "0,0";
			devices.put(deviceId, new Device(deviceId, key, p(f, "device_battery"), location,
					p(f, "device_category"), version));
			mappings.add(new Mapping(deviceId, r.name, "admin", "active", "", deviceName));
			// " 初始化设备 " ("initialised the device"), the text SetupDeviceTask stores locally
			Rec rec = addRecord(deviceId, r.name + " \u521d\u59cb\u5316\u8bbe\u5907 " + deviceName, "",
					System.currentTimeMillis());
			return obj("status", "1", "record_id", rec.id);
		}
		case "delete_device":
			if (!devices.containsKey(deviceId)) return status("3");
			if (!isAdmin(mine)) return status("0");
			removeDevice(deviceId);
			return status("1");
		case "send_key": {
			String type = p(f, "key_type"), contact = p(f, "contact");
			if (!devices.containsKey(deviceId)) return status("3");
			if (!isAdmin(mine)) return status("0");
			if (!(type.equals("admin") || type.equals("anytime")) || badName(contact)) return status("0");
			// "4" means the contact already holds a key on this device, pending or active.
			// Otherwise the key is added as pending: "1" when the contact has no account, "2" with
			// their uuid and nickname when they do.
			if (mapping(deviceId, contact) != null) return status("4");
			mappings.add(new Mapping(deviceId, contact, type, "pending", r.name, mine.deviceName));
			User c = users.get(contact);
			return c == null ? status("1") : obj("status", "2", "uuid", c.uuid, "nickname", c.nickname);
		}
		case "receive_key": {
			if (mine == null) return status("3");
			if (!mine.status.equals("pending")) return status("0");
			mine.status = "active";
			if (!p(f, "device_name").isEmpty()) mine.deviceName = p(f, "device_name");
			return status("1");
		}
		case "delete_key": {
			String client = p(f, "client_email");
			if (!devices.containsKey(deviceId)) return status("3");
			if (!isAdmin(mine) || client.equals(r.name)) return status("0");
			Mapping m = mapping(deviceId, client);
			if (m == null) return status("3");
			mappings.remove(m);
			return status("1");
		}
		case "delete_self_key":
			if (!p(f, "client_email").equals(r.name)) return status("0");
			if (mine == null) return status("3");
			mappings.remove(mine);
			return status("1");
		case "update_devicename":
			if (p(f, "device_name").isEmpty()) return status("0");
			mine.deviceName = p(f, "device_name");
			return status("1");
		case "update_rssi_limit": {
			Integer limit = toInt(p(f, "rssi_limit"));
			if (limit == null) return status("0");
			mine.rssiLimit = limit;
			return status("1");
		}
		case "update_device_version": {
			Integer version = toInt(p(f, "device_version"));
			if (version == null) return status("0");
			devices.get(deviceId).version = version;
			return status("1");
		}
		case "update_device_battery":
			devices.get(deviceId).battery = p(f, "device_battery");
			return status("1");
		case "push_location":
			if (!isLocation(p(f, "device_location"))) return status("0");
			devices.get(deviceId).location = p(f, "device_location");
			return status("1");
		// ---- records
		case "push_record":
			addRecord(deviceId, p(f, "event"), p(f, "event_type"), System.currentTimeMillis());
			return status("1");
		case "push_old_record": {
			Long date = toLong(p(f, "date"));
			if (date == null) return status("0");
			String event = p(f, "event");
			// Sending the same device, date and event again returns the first record's id instead
			// of adding a duplicate, so a resent offline record is stored once.
			Rec rec = records.stream()
					.filter(x -> x.deviceId.equals(deviceId) && x.date == date && x.event.equals(event))
					.findFirst().orElseGet(() -> addRecord(deviceId, event, p(f, "event_type"), date));
			return obj("status", "1", "record_id", rec.id, "event", rec.event);
		}
		// ---- firmware
		case "fw_version": {
			TreeMap<Integer, File> store = firmware(p(f, "typecode"));
			// The reply has no "status" key, so handle logs "-"; 0 means no firmware for the
			// typecode, a rejected typecode included.
			return obj("fw_version", store.isEmpty() ? 0 : store.lastKey());
		}
		// ---- installation request
		case "install_query_submit": {
			String address = p(f, "address");
			Integer n = toInt(p(f, "img_num"));
			if (address.isEmpty() || n == null || n < 1 || n > 5) return status("0");
			Query q = new Query(address, n);
			// img_num is both the count and the number of the image sent here: img_num=3 fills
			// slot 3 from img_str3 and leaves slots 1 and 2 for upload_install_image. Resubmitting
			// replaces the user's query, so status is pending again and feedback empty.
			q.images[n] = p(f, "img_str" + n);
			queries.put(r.name, q);
			return status("1");
		}
		case "upload_install_image": {
			Query q = queries.get(r.name);
			Integer n = toInt(p(f, "img_num"));
			if (q == null || n == null || n < 1 || n > q.imageCount) return status("0");
			q.images[n] = p(f, "img_str");
			return status("1");
		}
		// ---- misc
		case "send_log": {
			String text = p(f, "exception");
			if (text.isEmpty()) return status("0");
			logs.add(obj("username", name, "time", Instant.now().toString(), "text", text, "authenticated", r != null));
			log("SEND-LOG from=" + name + " authenticated=" + (r != null));
			return status("1");
		}
		default:
			return null;
		}
	}

	/** source_file: the image of version "latest" (else the highest) for "typecode", or null for a 404. */
	private byte[] sourceFile(Map<String, String> query, Map<String, String> form) {
		if (auth(form) == null) return null;
		TreeMap<Integer, File> store = firmware(p(query, "typecode"));
		if (store.isEmpty()) return null;
		Integer latest = toInt(p(query, "latest"));
		// A latest that is not a number or not stored falls back to the highest version: with
		// 3.bin and 5.bin, latest=4 serves 5.bin.
		File file = latest != null && store.containsKey(latest) ? store.get(latest) : store.lastEntry().getValue();
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** The firmware store for one typecode, read now: version → file. */
	private TreeMap<Integer, File> firmware(String typecode) {
		TreeMap<Integer, File> out = new TreeMap<>();
		if (firmwareDir == null || !SAFE_NAME.matcher(typecode).matches()) return out;
		File[] files = new File(firmwareDir, typecode).listFiles();
		if (files == null) return out;
		for (File file : files) {
			Matcher m = FIRMWARE_FILE.matcher(file.getName());
			if (m.matches() && file.isFile()) out.put(Integer.parseInt(m.group(1)), file);
		}
		return out;
	}

	// ---------------------------------------------------------------- what one user sees

	/** Adds "mappings", "devices", "users", optionally "records", and "query" for r to o. */
	private JSONObject view(JSONObject o, User r, boolean withRecords) {
		Set<String> adminOf = new LinkedHashSet<>();
		for (Mapping m : mappings) if (m.email.equals(r.name) && isAdmin(m)) adminOf.add(m.deviceId);
		JSONArray ms = new JSONArray(), ds = new JSONArray(), us = new JSONArray();
		Set<String> emails = new LinkedHashSet<>();
		// An active admin sees every key on their devices, other users' keys included; anyone else
		// sees only their own keys. Devices come only from the user's own keys, pending ones
		// included.
		for (Mapping m : mappings) {
			if (!m.email.equals(r.name) && !adminOf.contains(m.deviceId)) continue;
			ms.put(m.json());
			emails.add(m.email);
			if (m.email.equals(r.name)) ds.put(devices.get(m.deviceId).json());
		}
		us.put(r.json());
		for (String email : emails) if (!email.equals(r.name) && users.containsKey(email)) us.put(users.get(email).json());
		with(o, "mappings", ms, "devices", ds, "users", us);
		if (withRecords) with(o, "records", recordsFor(r));
		Query q = queries.get(r.name);
		return with(o, "query", q == null ? obj("install_status", "", "feedback", "")
				: obj("install_status", q.status, "feedback", q.feedback));
	}

	/** Every record of every device where r's mapping is active. */
	private JSONArray recordsFor(User r) {
		Set<String> active = new LinkedHashSet<>();
		for (Mapping m : mappings) if (m.email.equals(r.name) && m.status.equals("active")) active.add(m.deviceId);
		JSONArray out = new JSONArray();
		for (Rec rec : records) if (active.contains(rec.deviceId)) out.put(rec.json());
		return out;
	}

	// ---------------------------------------------------------------- helpers on the state

	private User auth(Map<String, String> f) {
		User u = users.get(p(f, "username"));
		return u != null && u.matches(p(f, "password")) ? u : null;
	}

	private Mapping mapping(String deviceId, String email) {
		for (Mapping m : mappings) if (m.deviceId.equals(deviceId) && m.email.equals(email)) return m;
		return null;
	}

	/** r's mapping on an existing device, or null (no such device or no key on it). */
	private Mapping mine(User r, String deviceId) {
		return devices.containsKey(deviceId) ? mapping(deviceId, r.name) : null;
	}

	private static boolean isAdmin(Mapping m) {
		return m != null && m.type.equals("admin") && m.status.equals("active");
	}

	private void removeDevice(String deviceId) {
		devices.remove(deviceId);
		mappings.removeIf(m -> m.deviceId.equals(deviceId));
		records.removeIf(r -> r.deviceId.equals(deviceId));
	}

	private Rec addRecord(String deviceId, String event, String eventType, long date) {
		Rec rec = new Rec(nextRecordId++, deviceId, event, eventType, date);
		records.add(rec);
		return rec;
	}

	private void rename(User u, String to) {
		String from = u.name;
		users.remove(from);
		u.name = to;
		users.put(to, u);
		for (Mapping m : mappings) {
			if (m.email.equals(from)) m.email = to;
			if (m.sentBy.equals(from)) m.sentBy = to;
		}
		if (queries.containsKey(from)) queries.put(to, queries.remove(from));
		if (codes.containsKey(from)) codes.put(to, codes.remove(from));
	}

	private void issueCode(String username, String purpose) {
		String code = String.format("%06d", random.nextInt(1_000_000));
		long expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
		codes.put(username, new Code(code, purpose, expires));
		log("VERIFICATION-CODE to=" + username + " purpose=" + purpose + " code=" + code
				+ " expires=" + Instant.ofEpochMilli(expires));
	}

	/**
	 * True when code is the unexpired code issued to username (and for purpose, unless null); useUp
	 * then removes it. A wrong code counts as a try, and the fifth wrong try drops the code.
	 */
	private boolean checkCode(String username, String purpose, String code, boolean useUp) {
		Code c = codes.get(username);
		if (c == null) return false;
		if (c.expires < System.currentTimeMillis()) {
			codes.remove(username);
			return false;
		}
		// Digits are compared before the purpose, so the right code for the wrong purpose returns
		// false without spending a try and stays usable.
		if (!MessageDigest.isEqual(c.code.getBytes(StandardCharsets.UTF_8), code.getBytes(StandardCharsets.UTF_8))) {
			// With CODE_MAX_TRIES at 5, the fifth wrong code removes it, after which even the
			// right digits fail until issueCode runs again.
			if (++c.tries >= CODE_MAX_TRIES) codes.remove(username);
			return false;
		}
		if (purpose != null && !c.purpose.equals(purpose)) return false;
		if (useUp) codes.remove(username);
		return true;
	}

	private void log(String line) {
		logLines.add(line);
		System.out.println(line);
	}

	// ---------------------------------------------------------------- small functions

	/** A form value, "" when absent. */
	private static String p(Map<String, String> f, String key) {
		return nz(f.get(key));
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** Usernames and contacts must be there and at least 3 characters long (the app takes substring(0, 3)). */
	private static boolean badName(String s) {
		// Only the length test trims; the name is stored as sent, so "  ab " fails with two
		// characters but " abc" passes, space and all.
		return s.trim().length() < 3;
	}

	/** The device token: the text after the last ',' of phone_info. */
	private static String token(String phoneInfo) {
		return phoneInfo.substring(phoneInfo.lastIndexOf(',') + 1).trim();
	}

	/** "lat,lon" with two finite numbers, as CheckLocationService parses it. */
	private static boolean isLocation(String s) {
		// Limit -1 keeps empty parts, so "1," splits in two and then fails to parse; "NaN,0"
		// parses but is not finite.
		String[] parts = s.split(",", -1);
		if (parts.length != 2) return false;
		try {
			return Double.isFinite(Double.parseDouble(parts[0])) && Double.isFinite(Double.parseDouble(parts[1]));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Long toLong(String s) {
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject status(String status) {
		return obj("status", status);
	}

	private static JSONObject obj(Object... keysAndValues) {
		return with(new JSONObject(), keysAndValues);
	}

	/** Puts key, value, key, value, ... into o and returns it. */
	private static JSONObject with(JSONObject o, Object... keysAndValues) {
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static byte[] sha256(byte[] salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			return md.digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- the stored things

	private final class User {
		String name, nickname, phoneInfo = "", token = "";
		final String uuid = UUID.randomUUID().toString().replace("-", "");
		byte[] salt, hash;

		User(String name, String password, String nickname) {
			this.name = name;
			this.nickname = nickname;
			setPassword(password);
		}

		void setPassword(String password) {
			salt = new byte[16];
			random.nextBytes(salt);
			hash = sha256(salt, password);
		}

		boolean matches(String password) {
			return MessageDigest.isEqual(hash, sha256(salt, password));
		}

		JSONObject json() {
			return obj("uuid", uuid, "nickname", nickname, "email", name);
		}
	}

	private static final class Code {
		final String code, purpose;
		final long expires;
		int tries;

		Code(String code, String purpose, long expires) {
			this.code = code;
			this.purpose = purpose;
			this.expires = expires;
		}
	}

	private static final class Device {
		final String id, key, typecode;
		String battery, location;
		int version;

		Device(String id, String key, String battery, String location, String typecode, int version) {
			this.id = id;
			this.key = key;
			this.battery = battery;
			this.location = location;
			this.typecode = typecode;
			this.version = version;
		}

		JSONObject json() {
			return obj("device_id", id, "device_key", key, "device_battery", battery, "location", location,
					"typecode", typecode, "device_version", version);
		}
	}

	/** A key: one user's access to one device, unique per (deviceId, email). */
	private static final class Mapping {
		final String deviceId, type;
		String email, status, sentBy, deviceName;
		int connectMode = 1, rssiLimit = DEFAULT_RSSI_LIMIT;

		Mapping(String deviceId, String email, String type, String status, String sentBy, String deviceName) {
			this.deviceId = deviceId;
			this.email = email;
			this.type = type;
			this.status = status;
			this.sentBy = sentBy;
			this.deviceName = deviceName;
		}

		JSONObject json() {
			return obj("device_id", deviceId, "device_name", deviceName, "on_off_rssi_limit", rssiLimit,
					"email", email, "type", type, "status", status, "sent_by", sentBy, "connect_mode", connectMode);
		}
	}

	private static final class Rec {
		final long id, date;
		final String deviceId, event, eventType;

		Rec(long id, String deviceId, String event, String eventType, long date) {
			this.id = id;
			this.deviceId = deviceId;
			this.event = event;
			this.eventType = eventType;
			this.date = date;
		}

		JSONObject json() {
			return obj("record_id", id, "date", date, "device_id", deviceId, "event", event, "event_type", eventType);
		}
	}

	/** One user's installation request; images[1..5] are Base64 JPEG text, "" until uploaded. */
	private static final class Query {
		final String address;
		final int imageCount;
		final String[] images = { "", "", "", "", "", "" };
		String status = "pending", feedback = "";

		Query(String address, int imageCount) {
			this.address = address;
			this.imageCount = imageCount;
		}
	}
}
