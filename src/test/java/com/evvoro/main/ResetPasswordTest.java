/*
 * Covers password recovery. ForgetPwActivity requests a code for a registered account, and the
 * logged code opens ResetPasswordActivity. A confirmed new password returns to LoginActivity with
 * a success toast, after which only the new password signs in. The second test covers an unknown
 * account on the first screen, and a reset with a code the server never sent, supplied directly as
 * intent extras.
 */
package com.evvoro.main;

import static com.evvoro.main.RegisterTest.requestCode;
import static com.evvoro.main.RegisterTest.tapAndWait;
import static com.evvoro.main.RegisterTest.text;
import static com.evvoro.main.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends ServerTestBase {

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() {
		registerAccount("13800000311", "abcd1234", "忘记");
		ForgetPwActivity forget = Robolectric.buildActivity(ForgetPwActivity.class).setup().get();
		// requestCode from RegisterTest works here because it takes the field and button ids as
		// arguments.
		requestCode(forget, R.id.et_username, R.id.bt_submit_account, "13800000311");
		type(forget, R.id.et_code, server.lastCodeLogged("13800000311"));
		Intent next = tapAndWait(forget, R.id.bt_submit_email);

		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
		type(reset, R.id.et_new_pw_reset, "wxyz5678");
		reset.findViewById(R.id.btResetPw).performClick();
		// A missing confirmation is caught on the click, before any request, so the text is read
		// at once.
		assertEquals("请输入密码确认", text(reset, R.id.tv_password_error_reset));
		type(reset, R.id.et_new_pw_confirm_reset, "wxyz5678");
		next = tapAndWait(reset, R.id.btResetPw);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

		// The old password must now be refused with the same error as any wrong password.
		LoginActivity login = typeAndTap("13800000311", "abcd1234");
		TextView error = (TextView) login.findViewById(R.id.tv_login_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("登录信息验证失败", error.getText().toString());
		signIn("13800000311", "wxyz5678");
	}

	@Test
	public void unknownAccountAndWrongCode() {
		ForgetPwActivity forget = Robolectric.buildActivity(ForgetPwActivity.class).setup().get();
		type(forget, R.id.et_username, "nobody@example.com");
		forget.findViewById(R.id.bt_submit_account).performClick();
		TextView error = (TextView) forget.findViewById(R.id.tv_forget_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("该账号无注册记录", error.getText().toString());

		registerAccount("13800000312", "abcd1234", "忘记");
		// No code was requested for this account, so "123456" can only be rejected by the server.
		Intent noCodeSent = new Intent().putExtra("REGISTER_USERNAME", "13800000312").putExtra("RESET_PASSWORD_CODE", "123456");
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, noCodeSent).setup().get();
		type(reset, R.id.et_new_pw_reset, "wxyz5678");
		type(reset, R.id.et_new_pw_confirm_reset, "wxyz5678");
		reset.findViewById(R.id.btResetPw).performClick();
		waitFor(() -> "手机验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reset).getNextStartedActivity());
	}
}
