/*
 * Runs on a worker thread to pull sync_device data, write it to the local database under the given
 * username, and then list the clients linked to one device, with their key state, in the given
 * ListView. The reply comes from the static RestClient.feed. It is split into mapping, device and
 * client lists and stored with syncDevice before any view work. The database is opened on the
 * worker thread and stays open into the UI-thread runnable, which reads the device's clients and
 * key statuses and then closes it.
 */
package com.example.tasks;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.setting.DeviceClientAdapter;
import com.example.util.Translater;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceClientTask implements Runnable {
    private String username, password, deviceId;
    private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<Client> clients = new ArrayList<Client>();
    private Activity activity;
    private ListView listView;

    public SyncDeviceClientTask(Activity activity, String username, String password,
                                String deviceId, ListView listView){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.listView = listView;
    }

    @Override
    public void run() {
        // A failed connect or any JSON error sets this flag. It decides only whether syncDevice
        // runs, not whether the list is shown.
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
                // If the reply cannot be parsed, s stays "". That reaches the final else, which
                // shows the connection toast.
                s = feed.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                exception = true;
            }

            // Check sync status
            if (s.equals("1")) {

                Log.e("Receive Key", "Result: " + s);

                JSONArray mappings_j = null, devices_j = null, clients_j = null;

                try {
                    // A missing key throws here and the catch sets the flag. Lists filled before
                    // the throw are then not stored.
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

                // Opened on this worker thread and closed only at the end of the UI runnable, so
                // nothing may close it in between.
                final DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                db.open();

                if(!exception)
                {
                    // Uses the constructor's username, not the stored preference that the other
                    // sync tasks pass.
                    db.syncDevice(clients,mappings,devices, username);
                }
                else
                {
                    Log.i("SyncDeviceClientTask","Exception true");
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // This local list shadows the parsed clients field and holds only the
                        // clients the database links to deviceId.
                        ArrayList<Client> clients = db.getClients(username, deviceId);
                        // The array is used only for its length, which equals the client count.
                        String[] values = new String[clients.size()];

                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < values.length; ++i) {
                            HashMap<String, String> clientmap = new HashMap<String, String>();
                            clientmap.put("name", clients.get(i).getName());

                            // Retrieve the current key status for the client
                            if(db.retrieveKeyStatus(deviceId, clients.get(i).getEmail()).equals("active"))
                            {
                                // A new Translater is created for each client row.
                                clientmap.put("type", new Translater().translate(clients.get(i).getType()));
                            }
                            else
                            {
                                clientmap.put("type", "等待接收");
                            }

                            clientmap.put("email", clients.get(i).getEmail());
                            list.add(clientmap);
                        }

                        // The last database use in this task. It is closed here, after every
                        // per-client key lookup in the loop.
                        db.close();

                        // The keys "name", "type" and "email" bind in that order to textView1,
                        // textView2 and textView3 of each custom_row_user_device row.
                        DeviceClientAdapter adapter = new DeviceClientAdapter(activity, list,
                                R.layout.custom_row_user_device, new String[] { "name", "type", "email" }, new int[] { R.id.textView1,R.id.textView2,R.id.textView3 });

                        // The device id is set on the adapter before the adapter is attached to
                        // the list.
                        adapter.setDeviceId(deviceId);
                        listView.setAdapter(adapter);

                    }
                });


            }
            else if (s.equals("0")) {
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
                // Holds the worker thread for one second after the UI work is posted. An interrupt
                // only prints its trace.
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
