/*
 * Runs on a worker thread to pull sync_device data, store it for the signed-in user, and then
 * reopen the device management screen. The reply is read from the static RestClient.feed and
 * parsed into mapping, device and client lists. All database work happens on this thread, and only
 * the navigation is posted to the UI thread. A status of "0" or an unreadable reply shows a toast
 * and leaves the current screen open.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceManage implements Runnable {
    private String username, password;
    private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<Client> clients = new ArrayList<Client>();
    private Activity activity;

    public SyncDeviceManage(Activity activity, String username, String password){
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        // A failed connect or any JSON error sets this flag. It skips the database write but not
        // the navigation below.
        boolean exception = false;

        try {
            RestClient.connect_sync_device(URL_UTIL.serverUrl() + "sync_device", username, password);
        } catch (Exception e) {
            Log.i("doInBackground: ", e.toString());
            exception = true;
        }

        String result = RestClient.feed;

        if(result!=null){

            Log.i("PostExecute: ", result);
            String s = "";
            JSONObject feed = null;
            try {
                feed = new JSONObject(result);
                // If parsing fails, s stays "", so the final else shows the connection toast
                // instead of using feed.
                s = feed.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                exception = true;
            }

            // Check sync status
            if (s.equals("1")) {

                Log.e("Receive Key", "Result: " + s);

                SharedPreferences app_preferences = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                // The stored username is used as the owner of the synced rows.
                final String client_email = app_preferences.getString("username", "");

                JSONArray mappings_j = null, devices_j = null, clients_j = null;

                try {
                    // A missing key throws and sets the flag. Lists filled before the throw are
                    // then not written.
                    mappings_j = feed.getJSONArray("mappings");
                    devices_j = feed.getJSONArray("devices");
                    clients_j = feed.getJSONArray("users");

                    if(mappings_j!=null){
                        Log.e("Test Json", "mappings_j is not null");
                        int len = mappings_j.length();
                        for(int i = 0; i < len; i++){
                            JSONObject json_string = new JSONObject(mappings_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + mappings_j.get(i).toString());
                            mappings.add(Mapping.convertFromJSONMapping(json_string));
                        }
                    }

                    if(devices_j!=null){
                        Log.e("Test Json", "devices_j is not null");
                        int len = devices_j.length();
                        for(int i = 0; i < len; i++){
                            JSONObject json_string = new JSONObject(devices_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + devices_j.get(i).toString());
                            devices.add(Device.convertFromJSONDevice(json_string));
                        }
                    }

                    if(clients_j!=null){
                        Log.e("Test Json", "clients_j is not null");
                        int len = clients_j.length();
                        for(int i = 0; i < len; i++){
                            JSONObject json_string = new JSONObject(clients_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + clients_j.get(i).toString());
                            clients.add(Client.convertFromJSONClient(json_string));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    exception = true;
                }

                // Opened, used and closed on this worker thread before the UI runnable is posted.
                // The runnable does not use it.
                final DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                db.open();

                if(!exception)
                {
                    db.syncDevice(clients,mappings,devices, client_email);
                }
                else
                {
                    Log.i("SyncDeviceManage","Exception true");
                }

                db.close();

                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        // Starts DeviceManageActivity and finishes the current one, so the new
                        // screen replaces this one. This happens even when the flag caused the
                        // write to be skipped.
                        Intent intent = new Intent(activity, DeviceManageActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });



            } else if (s.equals("0")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "设备同步失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            try {
                // Holds the worker thread for one second before run returns. An interrupt only
                // prints its trace.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                }
            });
        }


    }
}
