/*
 * Sends one device's battery value to the update_device_battery endpoint on a worker thread and
 * only logs the outcome. The reply is read from RestClient.feed. A status of 1 logs success, and
 * any other value, including the -1 left when the reply does not parse, logs failure.
 */
package com.example.tasks;

import android.util.Log;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceBatteryTask implements Runnable {

	private String username;
	private String password;
	private String device_id;
	private String device_battery;

	public UpdateDeviceBatteryTask(String username, String password, String device_id, String device_battery) {
		this.username = username;
		this.password = password;
		this.device_id = device_id;
		this.device_battery = device_battery;
	}

	@Override
	public void run() {

		Log.i("UpdateLocationTask", "run()");
		// Stays -1 unless the reply parses and has an integer status.
		int result_in_db = -1;

		try {
			RestClient.connect_update_device_battery(URL_UTIL.serverUrl() + "update_device_battery", username, password, device_id,
					device_battery);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());

		}
		String result = RestClient.feed;

		if (result != null) {
			Log.i("PostExecute: ", result);

			try {
				JSONObject resultInJSON = new JSONObject(result);
				result_in_db = resultInJSON.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (result_in_db == 1) {
				Log.i("UpdateDeviceBatteryTask", "电量更新成功");

			} else {
				Log.i("UpdateDeviceBatteryTask", "电量更新失败");

			}

			// Keeps the thread alive one more second; nothing runs after it.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			// show exception
			Log.i("UpdateDeviceBatteryTask", "连接异常");
		}
	}

}
