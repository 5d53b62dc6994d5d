/*
 * The main screen opens the sliding menu and one content fragment, chosen by the FRAGMENT_NAME
 * extra or by a menu tap. Menu rows 2, 3 and 7 start other screens and finish this one, passing
 * the current fragment name so that the next main screen can reopen it. onCreate also starts
 * SyncService, and it starts ConnectionService and CheckLocationService when the "unlock_auto"
 * preference is "1". It may show a warning toast or a share prompt, depending on the extras.
 * onPause and onResume use alive_flag and the "visibility" preference to decide whether
 * PinEntryView must be passed before the screen is used again.
 */
package com.example.manage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ble.PairingActivity;
import com.example.fragment.FragmentDeviceManage;
import com.example.fragment.FragmentHelp;
import com.example.fragment.FragmentHistory;
import com.example.fragment.FragmentUserManage;
import com.example.fragment.FragmentUserSetting;
import com.example.install.PhotoFilterActivity;
import com.example.layout.MainLayout;
import com.example.security.PinEntryView;
import com.example.services.CheckLocationService;
import com.example.services.ConnectionService;
import com.example.services.SyncService;
import com.example.util.BaseActivity;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Main screen: the sliding menu (child 0 of MainLayout) and the fragment shown in the content
 * (child 1). Menu rows follow the icon order of SlidingMenuAdapter.
 */
public class DeviceManageActivity extends FragmentActivity {

	/**
	 * Intent extra keys. FRAGMENT_NAME holds one of the FRAGMENTS names, and WARNING and
	 * WECHAT_SHARE are compared with fixed strings in onCreate.
	 */
	public final static String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public final static String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public final static String EXTRAS_WARNING = "WARNING";
	public final static String EXTRAS_WECHAT_SHARE = "WECHAT_SHARE";

	// Fragment shown by each menu row; null rows open a screen instead.
	private final static String[] FRAGMENTS = { "FragmentDeviceManage", "FragmentUserManage", null, null,
			"FragmentHistory", "FragmentUserSetting", "FragmentHelp", null };

	private MainLayout mainLayout;
	private ListView listView;
	private TextView tv_title;
	private String[] menu_items;
	private String fragment_name;
	private OnekeyShare oks;
	/**
	 * This flag is true from onCreate until the first onPause, so an activity that has just been
	 * created never asks for the PIN on its first resume.
	 */
	private boolean alive_flag;

	public MainLayout getMainLayout() {
		return mainLayout;
	}

	public OnekeyShare getOks() {
		return oks;
	}

	public void initOnekeyShare() {
		oks = new OnekeyShare();
		// This default text is replaced before the share dialog is shown when the key-sent prompt
		// is accepted.
		oks.setText(getString(R.string.app_name) + "：手机就是门钥匙，还能把钥匙发给家人朋友。");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = (MainLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
		setContentView(mainLayout);
		getActionBar().hide();
		mainLayout.setActivity(this);
		alive_flag = true;
		// startService on a service that is already running delivers a new start request to it and
		// does not create a second instance.
		startService(new Intent(this, SyncService.class)); // the periodic background sync

		tv_title = (TextView) findViewById(R.id.activity_device_manage_title);
		findViewById(R.id.activity_device_manage_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainLayout.toggleMenu();
			}
		});

