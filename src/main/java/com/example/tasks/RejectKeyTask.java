/*
 * Asks the server to delete the user's own key for one device and mirrors a successful or
 * already-completed deletion in the local database. doInBackground posts the credentials and
 * device id to delete_self_key. onPostExecute reads the status, removes the local device and
 * mapping on "1" or "3", shows a toast with the outcome, and returns to device management whenever
 * any reply came back.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class RejectKeyTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String device_id;
	private String username;
	private String password;
	private ProgressDialog pd;

	public RejectKeyTask(Activity activity, String username, String password, String device_id, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.device_id = device_id;
		this.username = username;
		this.password = password;
		this.pd = pd;		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created here with the activity as context; the constructor's dialog argument is
		// replaced, and this instance is the one dismissed later.
		pd = new ProgressDialog(activity, R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(false);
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
			// username is passed both as the login name and as the final argument.
			RestClient.connect_delete_key(URL_UTIL.serverUrl()+"delete_self_key", username, password, device_id, username);
			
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
			String code = "";
			try {
				JSONObject json = new JSONObject(result);
				// code stays empty on a missing status or a non-JSON reply, which falls through to
				// the failure toast.
				code = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SharedPreferences sharedPref = activity.getSharedPreferences(
					"mypref", Context.MODE_PRIVATE);
			// Local rows are matched by the username saved in prefs at registration, or by an
			// empty string if none was stored.
			String client_email = sharedPref.getString("username", "");
			
			DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
			db.open();
			
			String message_pos = "钥匙拒绝成功";
			String message_neg = "钥匙拒绝失败";
			// Status "3" means the server no longer has the device, so the local copy is removed
			// just as on success.
			if (code.equals("1")){
				Log.e("Send Key", "Result: "+code);
				// delete the device and mapping from local DataBase				
				db.deleteClientWithDevice(device_id, client_email);
				Toast.makeText(activity, message_pos, Toast.LENGTH_SHORT).show();
			} else if (code.equals("3")) {
				// if the device is already removed from the server
				// delete the device and mapping from local DataBase				
				db.deleteClientWithDevice(device_id, client_email);
				Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, message_neg, Toast.LENGTH_SHORT).show();
			}
			// The database closes on every status, and device management is reopened even when the
			// rejection failed.
			db.close();
			Intent intent = new Intent(activity, DeviceManageActivity.class);
			activity.startActivity(intent);
			activity.finish();
		} else {
			// With no reply, nothing is deleted and the current screen stays open.
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		if (pd != null)
			pd.dismiss();
	}
}
