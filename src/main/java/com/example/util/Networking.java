/*
 * Reports whether the device has a connected mobile or Wi-Fi network, using the system
 * ConnectivityManager.
 */
package com.example.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断网络是否连接
 */
public class Networking {

	private Context context;
	
	public Networking (Context context) {
		this.context = context;
	}
	/**
	 * 检测网络是否连接
	 * @return 网络是否连接
	 */
	public boolean isNetworkOnline() {
		// Starts false, so a missing service, a thrown exception or no connected network all
		// return false.
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile is checked first, then Wi-Fi; other network types are never checked.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			//NetworkInfo.State.CONNECTED 表示已经链接上了
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				// Wi-Fi is queried only when mobile data is not connected.
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!= null && netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
