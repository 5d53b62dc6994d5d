/*
 * Reports a device event and its type to the push_record endpoint, then logs whether the server
 * returned status 1. run() works synchronously on the thread that calls it and takes the reply
 * from the shared RestClient.feed. Nothing local changes on either outcome.
 */
package com.example.tasks;

import android.util.Log;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRecordTask implements Runnable{

    private String username;
    private String password;
    private String device_id;
    private String event;
    private String event_type;

    public PushRecordTask(String username, String password, String device_id, String event, String event_type){
        this.username = username;
        this.password = password;
        this.device_id = device_id;
        this.event = event;
        this.event_type = event_type;
    }

    @Override
    public void run() {
        try {
            RestClient.connect_push_record(
                    URL_UTIL.serverUrl() + "push_record", username, password, device_id, event, event_type);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
        }

        // A null feed is logged as a connection error and skips the pause below.
        String result = RestClient.feed;
        if(result != null){
            Log.i("PostExecute: ", result);
            // -1 marks a missing or unparsable status and is logged as a failed push.
            int code = -1;
            try {
                JSONObject json = new JSONObject(result);//解析jsonstr,JSONArray 和 JSONObject都可以解析
                code = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(code == 1){
                Log.i("PushRecordTask", "消息推送成功");
            }else{
                Log.i("PushRecordTask", "消息推送失败");
            }

            // 延时
            try {
                // Holds the executing thread for one second after any response.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }else{
            Log.i("PushRecordTask", "连接异常");
        }
    }
}
