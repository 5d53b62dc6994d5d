/*
 * Submits an installation request to the server's install_query_submit endpoint in the background
 * and, on success, chains straight into the photo upload. onPreExecute shows a progress dialog
 * that the back key cannot close. doInBackground sends the one image string chosen by img_num.
 * onPostExecute reads an integer status from the JSON reply. A status of 1 hands the same dialog,
 * the credentials, the image strings and the layout views to UploadImageTask. Any other status, or
 * a null result, shows a toast and dismisses the dialog here.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallQueryTask extends AsyncTask<String, Void, String>{
    private Activity activity;
    private String username;
    private String password;
    private String address;
    /**
     * Picks which of the five image slots carries data in the request; any value outside 1 to 5
     * sends no request at all.
     */
    private int img_num;
    private String img_str1;
    private String img_str2;
    private String img_str3;
    private String img_str4;
    private String img_str5;
    private TextView tv_query_submitted;
    private TableLayout table_install_photo;
    private LinearLayout ll_contact;
    private LinearLayout ll_query_submit;
    private LinearLayout ll_bt_photo;
    private View v;
    private ProgressDialog pd;

    /**
     * The pd argument is stored but replaced in onPreExecute, so the dialog passed in here is
     * never the one this task shows.
     */
    public InstallQueryTask(Activity activity, String username, String password, String address, int img_num, String img_str1, String img_str2, String img_str3, String img_str4, String img_str5, TextView tv_query_submitted, TableLayout table_install_photo, LinearLayout ll_contact, LinearLayout ll_query_submit, LinearLayout ll_bt_photo, View v, ProgressDialog pd){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.address = address;
        this.img_num = img_num;
        this.img_str1 = img_str1;
        this.img_str2 = img_str2;
        this.img_str3 = img_str3;
        this.img_str4 = img_str4;
        this.img_str5 = img_str5;
        this.tv_query_submitted = tv_query_submitted;
        this.table_install_photo = table_install_photo;
        this.ll_contact = ll_contact;
        this.ll_query_submit = ll_query_submit;
        this.ll_bt_photo = ll_bt_photo;
        this.v = v;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // Built from the view's context, so the dialog belongs to the screen that started the
        // submission; this instance is the one later handed to UploadImageTask.
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在提交请求...");
        pd.setMessage("请稍候."); // 消息
        pd.setCancelable(false);//不可以用"返回键"取消
        pd.setIndeterminate(true);// 设置进度条是否为不明确
        pd.show();
        // 获取 Dialog 标题栏控件
        int dividerId = pd.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        // getIdentifier yields 0 when the platform theme defines no titleDivider, so the lookup
        // may find nothing; the divider is recoloured only when it exists.
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
    }

    @Override
    protected String doInBackground(String... url) {
        // Only the slot matching img_num carries data and the other four are sent empty. For
        // example, img_num 3 sends "3" as the count argument and img_str3 in the third image
        // position.
        switch (img_num){
            case 1: try {
                RestClient.connect_install_query(
                        URL_UTIL.serverUrl() + "install_query_submit", username, password, address, Integer.toString(img_num), img_str1, "", "", "", "");
            } catch (Exception e) {
                // A failed request is only logged; the outcome is still decided from whatever
                // RestClient.feedAfterDelay returns below.
                Log.i("doInBackground: ", e.toString());
            }
                break;

            case 2: try {
                RestClient.connect_install_query(
                        URL_UTIL.serverUrl() + "install_query_submit", username, password, address, Integer.toString(img_num), "", img_str2, "", "", "");
            } catch (Exception e) {
                Log.i("doInBackground: ", e.toString());
            }
                break;

            case 3: try {
                RestClient.connect_install_query(
                        URL_UTIL.serverUrl() + "install_query_submit", username, password, address, Integer.toString(img_num), "", "", img_str3, "", "");
            } catch (Exception e) {
                Log.i("doInBackground: ", e.toString());
            }
                break;

            case 4: try {
                RestClient.connect_install_query(
                        URL_UTIL.serverUrl() + "install_query_submit", username, password, address, Integer.toString(img_num), "", "", "", img_str4, "");
            } catch (Exception e) {
                Log.i("doInBackground: ", e.toString());
            }
                break;

            case 5: try {
                RestClient.connect_install_query(
                        URL_UTIL.serverUrl() + "install_query_submit", username, password, address, Integer.toString(img_num), "", "", "", "", img_str5);
            } catch (Exception e) {
                Log.i("doInBackground: ", e.toString());
            }
                break;

            // Any other img_num skips the request but still reads RestClient's shared response.
            default:
                break;
        }
        // The reply is taken from RestClient's static state, not from the return value of the
        // connect call.
        return RestClient.feedAfterDelay();
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        if(result != null){
            Log.i("PostExecute: ", result);
            // Stays -1 if the body is not JSON or has no integer status, which routes to the
            // failure toast.
            int code = -1;
            try {
                JSONObject json = new JSONObject(result);//解析jsonstr,JSONArray 和 JSONObject都可以解析
                code = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(code == 1){
                SharedPreferences myPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = myPref.edit();
                editor.commit();

                try{
                    // Passes img_num - 1 and only the first four image strings, so img_num 3
                    // becomes 2. The progress dialog stays open and travels with the views to the
                    // upload task.
                    new UploadImageTask(activity, username, password, img_num - 1, img_str1, img_str2, img_str3, img_str4, tv_query_submitted, table_install_photo, ll_contact, ll_query_submit, ll_bt_photo, v, pd).execute();
                }catch (Exception e){
                    // An exception while creating or starting the upload is only logged; nothing
                    // else in this method reacts to it.
                    Log.e("PhotoFilterActivity", e.toString());
                }
            }else{
                // The toast reads "request submission failed"; the dialog is dismissed here only
                // on the failure paths.
                Toast.makeText(activity, "提交请求失败", Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }

        }else{
            // The toast reads "connection error" when no response was captured.
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
            pd.dismiss();
        }

    }

}
