/*
 * Tests the users list at main menu position 1. A key sent to a second account through RestClient
 * appears after the sync, and tapping that row opens ClientDeviceManageActivity for the account. A
 * sync that got a Wi-Fi sign-in page instead of the server shows 连接异常, and the next sync still
 * saves. MainScreenTest.behindSignInPage switches that condition on and off.
 */
package com.example.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.manage.ClientDeviceManageActivity;
import com.example.manage.DeviceManageActivity;
import com.example.manage.MainScreenTest;
import com.example.webclient.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsersListTest extends ServerTestBase {

	@Test
	public void usersListOpensAUsersKeys() {
		registerAccount("13800000541", "abcd1234", "房东");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000541", "abcd1234", "Slock0541", "大门", "80", "k1", "3", "0,0", "0101");
		registerAccount("13800000542", "abcd1234", "房客");
		DeviceManageActivity main = MainScreenTest.mainScreen("13800000541", "abcd1234");
		// a key sent from another phone reaches the list through the sync
		RestClient.connect_send_key(server.url() + "send_key", "13800000541", "abcd1234", "Slock0541", "anytime", "13800000542");
		MainScreenTest.click((ListView) main.findViewById(R.id.activity_device_manage_listview), 1);
		shadowOf(main.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Two rows are expected; row 1 shows the guest by nickname.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("房客", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		MainScreenTest.click(list, 1);
		Intent client = shadowOf(main).getNextStartedActivity();
		assertEquals(ClientDeviceManageActivity.class.getName(), client.getComponent().getClassName());
		// CLIENT_EMAIL carries the guest's username.
		assertEquals("13800000542", client.getStringExtra("CLIENT_EMAIL"));
	}

	/** A users-list sync that met a Wi-Fi sign-in page instead of the server does not stop the next one from saving. */
	@Test
	public void usersListSavesAfterAFailedSync() throws Exception {
		registerAccount("13800000543", "abcd1234", "房东");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000543", "abcd1234", "Slock0543", "大门", "80", "k1", "3", "0,0", "0101");
		registerAccount("13800000544", "abcd1234", "房客");
		// The count is taken before sign-in, so the wait below detects the main screen's own sync
		// by a rise in it, not by lines from earlier tests on the shared server.
		long updates = server.logLines().stream().filter(l -> l.contains("update_device_battery")).count();
		DeviceManageActivity main = MainScreenTest.mainScreen("13800000543", "abcd1234");
		ListView menu = (ListView) main.findViewById(R.id.activity_device_manage_listview);
		// the main screen's own sync is done once it sends the battery level
		waitFor(() -> server.logLines().stream().filter(l -> l.contains("update_device_battery")).count() > updates);
		MainScreenTest.behindSignInPage(true);
		try {
			MainScreenTest.click(menu, 1);
			waitFor(() -> "连接异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Reset in finally, so a failed wait does not leave later tests behind the sign-in
			// page.
			MainScreenTest.behindSignInPage(false);
		}
		// The key is sent only after the failed sync, so the second list can only come from a new,
		// successful sync.
		RestClient.connect_send_key(server.url() + "send_key", "13800000543", "abcd1234", "Slock0543", "anytime", "13800000544");
		MainScreenTest.click(menu, 1);
		shadowOf(main.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// The adapter check allows for a list that has no adapter yet after the failed sync.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("房客", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
	}
}
