/*
 * Follows the notification with id 0 that the auto-unlock service keeps. Bluetooth off shows one
 * text, and tapping it opens CheckAccountActivity, which then moves on to DeviceManageActivity.
 * After an unlock, a low battery replaces the text, and destroying the service leaves a stop
 * message with the same target. shown and text re-read the notification on each call because each
 * state replaces the last.
 */
package com.example.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.example.LockTestBase;
import com.example.manage.DeviceManageActivity;
import com.evvoro.main.CheckAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import stubs.FakeSlock;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends LockTestBase {

	private static Notification shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	private static String text() {
		// Returns "" while no notification is posted, so waitFor can poll before the first one
		// appears.
		return shown() == null ? "" : shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void bluetoothOffLowBatteryAndStopNotifyAndOpenTheApp() throws Exception {
		FakeSlock lock = signedInWithLock("13800000406", "Slock0406", "AA:BB:CC:00:04:06");
		// 300 is the battery reading the FakeSlock reports, and the test expects it to count as
		// low.
		lock.battery = 300;
		addPairedLock("13800000406", lock.name, lock.keyHex(), "0,0", "0101");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ServiceController<ConnectionService> service = AutoUnlockTest.autoUnlockOn();
		waitFor(() -> text().equals("蓝牙不可用"));
		// getSavedIntent exposes the intent inside the PendingIntent without sending it.
		Intent open = shadowOf(shown().contentIntent).getSavedIntent();
		assertEquals(CheckAccountActivity.class.getName(), open.getComponent().getClassName());
		CheckAccountActivity check = Robolectric.buildActivity(CheckAccountActivity.class, open).setup().get();
		// CheckAccountActivity moves on only after time passes on its looper, so one second is
		// advanced.
		shadowOf(check.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(DeviceManageActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AutoUnlockTest.waitForScan();
		lock.advertise(true, -60);
		waitFor(() -> lock.unlockCount() == 1);
		assertEquals("智能锁电量低", text());
		service.destroy();
		// endsWith is used because the test does not fix the start of the text.
		assertTrue(text().endsWith("智能锁后台自动开锁功能停止"));
		assertEquals(CheckAccountActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
