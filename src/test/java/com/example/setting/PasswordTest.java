/*
 * Exercises the keypad-password and temporary-password screens against FakeSlock, which the tests
 * both drive (adding passwords, advertising in range) and inspect (stored passwords, generated
 * codes, connection). The @Before method signs in with the lock and pairs it locally, and open()
 * reaches each screen as a user would: it builds HomeActivity for the device, taps a settings row
 * and builds the screen that row started. Every action is followed by idle() so work queued on the
 * main looper, the lock's replies included, has run before toasts or the lock are checked.
 */
package com.example.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.LockTestBase;
import com.example.db.DatabaseImp;
import com.example.model.Password_Temp;
import com.evvoro.main.R;
import com.evvoro.main.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedList;

import stubs.FakeSlock;

/** Lock keypad passwords and temporary passwords, from the device settings screen, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends LockTestBase {

	private static final String ID = "SlockA7";
	private final Context app = RuntimeEnvironment.getApplication();
	private FakeSlock lock;

	@Before
	public void pairedLock() {
		lock = signedInWithLock("13800000107", ID, "AA:BB:CC:00:00:07");
		// Stores the lock locally under the name it reports, with the lock's own key.
		addPairedLock("13800000107", lock.name, lock.keyHex(), "", "0101");
	}

	/** Device settings → tap a row → the screen it starts, with the lock in range. */
	private <T extends Activity> T open(int row, Class<T> screen) {
		// HomeActivity takes the device from these two extras; ID must be the id the lock was set
		// up with in pairedLock.
		Intent intent = new Intent(app, HomeActivity.class).putExtra("BLE_DEVICE_NAME", "前门").putExtra("BLE_DEVICE_ID", ID);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		home.findViewById(row).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Opens a fresh add dialog each call; a refused entry leaves that dialog open, which is why
	 * tests later edit ShadowDialog.getLatestDialog() and press OK again instead of calling this.
	 */
	private static void addPassword(PasswordActivity screen, String nickname, String password) {
		screen.findViewById(R.id.ib_add_device).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextNickname)).setText(nickname);
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		idle();
	}

	@Test
	public void lockPasswordsListAddDelete() {
		lock.addPassword("妈妈", "111111");
		PasswordActivity screen = open(R.id.tr_manage_pw, PasswordActivity.class);
		// Advertising at -60 brings the lock into range; during idle() the screen connects and
		// lists the lock's passwords.
		lock.advertise(false, -60);
		idle();
		ListView list = screen.findViewById(R.id.listview_password);
		assertEquals("已连接", ((TextView) screen.findViewById(R.id.tv_connection)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("妈妈", text(row(list, 0), R.id.textView1));

		// Five digits is refused and the dialog stays open; six digits in the same dialog are then
		// stored, and since slot 1 already holds 妈妈 the new password lands in slot 2, shown as
		// "02".
		addPassword(screen, "Tom", "12345");
		assertEquals("密码长度为6位", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextPassword)).setText("123456");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		idle();
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("123456", lock.passwordDigits(2));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("02", text(row(list, 1), R.id.textView2));

		((ViewGroup) row(list, 0).findViewWithTag("rootLL2")).getChildAt(1).performClick();
		// The click above is the row's delete control, the second child of its rootLL2 view;
		// deleting 妈妈 leaves Tom in slot 2, so slot numbers are not closed up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("密码删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonMap(2, "Tom"), lock.passwords());
		assertEquals(1, list.getAdapter().getCount());

		((ViewGroup) row(list, 0).findViewWithTag("rootLL2")).getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(lock.passwords().isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_temp2).getVisibility());
		assertEquals(0, list.getCount());
	}

	/**
	 * Each refused entry leaves the lock untouched, and the three non-digit values are all six
	 * characters long so only the digits rule can refuse them; four passwords are then put on the
	 * lock directly, the open dialog's 爸爸 makes the fifth, and another tap on add shows the limit
	 * message instead of a dialog.
	 */
	@Test
	public void lockPasswordNeedsNameAndAtMostFive() {
		PasswordActivity screen = open(R.id.tr_manage_pw, PasswordActivity.class);
		lock.advertise(false, -60);
		idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_temp2).getVisibility());

		addPassword(screen, "", "123456");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(lock.passwords().isEmpty());
		for (String notDigits : new String[] { "12.456", "-12345", "12345d" }) {
			addPassword(screen, "爸爸", notDigits);
			assertEquals("密码只包含数字", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(lock.passwords().isEmpty());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextPassword)).setText("123456");

		for (int i = 1; i <= 4; i++)
			lock.addPassword("客人" + i, "00000" + i);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextNickname)).setText("爸爸");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		idle();
		assertEquals(5, ((ListView) screen.findViewById(R.id.listview_password)).getAdapter().getCount());

		screen.findViewById(R.id.ib_add_device).performClick();
		assertEquals("密码最多保存5个", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, lock.passwords().size());
	}

	/**
	 * The waits are real time and idle() then runs what was posted meanwhile; the first short wait
	 * lets any change under way at pause settle before the reference drawable is taken.
	 */
	@Test
	public void scanAnimationStopsWhilePaused() throws Exception {
		Intent intent = new Intent(app, PasswordActivity.class).putExtra("BLE_DEVICE_NAME", "前门").putExtra("BLE_DEVICE_ID", ID);
		ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class, intent).setup();
		View scan = controller.get().findViewById(R.id.iv_scan);
		controller.pause();
		Thread.sleep(100);
		idle();
		Drawable paused = scan.getBackground();
		Thread.sleep(1200);
		idle();
		assertSame(paused, scan.getBackground());

		controller.resume();
		Thread.sleep(1200);
		idle();
		assertNotSame(paused, scan.getBackground());
	}

	/**
	 * Generating is disabled and does nothing until the lock is in range; tapping a row shares its
	 * code, and after a second code the local store lists newest first, keeping the first code
	 * marked used 1 and the new one 0.
	 */
	@Test
	public void tempPasswordsGenerateShareAndKeepUsed() {
		WXEntryActivity screen = open(R.id.tr_manage_temp_pw, WXEntryActivity.class);
		View add = screen.findViewById(R.id.bt_temp_pw_add);
		// generate tapped before the lock is in range: nothing happens
		assertFalse(add.isEnabled());
		add.performClick();
		idle();
		assertTrue(lock.randomPasswords().isEmpty());

		lock.advertise(false, -60);
		idle();
		add.performClick();
		idle();
		assertEquals("临时密码已生成", ShadowToast.getTextOfLatestToast());
		String first = lock.randomPasswords().get(0);
		ListView list = screen.findViewById(R.id.listview_temp_password);
		assertEquals(first, text(row(list, 0), R.id.textView1));

		list.performItemClick(row(list, 0), 0, 0);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The OnekeyShare stub starts a chooser, so the sent intent is the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(first));

		add.performClick();
		idle();
		DatabaseImp db = new DatabaseImp(app);
		db.open();
		LinkedList<Password_Temp> stored = db.getPasswordsTemp(ID);
		db.close();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(lock.randomPasswords().get(1), stored.get(0).getPassword());
		assertEquals(0, stored.get(0).getUsed());
		assertEquals(first, stored.get(1).getPassword());
		assertEquals(1, stored.get(1).getUsed());

		((ViewGroup) add.getParent()).getChildAt(0).performClick();
		// The first child beside the add button leaves for DeviceMainActivity with this device's
		// id, and the lock is disconnected on the way.
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(DeviceMainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(ID, back.getStringExtra("BLE_DEVICE_ID"));
		assertFalse(lock.isConnected());
	}
}
