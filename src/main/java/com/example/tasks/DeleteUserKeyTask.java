/*
 * Deletes one client's key on a device through delete_key, then rebuilds the list of that client's
 * devices in the given ListView. The dialog shown in onPreExecute is dismissed at the end of
 * onPostExecute, after the "status" code of the JSON reply has been handled. Status 1 fills a
 * ClientDeviceAdapter with each device's name, translated key type or pending label, and id.
 * Status 3 builds a plainer name-and-id list with SimpleDeviceAdapter and installs its own click
 * listener. That listener opens the device screen only when the chosen key is active.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.ClientDeviceAdapter;
import com.example.manage.SimpleDeviceAdapter;
import com.example.model.Device;
import com.example.setting.DeviceMainActivity;
import com.example.util.Translater;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class DeleteUserKeyTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String username;
	private String password;
	private String client_email;
	private String device_id;
	private ProgressDialog pd;
	private ListView listView;

	public DeleteUserKeyTask(Activity activity, String username,
			String password, String device_id, String client_email,
			ListView listView, ProgressDialog pd) {
		this.activity = activity;
		this.device_id = device_id;
		this.username = username;
		this.password = password;
		this.client_email = client_email;
		this.listView = listView;
		this.pd = pd;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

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
			RestClient.connect_delete_key(URL_UTIL.serverUrl() + "delete_key",
					username, password, device_id, client_email);

		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
		// Exceptions from the request are only logged, so the result always comes from
		// RestClient.feedAfterDelay.
		return RestClient.feedAfterDelay();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			String code = "";
			try {
				JSONObject object = new JSONObject(result);
				code = object.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (code.equals("1")) {
				Log.e("Send Key", "Result: " + code);
				DatabaseImp db = new DatabaseImp(activity
						.getApplicationContext());
				db.open();
				// Removing the record before getDevices keeps the affected device out of the
				// rebuilt list.
				db.deleteClient(client_email, device_id);
				/* Update Device List */
				LinkedList<Device> deviceList = db.getDevices(client_email);

				String[] from = new String[deviceList.size()];
				ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < from.length; i++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("name", deviceList.get(i).getName());
					// The key status is checked per device for this client; anything other than
					// "active" shows the pending label.
					String status = db.retrieveKeyStatus(
							deviceList.get(i).getId(), client_email);
					if (status.equals("active")) {
						Translater trans = new Translater();
						hm.put("type", trans.translate(deviceList.get(i).getType()));
					} else {
						hm.put("type", "等待接收");
					}
					// The device id is stored under "address" and shown in the third column.
					hm.put("address", deviceList.get(i).getId());
					aList.add(hm);
				}
				/* Update Device List Done */
				
				db.close();
				
				ClientDeviceAdapter adapter = new ClientDeviceAdapter(activity,
						aList, R.layout.custom_row_user_device, new String[] {
								"name", "type", "address" }, new int[] {
								R.id.textView1, R.id.textView2, R.id.textView3 });
				// Binds the adapter's rows to the client whose key was deleted.
				adapter.setClientEmail(client_email);
				listView.setAdapter(adapter);
				Toast.makeText(activity, "钥匙删除成功", Toast.LENGTH_SHORT).show();
			} else if (code.equals("3")) {
				DatabaseImp db = new DatabaseImp(activity
						.getApplicationContext());
				db.open();
				db.deleteClient(client_email, device_id);
				LinkedList<Device> deviceList = db.getDevices(client_email);
				// The database can close before the rows are built, because this branch reads no
				// per-device key status.
				db.close();
				
				String[] from = new String[deviceList.size()];
				ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < from.length; i++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("name", deviceList.get(i).getName());
					hm.put("address", deviceList.get(i).getId());
					aList.add(hm);
				}
				
				SimpleDeviceAdapter adapter = new SimpleDeviceAdapter(
						activity, aList,
						R.layout.custom_row_user_device,
						new String[] { "name", "address" }, new int[] {
								R.id.textView1, R.id.textView2 });
				listView.setAdapter(adapter);
				// Each click indexes deviceList by position, which matches row order because the
				// rows were built from that list in order.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						Device selectedDeviceInfo = deviceList.get(position);
						// A new connection is opened on each click, since the one used to build
						// the list is already closed.
						DatabaseImp db = new DatabaseImp(activity);
						db.open();
						// An active key starts DeviceMainActivity with the device name and id and
						// finishes this activity; otherwise only a toast is shown.
						if(db.retrieveKeyStatus(selectedDeviceInfo.getId(), client_email).equals("active")) {
							Intent intent = new Intent(view.getContext(), DeviceMainActivity.class);
							intent.putExtra("BLE_DEVICE_NAME", selectedDeviceInfo.getName());
							intent.putExtra("BLE_DEVICE_ID", selectedDeviceInfo.getId());
							// The database is closed before navigation, so it is released on both
							// branches.
							db.close();
							activity.startActivity(intent);
							activity.finish();
						} else {
							db.close();
							Toast.makeText(activity, "请先接收钥匙", Toast.LENGTH_SHORT).show();
						}
					}
				});
				Toast.makeText(activity, "钥匙已删除", Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(activity, "钥匙删除失败", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		if (pd != null) {
			pd.dismiss();
		}
	}
}
