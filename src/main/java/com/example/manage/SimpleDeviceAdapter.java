/*
 * Binds device rows through SimpleAdapter and then colours each row's title by key status. It
 * looks up the logged-in user's key for that device in the local database on every row bind and
 * greys out any key that is not active.
 */
package com.example.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.db.DatabaseImp;

import java.util.List;
import java.util.Map;

public class SimpleDeviceAdapter extends SimpleAdapter{

	public SimpleDeviceAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
    public View getView (int pos, View inView, ViewGroup parent) {
    	View v = super.getView(pos, inView, parent);
    	//get the container layout for each row
    	ViewGroup container = (ViewGroup)v.findViewWithTag("rootLL1");
        //get the text view which shows device address
    	TextView tv_add = (TextView) container.getChildAt(2);
    	String deviceAddress = tv_add.getText().toString();
    	Log.e("getView", "Address: " + deviceAddress);
    	//get username
    	SharedPreferences prefs = v.getContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        String client_email = prefs.getString("username", "");
        //Get key status
        String key_status = "";
        // The database is opened and closed once per getView call, so every row that scrolls into
        // view costs one open, query and close.
        DatabaseImp db = new DatabaseImp(v.getContext());
    	db.open();
    	container = (ViewGroup)v.findViewWithTag("rootLL1");
    	TextView tv_title = (TextView) container.getChildAt(0);
    	if (deviceAddress != null) {
	    	key_status = db.retrieveKeyStatus(deviceAddress, client_email);
	    	// Example: a status of "active" gives a black title; any other value, including an
	    	// empty string, gives grey.
	    	if (key_status.equals("active")) {
		    	tv_title.setTextColor(Color.BLACK);
		    } else {
		    	tv_title.setTextColor(Color.GRAY);
		    }
    	} else {
    		tv_title.setTextColor(Color.BLACK);
    	}
        
    	db.close();
    	
    	return v;
    }
}
