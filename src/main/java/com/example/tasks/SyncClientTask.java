/*
 * Runs on a worker thread to pull clients, devices and their mappings from the sync_device
 * endpoint, store them locally, and then show the signed-in user's clients in the given ListView.
 * run sends the request through RestClient and reads the reply from the static RestClient.feed. It
 * parses the status and three JSON arrays into the list fields, then hands all database and view
 * work to the activity's UI thread. The exception field is shared between run and that UI-thread
 * runnable, and it decides whether the parsed lists are written. Tapping a row opens
 * ClientDeviceManageActivity for that client and closes the current activity.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.ClientDeviceManageActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClientTask implements Runnable {
    private String username, password;
    /**
     * This is a field, not a local, so the anonymous UI-thread runnable can read it. A failed
     * connect or any JSON error sets it, and it stays true for the rest of the run. When it is
     * set, syncDevice is skipped but the list is still rebuilt from stored data.
     */
    private boolean exception = false;
    /**
     * These lists are filled only while parsing a status "1" reply and are never cleared, so
     * running the same instance twice appends to the earlier entries.
     */
    private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<Client> clients = new ArrayList<Client>();
    private Activity activity;
    private ListView listView;

    public SyncClientTask(Activity activity, String username, String password, ListView listView){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.listView = listView;
    }

    @Override
    public void run() {
        try {
            // A thrown exception only sets the flag. The code still reads RestClient.feed below,
            // and a null feed leads to the connection toast at the end of run.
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
                // If the reply is not a JSON object or has no "status", s stays "". The chain
                // below then falls to the final else and shows the connection toast without
                // touching feed.
                feed = new JSONObject(result);
                s = feed.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                exception = true;
            }

            // Check sync status
            if (s.equals("1")) {

                Log.e("Receive Key", "Result: " + s);

                SharedPreferences app_preferences = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                // Read here because the UI runnable needs a final copy. It is the owner passed to
                // syncDevice.
                final String client_email = app_preferences.getString("username", "");

                JSONArray mappings_j = null, devices_j = null, clients_j = null;

                try {
                    // org.json throws if any of the three keys is missing, so the null checks do
                    // not guard a missing key. A throw partway leaves the earlier lists partly
                    // filled, but the flag then keeps them from being written.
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

                // Database access and the adapter swap both run here on the UI thread, so the
                // ListView is touched only from the thread that owns it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                        db.open();

                        if(!exception)
                        {
                            // Writes under the stored username. If any earlier step failed, this
                            // is skipped and the list below shows only what the database already
                            // held.
                            db.syncDevice(clients,mappings,devices,client_email);
                        }
                        else
                        {
                            Log.i("SyncClientTask","Exception true");
                        }

                        SharedPreferences app_preferences =
                                activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                        String username = app_preferences.getString("username", "");

                        // This local list shadows the parsed clients field. The click listener
                        // indexes into it, so the rows and the listener share the order of the
                        // names added below.
                        final ArrayList<Client> clients = db.allClients(username);
                        db.close();

                        final ArrayList<String> list = new ArrayList<String>();

                        for (int i = 0; i < clients.size(); ++i) {
                            list.add(clients.get(i).getName());
                        }

                        StableArrayAdapter adapter = new StableArrayAdapter(activity,
                                R.layout.simple_list_item_user, list);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {
                                Client client = clients.get(position-1);
                                Intent intent = new Intent(activity,
                                        ClientDeviceManageActivity.class);

                                intent.putExtra("CLIENT_EMAIL", client.getEmail());
                                intent.putExtra("FRAGMENT_NAME", "FragmentUserManage");

                                activity.startActivity(intent);
                                // Finishing removes this screen from the back stack, so leaving
                                // the client screen does not return here.
                                activity.finish();
                            }

                        });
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
                // Holds the worker thread for one second after the UI work is posted, then run
                // returns. An interrupt only prints its trace.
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

    /**
     * Gives each name a fixed row id equal to its index in the constructor's list, and tells the
     * ListView those ids are stable.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                // With duplicate names, the later index overwrites the earlier one. For names
                // ["A","B","A"], both "A" rows report id 2.
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // The id is looked up by the row's text, not its position, in a map built once from
            // the constructor list.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
