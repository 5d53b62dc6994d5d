/*
 * Checks that the push account stored under "account" in the "mypref" preferences follows whoever
 * is signed in. It starts empty, stays empty after a rejected password, is set on each successful
 * sign-in, and the earlier account is unset when a second user signs in. The second test seeds
 * "username" directly and expects the account to be bound from it. Both tests read the same file
 * through prefs(), so every assertion sees what the app wrote there.
 */
package com.example.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvoro.main.LoginActivity;
import com.evvoro.main.R;
import com.example.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushAccountTest extends ServerTestBase {

	/**
	 * The file name and mode must match what the app writes. Any other name opens a separate,
	 * empty file, and every getString here would return "".
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	}

	@Test
	public void pushAccountFollowsTheSignedInUser() {
		// Runs any main-thread work already posted, so the starting empty value is checked after
		// it and not before.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs().getString("account", ""));
		registerAccount("13800000321", "abcd1234", "推送");
		registerAccount("13800000322", "abcd1234", "推送");

		// A wrong password must show the error view and leave the account empty, so a failed
		// sign-in never binds anything.
		LoginActivity login = typeAndTap("13800000321", "wrong123");
		waitFor(() -> login.findViewById(R.id.tv_login_error).getVisibility() == View.VISIBLE);
		assertEquals("登录信息验证失败", ((TextView) login.findViewById(R.id.tv_login_error)).getText().toString());
		assertEquals("", prefs().getString("account", ""));

		signIn("13800000321", "abcd1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800000321", prefs().getString("account", ""));

		// When the user switches, the account is overwritten, and the earlier one must appear as
		// unset in the push client's log tag.
		signIn("13800000322", "abcd1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800000322", prefs().getString("account", ""));
		assertTrue(ShadowLog.getLogsForTag("MiPushClient").stream().anyMatch(l -> l.msg.equals("unset-account 13800000321")));
	}

	@Test
	public void appStartBindsTheStoredUser() {
		// commit() writes synchronously, so the value is in place before the looper is drained.
		prefs().edit().putString("username", "13800000323").commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800000323", prefs().getString("account", ""));
	}
}
