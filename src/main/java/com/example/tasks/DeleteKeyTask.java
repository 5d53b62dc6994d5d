/*
 * Revokes one client's key on a device through the server's delete_key endpoint, then rebuilds
 * that device's client list in the given ListView. onPreExecute shows a dialog that cannot be
 * cancelled, doInBackground sends the request, and onPostExecute parses the "status" code and
 * dismisses the dialog last. Status 1 and status 3 run the same local cleanup and list rebuild;
 * they differ only in the toast text and in status 1 logging each client email. Any other code, or
 * a reply without a readable status, leaves the database and list untouched.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.model.Client;
import com.example.setting.DeviceClientAdapter;
import com.example.util.Translater;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class DeleteKeyTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String username;
	private String password;
	private String client_email;
	private String device_id;
	private ProgressDialog pd;
	/**
	 * Only its adapter is replaced after a deletion; the caller owns the ListView itself.
	 */
	private ListView listView;

	public DeleteKeyTask(Activity activity, String username, String password,
			String device_id, String client_email, ListView listView,
			ProgressDialog pd) {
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
		// Request exceptions are only logged, so the result always comes from
		// RestClient.feedAfterDelay.
		return RestClient.feedAfterDelay();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			// An empty code marks a status that could not be read, which lands in the failure
			// branch.
			String code = "";
			try {
				JSONObject object = new JSONObject(result);
				code = object.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (code.equals("1")) {
				Log.e("Delete Key", "Result: " + code);
				DatabaseImp db = new DatabaseImp(activity
						.getApplicationContext());
				db.open();
				// The local record is removed before getClients runs, so the revoked client no
				// longer appears in the rebuilt list.
				db.deleteClient(client_email, device_id);
				/* Update Client List */
				ArrayList<Client> clientList = db
						.getClients(username, device_id);

				for (Client d : clientList) {
					Log.i("Client Email", d.getEmail());
				}
				// from is used only for its length, giving exactly one row per client in
				// clientList; an empty list yields an adapter with no rows.
				String[] from = new String[clientList.size()];
				ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < from.length; i++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("name", clientList.get(i).getName());
					String status = db.retrieveKeyStatus(device_id, clientList
							.get(i).getEmail());
					// A key whose stored status is not "active" shows the pending label in place
					// of the translated key type.
					if (status.equals("active")) {
						Translater trans = new Translater();
						hm.put("type", trans.translate(clientList.get(i).getType()));
					} else {
						hm.put("type", "等待接收");
					}
					hm.put("email", clientList.get(i).getEmail());
					aList.add(hm);
				}
				/* Update Client List Done */
				
				db.close();

				// The keys "name", "type" and "email" map in order onto textView1, textView2 and
				// textView3 of each row; setDeviceId binds the rows to this device.
				DeviceClientAdapter adapter = new DeviceClientAdapter(activity,
						aList, R.layout.custom_row_user_device, new String[] {
								"name", "type", "email" }, new int[] {
								R.id.textView1, R.id.textView2, R.id.textView3 });
				adapter.setDeviceId(device_id);
				listView.setAdapter(adapter);
				Toast.makeText(activity, "钥匙删除成功", Toast.LENGTH_SHORT).show();
			} else if (code.equals("3")) {
				DatabaseImp db = new DatabaseImp(activity
						.getApplicationContext());
				db.open();
				// Status 3 repeats the status 1 cleanup and rebuild without logging the emails.
				db.deleteClient(client_email, device_id);
				/* Update Client List */
				ArrayList<Client> clientList = db
						.getClients(username, device_id);

				String[] from = new String[clientList.size()];
				ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < from.length; i++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("name", clientList.get(i).getName());
					String status = db.retrieveKeyStatus(device_id, clientList
							.get(i).getEmail());
					if (status.equals("active")) {
						Translater trans = new Translater();
						hm.put("type", trans.translate(clientList.get(i).getType()));
					} else {
						hm.put("type", "等待接收");
					}
					hm.put("email", clientList.get(i).getEmail());
					aList.add(hm);
				}
				/* Update Client List Done */

				db.close();

				DeviceClientAdapter adapter = new DeviceClientAdapter(activity,
						aList, R.layout.custom_row_user_device, new String[] {
								"name", "type", "email" }, new int[] {
								R.id.textView1, R.id.textView2, R.id.textView3 });
				adapter.setDeviceId(device_id);
				listView.setAdapter(adapter);
				Toast.makeText(activity, "钥匙已删除", Toast.LENGTH_SHORT).show();
				

			} else {

				Toast.makeText(activity, "钥匙删除失败", Toast.LENGTH_SHORT).show();
			}

		} else {
			// A null result skips the database and shows the connection-error toast.
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		if (pd != null) {
			pd.dismiss();
		}
	}
}
