/*
 * Checks LoginActivity against the server set up by ServerTestBase, using its inherited helpers. A
 * wrong password shows an error. The right one opens DeviceManageActivity and stores username,
 * password and nickname in "mypref" and the local database. A second test covers form messages,
 * the recovery and registration links, CheckAccountActivity routing a signed-out user to login,
 * and the toast with no network.
 */
package com.evvoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	}

	@Test
	public void loginFillsLocalDataAndOpensMainScreen() {
		// The account must exist so the later sign-in with the right password can succeed.
		registerAccount("13800000301", "abcd1234", "小登");
		// a wrong password first
		LoginActivity login = typeAndTap("13800000301", "abcd9999");
		TextView error = (TextView) login.findViewById(R.id.tv_login_error);
		// The error appears only after the request returns, so the test waits instead of reading
		// the text right after the tap.
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("登录信息验证失败", error.getText().toString());

		assertEquals(DeviceManageActivity.class.getName(), signIn("13800000301", "abcd1234").getComponent().getClassName());
		assertEquals("13800000301", prefs().getString("username", ""));
		assertEquals("abcd1234", prefs().getString("password", ""));
		assertEquals("小登", prefs().getString("nickname", ""));
		// The nickname must also have reached the local database, not only the preferences.
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals("小登", db.retrieveClientName("13800000301"));
		db.close();
	}

	@Test
	public void formChecksLinksAndNotificationEntry() {
		// errorFor reads the error right after the tap without waiting, so these three messages
		// must be set on the click before any request. The mixed-case e-mail passes the format
		// check, leaving only the empty password to report.
		assertEquals("请输入手机号或邮箱", errorFor("", "abcd1234"));
		assertEquals("输入手机号或邮箱格式有误", errorFor("abc", "abcd1234"));
		assertEquals("请输入密码", errorFor("Someone@Example.com", ""));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_forget_pw).performClick();
		assertEquals(ForgetPwActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A fresh activity is built for each link, so each started intent can be checked on its
		// own.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_register).performClick();
		assertEquals(RegisterUsernameActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// a notification tapped while signed out leads to login
		CheckAccountActivity check = Robolectric.buildActivity(CheckAccountActivity.class).setup().get();
		// The looper is advanced so a start that CheckAccountActivity posts or delays has run
		// before the check.
		shadowOf(check.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the login is refused on the device: only a toast, and no screen
		// is started.
		shadowOf(cm).setActiveNetworkInfo(null);
		login = typeAndTap("13800000301", "abcd1234");
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Also asserts that no screen was opened, so a rejected form never leaves the login screen.
	 */
	private static String errorFor(String username, String password) {
		LoginActivity login = typeAndTap(username, password);
		assertNull(shadowOf(login).getNextStartedActivity());
		return ((TextView) login.findViewById(R.id.tv_login_error)).getText().toString();
	}
}
