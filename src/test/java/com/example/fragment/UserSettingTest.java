/*
 * Tests the account settings page of the main screen. It covers showing the account, changing the
 * nickname and password under their input rules, the vibration and auto-unlock switches, sharing,
 * and logging out. settings registers a user with a device named from the user's last four digits,
 * signs in through MainScreenTest.mainScreen and opens menu position 5. prefs reads the same
 * "mypref" store the app writes, so results are checked there as well as on the server.
 */
package com.example.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.LoginActivity;
import com.evvoro.main.R;
import com.evvoro.main.SplashActivity;
import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.manage.MainScreenTest;
import com.example.webclient.RestClient;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest extends ServerTestBase {

	static DeviceManageActivity settings(String user, String nickname) {
		registerAccount(user, "abcd1234", nickname);
		// For "13800000561", substring(7) is "0561", so the lock is "Slock0561".
		RestClient.connect_setup_device(server.url() + "setup_device", user, "abcd1234", "Slock" + user.substring(7), "大门", "80", "k1", "3", "0,0", "0101");
		DeviceManageActivity main = MainScreenTest.mainScreen(user, "abcd1234");
		// Menu position 5 opens the settings page.
		MainScreenTest.click((ListView) main.findViewById(R.id.activity_device_manage_listview), 5);
		shadowOf(main.getMainLooper()).idle();
		return main;
	}

	static void text(Dialog d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
	}

	@Test
	public void settingsShowAccountAndChangeIt() throws Exception {
		DeviceManageActivity main = settings("13800000561", "设置");
		assertEquals("13800000561", ((TextView) main.findViewById(R.id.username)).getText().toString());
		assertEquals("设置", ((TextView) main.findViewById(R.id.nickname)).getText().toString());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.tv_current_verson)).getText().toString());

		main.findViewById(R.id.nickname_edit).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		text(d, R.id.editTextDialogUserInput, "a1");
		d.findViewById(R.id.dialogButtonOK).performClick();
		// "a1" breaks the nickname rule, so a toast appears and the dialog stays open for the next
		// try.
		assertEquals("昵称应为2-10位中英文", ShadowToast.getTextOfLatestToast());
		text(d, R.id.editTextDialogUserInput, "新昵称");
		d.findViewById(R.id.dialogButtonOK).performClick();
		// Once the dialog has closed, the new nickname is checked in the view, in prefs and among
		// the server's users.
		waitFor(() -> !d.isShowing());
		assertEquals("新昵称", ((TextView) main.findViewById(R.id.nickname)).getText().toString());
		assertEquals("新昵称", prefs().getString("nickname", ""));
		assertTrue(server.snapshot().getJSONArray("users").toString().contains("新昵称"));

		main.findViewById(R.id.password_edit).performClick();
		Dialog p = ShadowDialog.getLatestDialog();
		text(p, R.id.editcpwInput, "abcd1234");
		text(p, R.id.editnpwInput, "abcdefgh");
		text(p, R.id.editnpwcInput, "abcdefgh");
		p.findViewById(R.id.dialogButtonOK).performClick();
		// "abcdefgh" has no digit, so it fails the 8–20 letters-and-digits rule.
		assertEquals("输入密码为8-20位,包含字母和数字", ShadowToast.getTextOfLatestToast());
		text(p, R.id.editnpwInput, "abcd5678");
		text(p, R.id.editnpwcInput, "abcd5678");
		p.findViewById(R.id.dialogButtonOK).performClick();
		waitFor(() -> !p.isShowing());
		assertEquals("abcd5678", prefs().getString("password", ""));
		RestClient.connect_sync_device(server.url() + "sync_device", "13800000561", "abcd5678");
		// A sync with the new password answers with status "1", so the server accepted the change.
		assertTrue(RestClient.feed.contains("\"status\":\"1\""));

		main.findViewById(R.id.tb_vibra_switch).performClick();
		main.findViewById(R.id.unlock_pattern_switch).performClick();
		// One tap on each switch stores "1" under vibration and under unlock_auto.
		assertEquals("1", prefs().getString("vibration", ""));
		assertEquals("1", prefs().getString("unlock_auto", ""));

		main.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("智能门锁"));
	}

	@Test
	public void logoutAsksThenClearsEverything() {
		DeviceManageActivity main = settings("13800000571", "登出");
		main.findViewById(R.id.bt_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		// The negative button cancels: the session and the activity are untouched.
		assertEquals("13800000571", prefs().getString("username", ""));
		assertFalse(main.isFinishing());

		main.findViewById(R.id.bt_logout).performClick();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		// All three session keys are removed.
		assertFalse(prefs().contains("username") || prefs().contains("password") || prefs().contains("nickname"));
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		// The user's local devices are deleted as well.
		assertEquals(0, db.getDevices("13800000571").size());
		db.close();
		assertTrue(main.isFinishing());
		// Looks for the MiPush unset-account result for this user; "" + turns a missing extra into
		// "null", so unrelated broadcasts simply fail the contains check.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> ("" + i.getSerializableExtra(PushMessageReceiver.KEY_MESSAGE)).contains("command=unset-account, resultCode=0, arguments=[13800000571]")));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 2 s the splash screen, finding no session, opens LoginActivity.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
