/*
 * Sends a username and its verification code to the server off the UI thread, then sends the user
 * on based on the reply. onPreExecute shows a themed progress dialog. doInBackground posts to the
 * verify_account endpoint through RestClient. onPostExecute reads the JSON "status": it opens the
 * nickname screen for registration or the reset-password screen, shows an inline error, or toasts
 * a connection failure. The pd field links the three steps: it is created first and dismissed
 * last, after every outcome.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;
import com.evvoro.main.RegisterNicknameActivity;
import com.evvoro.main.ResetPasswordActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证验证码的异步任务
 */
public class VerifyCodeTask extends AsyncTask<String, Void, String> {
    // Activity上下文
    private Activity activity;
    // 用户名
    private String username;
    // 验证码
    private String code;
    // 用于获取进度框上下文的视图
    private View v;
    // 提示错误信息的TextView
    private TextView tv_username_error;
    // 判断验证码类型是注册时还是修改密码时请求的
    private String verify_code_type;
    // 等待进度框
    private ProgressDialog pd;

    /**
     * Intent extra key for the username, used by both the registration screen and the
     * reset-password screen.
     */
    public static final String EXTRAS_REGISTER_USERNAME = "REGISTER_USERNAME";

    ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    ArrayList<Device> devices = new ArrayList<Device>();
    ArrayList<Client> clients = new ArrayList<Client>();
    ArrayList<Record> records = new ArrayList<Record>();

    /**
     * @param activity            调用VerifyCodeTask的Activity上下文
     * @param username            注册的用户名
     * @param code                输入的验证码
     * @param v                   用于获取进度框上下文的视图
     * @param tv_username_error   验证码错误显示的提示信息
     * @param verify_code_type    类型为注册和重置密码
     * @param pd                  请求的等待框
     */
    public VerifyCodeTask(Activity activity, String username, String code,
                          View v, TextView tv_username_error,String verify_code_type, ProgressDialog pd) {
        super();
        this.activity = activity;
        this.username = username;
        this.code = code;
        this.v = v;
        this.tv_username_error = tv_username_error;
        this.verify_code_type = verify_code_type;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 显示带主题样式的等待进度框
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在提交...");
        pd.setMessage("请稍候.");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
        // 改变提示框的标题分隔线颜色
        int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // The theme may have no title divider, so the null check skips recoloring when no view is
        // found.
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
    }

    @Override
    /**
     * 调用验证验证码接口
     */
    protected String doInBackground(String... url) {

        try {
            // The endpoint is serverUrl() plus "verify_account". A thrown exception is only
            // logged, so execution still reaches the return below.
            RestClient.connect_verify_username(URL_UTIL.serverUrl() + "verify_account",
                    username, code);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
        }

        return RestClient.feedAfterDelay();
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        if (result != null) {
            Log.i("PostExecute: ", result);
            // 解析JSON
            String code = "";
            try {
                // If the body is not JSON or has no "status", the local code stays "" and falls
                // through to the toast branch.
                code = new JSONObject(result).getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Status "1" means the code was accepted and "0" means it was wrong. Any other value
            // is shown as a connection error.
            if (code.equals("1")) {
                // 如果是注册类型，跳转到设置昵称界面
                Intent intent;
                // Any type other than exactly "Register", such as "Resetpwd", goes to the
                // reset-password screen.
                if (verify_code_type.equals("Register")) {
                    intent = new Intent(activity, RegisterNicknameActivity.class);
                    intent.putExtra(EXTRAS_REGISTER_USERNAME, username);
                    // this.code is the typed verification code, since the local variable code now
                    // holds the server status.
                    intent.putExtra("REGISTER_CODE", this.code);
                } else { // 跳转到设置替换密码界面
                    intent = new Intent(activity, ResetPasswordActivity.class);
                    intent.putExtra(EXTRAS_REGISTER_USERNAME, username);
                    intent.putExtra("RESET_PASSWORD_CODE", this.code);
                }
                activity.startActivity(intent);
                // Finishing removes the verification screen so Back does not return to it.
                activity.finish();
            } else if (code.equals("0")) {
                tv_username_error.setText("验证码输入错误");
                tv_username_error.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
        }

        // Runs after every branch, so the dialog shown in onPreExecute is closed whatever the
        // result.
        if (pd != null) {
            pd.dismiss();
        }
    }
}
