/*
 * Uploads up to four installation images, one request per task, chaining tasks from the highest
 * image number down to 1. Each task sends the string selected by img_num; on status 1 with img_num
 * above 1 it starts a new task with img_num-1 and the same fields, so one progress dialog pd spans
 * the whole chain. When image 1 succeeds, the request is marked pending in the preferences and the
 * photo and contact sections are replaced by a confirmation text. A failure or a missing response
 * stops the chain and dismisses pd.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UploadImageTask: The AsyncTask class used to push the installation images to the server.
 */
public class UploadImageTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private String username;
    private String password;
    /**
     * Number of the image this task sends, 1 to 4, and also how many uploads remain, including
     * this one.
     */
    private int img_num;
    private String img_str1;
    private String img_str2;
    private String img_str3;
    private String img_str4;
    private TextView tv_query_submitted;
    private TableLayout table_install_photo;
    private LinearLayout ll_contact;
    private LinearLayout ll_query_submit;
    private LinearLayout ll_bt_photo;
    private View v;
    /**
     * Must be a dialog supplied and shown by the caller; this task never creates one and calls
     * dismiss without a null check.
     */
    private ProgressDialog pd;

    public UploadImageTask(Activity activity, String username, String password, int img_num, String img_str1, String img_str2, String img_str3,
                           String img_str4, TextView tv_query_submitted, TableLayout table_install_photo, LinearLayout ll_contact,
                           LinearLayout ll_query_submit, LinearLayout ll_bt_photo, View v, ProgressDialog pd) {
        // Initialize variables
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.img_num = img_num;
        this.img_str1 = img_str1;
        this.img_str2 = img_str2;
        this.img_str3 = img_str3;
        this.img_str4 = img_str4;
        this.tv_query_submitted = tv_query_submitted;
        this.table_install_photo = table_install_photo;
        this.ll_contact = ll_contact;
        this.ll_query_submit = ll_query_submit;
        this.ll_bt_photo = ll_bt_photo;
        this.v = v;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // Send the image selected by img_num to the server.
    @Override
    protected String doInBackground(String... urls) {
        String img_str="";
        // Only 1 to 4 select an image; any other value keeps img_str at its initial value.
        switch(img_num){
            case 1:
                img_str = img_str1;
                break;
            case 2:
                img_str = img_str2;
                break;
            case 3:
                img_str = img_str3;
                break;
            case 4:
                img_str = img_str4;
                break;
        }
        try{
            // An exception is only logged, and the response read afterwards still decides whether
            // the chain goes on.
            RestClient.connect_upload_image(URL_UTIL.serverUrl() + "upload_install_image", username, password, Integer.toString(img_num), img_str);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        return RestClient.feedAfterDelay();
    }

    // Upload the remaining images one after another, show toast once the last one succeeded.
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        if(result != null){
            Log.i("PostExecute: ", result);
            int status = -1;
            try {
                JSONObject json = new JSONObject(result);
                status = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == 1) {
                // Image 1 is the last link: for example, img_num 3 uploads image 3, then 2, then
                // 1, and only this final success shows the toast and closes pd.
                if(img_num==1) {
                    Toast.makeText(activity, "提交请求成功", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    //Storing an indicator in SharedPref about the service request
                    SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Written only once every image in the chain has been accepted, since earlier
                    // links never reach this branch.
                    editor.putString("install_query", "pending");
                    editor.commit();
                    //Showing that submission has been successful
                    table_install_photo.setVisibility(View.GONE);
                    ll_contact.setVisibility(View.GONE);
                    ll_query_submit.setVisibility(View.GONE);
                    ll_bt_photo.setVisibility(View.GONE);
                    tv_query_submitted.setText("安装请求已提交, 示例公司会尽快向您提供安锁师傅信息");
                    tv_query_submitted.setVisibility(View.VISIBLE);
                }
                else{
                    try {
                        // The next task reuses pd and all the views; execute returns at once, so
                        // this task ends while the next upload runs.
                        new UploadImageTask(activity, username, password, (img_num-1), img_str1, img_str2, img_str3, img_str4, tv_query_submitted,
                                table_install_photo, ll_contact, ll_query_submit, ll_bt_photo, v, pd).execute();
                    } catch (Exception e) {
                        Log.e("PhotoFilterActivity", e.toString());
                    }
                }
            } else {
                // A refusal at any link ends the chain; images sent before it are not resent or
                // undone here.
                Toast.makeText(activity, "图片上传失败", Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        }else{
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
            pd.dismiss();
        }
    }
}
