/*
 * Tests of ManagePendingKeyActivity, the screen where a user who has been sent a key renames the
 * device, accepts the key or rejects it. pendingKeyFromMainScreen builds the usual path: A sets up
 * a device and sends b an admin key, b signs in, and row 0 of b's device list opens this screen.
 * Each test then checks the server's mapping through serverKey and the local DatabaseImp tables.
 * The shared helpers from SendKeyTest turn the screen's started intents into built activities and
 * wait for the screen that follows an action.
 */
package com.example.manage;

import static com.example.manage.SendKeyTest.afterPin;
import static com.example.manage.SendKeyTest.next;
import static com.example.manage.SendKeyTest.serverKey;
import static com.example.manage.SendKeyTest.text;
import static com.example.manage.SendKeyTest.waitForNextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PendingKeyTest extends ServerTestBase {

	/**
	 * A is registered in setUp for every test. Each test uses its own receiver and device id so
	 * the server mappings never overlap.
	 */
	static final String A = "13800000811", PW = "secret8";

	@Before
	public void setUp() {
		// Bluetooth is reported as enabled before each test.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		registerAccount(A, PW, "甲");
	}

	@Test
	public void renameAndAcceptPendingKey() throws Exception {
		String b = "13800000812";
		Activity pending = pendingKeyFromMainScreen("SLOCK812", b);
		// Both labels are checked in one string, so a failure shows them side by side.
		assertEquals("管理员钥匙|来自:" + A, text(pending, R.id.tv_received_key_type) + "|" + text(pending, R.id.tv_received_key_from));

		pending.findViewById(R.id.device_name_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
		// An empty name is refused with a toast, and the rename dialog stays usable for another
		// try.
		name.setText("");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("设备名不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("后门");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		// A name is accepted only after the OK button, and it replaces the device name shown on
		// the screen.
		assertEquals("后门", text(pending, R.id.peripheral_name));
		pending.findViewById(R.id.device_name_edit).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// Reopening the dialog prefills the name just chosen, not the sender's name.
		assertEquals("后门", ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).getText().toString());
		// Cancelling leaves the chosen name in place for the accept that follows.
		dialog.findViewById(R.id.dialogButtonCancel).performClick();

		pending.findViewById(R.id.bt_receive_device).performClick();
		// Accepting talks to the server and then moves on, so the test waits for the next screen
		// before checking results.
		waitForNextScreen(pending);
		assertEquals("钥匙接收成功", ShadowToast.getTextOfLatestToast());
		// The server now holds the key as active with its admin type.
		assertEquals("active admin", serverKey("SLOCK812", b));
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		// The local database stores the key as active and keeps the name chosen before accepting.
		assertEquals("active|后门", db.retrieveKeyStatus("SLOCK812", b) + "|" + db.retrieveDeviceName("SLOCK812"));
		db.close();
	}

	@Test
	public void rejectPendingKey() throws Exception {
		String b = "13800000813";
		Activity pending = pendingKeyFromMainScreen("SLOCK813", b);

		pending.findViewById(R.id.bt_reject_device).performClick();
		// Rejecting asks for confirmation first; only the positive button sends the rejection.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForNextScreen(pending);
		assertEquals("钥匙拒绝成功", ShadowToast.getTextOfLatestToast());
		// A rejected key no longer exists on the server.
		assertEquals("none", serverKey("SLOCK813", b));
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		// Rejecting also removes the device from the local database.
		assertFalse(db.deviceExist("SLOCK813"));
		db.close();
	}

	/** Back from the PIN, the screen still knows the key's type and sender. */
	@Test
	public void pinReentryKeepsKeyType() throws Exception {
		// The stored passcode makes the screen ask for the PIN on resume.
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
				.putString("passcode", "1234").commit();
		// The extras are built by hand, so the test does not depend on the main screen.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ManagePendingKeyActivity.class);
		in.putExtra("BLE_DEVICE_NAME", "前门").putExtra("BLE_DEVICE_ID", "SLOCK814")
				.putExtra("BLE_DEVICE_TYPE", "admin").putExtra("BLE_DEVICE_FROM", A);
		// The pause and resume start the PIN screen. afterPin enters it and builds the screen it
		// leads back to from that screen's intent.
		Activity paused = Robolectric.buildActivity(ManagePendingKeyActivity.class, in).setup().pause().resume().get();
		Activity rebuilt = afterPin(paused);
		// The rebuilt screen must show the same type and sender, so they have to travel through
		// the PIN screen's intents.
		assertEquals("管理员钥匙|来自:" + A, text(rebuilt, R.id.tv_received_key_type) + "|" + text(rebuilt, R.id.tv_received_key_from));
	}

	/** A sends b an admin key on a new device; b signs in and taps that device's row. */
	private Activity pendingKeyFromMainScreen(String device, String b) throws Exception {
		registerAccount(b, PW, "乙");
		// The setup_device arguments after the device name are the same literals the other tests
		// pass.
		RestClient.connect_setup_device(server.url() + "setup_device", A, PW, device, "前门", "80", "k", "3", "1,2", "0101");
		RestClient.connect_send_key(server.url() + "send_key", A, PW, device, "admin", b);
		Activity main = Robolectric.buildActivity(DeviceManageActivity.class, signIn(b, PW)).setup().get();
		// b has only the pending key, so it is row 0.
		shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(0);
		return next(main);
	}
}
