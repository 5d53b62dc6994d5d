package com.example.tasks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateDownloadVersionTask: The Runnable used to request the latest firmware version available on the server
 *                            and store it locally as the device's download version.
 */
public class UpdateDownloadVersionTask implements Runnable {

    /**
     * Posts its widget changes and toasts with runOnUiThread, because run() may execute on a
     * worker thread.
     */
    private Activity activity;
    private String device_id;
    private Button btnDownloadFW;
    private Button btnUpdateFW;
    private TextView tvUpToDate;

    public UpdateDownloadVersionTask(Activity activity, String device_id, Button btnDownloadFW, Button btnUpdateFW, TextView tvUpToDate) {
        // Initialize variables
        this.activity = activity;
        this.device_id = device_id;
        this.btnDownloadFW = btnDownloadFW;
        this.btnUpdateFW = btnUpdateFW;
        this.tvUpToDate = tvUpToDate;
    }

    @Override
    public void run() {
        // Open the database.
        DatabaseImp db = new DatabaseImp(activity);
        db.open();

        // The server is asked for the version matching the device's category code from the local
        // database, so the device must already be stored there.
        String type_code = db.getDeviceCategory(device_id);
        try{

            // Check the latest fw version by requesting the server.
            RestClient.connect_firmware_version(URL_UTIL.serverUrl() + "fw_version", type_code);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        // The response is read from the static RestClient.feed. An exception from the call is only
        // logged, and the null check below chooses between storing the version and the
        // connection-error toast.
        String feed = RestClient.feed;
        if(feed != null){
            Log.i("PostExecute: ", feed);
            // Store in the database locally.
            int fw_version=0;
            try {
                fw_version = new JSONObject(feed).getInt("fw_version");
            } catch (JSONException e) {
                e.printStackTrace();
                db.close();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            db.updateDownloadVersion(device_id, Integer.toString(fw_version));

            // Close the database.
            db.close();

            // Inform the user that the latest firmware is already downloaded on the phone
            // and the update button is shown.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "设备版本下载成功", Toast.LENGTH_SHORT).show();
                    btnDownloadFW.setVisibility(View.GONE);
                    btnUpdateFW.setVisibility(View.VISIBLE);
                    // Update the textview to tell the user the update button can be used now.
                    tvUpToDate.setText(R.string.tv_update_firmware);
                }
            });

        }else{
            db.close();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
