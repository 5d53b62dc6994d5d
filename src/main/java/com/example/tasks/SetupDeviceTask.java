/*
 * Registers a new device with the server's setup_device endpoint and, on status 1, saves it
 * locally with its owner. The progress dialog comes from the caller and is only dismissed here.
 * doInBackground makes the request; onPostExecute stores the owner's client id in preferences,
 * creates the Device and Client and a setup Record unless the device id is already stored, and
 * then opens DeviceManageActivity.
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
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class SetupDeviceTask extends AsyncTask<String, Void, String>{
	private Activity activity;
	private String username, password;
	private String device_id, device_name, device_battery, client_uuid, key;
	private String version, device_location, device_category;
	private ProgressDialog pd;

	public SetupDeviceTask(Activity activity, String username, String password, String device_id, 
			String device_name, String device_battery, String client_uuid, String key, String version,
			String device_location, String device_category, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.device_id = device_id;
		this.device_name = device_name;
		this.device_battery = device_battery;
		this.client_uuid = client_uuid;
		this.key = key;
		this.version = version;
		this.device_location = device_location;
		this.device_category = device_category;
		this.pd = pd;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... url) {
		try {
			// 连接服务器
			RestClient.connect_setup_device(URL_UTIL.serverUrl()+"setup_device", username, password, device_id, device_name, device_battery, key, version,
					device_location, device_category);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
		return RestClient.feedAfterDelay(); 
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null) {
			Log.i("PostExecute: ", result);
			JSONObject json;
			String code = "";
			// Stays 0 if record_id is absent: status is read first, so a reply with status 1 but
			// no record_id still takes the success branch with record id 0.
			Long record_id = 0L;
			try {
				// 解析JSON
				json = new JSONObject(result);
				code = json.getString("status");
				record_id = json.getLong("record_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			/*service返回状态码为：
			 * 1：操作成功
			 * 0：操作失败
			 */
			if(code.equals("1")) {
				Log.e("Setup Device", "Result: "+code);
				
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Saved before the local insert, so the uuid preference is set even when the
				// device already exists.
				editor.putString("uuid", client_uuid);
				editor.commit();

				// 获取设备拥有者email
				String email = sharedPref.getString("username", "");
				String nickname = sharedPref.getString("nickname", "");
				// 创建Client
				// 设备拥有者Client
				Client c = new Client();
				// 设置client信息
				c.setId(client_uuid);
				c.setName(nickname);
				c.setEmail(email);
				Log.e("Client Id", client_uuid);

				// Set Device information
				Device d = new Device();
				d.setId(device_id);
				Log.e("Device Id", device_id);
				d.setName(device_name);
				d.setBattery(device_battery);
				d.setLocation(device_location);
				d.setTypecode(device_category);
				// version must be a decimal integer string, e.g. "3"; the device and download
				// versions both start equal to it.
				d.setVersion_device(Integer.parseInt(version));
				d.setVersion_download(Integer.parseInt(version));
				// Fixed defaults for every newly set-up device: an rssi limit of 85 and auto
				// connect set to 1.
				d.setOn_off_rssi_limit(85);
				d.setKey(key);
				d.setAuto_connect(1);
				
				// 保存设备信息
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				// Only a device id not yet stored is created and recorded; an existing one is left
				// unchanged and the user is told it was already added, and both paths then open
				// the device list.
				if(!db.deviceExist(d.getId())) {
					db.createDevice(d, c);
					
					// 同时添加数据到记录表
					Record r = new Record(record_id, username + " 初始化设备 " + device_name, device_id, new Date());
					db.createRecord(r);
					
					Toast.makeText(activity.getApplicationContext(), "设备添加成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity.getApplicationContext(), "设备已添加", Toast.LENGTH_SHORT).show();
				}
				db.close();
				// 返回设备管理列表
				Intent intent = new Intent(activity, DeviceManageActivity.class);
				activity.startActivity(intent);
				activity.finish();
			} else if(code.equals("0")) {
				Toast.makeText(activity, "新设备设置失败", Toast.LENGTH_SHORT).show();
			} else {
				// 未知错误
				Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		// Stop the ProgessDialog even if operation not succeed
		if(pd != null) {
			pd.dismiss();
	    }
	}
	
}
