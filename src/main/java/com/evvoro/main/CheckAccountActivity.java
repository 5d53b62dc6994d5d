package com.evvoro.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.example.manage.DeviceManageActivity;
import com.example.security.PinEntryView;

/**
 * 通知栏通知的入口：与SplashActivity一样按保存的账户转到密码锁、设备列表或登录界面，不显示界面
 */
public class CheckAccountActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");
		Intent intent;
		if (!username.equals("") && !password.equals("")) {
			if (!sharedPref.getString("passcode", "").equals("")) {
				intent = new Intent(this, PinEntryView.class);
				intent.putExtra("SECURITY_ACTION", "entry");
			} else {
				intent = new Intent(this, DeviceManageActivity.class);
			}
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
