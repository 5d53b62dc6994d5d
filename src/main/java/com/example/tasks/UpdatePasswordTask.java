/*
 * Sends a password change to the server on a worker thread and, when the reply has status 1, saves
 * the new password in the shared preferences and closes the edit dialog d. The progress dialog
 * created in onPreExecute is dismissed after every outcome; on failure d stays open and a toast is
 * shown.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdatePasswordTask: The AsyncTask class used to update password.
 */
public class UpdatePasswordTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private String username;
    private String password;
    private String npassword;
    private View v;
    private ProgressDialog pd;
    private Dialog d;

    public UpdatePasswordTask(Activity activity, String username, String password, String npassword, View v, ProgressDialog pd, Dialog d) {
        // Initialize variables
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.npassword = npassword;
        this.v = v;
        this.pd = pd;
        this.d = d;
    }

    // Set progress dialog while applying new password
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Replaces the dialog passed in; onPostExecute dismisses this instance.
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在更新密码...");
        pd.setMessage("请稍候.");
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();

        // Change progress dialog divider color to our theme color
        int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
    }

    // Connect password update rest service
    @Override
    protected String doInBackground(String... urls) {
        try{
            // The current password is sent alongside npassword; a thrown exception is only logged,
            // and the returned response still goes to onPostExecute.
            RestClient.connect_password(URL_UTIL.serverUrl() + "update_password", username, password, npassword);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        return RestClient.feedAfterDelay();
    }

    // Apply changes upon success, keep previous password otherwise
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        if(result != null){
            Log.i("PostExecute: ", result);
            // -1 means no usable status: malformed JSON or a missing key leaves it there and takes
            // the failure branch.
            int status = -1;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == 1) {
                // Get handles and editor objects
                SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Only the preference copy changes; no local database is touched for a password
                // update.
                editor.putString("password", npassword);
                editor.commit();
                // d closes only here, on success, leaving the form open for another attempt after
                // a refusal.
                d.dismiss();
            } else {
                Toast.makeText(activity, "密码更新失败", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
        }
        // Runs after both branches, so the spinner closes whether the update succeeded, was
        // refused or got no response.
        if(pd!=null) {
            pd.dismiss();
        }
    }
}
