/*
 * Drives pairing end to end against a FakeSlock. The tests cover opening the pairing screen from
 * the main menu, naming the lock under the name rule, and checking that the key, name and battery
 * reach both the local database and the server. They also cover a lock that is already paired,
 * which is refused, and one that waits for its settings key before naming is offered. The last
 * test covers the scan animation across pause and resume. Each test starts from signedInWithLock
 * with its own account and lock address.
 */
package com.example.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.LockTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.evvoro.main.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.FakeSlock;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends LockTestBase {

	@Test
	public void addLockFromMenu() throws Exception {
		FakeSlock lock = signedInWithLock("13800000401", "Slock0401", "AA:BB:CC:00:04:01");
		lock.battery = 0x0105; // 261: bytes 01 05, the second read with its leading zero
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.activity_device_manage_listview);
		// performItemClick with a null view calls the list's item listener the same way a tap
		// would.
		menu.performItemClick(null, 2, 2); // 添加设备
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
		// Starting from the menu's own intent gives PairingActivity the same extras it would get
		// in the app.
		Robolectric.buildActivity(PairingActivity.class, next).setup();

		lock.advertise(false, -60);
		// Idling lets the scan callback handle the advert and show the naming dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
		name.setText("门1");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		// "门1" breaks the name rule, so a toast appears and the dialog stays open; the same
		// EditText is reused below.
		assertEquals("设备名应为2-10位中英文", ShadowToast.getTextOfLatestToast());
		name.setText("前门");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the image header is asked for 1 s later

		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		// Polls the database, opening and closing it on each try, until pairing has stored the
		// device.
		waitFor(() -> { db.open(); boolean b = db.deviceExist("Slock0401"); db.close(); return b; });
		db.open();
		assertEquals(lock.keyHex(), db.retrieveKey("Slock0401"));
		assertEquals("前门", db.retrieveDeviceName("Slock0401"));
		assertTrue(db.getActiveIds("13800000401").contains("Slock0401"));
		db.close();
		// The lock marks itself paired only once the exchange has completed.
		assertTrue(lock.paired);
		JSONObject device = serverDevice("Slock0401");
		assertEquals(lock.keyHex(), device.getString("device_key"));
		// 0x0105 is 0x01 × 256 + 0x05 = 261, sent to the server as the string "261".
		assertEquals("261", device.getString("device_battery"));
		assertEquals(2, device.getInt("device_version"));
	}

	@Test
	public void pairedLockIsRefusedAndWaitingLockAsksOnKeyPress() throws Exception {
		FakeSlock lock = signedInWithLock("13800000408", "Slock0408", "AA:BB:CC:00:04:08");
		// With the lock already paired, the screen must refuse it: the alert text starts with
		// 该设备已经初始化过 and no connection stays open.
		lock.paired = true;
		Robolectric.buildActivity(PairingActivity.class).setup();
		lock.advertise(false, -60);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("该设备已经初始化过"));
		assertFalse(lock.isConnected());

		lock.paired = false;
		lock.pairingValue = 0x00; // the settings key is not pressed yet
		Robolectric.buildActivity(PairingActivity.class).setup();
		lock.advertise(false, -60);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lock.isConnected());
		// The lock is connected, but the latest dialog has no name field, so naming is not offered
		// before the key press.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput));
		lock.pressSetKey();
		shadowOf(Looper.getMainLooper()).idle();
		// After the key press the naming dialog appears, prefilled with "Slock".
		assertEquals("Slock", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput)).getText().toString());
	}

	@Test
	public void scanAnimationStopsWhilePaused() throws Exception {
		signedInWithLock("13800000409", "Slock0409", "AA:BB:CC:00:04:09"); // not advertising
		ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class).setup();
		View scan = pairing.get().findViewById(R.id.iv_scan_pair);
		pairing.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// The background is cleared and then 1.2 s of real time passes while paused; a running
		// animation would have set it again, so null shows it stopped.
		scan.setBackground(null);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(scan.getBackground());
		pairing.resume();
		// After resume the background comes back, so the animation restarts.
		waitFor(() -> scan.getBackground() != null);
	}
}
