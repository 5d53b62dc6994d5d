/*
 * Submits a new password with the SMS code for an account and, if the server accepts it, updates
 * the saved password and sends the user back to login. onPreExecute shows a cancelable dialog, and
 * doInBackground posts username, password and code to reset_password. onPostExecute branches on
 * the numeric status before dismissing the dialog.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.LoginActivity;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String username;
	private String password;
	private String code;
	private View v;
	private ProgressDialog pd;
	public ResetPasswordTask(Activity activity, String username, String password, String code, View v, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.code = code;
		this.v = v;
		this.pd = pd;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
		pd.setTitle("正在更新密码...");
		pd.setMessage("请稍候.");
		pd.setCancelable(true);
		pd.setIndeterminate(true);
        pd.show();
        
        int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
	}
	
	@Override
	protected String doInBackground(String... url) {
		try {
			RestClient.connect_reset_password(URL_UTIL.serverUrl()+"reset_password", username, password, code);
				
		} catch (Exception ex) {
			Log.i("doInBackground: ", ex.toString());
		}
		return RestClient.feedAfterDelay();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			// Shadows the String field holding the verification code; -1 remains if status is
			// missing or not a number, which leads to the reset-failed toast, while getInt accepts
			// both 1 and "1".
			int code = -1;
			try {
				JSONObject json = new JSONObject(result);
				code = json.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (code == 1){
				// if reset password is successful, modify the password in shared preference
				SharedPreferences sharedPref = activity.getSharedPreferences(
						"mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Only the password key changes; uuid, username and nickname saved at registration
				// stay as they were.
				editor.putString("password", password);
				editor.commit();
				Toast.makeText(activity, "密码重置成功", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(code==2){
				// Status 2 means the verification code was wrong; the screen stays open so it can
				// be entered again.
				Toast.makeText(activity, "手机验证码错误", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "密码重置失败", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		if (pd != null)
			pd.dismiss();
	}
}
