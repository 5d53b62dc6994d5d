/*
 * Sends a new nickname to the server off the UI thread and, when the reply has status 1, stores it
 * in the preferences, the local database and the visible views. onPreExecute shows a progress
 * dialog, doInBackground makes the request and returns what RestClient.feedAfterDelay gives, and
 * onPostExecute parses that string on the UI thread. The progress dialog closes on every outcome,
 * while the edit dialog d closes only on success, so the user can retry after a failure.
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

import com.example.db.DatabaseImp;
import com.example.fragment.FragmentUserSetting;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateNicknameTask: The AsyncTask class used to update nickname.
 */
public class UpdateNicknameTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private FragmentUserSetting fragment;
    private String username;
    private String password;
    private String nickname_current;
    /**
     * New nickname requested; nickname_current holds the name in use before the request and is
     * overwritten with this one on success.
     */
    private String nnickname;
    private TextView nicknameView;
    private View v;
    private ProgressDialog pd;
    private Dialog d;

    public UpdateNicknameTask(Activity activity, FragmentUserSetting fragment, String username, String password, String nickname_current, String nnickname,
                              TextView nicknameView, View v, ProgressDialog pd, Dialog d) {
        // Initialize variables
        this.activity = activity;
        this.fragment = fragment;
        this.username = username;
        this.password = password;
        this.nickname_current = nickname_current;
        this.nnickname = nnickname;
        this.nicknameView = nicknameView;
        this.v = v;
        this.pd = pd;
        this.d = d;
    }

    // Set progress dialog while applying new nickname
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog handed to the constructor is replaced here, so the one dismissed in
        // onPostExecute is always this new instance.
        pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
        pd.setTitle("正在更新昵称...");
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

    // Connect nickname update rest service
    @Override
    protected String doInBackground(String... urls) {
        try{
            // Any exception from the request is only logged, so control still reaches the return
            // and onPostExecute decides the outcome from whatever string comes back.
            RestClient.connect_nickname(URL_UTIL.serverUrl() + "update_nickname", username, password, nnickname);
        }catch (Exception e){
            Log.i("doInBackground: ", e.toString());
        }
        return RestClient.feedAfterDelay();

    }

    // Apply changes upon success, keep previous name otherwise
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        if(result != null){
            Log.i("PostExecute: ", result);
            // Starts at -1 so a body that is not JSON or lacks an integer status takes the failure
            // toast; for example {"status":1} succeeds, while {"status":0} or a parse error does
            // not.
            int status = -1;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == 1) {
                // Get handles and editor objects
                SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
                String client_uuid = sharedPref.getString("uuid", "");
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("nickname", nnickname);
                editor.commit();

                // The database row is rewritten only when the nickname actually differs, while the
                // preference is written on every success.
                if(!nickname_current.equals(nnickname)){
                    DatabaseImp db = new DatabaseImp(activity);
                    db.open();
                    db.setClientNickname(client_uuid, nnickname);
                    db.close();
                }

                // Apply the changes on text views
                nicknameView.setText(nnickname);
                nickname_current = nnickname;
                fragment.setNickname(nickname_current);
                d.dismiss();
            } else {
                Toast.makeText(activity, "用户名更新失败", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
        }
        if(pd!=null) {
            pd.dismiss();
        }
    }
}
