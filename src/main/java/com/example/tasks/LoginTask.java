/*
 * Logs in against the server's user_exist endpoint and, on success, rebuilds the local session
 * from the reply. doInBackground sends the credentials plus a phone description string, and
 * onPostExecute branches on a string status. Status "1" stores the account in the mypref
 * preferences, loads clients, mappings, devices and records into the local database through
 * DatabaseImp, and opens DeviceManageActivity. Status "0" or anything else shows an error in
 * tv_login_error instead. After every outcome the dialog is dismissed, the auto-unlock flag is
 * reset and the push account is re-registered from the stored username.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Record;
import com.example.notification.DemoApplication;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String>{

    private Activity activity;
    private String username;
    private String password;
    private TextView tv_login_error;
    private View v;
    private ProgressDialog pd;
    private String uuid;
    /**
     * These four lists are filled in onPostExecute from the server's arrays and handed together to
     * save_ServerToDB; each task instance starts with them empty.
     */
    ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    ArrayList<Device> devices = new ArrayList<Device>();
    ArrayList<Client> clients = new ArrayList<Client>();
    ArrayList<Record> records = new ArrayList<Record>();

    public LoginTask(Activity activity, String username, String password, TextView tv_login_error, View v, ProgressDialog pd){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.tv_login_error = tv_login_error;
        this.v = v;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // Replaces the dialog passed to the constructor. Unlike the submit dialogs in the other
        // tasks, this one can be closed with the back key.
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在登录...");
        pd.setMessage("请稍候.");
        pd.setCancelable(true);//可以用"返回键"取消
        pd.setIndeterminate(true);// 设置进度条是否为不明确
        pd.show();
        // 获取 Dialog 标题栏控件
        int dividerId = pd.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        // The title divider is recoloured only when the current theme provides one.
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
    }

    @Override
    protected String doInBackground(String... url) {
        // Hardware and OS details go into phone_info, the extra field sent with the login request.
        String deviceMan = Build.MANUFACTURER;
        String deviceName = Build.MODEL;
        String currentReleaseVersion = Build.VERSION.RELEASE;
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;

        // Prefixing with "" turns a null identifier into the text "null", so the hashCode calls
        // below never run on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID hash becomes the high 64 bits. The low 64 bits hold the device ID hash
        // shifted into the upper half, OR'd with the SIM serial hash. The value is derived rather
        // than random, so the same inputs always give the same string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uniqueId = deviceUuid.toString();
        // Shape of the result: manufacturer and model, the release number after the "system
        // version" label, then the UUID after a comma.
        String phone_info = deviceMan + " " + deviceName + ", 系统版本: " + currentReleaseVersion + "," + uniqueId;

        try {
            RestClient.connect(
                    URL_UTIL.serverUrl() + "user_exist", username, password, phone_info);
        } catch (Exception e) {
            // Errors are only logged; onPostExecute decides the outcome from the shared response.
            Log.i("doInBackground: ", e.toString());
        }
        return RestClient.feedAfterDelay();
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        if(result != null){
            Log.i("PostExecute: ", result);
            // code stays empty if parsing fails, which falls through to the generic "connection
            // error" branch. json is null in that case, but it is only read inside the "1" branch.
            String code = "";
            String nickname = "";
            JSONObject json = null;
            try {
                json = new JSONObject(result);
                code = json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(code.equals("1")){
                try{
                    // A missing key throws JSONException and stops parsing at that point, so later
                    // lists stay empty. The login still goes ahead with whatever uuid and nickname
                    // had been read.
                    uuid = json.getString("uuid");
                    nickname = json.getString("nickname");
                    JSONArray mappings_j = json.getJSONArray("mappings");
                    JSONArray devices_j = json.getJSONArray("devices");
                    JSONArray clients_j = json.getJSONArray("users");
                    JSONArray records_j = json.getJSONArray("records");
                    JSONObject query_j = json.getJSONObject("query");
                    // Install query state is written only when install_status is non-empty, so an
                    // empty value keeps any install_query and query_feedback stored earlier.
                    if(!query_j.getString("install_status").equals("")){
                        Log.i("LoginTask", "Query status: " + query_j.getString("install_status"));
                        SharedPreferences myPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = myPref.edit();
                        editor.putString("install_query", query_j.getString("install_status"));
                        editor.putString("query_feedback", query_j.getString("feedback"));
                        editor.commit();
                    }

                    if (mappings_j != null) {
                        Log.e("Test Json", "mappings_j is not null");
                        int len = mappings_j.length();
                        for (int i = 0; i < len; i++) {
                            // Each element is re-parsed from its string form into a fresh
                            // JSONObject before conversion; the devices, users and records loops
                            // follow the same pattern.
                            JSONObject j = new JSONObject(mappings_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + mappings_j.get(i).toString());
                            mappings.add(Mapping.convertFromJSONMapping(j));
                        }
                    }
                    if (devices_j != null) {
                        Log.e("Test Json", "devices_j is not null");
                        int len = devices_j.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject j = new JSONObject(devices_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + devices_j.get(i).toString());
                            devices.add(Device.convertFromJSONDevice(j));
                        }
                    }
                    if (clients_j != null) {
                        Log.e("Test Json", "clients_j is not null");
                        int len = clients_j.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject j = new JSONObject(clients_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + clients_j.get(i).toString());
                            // The server's "users" array is what fills the clients list.
                            clients.add(Client.convertFromJSONClient(j));
                        }
                    }
                    if (records_j != null) {
                        Log.e("Test Json", "records_j is not null");
                        int len = records_j.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject j = new JSONObject(records_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + records_j.get(i).toString());
                            records.add(Record.convertFromJSONRecord(j));
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // These values are saved even if parsing stopped partway, in which case uuid may
                // still be null and nickname empty.
                SharedPreferences myPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = myPref.edit();
                // 将用户名密码存入SharedPreferences
                editor.putString("username", username);
                editor.putString("password", password);
                Log.e("LoginTask", "Client UUID: " + uuid);
                editor.putString("uuid", uuid);
                editor.putString("nickname", nickname);
                editor.commit();

                // The logged-in user is stored as a Client whose id is the server uuid and whose
                // email is the login name.
                Client c = new Client();
                c.setId(uuid);
                Log.e("Test Client ID", "The initial client id is " + c.getId());
                c.setName(nickname);
                c.setEmail(username);

                DatabaseImp db = new DatabaseImp(activity);
                db.open();

                // The user's own client row is created first, then save_ServerToDB writes the
                // server lists through the same open connection.
                db.createClient(c);
                db.save_ServerToDB(clients, mappings, devices, records, username);

                // The next screen is started before the database is closed and this activity is
                // finished.
                Intent intent_start = new Intent(activity, DeviceManageActivity.class);
                activity.startActivity(intent_start);

                db.close();
                activity.finish();
            }else if(code.equals("0")){
                // Status "0" means the server rejected the credentials ("login verification
                // failed"); any other status is shown as a connection error.
                tv_login_error.setVisibility(View.VISIBLE);
                tv_login_error.setText("登录信息验证失败");
            }else{
                tv_login_error.setVisibility(View.VISIBLE);
                tv_login_error.setText("连接异常");
            }


        }else{
            tv_login_error.setVisibility(View.VISIBLE);
            tv_login_error.setText("连接异常");
        }
        // The dialog is dismissed on every path, including after finish() on success.
        if(pd != null){
            pd.dismiss();
        }

        // 手机端主动登录后，清空自动解锁状态
        SharedPreferences myPref = DemoApplication.context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myPref_editor = myPref.edit();
        // This reset runs whether or not the login succeeded.
        myPref_editor.putString("unlock_auto", "0");
        myPref_editor.commit();

        // 小米推送SDK注册新用户
        String email = myPref.getString("username", "");
        // "account" is read but never written in this class. On a failed attempt, "username" may
        // still hold the value from an earlier successful login.
        String old_email = myPref.getString("account", "");
        // With no stored username, nothing is registered. Otherwise the old account is unset
        // before the current one is set, so switching from account A to account B removes A first.
        if(!email.equals("")){
            if(!old_email.equals("")){
                MiPushClient.unsetUserAccount(DemoApplication.context, old_email, null);
            }
            MiPushClient.setUserAccount(DemoApplication.context, email, null);
        }
    }

}
