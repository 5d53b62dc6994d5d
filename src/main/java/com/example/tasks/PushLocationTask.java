/*
 * Sends a device's location to the push_location endpoint and copies it into the local database
 * only when the server accepts it. run() blocks whichever thread executes it. It calls RestClient,
 * reads the shared RestClient.feed, parses the integer status and, on 1, updates the device row
 * through DatabaseImp.
 */
package com.example.tasks;

import android.content.Context;
import android.util.Log;

import com.example.db.DatabaseImp;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocationTask implements Runnable{

    private Context context;
    private String username;
    private String password;
    private String device_id;
    private String device_location;

    public PushLocationTask(Context context, String username, String password, String device_id, String device_location){
        this.context = context;
        this.username = username;
        this.password = password;
        this.device_id = device_id;
        this.device_location = device_location;
    }

    @Override
    public void run() {

        Log.i("PushLocationTask", "run()");
        try {
            RestClient.connect_push_location(
                    URL_UTIL.serverUrl() + "push_location", username, password, device_id, device_location);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
        }

        // Reads the static feed directly instead of feedAfterDelay, so the value is whatever
        // RestClient left there after the connect call.
        String result = RestClient.feed;
        if(result != null){
            Log.i("PostExecute: ", result);
            int code = -1;
            try {
                JSONObject json = new JSONObject(result);//解析jsonstr,JSONArray 和 JSONObject都可以解析
                code = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // On any other status, including -1 from unparsable JSON, the stored location stays as
            // it was.
            if(code == 1){
                DatabaseImp db = new DatabaseImp(context);
                db.open();
                db.updateDeviceLocation(device_id, device_location);
                db.close();
                Log.i("PushLocationTask", "位置信息推送成功");
            }else {
                Log.i("PushLocationTask", "位置信息推送失败");
            }

            // 延时
            try {
                // The one-second pause happens only when a response was read, and it holds the
                // executing thread before run() returns.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }else{
            Log.i("PushLocationTask", "连接异常");
        }


    }
}
