/*
 * Gives list-based screens the same crash handler and logout prompt as BaseActivity. The resume
 * check is written inline instead of calling BaseActivity.showLogoutPrompt, and it uses the same
 * preference keys, clearing steps and navigation.
 */
package com.example.util;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.example.db.DatabaseImp;
import com.evvoro.main.LoginActivity;
import com.evvoro.main.R;
import com.xiaomi.mipush.sdk.MiPushClient;

public class BaseListActivity extends ListActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");
		// The handler applies to the whole process, so the most recently created screen sets the
		// stored credentials it holds.
		Thread.setDefaultUncaughtExceptionHandler(
				new DefaultExceptionHandler(
						getApplicationContext(),
						username,
						password));
	}

	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String logout = sharedPref.getString("logout", "");
		// Any value other than "true", including the "" default for a missing key, skips the
		// prompt.
		if (logout.equals("true")) {
			// 弹出登录提示
			final AlertDialog ad = new AlertDialog.Builder(this, R.style.PDTheme)
					.setTitle("警告")
					.setMessage("您的账户已在另外一台手机上登录，确认登出")
					.setIcon(R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							// Clearing removes the logout flag too, which stops the prompt from
							// returning on later resumes.
							editor.clear();
							editor.commit();
							DatabaseImp db = new DatabaseImp(BaseListActivity.this);
							db.open();
							db.clearRecord();
							db.close();
							// Uses the username captured before the clear, since the preferences
							// no longer hold it.
							MiPushClient.unsetUserAccount(getApplicationContext(), username, "");
							Intent intent = new Intent(BaseListActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					})
					.setCancelable(false)
					.show();
			// 改变提示框的标题分隔线颜色
			int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = ad.findViewById(dividerId);
			// Recolors only when the title divider exists in the dialog's view tree.
			if (divider != null)
				divider.setBackgroundColor(getResources().getColor(R.color.theme));
		}
	}
}
