package com.example.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.ble.PairingActivity;
import com.example.install.PhotoFilterActivity;
import com.example.setting.DeviceMainActivity;
import com.example.webclient.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

	public static DeviceManageActivity mainScreen(String user, String pw) {
		return Robolectric.buildActivity(DeviceManageActivity.class, signIn(user, pw)).setup().get();
	}

	public static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_device_name)).getText() + " "
				+ ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_device_type)).getText();
	}

	@Test
	public void deviceListSyncsAndOpensDevices() {
		registerAccount("13800000501", "abcd1234", "主人");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000501", "abcd1234", "Slock0501", "前门", "80", "k1", "3", "0,0", "0101");
		registerAccount("13800000502", "abcd1234", "朋友");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000502", "abcd1234", "Slock0502", "后门", "70", "k2", "3", "0,0", "0101");
		DeviceManageActivity main = mainScreen("13800000501", "abcd1234");
		assertEquals("我的钥匙", ((TextView) main.findViewById(R.id.activity_device_manage_title)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.listview);
		assertEquals("前门 管理员", row(list, 0));
		// after the menu was opened and closed, row 0 still opens the first device
		main.findViewById(R.id.activity_device_manage_button_menu).performClick();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.getMainLayout().toggleMenu();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(list, 0);
		Intent device = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceMainActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("Slock0501", device.getStringExtra("BLE_DEVICE_ID"));

		// a key arrives on the server; showing the list again syncs it
		RestClient.connect_send_key(server.url() + "send_key", "13800000502", "abcd1234", "Slock0502", "anytime", "13800000501");
		click((ListView) main.findViewById(R.id.activity_device_manage_listview), 0);
		shadowOf(main.getMainLooper()).idle();
		ListView shown = list = (ListView) main.findViewById(R.id.listview);
		waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
		assertEquals("后门 等待接收", row(list, 0));
		assertEquals("前门 管理员", row(list, 1));
		waitFor(() -> server.logLines().stream().filter(l -> l.contains("update_device_battery -> status 1")).count() >= 2);
		click(list, 0);
		Intent pending = shadowOf(main).getNextStartedActivity();
		assertEquals(ManagePendingKeyActivity.class.getName(), pending.getComponent().getClassName());
		assertEquals("13800000502", pending.getStringExtra("BLE_DEVICE_FROM"));
	}

	@Test
	public void menuOpensEveryItem() {
		registerAccount("13800000511", "abcd1234", "菜单");
		DeviceManageActivity main = mainScreen("13800000511", "abcd1234");
		ListView menu = (ListView) main.findViewById(R.id.activity_device_manage_listview);
		String[] fragments = { "FragmentDeviceManage", "FragmentUserManage", null, null, "FragmentHistory", "FragmentUserSetting", "FragmentHelp", null };
		String[] screens = { null, null, PairingActivity.class.getName(), SendKeyActivity.class.getName(), null, null, null, PhotoFilterActivity.class.getName() };
		String current = "FragmentDeviceManage";
		for (int i = 0; i < 8; i++) {
			if (!main.getMainLayout().isMenuShown()) {
				main.findViewById(R.id.activity_device_manage_button_menu).performClick();
				shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			assertTrue(main.getMainLayout().isMenuShown());
			click(menu, i);
			shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (fragments[i] != null) {
				current = fragments[i];
				assertEquals(current, main.getMainLayout().getFragment().getClass().getSimpleName());
				assertEquals(main.getResources().getStringArray(R.array.menu_array)[i],
						((TextView) main.findViewById(R.id.activity_device_manage_title)).getText().toString());
				assertTrue(!main.getMainLayout().isMenuShown());
			} else {
				Intent screen = shadowOf(main).getNextStartedActivity();
				assertEquals(screens[i], screen.getComponent().getClassName());
				assertEquals(current, screen.getStringExtra("FRAGMENT_NAME"));
				assertTrue(main.isFinishing());
			}
		}
	}

	@Test
	public void mainScreenWarnsAndOffersToNotifyReceiver() {
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0).edit().putString("receiver_contact", "13800000599").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class);
		intent.putExtra("WARNING", "not_paired");
		intent.putExtra("WECHAT_SHARE", "true");
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class, intent).setup().get();
		assertTrue(ShadowToast.showedToast("设备未配对，请重新添加设备"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("13800000599"));
	}
}
