/*
 * Runs on a worker thread to pull event records from the sync_record endpoint, merge them into the
 * local database, upload records that have no server id, and list one device's records in the
 * given ListView. The reply is read from the static RestClient.feed. Status "1" leads to parsing,
 * syncRecord, the upload loop, and a UI-thread runnable that formats each record's event and date
 * into a row. Each pending record is uploaded by its own UploadRecordTask thread. These threads
 * start before the list is built, and the code does not wait for them.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.SimpleRecordAdapter;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the Android lint warning about creating SimpleDateFormat without an explicit Locale,
 * which the row formatter below does.
 */
@SuppressLint("SimpleDateFormat")
public class SyncDeviceRecordTask implements Runnable {
    private String username, password, deviceid;
    private ArrayList<Record> records = new ArrayList<Record>();
    private Activity activity;
    private ListView listView;

    public SyncDeviceRecordTask(Activity activity, String username, String password,
                                String deviceid, ListView listView){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.deviceid = deviceid;
        this.listView = listView;
    }

    @Override
    public void run() {

        // A failed connect or any JSON error sets this flag. It decides only whether syncRecord
        // runs.
        boolean exception = false;

        try {
            RestClient.connect_sync_record(URL_UTIL.serverUrl() + "sync_record", username, password);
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
                // If parsing fails, s stays "" and the final else shows the connection toast.
                s = feed.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                exception = true;
            }

            // Check sync status
            if (s.equals("1")) {

                Log.e("Receive Key", "Result: " + s);

                JSONArray records_j = null;

                try {
                    // A missing "records" key throws and sets the flag. Records parsed before a
                    // later failure are then not merged.
                    records_j = feed.getJSONArray("records");

                    if (records_j != null) {
                        Log.e("Test Json", "records_j is not null");
                        int len = records_j.length();
                        for(int i = 0; i < len; i++){
                            JSONObject json_string = new JSONObject(records_j.get(i).toString());
                            Log.e("Test Json", "Json String: " + records_j.get(i).toString());
                            this.records.add(Record.convertFromJSONRecord(json_string));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    exception = true;
                }

                final DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                db.open();

                if(!exception)
                {
                    // When the flag is set, the merge is skipped, but the upload loop and the list
                    // still run on what is already stored.
                    db.syncRecord(records);
                }
                else
                {
                    Log.i("SyncDeviceRecordTask","Exception true");
                }

                // All stored records are scanned for uploads, not just this device's.
                ArrayList<Record> records_current = db.getRecords();

                // Upload any new records to server
                for (Record r : records_current) {

                    // new unuploaded record ID = 0
                    if(r.getId() == 0)
                    {
                        SharedPreferences app_preferences =
                                activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);

                        // These locals shadow the constructor's credentials, so uploads use the
                        // stored preference values rather than those this task synced with.
                        String username = app_preferences.getString("username", "");
                        String password = app_preferences.getString("password", "");
                        Log.i("SyncDeviceRecord", "record event type: " + r.getEvent_type());

                        try {
                            UploadRecordTask task =
                                    new UploadRecordTask(activity, username, password, r);
                            new Thread(task).start();
                        } catch (Exception e) {
                            Log.e("ConnectionService", e.toString());
                        }
                    }
                }

                // Declared final so the UI runnable can read it. It shadows the records field and
                // holds only deviceid's records.
                final LinkedList<Record> records = db.getRecords(deviceid);
                // Closed before the UI runnable runs. The runnable reads only this already-loaded
                // list.
                db.close();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The array is used only for its length, which equals the record count.
                        String[] values = new String[records.size()];

                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < values.length; ++i) {
                            HashMap<String, String> recordmap = new HashMap<String, String>();
                            recordmap.put("event", records.get(i).getEvent());
                            // The pattern gives a four-digit year, two-digit month and day, then
                            // the hour in 24-hour form and the minute, with literal characters
                            // between the fields.
                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 HH点mm分");
                            recordmap.put("date",fmt.format(records.get(i).getDate()));
                            list.add(recordmap);
                        }

                        // "event" and "date" bind to textView1 and textView2 of each
                        // custom_record_view row.
                        SimpleRecordAdapter adapter = new SimpleRecordAdapter(activity, list,
                                R.layout.custom_record_view, new String[] { "event", "date" }, new int[] { R.id.textView1,R.id.textView2 });

                        listView.setAdapter(adapter);
                    }
                });

            }
            else if (s.equals("0")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "记录同步失败", Toast.LENGTH_SHORT).show();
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
