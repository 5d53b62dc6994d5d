/*
 * Requests an SMS verification code for an account, either for registration or for a password
 * reset, then locks the send button for a 300-second countdown. doInBackground picks the endpoint
 * from require_code_type. On success, onPostExecute starts a java.util.Timer that fires every
 * second; its TimerTask only posts an empty message, and the Handler updates the button on its own
 * thread. Status "0" shows an account error under the field, and anything else shows a connection
 * toast.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RequireCodeTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String username;
	private View v;
	private Button bt_send_code;
	private TextView tv_username_error;
	private String require_code_type;
	private ProgressDialog pd;

	public RequireCodeTask(Activity activity, String username, View v, Button bt_send_code,
			TextView tv_username_error, String require_code_type, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.username = username;
		this.v = v;
		this.bt_send_code = bt_send_code;
		this.tv_username_error = tv_username_error;
		this.require_code_type = require_code_type;
		this.pd = pd;		
	}
	
    ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    ArrayList<Device> devices = new ArrayList<Device>();
    ArrayList<Client> clients = new ArrayList<Client>();
    ArrayList<Record> records = new ArrayList<Record>();
	
	/**
	 * Seconds left, shown and then decremented on each tick, so the button reads 300, 299, … 0
	 * over 301 ticks; at 0 it is reset to 300 before the decrement runs.
	 */
	private int countDown = 300;

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the task; widget updates happen there rather than on the Timer's background
	 * thread.
	 */
	private final Handler countDownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			bt_send_code.setText(countDown + "秒");
			if (countDown == 0) {
				bt_send_code
						.setBackgroundResource(R.drawable.round_shape_btn);
				bt_send_code.setClickable(true);
				bt_send_code.setText("获取验证码");
				countDown = 300;
				// Stops further ticks; the button is clickable again from this point.
				timer.cancel();
			}
			countDown--;
		}
	};

	private class CountDownTimerTask extends TimerTask {
		public void run() {
			countDownHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Static, so it is shared by all instances, and each successful request replaces it with a new
	 * Timer.
	 */
	private static Timer timer;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(true);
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
			// Any value other than exactly "Register" selects the password-reset endpoint.
			if (require_code_type.equals("Register")) {
				RestClient.connect_submit_username(URL_UTIL.serverUrl()
						+ "submit_account", username);
			} else {
				RestClient.connect_submit_username(URL_UTIL.serverUrl()
						+ "submit_account_reset_pw", username);
			}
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
				code = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (code.equals("1")) {
				bt_send_code.setText("300秒");
				bt_send_code
						.setBackgroundResource(R.drawable.reject_round_shape_btn);
				bt_send_code.setClickable(false);

				timer = new Timer();
				// The first tick comes at zero delay, then one every 1000 ms.
				timer.scheduleAtFixedRate(new CountDownTimerTask(), 0, 1000);
				tv_username_error.setVisibility(View.INVISIBLE);
			} else {
				if (code.equals("0")) {
					// Status "0" means the account is already registered when registering, or has
					// no registration when resetting.
					if (require_code_type.equals("Register")) {
						tv_username_error
								.setText("该账号已注册过");
					} else {
						tv_username_error
								.setText("该账号无注册记录");
					}
					tv_username_error.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
		}
		if (pd != null)
			pd.dismiss();
	}

}
