/*
 * Posts a log text with the user's credentials to the send_log endpoint and logs whether the
 * server reported status 1. It runs entirely on the calling thread, reads the reply from the
 * static RestClient.feed after the call, and pauses one second when a reply was present.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.util.Log;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SendLogTask implements Runnable {
	private String username, password, exception;

	public SendLogTask(String username, String password, String exception) {
		super();
		this.username = username;
		this.password = password;
		this.exception = exception;
	}

	@Override
	public void run(){
		try {
			// send Log to server
			RestClient.connect_send_log(URL_UTIL.serverUrl()+ "send_log", username, password, exception);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
		// The reply comes from the static field rather than a return value, so whatever the field
		// holds after the call is what gets parsed.
		String result = RestClient.feed;
		if(result != null) {
			Log.i("PostExecute: ", result);
			JSONObject json;
			String code = "";
			try {
				// 解析JSON
				json = new JSONObject(result);
				code = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			/*service返回状态码为：
			 * 1：操作成功
			 * 其他：发送失败
			 */
			if(code.equals("1")) {
				Log.e("SendLogTask", "Result: "+code);
			} else {
				// 发送失败
				Log.e("SendLogTask", "发送失败");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("SendLogTask", "连接异常");
		}
	}
}
