/*
 * Accepts a shared key for a device through the receive_key endpoint and updates the local
 * database to match. onPreExecute shows a progress dialog that the back key cannot close.
 * doInBackground posts the credentials with the device id and name, and onPostExecute branches on
 * the string status. Status "1" records the key for the stored user and "3" removes the device
 * locally; both reopen DeviceManageActivity and finish this activity. Status "0" and any other
 * result only show a toast, and the dialog is dismissed at the end on every path.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
public class ReceiveKeyTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private String device_id;
    private String device_name;
    private String username;
    private String password;
    private ProgressDialog pd;


    /**
     * Argument order differs from field order: username and password come before device_id and
     * device_name.
     */
    public ReceiveKeyTask(Activity activity, String username, String password, String device_id, String device_name, ProgressDialog pd){
        this.activity = activity;
        this.device_id = device_id;
        this.device_name = device_name;
        this.username = username;
        this.password = password;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Uses the activity as the context and replaces any dialog passed to the constructor.
        pd = new ProgressDialog(activity, R.style.PDTheme);
        pd.setTitle("正在提交...");
        pd.setMessage("请稍候.");
        pd.setCancelable(false);//不可以用"返回键"取消
        pd.setIndeterminate(true);// 设置进度条是否为不明确
        pd.show();
        // 获取 Dialog 标题栏控件
        int dividerId = pd.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
    }

    @Override
    protected String doInBackground(String... url) {

        try{
            RestClient.connect_receive_key(
                    URL_UTIL.serverUrl() + "receive_key", username, password, device_id, device_name);

        }catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
        }

        // The reply is read from RestClient's shared state, not from the connect call.
        return RestClient.feedAfterDelay();
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        if(result != null){
            Log.i("PostExecute: ", result);
            // Stays empty if parsing fails, which ends in the connection-error toast.
            String code = "";
            try {
                JSONObject json = new JSONObject(result);//解析jsonstr,JSONArray 和 JSONObject都可以解析
                code = json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(code.equals("1")){
                Log.e("Receive Key", "Result: " + code);
                // The key is recorded for the username saved in preferences at login, not for this
                // task's username field.
                String client_email = activity.getSharedPreferences("mypref",
                        Context.MODE_PRIVATE).getString("username", "");
                DatabaseImp db = new DatabaseImp(
                        activity.getApplicationContext());
                db.open();
                db.receiveKey(client_email, device_id, device_name);
                db.close();

                Toast.makeText(activity, "钥匙接收成功", Toast.LENGTH_SHORT).show();
                // Both the success and deleted-device outcomes open the device list and finish
                // this activity; a rejected key keeps the user on this screen.
                Intent intent = new Intent(activity, DeviceManageActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }else if(code.equals("3")){
                Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
                DatabaseImp db = new DatabaseImp(
                        activity.getApplicationContext());
                db.open();
                // Deletion uses the task's own username field, whereas the receive path reads the
                // username from preferences.
                db.deleteClientWithDevice(device_id, username);
                db.close();
                Intent intent = new Intent(activity,
                        DeviceManageActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }else if(code.equals("0")){
                Toast.makeText(activity, "钥匙接收失败", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
            }

        }else{
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
        }
        // Dismissed after every branch, including those that have already called finish().
        if (pd != null) {
            pd.dismiss();
        }
    }
}
