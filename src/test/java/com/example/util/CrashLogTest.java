/*
 * Checks that a crash on any thread is reported to the server's logs, with "authenticated" false
 * before sign-in and with the stored username after it.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvoro.main.RegisterUsernameActivity;
import com.example.ServerTestBase;
import com.example.manage.KeyReceiverActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends ServerTestBase {

	private static JSONObject crashAndLastLog(String message) throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		worker.start();
		// join() returns only after the uncaught-exception handler has run on the dying thread, so
		// a report sent from that handler is already on the server when the last log is read.
		worker.join();
		JSONArray logs = server.snapshot().getJSONArray("logs");
		return logs.getJSONObject(logs.length() - 1);
	}

	@Test
	public void uncaughtExceptionIsSentWithTheStoredAccount() throws Exception {
		// not signed in yet: the report still goes out, without an account
		Robolectric.buildActivity(RegisterUsernameActivity.class).setup();
		JSONObject log = crashAndLastLog("坏了一次");
		assertTrue(log.getString("text").contains("坏了一次"));
		assertEquals(false, log.getBoolean("authenticated"));

		registerAccount("13800000341", "abcd1234", "崩溃");
		signIn("13800000341", "abcd1234");
		Robolectric.buildActivity(KeyReceiverActivity.class).setup();
		log = crashAndLastLog("坏了两次");
		assertTrue(log.getString("text").contains("IllegalStateException: 坏了两次"));
		assertEquals("13800000341", log.getString("username"));
		assertTrue(log.getBoolean("authenticated"));
	}
}
