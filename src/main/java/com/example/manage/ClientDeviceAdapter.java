/*
 * Binds device rows for one client through SimpleAdapter, then restyles each row from the local
 * database. The name turns grey unless the client's key for that device is active, and the delete
 * cross shows only when the signed-in user's key type for the device is admin.
 */
package com.example.manage;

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

public class ClientDeviceAdapter extends SimpleAdapter{

	private String username;
	private String client_email;
	
	public ClientDeviceAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		SharedPreferences sharedPref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		username = sharedPref.getString("username", "");		
	}
	
	/**
	 * Call this before the list is drawn, because getView passes this email to the key status
	 * lookup and it stays null until set.
	 */
	public void setClientEmail(String c_email){
		client_email = c_email;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);	
			
		// This depends on the row layout: the view tagged rootLL2 has the delete image at child 0,
		// and at child 1 a layout whose first TextView holds the bound device id.
		LinearLayout ll =  (LinearLayout) ((ViewGroup)v.findViewWithTag("rootLL2")).getChildAt(1);
		ImageView btDelete = (ImageView)((ViewGroup)v.findViewWithTag("rootLL2")).getChildAt(0);

		TextView tv_address = (TextView) ll.getChildAt(0);
		
		String deviceId = tv_address.getText().toString();
		Log.e("getView", "Address: " + deviceId);

		DatabaseImp db = new DatabaseImp(v.getContext());
		db.open();		
		
		TextView tv = (TextView)((ViewGroup)v.findViewWithTag("rootLL1")).getChildAt(0);
		
		//对于还没有接收到的key，名称变灰
		if(deviceId != null && !db.retrieveKeyStatus(deviceId, client_email).equals("active")){			
			tv.setTextColor(Color.GRAY);
		}else{ //已经收到key,则按原样显示设备
			tv.setTextColor(Color.BLACK);
		}
		
		// 对于admin，显示可删除的十字
		if(db.retrieveKeyType(username, deviceId).equals("admin"))
			btDelete.setVisibility(View.VISIBLE);
		else
			btDelete.setVisibility(View.GONE);
		
		db.close();

		return v;

	}

}
