/*
 * Gives every test one shared server and the steps that drive the app against it. startServer
 * starts FakeServer once per JVM from the firmware folder and publishes its URL in the
 * "server.url" system property. registerAccount goes through RestClient using the verification
 * code the server logs, and typeAndTap and signIn drive the real LoginActivity. waitFor is the
 * polling loop all of them use to let background work and posted callbacks finish.
 */
package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvoro.main.LoginActivity;
import com.evvoro.main.R;
import com.example.webclient.RestClient;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.FakeServer;

/**
 * Starts the server stand-in once and points URL_UTIL at it; helpers the job tests share.
 */
public abstract class ServerTestBase {

	/**
	 * Static and created only once, so every test class in the JVM shares this server and the data
	 * it accumulates; accounts in different tests must not collide.
	 */
	protected static FakeServer server;

	@BeforeClass
	public static void startServer() {
		// The null check turns @BeforeClass in every later subclass into a no-op.
		if (server == null) {
			server = FakeServer.start(new File("src/test/resources/firmware"));
			System.setProperty("server.url", server.url());
		}
	}

	/** Idles the main looper until the condition holds (AsyncTasks and timers run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 20 s from the first check.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Idling runs the callbacks posted to the main thread; the 20 ms sleep then gives real
			// background threads time between checks, so the condition is tested at most about a
			// thousand times.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// A final idle after success applies callbacks posted together with the state change, so
		// the caller asserts on updated views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers an account on the server the way the register screens do, reading the code from its log. */
	public static void registerAccount(String username, String password, String nickname) {
		RestClient.connect_submit_username(server.url() + "submit_account", username);
		// The code is read after submit_account has logged it, so the registration uses the one
		// just issued.
		String code = server.lastCodeLogged(username);
		RestClient.connect_register(server.url() + "user_register", username, password, nickname, code, "Robolectric, 系统版本: 15,phone-1");
	}

	/** Opens a login screen, types the account and taps 登录. */
	public static LoginActivity typeAndTap(String username, String password) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are typed into.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	/**
	 * Signs in through the real LoginActivity (types, taps 登录, waits for LoginTask); returns the intent
	 * of the main screen it opened, for Robolectric.buildActivity(DeviceManageActivity.class, intent).
	 */
	public static Intent signIn(String username, String password) {
		LoginActivity login = typeAndTap(username, password);
		TextView error = (TextView) login.findViewById(R.id.tv_login_error);
		// Either outcome ends the wait: a finishing activity means the login succeeded, a visible
		// error means it was refused.
		waitFor(() -> login.isFinishing() || error.getVisibility() == View.VISIBLE);
		if (!login.isFinishing()) throw new AssertionError("login failed: " + error.getText());
		// getNextStartedActivity consumes the intent, so it can be taken only once.
		return shadowOf(login).getNextStartedActivity();
	}
}
