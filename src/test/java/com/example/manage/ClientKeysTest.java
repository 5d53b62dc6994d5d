/*
 * Tests of the screen where the owner of some devices sees the keys one other user holds on them,
 * and can revoke those keys. clientScreen builds that state: a sets up two devices and sends b an
 * anytime key for each. b accepts the first only after a's main screen is built, so the client
 * screen's own sync must pick up the change. The test then opens b through menu position 1 and row
 * 1 of the users list. rows() reads each adapter item as a map and renders it as "address name
 * type", and the tests compare those strings with the server's mappings read through serverKey.
 * The last test routes requests to a Wi-Fi sign-in page for one sync and checks that the next sync
 * still saves.
 */
package com.example.manage;

import static com.example.manage.SendKeyTest.next;
import static com.example.manage.SendKeyTest.serverKey;
import static com.example.manage.SendKeyTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.example.ServerTestBase;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientKeysTest extends ServerTestBase {

	/**
	 * One password serves both accounts in every test here.
	 */
	static final String PW = "secret8";

	@Before
	public void setUp() {
		// Bluetooth is reported as enabled before each test.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** The sync shows the key the user accepted after I signed in. */
	@Test
	public void listUsersKeys() throws Exception {
		ListActivity client = clientScreen("13800000821", "13800000822", "SLOCK821", "SLOCK822");
		assertEquals("乙 的设备", text(client, R.id.client_device_title));
		// The key still waiting to be accepted is listed first, above the one b accepted.
		assertEquals("[SLOCK822 前门 等待接收, SLOCK821 前门 普通]", rows(client.getListView()).toString());
	}

	@Test
	public void revokeUsersKey() throws Exception {
		ListActivity client = clientScreen("13800000823", "13800000824", "SLOCK823", "SLOCK824");

		// Row 0 is the not-yet-accepted key (SLOCK824, by the order checked in the other test);
		// its delete icon asks for confirmation first.
		client.getListView().getChildAt(0).findViewById(R.id.iv_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "钥匙删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// serverKey returning "none" means the server removed the mapping, not just hid it.
		assertEquals("none", serverKey("SLOCK824", "13800000824"));
		assertEquals("[SLOCK823 前门 普通]", rows(client.getListView()).toString());
	}

	/** Revoking a key on a device deleted meanwhile lists the user's other keys, each row opening its own device. */
	@Test
	public void revokeKeyOnDeletedDevice() throws Exception {
		ListActivity client = clientScreen("13800000825", "13800000826", "SLOCK825", "SLOCK826");
		// The owner deletes the second device straight on the server, so the open screen still
		// lists a key whose device no longer exists.
		RestClient.connect_delete_device(server.url() + "delete_device", "13800000825", PW, "SLOCK826");

		client.getListView().getChildAt(0).findViewById(R.id.iv_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This toast differs from the normal deletion toast; it tells the user the key was already
		// gone.
		waitFor(() -> "钥匙已删除".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = client.getListView();
		assertEquals(1, list.getCount());
		// The single remaining row must open SLOCK825. This shows the rows and their device ids
		// were rebuilt together after the refresh.
		shadowOf(list).performItemClick(0);
		assertEquals("SLOCK825", shadowOf(client).getNextStartedActivity().getStringExtra("BLE_DEVICE_ID"));
	}

	/** A sync that met a Wi-Fi sign-in page instead of the server does not stop the next one from saving. */
	@Test
	public void keysSaveAfterAFailedSync() throws Exception {
		clientScreen("13800000827", "13800000828", "SLOCK827", "SLOCK828");
		// The controller is only built here, not set up, so the screen's first sync runs inside
		// the try block while requests reach the sign-in page.
		ActivityController<ClientDeviceManageActivity> screen = Robolectric.buildActivity(ClientDeviceManageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClientDeviceManageActivity.class).putExtra("CLIENT_EMAIL", "13800000828"));
		// server.url is a system property and lasts for the whole JVM. The finally block restores
		// it even if the wait fails, so later tests reach the real server again.
		MainScreenTest.behindSignInPage(true);
		try {
			screen.setup();
			waitFor(() -> "连接异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			MainScreenTest.behindSignInPage(false);
		}
		// b accepts the second key only after the failed sync, so it can show as accepted only if
		// a later sync saves.
		RestClient.connect_receive_key(server.url() + "receive_key", "13800000828", PW, "SLOCK828", "");
		// Pausing and resuming runs the screen's sync again.
		screen.pause().resume();
		waitFor(() -> rows(screen.get().getListView()).contains("SLOCK828 前门 普通"));
	}

	/**
	 * a shares two devices with b (anytime keys); b accepts the first after a signs in. a opens b
	 * from the users list; returns that screen once its sync shows the accepted key.
	 */
	private ListActivity clientScreen(String a, String b, String first, String second) throws Exception {
		registerAccount(a, PW, "甲");
		registerAccount(b, PW, "乙");
		for (String device : new String[] { first, second }) {
			// The extra setup_device arguments are the same literals every test passes; only the
			// device id and name vary.
			RestClient.connect_setup_device(server.url() + "setup_device", a, PW, device, "前门", "80", "k", "3", "1,2", "0101");
			RestClient.connect_send_key(server.url() + "send_key", a, PW, device, "anytime", b);
		}
		// a's main screen is built before b accepts anything. The accepted key can then appear
		// only through the client screen's own sync.
		Activity main = Robolectric.buildActivity(DeviceManageActivity.class, signIn(a, PW)).setup().get();
		RestClient.connect_receive_key(server.url() + "receive_key", b, PW, first, "");
		// Menu position 1 opens the users fragment.
		shadowOf((ListView) main.findViewById(R.id.activity_device_manage_listview)).performItemClick(1);
		// Idling the main looper lets the fragment change commit, so the users list exists before
		// it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView users = (ListView) main.findViewById(R.id.listview);
		// Row 1 of the users list is expected to be b.
		shadowOf(users).performItemClick(1);
		ListActivity client = (ListActivity) next(main);
		// The screen is returned only once the first key shows as accepted, which proves its sync
		// has finished.
		waitFor(() -> rows(client.getListView()).contains(first + " 前门 普通"));
		return client;
	}

	/** "device name type" of each row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each adapter item is a map, and the cast fails if the adapter ever holds another
			// item type.
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			rows.add(row.get("address") + " " + row.get("name") + " " + row.get("type"));
		}
		return rows;
	}
}
