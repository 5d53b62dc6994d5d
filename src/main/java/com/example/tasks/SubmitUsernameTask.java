/*
 * Submits a username to the server's username_exist endpoint for the password recovery screen and
 * updates that screen from the reply. onPreExecute shows a cancelable progress dialog built on the
 * given view's context, and doInBackground makes the request. onPostExecute either swaps the input
 * controls for the submitted message on status 1 or shows a toast, then dismisses the dialog.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitUsernameTask extends AsyncTask<String, Void, String>{
	private Activity activity;
	private View v;
	private String username;
	ArrayList<Mapping> mappings = new ArrayList<Mapping>();
	ArrayList<Device> devices = new ArrayList<Device>();
	ArrayList<Client> clients = new ArrayList<Client>();
	ArrayList<Record> records = new ArrayList<Record>();
	private LinearLayout ll_username_submit;
	private Button bt_submit_email;
	private TextView tv_username_submitted;
	private TextView tv_forget_error;
	
	private ProgressDialog pd;

	public SubmitUsernameTask(Activity activity, String username, View v,
			LinearLayout ll_username_submit, Button bt_submit_email,
			TextView tv_username_submitted,
			TextView tv_forget_error, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.username = username;
		this.v = v;
		this.ll_username_submit = ll_username_submit;
		this.bt_submit_email = bt_submit_email;
		this.tv_username_submitted = tv_username_submitted;
		this.tv_forget_error = tv_forget_error;
		this.pd = pd;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	    // 提交找回密码请求
		pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(true);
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
			RestClient.connect_submit_username(URL_UTIL.serverUrl()+"username_exist", username);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
		// Request errors are only logged; the value returned here alone decides the outcome in
		// onPostExecute.
		return RestClient.feedAfterDelay(); 
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null) {
			Log.i("PostExecute: ", result);
			JSONObject json;
			// An unparsable reply leaves this empty, which falls through to the connection-error
			// toast.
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
			 * 0：操作失败
			 */
			if(code.equals("1")) {

				// On success, the username row and submit button are hidden with INVISIBLE, so
				// they keep their layout space; the submitted notice appears and any earlier error
				// text is hidden.
				ll_username_submit.setVisibility(View.INVISIBLE);
				bt_submit_email.setVisibility(View.INVISIBLE);
				tv_username_submitted.setVisibility(View.VISIBLE);
				tv_forget_error.setVisibility(View.INVISIBLE);
				
			} else if(code.equals("0")) {
				
				Toast.makeText(activity, "提交失败", Toast.LENGTH_SHORT).show();
				
			} else {
				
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
