/*
 * Checks that signing in to the same account on another phone logs this one out. pushSignedInOn
 * broadcasts what the push SDK would deliver, carrying the token of the phone that signed in. A
 * token equal to this phone's own is ignored, another sets the "logout" preference, and the dialog
 * appears only when the main screen next resumes. Confirming clears the stored account and the
 * local client row and opens the login screen.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evvoro.main.LoginActivity;
import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.webclient.RestClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest extends ServerTestBase {

	/** What the push service delivers to this phone after the account signed in on the phone with token. */
	private static void pushSignedInOn(String token) {
		MiPushMessage message = new MiPushMessage();
		message.setExtra(Collections.singletonMap("device_token", token));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
				.putExtra(PushMessageReceiver.KEY_MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInOnAnotherPhoneLogsThisOneOut() {
		registerAccount("13800000331", "abcd1234", "登出");
		ActivityController<DeviceManageActivity> main = Robolectric.buildActivity(DeviceManageActivity.class,
				signIn("13800000331", "abcd1234")).setup();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", "");

		// Signs in as a second phone whose device string ends in phone-2; the server then logs a
		// logout push, and the token in the last such line is this phone's.
		RestClient.connect(server.url() + "user_exist", "13800000331", "abcd1234", "Other, 系统版本: 9,phone-2");
		String thisPhone = server.logLines().stream().filter(l -> l.startsWith("PUSH logout to ")).reduce((a, b) -> b).get()
				.substring("PUSH logout to ".length());
		pushSignedInOn(thisPhone);
		assertEquals("", prefs.getString("logout", ""));
		// Only another phone's token sets the flag, to the string "true".
		pushSignedInOn("phone-2");
		assertEquals("true", prefs.getString("logout", ""));

		// The flag is acted on at resume, so the screen is paused and resumed to bring up the
		// dialog.
		DeviceManageActivity screen = main.pause().resume().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您的账户已在另外一台手机上登录，确认登出", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// A logged-out phone keeps no username, no account and no local client row for the uuid it
		// had.
		assertNull(prefs.getString("username", null));
		assertEquals("", prefs.getString("account", ""));
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		assertFalse(db.clientExist(uuid));
		db.close();
	}
}
