/*
 * List adapter for the clients of one device. SimpleAdapter binds each row from the data maps,
 * then getView reads the client email back out of the bound row. From the database it greys out
 * rows whose key for device_id is not active, and it shows the delete icon when the signed-in
 * user's key type for the device is admin. setDeviceId should be called before rows are drawn,
 * since device_id starts as null.
 */
package com.example.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.db.DatabaseImp;

import java.util.List;
import java.util.Map;

public class DeviceClientAdapter extends SimpleAdapter {
	private String device_id;
	private String username;

	public DeviceClientAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		SharedPreferences sharedPref = context.getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		// Read once here, so a later change to the stored username is not seen by this adapter.
		username = sharedPref.getString("username", "");
	}
	
	public void setDeviceId(String device_id_in) {
		device_id = device_id_in;
	}

	/**
	 * The row layout must contain views tagged rootLL1 and rootLL2. In rootLL2, child 0 is the
	 * delete icon and child 1 is a layout whose first child holds the email text; the casts fail
	 * for any other layout. The database is opened and closed once per row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		ViewGroup rootLL2 = (ViewGroup) v.findViewWithTag("rootLL2");
		LinearLayout ll = (LinearLayout) rootLL2.getChildAt(1);
		TextView tv_email = (TextView) ll.getChildAt(0);
		String client_email = tv_email.getText().toString();
		Log.e("getView", "Client Email: " + client_email);

		DatabaseImp db = new DatabaseImp(v.getContext());
		db.open();

        if (device_id != null)
    		Log.e("DeviceClientAdapter: getView", "device_id is " + device_id);
        
        if (client_email != null)
    		Log.e("DeviceClientAdapter: getView", "client_email is " + client_email);
    	
		ViewGroup rootLL1 = (ViewGroup) v.findViewWithTag("rootLL1");
		TextView tv = (TextView) rootLL1.getChildAt(0);
		ImageView iv_delete = (ImageView) rootLL2.getChildAt(0);
		
		// The text is black only when the key status is exactly "active"; any other status gives
		// grey.
		if (db.retrieveKeyStatus(device_id, client_email).equals("active")) {
			tv.setTextColor(Color.BLACK);
		} else {
			tv.setTextColor(Color.GRAY);
		}
		
		String owner = db.retrieveKeyType(username, device_id);
		if (owner.equals("admin")) {
			iv_delete.setVisibility(View.VISIBLE);
		}
		
		db.close();
		
		return v;
	}
}
