/*
 * Pushes one locally stored Record to the server and, on status 1, writes the server's record_id
 * and event back onto that record in the local database. The reply is read from RestClient's
 * static feed field after the request, and every outcome is only logged.
 */
package com.example.tasks;

import android.content.Context;
import android.util.Log;

import com.example.db.DatabaseImp;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRecordTask implements Runnable {

    private Context context;
    private String username;
    private String password;
    private Record record;

    public UploadRecordTask(Context context, String username, String password, Record record) {
        // Initialize variables
        this.context = context;
        this.username = username;
        this.password = password;
        this.record = record;
    }

    @Override
    public void run() {
        Log.i("UploadRecordTask", "Event type: " + record.getEvent_type());
        try{
            RestClient.connect_push_record(URL_UTIL.serverUrl() + "push_old_record", username, password, record.getDevice_id(), record.getEvent(), record.getEvent_type(), record.getDate().getTime());
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        String feed = RestClient.feed;
        if(feed != null){
            Log.i("PostExecute: ", feed);
            int status = -1;
            long record_id=0;
            String record_event="";
            // The three keys are read in order inside one try, so if status parses but record_id
            // or event is missing, the update below still runs with the defaults set above.
            try {
                JSONObject json = new JSONObject(feed);
                status = json.getInt("status");
                record_id = json.getLong("record_id");
                record_event = json.getString("event");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == 1) {
                DatabaseImp db = new DatabaseImp(context);
                db.open();
                db.updateRecordId(record, record_id, record_event);
                db.close();
                Log.i("PushRecordTask", "消息推送成功");
            }else{
                Log.i("PushRecordTask", "消息推送失败");
            }
            try {
                // Pauses the thread for one second after a reply; no pause follows a missing
                // response.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            Log.i("PushRecordTask", "连接异常");
        }
    }
}
