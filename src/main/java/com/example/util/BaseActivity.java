/*
 * Base for screens that install a crash handler built from the stored login when created, and
 * check a stored logout flag each time they resume. The check lives in the static showLogoutPrompt
 * so screens with other base classes can run the same prompt. When the flag is "true", a dialog
 * that cannot be cancelled makes the user confirm. It then clears the preferences, the local
 * records and the push account before opening the login screen.
 */
package com.example.util;

import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * 主目录Activity的父类，用于显示弹出提示框和注销功能
 */
public class BaseActivity extends Activity{
	
	/**
	 * Credentials come from the "mypref" preferences and are empty strings when none are stored.
	 * The default handler is process-wide, so each new activity replaces it with one holding the
	 * current values.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");
		Thread.setDefaultUncaughtExceptionHandler(
				new DefaultExceptionHandler(
						getApplicationContext(),
						username,
						password));
	}
		
	protected void onResume() {
		super.onResume();  
		// Running the check on every resume catches a flag set while the screen was in the
		// background.
		showLogoutPrompt(this);
	}

	/** The logout check and prompt, also run by the main screen, which is no BaseActivity. */
	public static void showLogoutPrompt(final Activity activity) {
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String logout = sharedPref.getString("logout", "");
		// Only the exact string "true" triggers the prompt. A missing key reads as "" and shows
		// nothing.
		if (logout.equals("true")) {
			// 弹出登录提示
            final AlertDialog ad = new AlertDialog.Builder(activity, R.style.PDTheme)
                    .setTitle("警告")  
                    .setMessage("您的账户已在另外一台手机上登录，确认登出")  
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                    		SharedPreferences.Editor editor = sharedPref.edit();
                    		// Clearing all preferences also removes the logout flag, so the prompt
                    		// does not reappear on the next resume. commit writes synchronously,
                    		// before the login screen starts.
                    		editor.clear();
                    		editor.commit();
                    		DatabaseImp db = new DatabaseImp(activity);
                    		db.open();
                    		db.clearRecord();
                    		db.close();
                    		// username was read before the preferences were cleared, so the stored
                    		// account name is still available here.
                    		MiPushClient.unsetUserAccount(activity.getApplicationContext(), username, "");
                    		Intent intent = new Intent(activity, LoginActivity.class);
                    		activity.startActivity(intent);
                    		// Finishing closes the logged-out screen so Back cannot return to it.
                    		activity.finish();
                        }  
                    })
                    .setCancelable(false)
                    .show();
			// 改变提示框的标题分隔线颜色
			int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = ad.findViewById(dividerId);
			// The divider id may not resolve under this theme. The null check leaves the dialog as
			// it is in that case.
			if (divider != null)
				divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));	
		}
	}
}
