/*
 * Sends a key for one device to a contact through the server's send_key endpoint and, on success,
 * records it locally. onPreExecute shows a non-cancelable progress dialog, doInBackground makes
 * the request, and onPostExecute parses the reply's status. Status 1 or 2 saves a Client and a
 * pending Mapping, stores the contact in preferences and opens DeviceManageActivity; status 3
 * starts a device sync; other codes only show a toast. The dialog is dismissed at the end of
 * onPostExecute on every path.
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
import com.example.model.Client;
import com.example.model.Mapping;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class SendKeyTask extends AsyncTask<String, Void, String>{
	private Activity activity;
	private String username, password;
	private String device_id;

	private String key_type;
	private ProgressDialog pd;
	private String contact;
	
	public SendKeyTask(Activity activity, String username, String password,
			String device_id, String key_type, String contact, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.device_id = device_id;
		this.username = username;
		this.password = password;
		this.key_type = key_type;
		this.contact = contact;
		this.pd = pd;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		// 提交发送钥匙请求
		pd = new ProgressDialog(activity, R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		//set title divider color - requires id of the titleDivider
		int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = pd.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
	}

	@Override
	protected String doInBackground(String... url) {
		try {
			// 连接服务器
			RestClient.connect_send_key(URL_UTIL.serverUrl()+"send_key", username, password, device_id, key_type, contact);
		} catch (Exception e) {
			// A failed request is only logged; the method still returns
			// RestClient.feedAfterDelay(), and that value alone decides the branch taken in
			// onPostExecute.
			Log.i("doInBackground: ", e.toString());
		}
		return RestClient.feedAfterDelay(); 
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null) {
			Log.i("PostExecute: ", result);
			JSONObject json = null;
			// Starts empty so that a reply that is not valid JSON or lacks status matches no code
			// and ends in the generic connection-error toast.
			String code = "";
			String uuid = null;
			String nickname = null;
			try {
				// 解析JSON
				json = new JSONObject(result);
				code = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			/*service返回状态码为：
			 * 1：操作成功
			 * 2：操作成功，使用服务器返回的uuid和nickname保存用户和钥匙信息到本地
			 * 3：钥匙已删除
			 * 4：用户已有该钥匙
			 * 0：操作失败
			 */
			if(code.equals("1")) {
				Log.e("Send Key", "Result: "+code);
				
				// 创建Client
				Client c = new Client();
				// Status 1 carries no client id, so a 32-character hex id is made locally from a
				// random UUID with its dashes removed.
				uuid = UUID.randomUUID().toString().replaceAll("-", "");
				// 昵称取账号前三位
				if(contact.length()>3) {
					nickname = contact.substring(0, 3) + "...";
				} else {
					nickname = contact;
				}
				// 设置client信息
				c.setId(uuid);
				c.setName(nickname);
				c.setEmail(contact);
				Log.e("Client Id", uuid);
				
				// 创建Mapping
				Mapping mapping = new Mapping();
				mapping.setDevice_id(device_id);
				mapping.setEmail(contact);
				mapping.setSent_by(username);
				mapping.setStatus("pending");
				// 钥匙类型
				mapping.setType(key_type);
				
				// 保存Client和钥匙信息
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				// The database is opened just for this save and closed right after sendKey.
				db.open();
				// 保存Client和Mapping
				db.sendKey(c, mapping);
				db.close();
				
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// 接收者账号
				editor.putString("receiver_contact", contact);
				
				editor.commit();

				Toast.makeText(activity, "钥匙发送成功", Toast.LENGTH_SHORT).show();
				// 跳转到设备管理列表
				Intent intent = new Intent(activity, DeviceManageActivity.class);
				intent.putExtra("WECHAT_SHARE", "true");
				activity.startActivity(intent);
				activity.finish();
				
			} else if(code.equals("2")) {
				// Status 2 differs from status 1 only in taking the client id and nickname from
				// the reply; a missing field leaves its value null.
				try {
					uuid = json.getString("uuid");
					nickname = json.getString("nickname");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// 创建Client
				Client c = new Client();
				// 设置client信息
				c.setId(uuid);
				c.setName(nickname);
				c.setEmail(contact);
				Log.e("Client Id", uuid);
				
				// 创建Mapping
				Mapping mapping = new Mapping();
				mapping.setDevice_id(device_id);
				mapping.setEmail(contact);
				mapping.setSent_by(username);
				mapping.setStatus("pending");
				// 钥匙类型
				mapping.setType(key_type);
				
				// 保存Client和钥匙信息
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				// 保存Client和Mapping
				db.sendKey(c, mapping);
				db.close();
				
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// 接收者账号
				editor.putString("receiver_contact", contact);
				
				editor.commit();
				
				// 保存成功后 弹出提示信息
				Toast.makeText(activity, "钥匙发送成功", Toast.LENGTH_SHORT).show();
				
				// 返回设备管理列表
				Intent intent = new Intent(activity, DeviceManageActivity.class);
				intent.putExtra("WECHAT_SHARE", "true");
				activity.startActivity(intent);
				activity.finish();
			} else if(code.equals("3")) {
				Toast.makeText(activity, "钥匙已被删除", Toast.LENGTH_SHORT).show();
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				// These locals shadow the task's fields, so the sync uses the credentials stored
				// in preferences rather than those given to this task.
				String username = sharedPref.getString("username", "");
				String password = sharedPref.getString("password", "");
				try {
					SyncDeviceManage task = new SyncDeviceManage(activity, username, password);
					// The sync runs on a new plain thread that is not awaited, so the dialog is
					// dismissed at once.
					Thread t = new Thread(task);
					t.start();
				} catch(Exception e) {
					// Only an exception thrown while creating or starting the thread reaches here;
					// failures inside the thread's run do not.
					Toast.makeText(activity.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if(code.equals("4")) {
				Toast.makeText(activity, "用户已有该钥匙", Toast.LENGTH_SHORT).show();
			} else if(code.equals("0")) {
				Toast.makeText(activity, "钥匙发送失败", Toast.LENGTH_SHORT).show();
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
