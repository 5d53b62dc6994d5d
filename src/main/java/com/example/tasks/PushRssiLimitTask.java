/*
 * Sends a new RSSI limit for one device to the update_rssi_limit endpoint and logs the outcome by
 * status. run() executes synchronously and reads the reply from the shared RestClient.feed.
 */
package com.example.tasks;

import android.util.Log;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRssiLimitTask implements Runnable{

    private String username;
    private String password;
    private String device_id;
    /**
     * Passed as an int straight to RestClient.connect_rssi_limit; no range check is made here.
     */
    private int rssi_limit;

    public PushRssiLimitTask(String username, String password, String device_id, int rssi_limit){
        this.username = username;
        this.password = password;
        this.device_id = device_id;
        this.rssi_limit = rssi_limit;
    }

    @Override
    public void run() {
        try {
            RestClient.connect_rssi_limit(
                    URL_UTIL.serverUrl() + "update_rssi_limit", username, password, device_id, rssi_limit);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
        }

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

            // Status 1 is logged as the sensitivity being updated and 3 as the device having been
            // deleted. Anything else, including -1 from unparsable JSON, is logged as a failure,
            // and no local state changes in any case.
            if(code == 1){
                Log.i("PushRssiLimitTask", "灵敏度更新成功");
            }else if(code == 3){
                Log.i("PushRssiLimitTask", "设备已被删除");
            }else{
                Log.i("PushRssiLimitTask", "灵敏度更新失败");
            }

            // 延时
            try {
                // The one-second pause happens only after a response was read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }else{
            Log.i("PushRssiLimitTask", "连接异常");
        }
    }
}
