/*
 * Pushes a device's new signal-strength limit to the server and mirrors the outcome locally. run()
 * makes the request, reads RestClient's static feed field, and branches on the status: 1 stores
 * the limit in the local database, 3 removes the device's local record for this user and opens the
 * device management screen, and anything else reports failure. Toasts are posted through
 * runOnUiThread so they appear on the UI thread wherever run() executes.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateRssiLimitTask: The Runnable used to update the Rssi (Receive Signal Strength) limit of a device
 *                      on the server and locally.
 */
public class UpdateRssiLimitTask implements Runnable {

    private Activity activity;
    private String username;
    private String password;
    private String device_id;
    private int rssi_limit;

    public UpdateRssiLimitTask(Activity activity, String username, String password, String device_id, int rssi_limit) {
        // Initialize variables
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.device_id = device_id;
        this.rssi_limit = rssi_limit;
    }

    @Override
    public void run() {
        try{

            // check the response for the rest service "update_rssi_limit".
            RestClient.connect_rssi_limit(URL_UTIL.serverUrl() + "update_rssi_limit", username, password, device_id, rssi_limit);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        // The response comes from a static field on RestClient rather than from the call's return,
        // so it holds whatever that field contains once connect_rssi_limit ends, including when it
        // threw.
        String feed = RestClient.feed;
        if(feed != null){
            Log.i("PostExecute: ", feed);
            int status = -1;
            try {
                status = new JSONObject(feed).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The local limit is written only after the server accepts it, so a refusal or an
            // unreachable server leaves the stored value unchanged.
            if (status == 1) {
                DatabaseImp db = new DatabaseImp(activity);
                db.open();
                db.updateRssiLimit(device_id, rssi_limit);
                db.close();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(activity, "灵敏度更新成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }else if(status == 3){
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
                    }
                });
                // Status 3 drops the local client-device link for this username, then opens
                // DeviceManageActivity and finishes the current screen.
                DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                db.open();
                db.deleteClientWithDevice(device_id, username);
                db.close();
                Intent intent = new Intent(activity, DeviceManageActivity.class);
                activity.startActivity(intent);
                activity.finish();

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "灵敏度更新失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            try {
                // Holds the thread for one second after any server reply before run() returns; the
                // no-response path skips this pause.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