		menu_items = getResources().getStringArray(R.array.menu_array);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (String item : menu_items) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("item", item);
			data.add(row);
		}
		listView = (ListView) findViewById(R.id.activity_device_manage_listview);
		listView.setAdapter(new SlidingMenuAdapter(this, data, R.layout.drawer_list_item,
				new String[] { "item" }, new int[] { R.id.tv_item }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClicked(position);
			}
		});

		Intent intent = getIntent();
		String name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		// For example, "FragmentHistory" gives 4. A missing extra gives 0, and an unknown name
		// gives -1, which the next line turns into 0, the device list.
		int position = name == null ? 0 : Arrays.asList(FRAGMENTS).indexOf(name);
		showFragment(position < 0 ? 0 : position);

		if ("not_paired".equals(intent.getStringExtra(EXTRAS_WARNING))) {
			Toast.makeText(this, "设备未配对，请重新添加设备", Toast.LENGTH_LONG).show();
		}
		if ("true".equals(intent.getStringExtra(EXTRAS_WECHAT_SHARE))) {
			final String contact = getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("receiver_contact", "");
			new AlertDialog.Builder(this, R.style.PDTheme)
			.setTitle("钥匙已发送")
			.setMessage("是否通知接收人 " + contact + "？")
			.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					initOnekeyShare();
					oks.setText("我给你（" + contact + "）发送了一把门锁钥匙，请登录" + getString(R.string.app_name) + "接收。");
					oks.show(DeviceManageActivity.this);
				}
			}).setNegativeButton(R.string.negative, null).show();
		}
		// Auto-unlock on: the unlock service runs, and the location check switches it by distance.
		if (getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("unlock_auto", "").equals("1")) {
			startService(new Intent(this, ConnectionService.class));
			startService(new Intent(this, CheckLocationService.class));
		}
	}

	private void onMenuItemClicked(int position) {
		Log.i("DeviceManageActivity", "Menu item: " + position);
		Intent intent = null;
		// These positions are the null entries of FRAGMENTS; the two lists must change together.
		if (position == 2) {
			intent = new Intent(this, PairingActivity.class);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, getLocalClassName());
		} else if (position == 3) {
			intent = new Intent(this, SendKeyActivity.class);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, "com.example.manage.DeviceManageActivity");
		} else if (position == 7) {
			intent = new Intent(this, PhotoFilterActivity.class);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, getLocalClassName());
		}
		if (intent != null) {
			// Those screens come back by starting a new main screen, so this one goes.
			intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
			startActivity(intent);
			finish();
		} else {
			showFragment(position);
		}
	}

	/**
	 * Position indexes both FRAGMENTS and menu_items, so it must stay inside 0 to 7. Rows that
	 * have no case of their own fall to the device list.
	 */
	private void showFragment(int position) {
		Fragment fragment;
		switch (position) {
			case 1:
				fragment = new FragmentUserManage();
				break;
			case 4:
				fragment = new FragmentHistory();
				break;
			case 5:
				fragment = new FragmentUserSetting();
				break;
			case 6:
				fragment = new FragmentHelp();
				break;
			default:
				fragment = new FragmentDeviceManage();
				break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.activity_device_manage_fragment, fragment).commit();
		// MainLayout keeps a reference to the current fragment.
		mainLayout.setFragment(fragment);
		fragment_name = FRAGMENTS[position];
		tv_title.setText(menu_items[position]);
		// The menu is closed after a choice, so the chosen content is visible.
		if (mainLayout.isMenuShown()) {
			mainLayout.toggleMenu();
		}
	}

	// android:onClick of tv_update_passcode in user_setting
	public void onUpdatePasscodeClicked(View v) {
		Intent intent = new Intent(this, PinEntryView.class);
		intent.putExtra("SECURITY_ACTION", "updatePasscode");
		intent.putExtra(EXTRAS_ACTIVITY_FROM, getLocalClassName());
		intent.putExtra(EXTRAS_FRAGMENT_NAME, "FragmentUserSetting");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();
		// This is written on every pause, so onResume can tell that the screen went into the
		// background.
		editor.putString("visibility", "false");
		editor.commit();
		alive_flag = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the background: ask for the PIN if one is set.
		SharedPreferences prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// The PIN is asked for only when all three hold: this activity was paused, "visibility" is
		// "false", and a passcode is stored.
		if (!alive_flag && prefs.getString("visibility", "").equals("false")
				&& !prefs.getString("passcode", "").equals("")) {
			Intent intent = new Intent(this, PinEntryView.class);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, getLocalClassName());
			intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
			intent.putExtra("SECURITY_ACTION", "entry");
			startActivity(intent);
			// This screen finishes; PinEntryView starts a new one with the same fragment name
			// after a correct entry.
			finish();
		} else {
			BaseActivity.showLogoutPrompt(this);
		}
	}
}
