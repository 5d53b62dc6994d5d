/*
 * Each public connect method only picks form field names and passes them with their values to
 * post. post encodes the body, opens an HttpURLConnection, writes, reads and finally stores the
 * outcome in feed. Callers take the result from feed after the call returns, usually through
 * feedAfterDelay, so feed reflects whichever request finished last. The HttpClient factory is
 * separate and only shares the timeout constants.
 */
package com.example.webclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.util.Log;

/**
 * Posts UTF-8 forms to the server. No caller uses a return value: each connect method leaves the
 * reply body in feed on HTTP 200 and null in every other case (I/O error, timeout, other status).
 * All connect methods are synchronized because feed is shared by every thread.
 */
public class RestClient {
	private static final String TAG = "RestClient";
	/**
	 * Milliseconds: 15 s to open the connection and 30 s for each wait on the socket. This is not
	 * a limit on the whole exchange.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * volatile makes the value written in post's finally block visible to a thread that reads feed
	 * without taking the class lock.
	 */
	public static volatile String feed;

	/**
	 * The reply of the last call, returned by the tasks' doInBackground. After a reply it waits one
	 * second there, so a task's progress dialog stays up that long without holding the main thread.
	 */
	public static String feedAfterDelay() {
		String reply = feed;
		// A failed request leaves feed null, so the pause is skipped and null comes back at once.
		if (reply != null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt only cuts the pause short; the reply already read is still
				// returned.
				e.printStackTrace();
			}
		}
		return reply;
	}

	/**
	 * Used only by DownloadFirmwareActivity, for the firmware file download.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient getEvvoroHttpClient() {
		HttpParams params = new BasicHttpParams();
		// The socket timeout bounds each read, not the whole download, so a slow but steady
		// firmware transfer is not cut off by it.
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * Posts name/value pairs (names at even, values at odd indexes; null is sent as "") and sets
	 * feed once the reply is in, so a caller waiting for the lock cannot clear the previous caller's
	 * answer before it is read. An IOException is logged and leaves feed null.
	 */
	private static void post(String url, String... fields) {
		String reply = null;
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// fields.length must be even, because every even index i also reads fields[i + 1].
			// Example: ("username", "a b", "code", null) gives username=a+b&code=.
			for (int i = 0; i < fields.length; i += 2) {
				if (i > 0)
					body.append('&');
				body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			}
			// The body is turned into bytes before connecting so its exact length is known for the
			// fixed-length mode below.
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// The body is streamed with a Content-Length header instead of being buffered. Exactly
			// data.length bytes must then be written.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				// Closing the stream completes the request body before the status is read.
				out.close();
			}
			// A status such as 401 or 500 is only logged. The early return leaves reply null, and
			// the finally block still runs.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " HTTP " + code);
				return;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				// The whole body is collected first and decoded once. A multi-byte UTF-8 character
				// split across two 4096-byte reads therefore still decodes correctly.
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
				reply = new String(buf.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, url + " " + e.toString());
		} finally {
			// Runs on success, on the non-200 return and on IOException, so every call overwrites
			// feed. It holds the body only if it was read in full.
			feed = reply;
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The other connect methods follow the same shape and differ only in which fields they send
	 * and in what order.
	 */
	public static synchronized void connect(String url, String username, String password, String phone_info) {
		post(url, "username", username, "password", password, "phone_info", phone_info);
	}

	public static synchronized void connect_register(String url, String username, String password, String nickname,
			String code, String phone_info) {
		post(url, "username", username, "password", password, "nickname", nickname, "code", code,
				"phone_info", phone_info);
	}

	public static synchronized void connect_submit_username(String url, String username) {
		post(url, "username", username);
	}

	public static synchronized void connect_verify_username(String url, String username, String code) {
		post(url, "username", username, "code", code);
	}

	/**
	 * password is the new password.
	 */
	public static synchronized void connect_reset_password(String url, String username, String password, String code) {
		post(url, "username", username, "password", password, "code", code);
	}

	public static synchronized void connect_sync_device(String url, String username, String password) {
		post(url, "username", username, "password", password);
	}

	public static synchronized void connect_sync_record(String url, String username, String password) {
		post(url, "username", username, "password", password);
	}

	/**
	 * This overload sends no date field; the one below appends date after event_type.
	 */
	public static synchronized void connect_push_record(String url, String username, String password, String device_id,
			String event, String event_type) {
		post(url, "username", username, "password", password, "device_id", device_id, "event", event,
				"event_type", event_type);
	}

	/**
	 * date is in milliseconds since the epoch and is sent as a decimal string.
	 */
	public static synchronized void connect_push_record(String url, String username, String password, String device_id,
			String event, String event_type, long date) {
		post(url, "username", username, "password", password, "device_id", device_id, "event", event,
				"event_type", event_type, "date", Long.toString(date));
	}

	public static synchronized void connect_push_location(String url, String username, String password,
			String device_id, String device_location) {
		post(url, "username", username, "password", password, "device_id", device_id,
				"device_location", device_location);
	}

	public static synchronized void connect_delete_key(String url, String username, String password, String device_id,
			String client_email) {
		post(url, "username", username, "password", password, "device_id", device_id, "client_email", client_email);
	}

	public static synchronized void connect_delete_device(String url, String username, String password,
			String device_id) {
		post(url, "username", username, "password", password, "device_id", device_id);
	}

	public static synchronized void connect_device_version(String url, String username, String password,
			String device_id, String device_version) {
		post(url, "username", username, "password", password, "device_id", device_id,
				"device_version", device_version);
	}

	/**
	 * password is the current password, npassword the new one.
	 */
	public static synchronized void connect_password(String url, String username, String password, String npassword) {
		post(url, "username", username, "password", password, "npassword", npassword);
	}

	public static synchronized void connect_account(String url, String username, String password, String nusername) {
		post(url, "username", username, "password", password, "nusername", nusername);
	}

	/**
	 * All five image fields are always sent. Unused ones passed as null go out as empty values, so
	 * the body always carries the same field names.
	 */
	public static synchronized void connect_install_query(String url, String username, String password,
			String address, String img_num, String img_str1, String img_str2, String img_str3, String img_str4,
			String img_str5) {
		post(url, "username", username, "password", password, "address", address, "img_num", img_num,
				"img_str1", img_str1, "img_str2", img_str2, "img_str3", img_str3, "img_str4", img_str4,
				"img_str5", img_str5);
	}

	public static synchronized void connect_device_name(String url, String username, String password,
			String device_id, String device_name) {
		post(url, "username", username, "password", password, "device_id", device_id, "device_name", device_name);
	}

	public static synchronized void connect_nickname(String url, String username, String password, String nnickname) {
		post(url, "username", username, "password", password, "nnickname", nnickname);
	}

	/**
	 * The int is sent as a decimal string, for example -70 becomes "-70".
	 */
	public static synchronized void connect_rssi_limit(String url, String username, String password, String device_id,
			int rssi_limit) {
		post(url, "username", username, "password", password, "device_id", device_id,
				"rssi_limit", Integer.toString(rssi_limit));
	}

	public static synchronized void connect_receive_key(String url, String username, String password,
			String device_id, String device_name) {
		post(url, "username", username, "password", password, "device_id", device_id, "device_name", device_name);
	}

	public static synchronized void connect_send_key(String url, String username, String password, String device_id,
			String key_type, String contact) {
		post(url, "username", username, "password", password, "device_id", device_id, "key_type", key_type,
				"contact", contact);
	}

	/**
	 * The field is named typecode, like the query key of the firmware download.
	 */
	public static synchronized void connect_firmware_version(String url, String type_code) {
		post(url, "typecode", type_code);
	}

	/**
	 * Ten fields in this fixed order, with null values sent as empty strings like everywhere else.
	 */
	public static synchronized void connect_setup_device(String url, String username, String password,
			String device_id, String device_name, String device_battery, String key, String version,
			String device_location, String device_category) {
		post(url, "username", username, "password", password, "device_id", device_id, "device_name", device_name,
				"device_battery", device_battery, "key", key, "version", version,
				"device_location", device_location, "device_category", device_category);
	}

	/**
	 * Being synchronized, this call waits behind any request already in progress, which can take
	 * up to the connect and read timeouts.
	 */
	public static synchronized void connect_send_log(String url, String username, String password, String exception) {
		post(url, "username", username, "password", password, "exception", exception);
	}

	public static synchronized void connect_update_device_battery(String url, String username, String password,
			String device_id, String device_battery) {
		post(url, "username", username, "password", password, "device_id", device_id,
				"device_battery", device_battery);
	}

	/**
	 * img_str is sent as given, form-encoded with every other value.
	 */
	public static synchronized void connect_upload_image(String url, String username, String password,
			String img_num, String img_str) {
		post(url, "username", username, "password", password, "img_num", img_num, "img_str", img_str);
	}
}
