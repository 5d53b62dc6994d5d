/*
 * Fetches the user's mappings, devices and users from the server's sync_device endpoint, merges
 * them into the local database, and fills a ListView with the devices a given client holds. The
 * request and the JSON parsing run on the calling thread. The database work, the list adapter and
 * the failure toasts are posted to the activity's UI thread.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.ClientDeviceAdapter;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.util.Translater;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClientDeviceTask implements Runnable {
	private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
	private ArrayList<Device> devices = new ArrayList<Device>();
	private ArrayList<Client> clients = new ArrayList<Client>();
	private Activity activity;
	private String username, password, client_email;
	private ListView listView;
	
	/**
	 * Set by a failed request or parse. This run then skips the local merge and only shows stored
	 * data.
	 */
	private boolean exception = false;
	
	public SyncClientDeviceTask(Activity activity, String username,
			String password, String client_email, ListView listView) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.client_email = client_email;
		this.listView = listView;
	}

	@Override
	public void run(){
		try {
			// 连接服务器
			RestClient.connect_sync_device(URL_UTIL.serverUrl()+"sync_device", username, password);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
			exception = true;
		}
		// The reply is read from the static RestClient.feed, not from the connect call, so even
		// after a failed request the code goes on to parse whatever the field holds.
		String result = RestClient.feed;
		if(result != null) {
			Log.i("PostExecute: ", result);
			JSONObject json = null;
			String code = "";
			try {
				// 解析JSON
				json = new JSONObject(result);
				code = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				exception = true;
			}
			
			/*service返回状态码为：
			 * 1：操作成功
			 * 0：操作失败
			 */
			if(code.equals("1")) {
				Log.e("Receive Key", "Result: "+code);
				
				try {
					// All three arrays are fetched before any loop, so a missing key sets the
					// exception flag with every list still empty; a bad element later leaves
					// earlier items in the lists, but the merge is skipped either way.
					JSONArray mappings_j = json.getJSONArray("mappings");
					JSONArray devices_j = json.getJSONArray("devices");
					JSONArray clients_j = json.getJSONArray("users");
					if(mappings_j != null){
						Log.e("Test Json", "mappings_j is not null");
						int len = mappings_j.length();
						for (int i=0;i<len;i++){
							// Each element is turned back into text and parsed as a fresh
							// JSONObject before conversion.
							JSONObject object = new JSONObject(mappings_j.get(i).toString());
							Log.e("Test Json", "Json String: " + mappings_j.get(i).toString());
							// 将JSON类型Mapping转换为DB类型Mapping
							mappings.add(Mapping.convertFromJSONMapping(object));
						}
					}
					if(devices_j != null){
						Log.e("Test Json", "devices_j is not null");
						int len = devices_j.length();
						for (int i=0;i<len;i++){
							JSONObject object = new JSONObject(devices_j.get(i).toString());
							Log.e("Test Json", "Json String: " + devices_j.get(i).toString());
							// 将JSON类型Device转换为DB类型Device
							devices.add(Device.convertFromJSONDevice(object));
						}
					}
					if(clients_j != null){
						Log.e("Test Json", "clients_j is not null");
						int len = clients_j.length();
						for (int i=0;i<len;i++){
							JSONObject object = new JSONObject(clients_j.get(i).toString());
							Log.e("Test Json", "Json String: " + clients_j.get(i).toString());
							clients.add(Client.convertFromJSONClient(object));
						}
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
					exception = true;
				}
				
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 保存Client、Mapping和Device
						DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
						// 打开数据库
						db.open();
						// 将获取到的数据库同步到本地
						if(!exception) {
							db.syncDevice(clients, mappings, devices, client_email);
						} else {
							// 设备同步过程异常
							// 连接超时 解析异常
							Log.i("SyncClientDeviceTask", "Exception true");
						}
						
						// 获取本地数据库中该用户的设备列表
						SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
						// This username from preferences and the devices list below shadow the
						// task's fields, so the rows come from the local database for the stored
						// login.
						String username = sharedPref.getString("username", "");
						LinkedList<Device> devices = db.getActiveDevices(username, client_email);
						// names is used only for its length, which equals the number of active
						// devices returned.
						String[] names = new String[devices.size()];
						
						ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
						for(int i=0; i<names.length; i++) {
							HashMap<String, String> devicemap = new HashMap<String, String>();
							devicemap.put("name", devices.get(i).getName());
							// 不处于active 则为“等待接收”
							if(db.retrieveKeyStatus(devices.get(i).getId(), client_email).equals("active")) {
								devicemap.put("type", new Translater().translate(devices.get(i).getType()));
							} else {
								// 等待接收
								devicemap.put("type", "等待接收");
							}
							devicemap.put("address", devices.get(i).getId());

							list.add(devicemap);
						}
						
						// The three map keys bind in order to textView1, textView2 and textView3
						// of the row layout.
						ClientDeviceAdapter adapter = new ClientDeviceAdapter(activity,
								list, R.layout.custom_row_user_device,
								new String[]{"name","type", "address"}, new int[]{R.id.textView1, R.id.textView2,
								R.id.textView3});
						
						// 设置Client device list 适配器
						adapter.setClientEmail(client_email);
						listView.setAdapter(adapter);

						// 关闭数据库
						db.close();
					}
					
				});
								
			} else if(code.equals("0")) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 操作失败
						Toast.makeText(activity, "设备同步失败", Toast.LENGTH_SHORT).show();
					}
				});
				
			} else {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			try {
				// The one-second pause happens on this worker thread after the UI work is posted,
				// so it does not hold up the list update.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 没有收到服务器返回
					Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				}
			});
			
		}
	}
	
}
