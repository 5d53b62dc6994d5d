/*
 * Lists a device's other users from the local database on every resume, then starts
 * SyncDeviceClientTask when online so it can refresh listView. Each row shows a name, the key type
 * or a pending label, and the email, which the delete handler reads back from the row. Deleting
 * asks for confirmation and runs DeleteKeyTask. Back returns to the main screen.
 */
package com.example.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Client;
import com.example.tasks.DeleteKeyTask;
import com.example.tasks.SyncDeviceClientTask;
import com.example.util.BaseActivity;
import com.example.util.Networking;
import com.example.util.Translater;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * "授权用户" tab of DeviceMainActivity (admin keys only): the device's other users and their keys.
 */
public class UsersKeysActivity extends BaseActivity {
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	private String mDeviceId;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_keys);
		// Every database query and task below is scoped to this device id.
		mDeviceId = getIntent().getStringExtra(EXTRAS_DEVICE_ID);
		listView = (ListView) findViewById(R.id.table_clients);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");

		DatabaseImp db = new DatabaseImp(this);
		db.open();
		// The local rows are shown first, so the list appears even while the phone is offline.
		ArrayList<Client> clients = db.getClients(username, mDeviceId);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (Client c : clients) {
			HashMap<String, String> clientMap = new HashMap<String, String>();
			clientMap.put("name", c.getName());
			// Only an "active" key shows its translated type; any other status shows the waiting
			// label.
			if (db.retrieveKeyStatus(mDeviceId, c.getEmail()).equals("active"))
				clientMap.put("type", new Translater().translate(c.getType()));
			else
				clientMap.put("type", "等待接收");
			// The email is shown in the row because myClickHandlerDelete reads it back from there.
			clientMap.put("email", c.getEmail());
			list.add(clientMap);
		}
		db.close();

		DeviceClientAdapter adapter = new DeviceClientAdapter(this, list, R.layout.custom_row_user_device,
				new String[] { "name", "type", "email" }, new int[] { R.id.textView1, R.id.textView2, R.id.textView3 });
		adapter.setDeviceId(mDeviceId);
		listView.setAdapter(adapter);

		if (new Networking(getApplicationContext()).isNetworkOnline()) {
			try {
				// The sync is given listView so it can replace the rows with the server's data.
				new Thread(new SyncDeviceClientTask(this, username, password, mDeviceId, listView)).start();
			} catch (Exception e) {
				Log.e("UsersKeysActivity", e.toString());
			}
		}
	}

	public void myClickHandlerDelete(View v) {
		// v is the delete icon in "rootLL2"; child 1 of that row holds the client e-mail.
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		// This depends on the row layout: the delete icon's parent must have a LinearLayout at
		// child 1 whose first child is the email TextView. Changing the layout breaks these casts.
		TextView tv_email = (TextView) ((LinearLayout) vwParentRow.getChildAt(1)).getChildAt(0);
		final String client_email = tv_email.getText().toString();

		AlertDialog ad = new AlertDialog.Builder(this, R.style.PDTheme)
				.setTitle("删除钥匙")
				.setMessage("确定要删除钥匙吗?")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
						String username = sharedPref.getString("username", "");
						String password = sharedPref.getString("password", "");
						// DeleteKeyTask receives listView so it can update the list after the
						// delete.
						new DeleteKeyTask(UsersKeysActivity.this, username, password, mDeviceId, client_email, listView, null).execute();
					}
				}).setNegativeButton(R.string.negative, null).show();
		// The title divider is looked up by its platform name; on themes without it the lookup
		// finds nothing and the colour step is skipped.
		int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = ad.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(getResources().getColor(R.color.theme));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// No FRAGMENT_NAME is passed, so the main screen opens on the device list.
			startActivity(new Intent(UsersKeysActivity.this, DeviceManageActivity.class));
			finish();
		}
		// Returning true for Back stops the system from also handling that key.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
