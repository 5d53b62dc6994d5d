/*
 * Walks the three registration screens: username and code, nickname, then password. Each screen is
 * built with the intent the previous one started, so its extras carry over, and the walk ends on
 * DeviceManageActivity with the nickname saved and a working sign-in. A second test covers an
 * already registered account, a wrong code, a bad nickname, a password without digits and a code
 * the server never sent. The static helpers are reused by ResetPasswordTest.
 */
package com.evvoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ServerTestBase;
import com.example.manage.DeviceManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTestBase {

	/**
	 * setText makes the activity read the value as if it were typed. The id must belong to an
	 * EditText or the cast fails.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the button and waits until its screen has moved on; returns the screen it opened. */
	static Intent tapAndWait(Activity a, int id) {
		a.findViewById(id).performClick();
		// A finishing activity is taken as the sign that the screen moved on. A tap that never
		// finishes its activity waits as long as waitFor allows.
		waitFor(a::isFinishing);
		// The returned intent is passed to the next buildActivity, so extras set by this screen
		// reach the next one.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Asks for a code on the username screen and waits for the countdown. */
	static void requestCode(Activity a, int editId, int buttonId, String username) {
		type(a, editId, username);
		Button send = (Button) a.findViewById(buttonId);
		send.performClick();
		// The button turning unclickable marks the start of the countdown. Its label then ends
		// with the seconds character.
		waitFor(() -> !send.isClickable());
		assertTrue(send.getText().toString().endsWith("秒"));
	}

	@Test
	public void registerThroughUsernameNicknamePassword() {
		RegisterUsernameActivity step1 = Robolectric.buildActivity(RegisterUsernameActivity.class).setup().get();
		type(step1, R.id.et_new_user, "abc");
		step1.findViewById(R.id.bt_send_code).performClick();
		// The format check runs on the click itself, so the message can be read without waiting.
		assertEquals("输入手机号或邮箱格式有误", text(step1, R.id.tv_username_error));

		requestCode(step1, R.id.et_new_user, R.id.bt_send_code, "New.User@Example.com");
		// The code is looked up under the lower-cased address although mixed case was typed. The
		// final signIn uses the lower-cased form as well.
		type(step1, R.id.et_code, server.lastCodeLogged("new.user@example.com"));
		Intent next = tapAndWait(step1, R.id.register_next);

		RegisterNicknameActivity step2 = Robolectric.buildActivity(RegisterNicknameActivity.class, next).setup().get();
		type(step2, R.id.et_new_nickname, "新用户");
		next = tapAndWait(step2, R.id.bt_register_nickname);

		RegisterPasswordActivity step3 = Robolectric.buildActivity(RegisterPasswordActivity.class, next).setup().get();
		type(step3, R.id.et_new_pw, "abcd1234");
		// Mismatched confirmation is reported on the click, before any request is sent.
		type(step3, R.id.et_new_pw_confirm, "abcd1235");
		step3.findViewById(R.id.btRegisterComplete).performClick();
		assertEquals("输入密码不相同", text(step3, R.id.tv_password_error));
		type(step3, R.id.et_new_pw_confirm, "abcd1234");
		next = tapAndWait(step3, R.id.btRegisterComplete);

		assertEquals(DeviceManageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("新用户", RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE)
				.getString("nickname", ""));
		signIn("new.user@example.com", "abcd1234");
	}

	@Test
	public void codeAndFieldRules() {
		registerAccount("13800000302", "abcd1234", "已有");
		RegisterUsernameActivity step1 = Robolectric.buildActivity(RegisterUsernameActivity.class).setup().get();
		type(step1, R.id.et_new_user, "13800000302");
		step1.findViewById(R.id.bt_send_code).performClick();
		TextView error = (TextView) step1.findViewById(R.id.tv_username_error);
		waitFor(() -> error.getText().length() > 0);
		assertEquals("该账号已注册过", error.getText().toString());

		requestCode(step1, R.id.et_new_user, R.id.bt_send_code, "13800000303");
		// The value is chosen to always differ from the code sent: if that code is 000000 the
		// wrong one is 111111, otherwise it is 000000.
		String wrong = "000000".equals(server.lastCodeLogged("13800000303")) ? "111111" : "000000";
		type(step1, R.id.et_code, wrong);
		step1.findViewById(R.id.register_next).performClick();
		waitFor(() -> error.getText().toString().equals("验证码输入错误"));
		// A rejected code keeps the user on the username screen.
		assertFalse(step1.isFinishing());

		// Built by hand with the wrong code to reach the later screens directly. The registration
		// request at the end must therefore fail on the server.
		Intent names = new Intent().putExtra("REGISTER_USERNAME", "13800000303").putExtra("REGISTER_CODE", wrong)
				.putExtra("REGISTER_NICKNAME", "新用户");
		RegisterNicknameActivity step2 = Robolectric.buildActivity(RegisterNicknameActivity.class, names).setup().get();
		// The digit in "a1" breaks the rule in the expected message, even though the length is 2.
		type(step2, R.id.et_new_nickname, "a1");
		step2.findViewById(R.id.bt_register_nickname).performClick();
		assertEquals("输入昵称为2-10位中文或英文字母", text(step2, R.id.tv_nickname_error));

		RegisterPasswordActivity step3 = Robolectric.buildActivity(RegisterPasswordActivity.class, names).setup().get();
		// Eight letters meet the length rule but contain no digit.
		type(step3, R.id.et_new_pw, "abcdefgh");
		step3.findViewById(R.id.btRegisterComplete).performClick();
		assertEquals("输入密码为8-20位,包含字母和数字", text(step3, R.id.tv_password_error));
		// a code the server never sent
		type(step3, R.id.et_new_pw, "abcd1234");
		type(step3, R.id.et_new_pw_confirm, "abcd1234");
		step3.findViewById(R.id.btRegisterComplete).performClick();
		// This error comes back from the server as a toast, so the test waits for it instead of
		// reading it at once.
		waitFor(() -> "手机验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(step3).getNextStartedActivity());
	}
}
