/*
 * Deletes a device from the user's settings on the server and updates the local database to match.
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground reads the
 * signed-in email from the "mypref" preferences and looks up the key type locally, then calls
 * either the device-delete or the self-key-delete endpoint. onPostExecute reads the "status" field
 * of the JSON reply; codes 1 and 3 remove the local client-device record, and only 1 navigates
 * away.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
public class DeleteDeviceInSettingTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String device_id;
	private String username;
	private String password;
	private ProgressDialog pd;

	public DeleteDeviceInSettingTask(Activity activity, String username,
			String password, String device_id, ProgressDialog pd) {
		this.activity = activity;
		this.device_id = device_id;
		this.username = username;
		this.password = password;
		this.pd = pd;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog passed to the constructor is replaced here, so the one dismissed in
		// onPostExecute is always this instance.
		pd = new ProgressDialog(activity, R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		// Finds the platform title divider by resource name; the lookup can yield no view, so it
		// is tinted only when found.
		int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = pd.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
	}

	@Override
	protected String doInBackground(String... url) {
		String client_email = activity.getSharedPreferences("mypref",
				Activity.MODE_PRIVATE).getString("username", "");
		DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
		db.open();
		String status = db.retrieveKeyStatus(device_id, client_email);
		Log.e("Test status", "Status: " + status);
		String type = db.retrieveKeyType(client_email, device_id);
		db.close();
		// Only an "admin" key deletes the whole device; any other type removes just the caller's
		// own key, passing username both as the account and as the key owner.
		if (type.equals("admin")) {
			try {
				RestClient.connect_delete_device(
						URL_UTIL.serverUrl() + "delete_device", username,
						password, device_id);

			} catch (Exception e) {
				Log.i("doInBackground: ", e.toString());
			}
		} else {
			try {
				RestClient.connect_delete_key(URL_UTIL.serverUrl()
						+ "delete_self_key", username, password, device_id,
						username);

			} catch (Exception e) {
				Log.i("doInBackground: ", e.toString());
			}
		}
		// Request exceptions are only logged, so the returned string comes from
		// RestClient.feedAfterDelay whether or not the call threw.
		return RestClient.feedAfterDelay();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			// If the reply lacks "status", code stays empty and falls through to the failure
			// toast.
			String code = "";
			try {
				JSONObject object = new JSONObject(result);
				code = object.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String client_email = activity.getSharedPreferences("mypref",
					Activity.MODE_PRIVATE).getString("username", "");
			DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
			db.open();
			String message_pos = "钥匙删除成功";
			String message_neg = "钥匙删除失败";

			if (code.equals("1")) {
				Log.e("Send Key", "Result: " + code);
				db.deleteClientWithDevice(device_id, client_email);
				Toast.makeText(activity, message_pos, Toast.LENGTH_SHORT)
						.show();
				// On status 1 the device management screen is started and finish removes this
				// activity from the back stack.
				Intent intent = new Intent(activity, DeviceManageActivity.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (code.equals("3")) {
				// Status 3 drops the local record too, but keeps the user on the current screen.
				db.deleteClientWithDevice(device_id, client_email);
				Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, message_neg, Toast.LENGTH_SHORT)
						.show();
			}

			db.close();
		} else {
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		// Reached on every path, so the dialog closes after success, failure and a null result
		// alike.
		if (pd != null) {
			pd.dismiss();
		}
	}
}
