/*
 * Changes the account's username on the server in an AsyncTask: onPreExecute shows a progress
 * dialog, doInBackground sends the current credentials with nusername, and onPostExecute reads the
 * status from the response on the UI thread. Status 1 saves the new name under the username
 * preference, updates usernameView and closes dialog d; any other result leaves the old name in
 * place and shows a toast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateUsernameTask: The AsyncTask class used to update username.
 */
public class UpdateUsernameTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private String username;
    private String password;
    /**
     * Requested username; username and password are the current credentials sent with it.
     */
    private String nusername;
    private View v;
    private TextView usernameView;
    private ProgressDialog pd;
    private Dialog d;

    public UpdateUsernameTask(Activity activity, String username, String password, String nusername, View v, TextView usernameView,
                              ProgressDialog pd, Dialog d) {
        // Initialize variables
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.nusername = nusername;
        this.v = v;
        this.usernameView = usernameView;
        this.pd = pd;
        this.d = d;
    }

    // Set progress dialog while applying new username
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Overwrites the dialog passed to the constructor, so the pd argument is never shown or
        // dismissed by this task.
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在更新用户名...");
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

    // Connect account update rest service
    @Override
    protected String doInBackground(String... urls) {
        try{
            // Failures are logged and swallowed; the return below still passes RestClient's
            // response, which may be null, to onPostExecute.
            RestClient.connect_account(URL_UTIL.serverUrl() + "update_account", username, password, nusername);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        return RestClient.feedAfterDelay();

    }

    // Apply changes upon success, keep previous username otherwise
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        if(result != null){
            Log.i("PostExecute: ", result);
            // Stays -1 when the body is not JSON or has no integer status, for example an HTML
            // error page, which then takes the failure toast.
            int status = -1;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == 1) {
                SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Only the preference and the view are updated; the username field of this task
                // keeps the old value.
                editor.putString("username", nusername);
                editor.commit();

                usernameView.setText(nusername);
                d.dismiss();
            } else {
                Toast.makeText(activity, "用户名更新失败", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
        }
        if(pd!=null) {
            pd.dismiss();
        }
    }
}
