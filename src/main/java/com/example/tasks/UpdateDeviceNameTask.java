/*
 * Renames a device on the server through the update_devicename endpoint. On success it mirrors the
 * new name in the local database and in three on-screen views. As an AsyncTask, the request runs
 * in doInBackground and the reply is handled in onPostExecute on the UI thread, so views and
 * toasts are touched directly. Status 1 means renamed, 3 means the device was deleted, and
 * anything else shows a failure toast.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceNameTask extends AsyncTask<String, Void, String> {

	private Activity activity;
	private String username;
	private String password;
	private String device_id;
	private String device_name;
	private TextView deviceNameView;
	private View tabIndicator;
	private TextView device_main_title;

	public UpdateDeviceNameTask(Activity activity, String username, String password, String device_id,
			String device_name, TextView deviceNameView, View tabIndicator, TextView device_main_title) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.device_id = device_id;
		this.device_name = device_name;
		this.deviceNameView = deviceNameView;
		this.tabIndicator = tabIndicator;
		this.device_main_title = device_main_title;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... url) {

		try {
			RestClient.connect_device_name(URL_UTIL.serverUrl() + "update_devicename", username, password, device_id,
					device_name);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
		// The reply comes from RestClient.feedAfterDelay rather than from the feed field that the
		// Runnable tasks read.
		return RestClient.feedAfterDelay();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);

			// Stays -1 if the reply is not JSON or has no integer status, which leads to the
			// failure toast.
			int result_in_db = -1;

			try {
				JSONObject resultInJSON = new JSONObject(result);
				result_in_db = resultInJSON.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (result_in_db == 1) {
				DatabaseImp db = new DatabaseImp(activity);
				db.open();
				db.setDeviceName(device_id, device_name);
				db.close();
				// tabIndicator is searched for its R.id.title child, so it must be the tab view
				// that holds that title.
				TextView title = (TextView) tabIndicator.findViewById(R.id.title);
				title.setText(device_name);
				deviceNameView.setText(device_name);
				device_main_title.setText(device_name);
				Toast.makeText(activity, "设备名更新成功", Toast.LENGTH_SHORT).show();

			} else if (result_in_db == 3) {
				Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
				// remove the relationship between the user and the device
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				// Only the link between this username and the device is removed. The user is then
				// sent to the device management screen and this activity is finished.
				db.deleteClientWithDevice(device_id, username);
				db.close();
				Intent j = new Intent(activity, DeviceManageActivity.class);
				activity.startActivity(j);
				activity.finish();
			} else {

				Toast.makeText(activity, "设备名更新失败", Toast.LENGTH_SHORT).show();

			}

		} else {
			// show exception
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
	}

}
