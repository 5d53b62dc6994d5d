/*
 * Shows the devices a client holds keys for and lets the signed-in user delete those keys.
 * onResume does the main work each time the screen returns: it may redirect to the PIN screen or
 * turn on Bluetooth, then rebuilds the list from the local database with ClientDeviceAdapter. When
 * the network is up, it also starts a background sync for the same client. onPause and onResume
 * share state through the "mypref" preferences (visibility, activity, BT) and the alive_flag
 * field. Deleting goes through a confirm dialog that starts DeleteUserKeyTask, and both back paths
 * build an intent to the screen named in ACTIVITY_FROM.
 */
package com.example.manage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.db.DatabaseImp;
import com.example.model.Device;
import com.example.security.PinEntryView;
import com.example.tasks.DeleteUserKeyTask;
import com.example.tasks.SyncClientDeviceTask;
import com.example.util.BaseListActivity;
import com.example.util.BluetoothUtil;
import com.example.util.Networking;
import com.example.util.Translater;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class ClientDeviceManageActivity extends BaseListActivity{
	
	private String activity_from;
	/**
	 * True from onCreate until the first onPause; onResume considers asking for the PIN only after
	 * this instance has been paused.
	 */
	private boolean alive_flag;
	private String mDeviceName;
	private String mDeviceId;
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_CLIENT_EMAIL = "CLIENT_EMAIL";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	private TextView client_device_title;
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	private String fragment_name;
	private String client_email;
	private ListView listView;
	ProgressDialog pd;
	
	@Override
	protected void onDestroy() {		
		// Dismissing here keeps a progress dialog that is still open from outliving the activity
		// window.
		if(pd != null)
			pd.dismiss();
		
		super.onDestroy();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_device_with_info);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		client_device_title = (TextView) findViewById(R.id.client_device_title);
		
		alive_flag = true;

		// These extras come from the screen that opened this one and any of them may be null; the
		// back paths check activity_from and mDeviceName before using them.
		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		client_email = intent.getStringExtra(EXTRAS_CLIENT_EMAIL);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);//fragment名称
		
		listView = getListView();
		
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		LinkedList<Device> devices = db.getDevices(client_email);
		db.close();
		String[] deviceName = new String[devices.size()];		

		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < deviceName.length; i++) {
			list.add(devices.get(i).getName());
		}
		
	}
	
	@Override
	public void setTitle(CharSequence title) {
		 getActionBar().setTitle("示例应用");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 应用状态为invisible,通过sharepreference进行记录
		SharedPreferences sharedPref = getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// commit writes synchronously, so these values are in place before any later onResume
		// reads them.
		editor.putString("visibility", "false");
		editor.putString("activity", this.getLocalClassName()); // 表明app状态不可见前进入该界面
		editor.commit();

		// 记录app进入到了不可见状态，应用从不可见状态转到可见状态Activity通过onResume()方法进行判断;
		// 通过判断状态分辨应用是停留在前台还是进入后台，当应用位于停留在前台时不需要输入密码
		alive_flag = false;
		Log.i("Test visibility", "Invisible");
	}

	/**
	 * Click handler for the row's delete image. v's parent is the row layout tagged rootLL2, and
	 * the first TextView of that layout's second child holds the device id to delete.
	 */
	public void myClickHandlerDelete(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		LinearLayout layout = (LinearLayout)((RelativeLayout)vwParentRow.getParent()).findViewWithTag("rootLL1");
		
		TextView tv_address = (TextView) ((LinearLayout) vwParentRow.getChildAt(1))
				.getChildAt(0);
		final String id_deleted = tv_address.getText().toString();
		
		final DatabaseImp db = new DatabaseImp(getApplicationContext());
		db.open();
		String status = db.retrieveKeyStatus(id_deleted, client_email);
		Log.e("Test status", "Status: " + status);
		String title = "删除钥匙";
		String message = "确定要删除钥匙吗?";
				
		db.close();			
		
		AlertDialog ad = new AlertDialog.Builder(this, R.style.PDTheme)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_dialog_alert)//显示的图标
				.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// 从服务器删除
						try {
							
							SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);								
							String username = sharedPref.getString("username", "");
							String password = sharedPref.getString("password", "");

							// Credentials are read from "mypref" at click time and are empty
							// strings if absent; the list view and the progress dialog field are
							// passed to the task as they are.
							new DeleteUserKeyTask(ClientDeviceManageActivity.this, username, password, id_deleted, client_email, listView, pd).execute();		
						} catch (Exception e) {
							Log.e("ClientDeviceManageActivity", e.toString());
						}
					}
				}).setNegativeButton(R.string.negative, null).show();
		/*设置标题分割线的颜色*/
		int divierId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		// The title divider is looked up by its platform name after show(), once the dialog's
		// views are built. When no such view is found, divider is null and nothing is coloured.
		View divider = ad.findViewById(divierId);  
		if(divider != null)
			divider.setBackgroundColor(getResources().getColor(R.color.theme));
	}

	// 将十六进制字符串转化为字节
	public byte[] parseHexStringToBytes(final String hex) {
		// Precondition: hex has at least two characters, since the first two are dropped before
		// filtering. Each remaining pair becomes one byte through Long.decode, and an odd trailing
		// character is ignored because the length is halved with integer division. For a filtered
		// "0AFF", the pairs decode to 10 and 255, and byteValue turns 255 into -1.
		String tmp = hex.substring(2).replaceAll("[^[0-9][a-f][A-F]]", "");
		byte[] bytes = new byte[tmp.length() / 2]; // 每两个字符描述一个字节
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Long.decode("0x" + tmp.substring(i * 2, i * 2 + 2))
					.byteValue();
		}

		return bytes;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences sharedPref = this.getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		String visibility = sharedPref.getString("visibility", "");
		String BT_state = sharedPref.getString("BT", "");
		
		// 如果是开启蓝牙后返回
		if(BT_state.equals("On")){
			// BT "On" is written further down after asking to enable Bluetooth. On this resume it
			// is reset to "Off", and the PIN check is skipped.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("BT", "Off");
			editor.commit();
		}else{
			
			// 如果曾经离开此界面且应用处于不可见状态，进行输入密码判断
			if (!alive_flag && visibility.equals("false")) {
				// A non-empty stored passcode sends the user to PinEntryView with every extra
				// needed to rebuild this screen, and this activity finishes.
				String passcode = sharedPref.getString("passcode", "");

				if (!passcode.equals("")) {
					Intent intent = new Intent(this,
							com.example.security.PinEntryView.class);
					intent.putExtra(EXTRAS_ACTIVITY_FROM, this.getLocalClassName());
					intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
					
					intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
					intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
					
					intent.putExtra(EXTRAS_CLIENT_EMAIL, client_email);
					intent.putExtra("SECURITY_ACTION", "entry");
	
					startActivity(intent);
					// finish() does not leave onResume, so the list building and sync below still
					// run for this closing instance.
					finish(); 
				}
				else{
					//如果没有密码，蓝牙开启
					BluetoothUtil bt_util = new BluetoothUtil(this);				
					// With no passcode, Bluetooth is requested and BT is set to "On", so the next
					// onResume takes the first branch.
					if (!bt_util.isBtEnabled()) {
						bt_util.enableBluetooth();
						
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("BT", "On");
						editor.commit();
					}					
				}
			} else {
				//如果是应用在非停留状态再回来
				BluetoothUtil bt_util = new BluetoothUtil(this);				
				if (!bt_util.isBtEnabled()) {
					bt_util.enableBluetooth();
					
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("BT", "On");
					editor.commit();
				}
			}

			Log.i("Test visibility", "Visible");
		}
		
		// set adapter
		
		DatabaseImp db = new DatabaseImp(this);
		// The database stays open through the row loop and closes after the adapter is set. The
		// title is the client's name followed by the suffix "的设备".
		db.open();
		
		//SET CLIENT_NAME
		client_device_title.setText(db.retrieveClientName(client_email) + " 的设备");
		
		SharedPreferences sharedPref2 = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String username = sharedPref2.getString("username", "");
		// Rows come from getActiveDevices for the stored username and this client. Each row
		// becomes a map with the keys name, type and address, matching the from array given to the
		// adapter.
		LinkedList<Device> devices = db.getActiveDevices(username, client_email);//得到设备别名

		String[] deviceName = new String[devices.size()];
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		String name;
		for (int i = 0; i < deviceName.length; i++) {
			name = devices.get(i).getName();
			HashMap<String, String> deviceMap = new HashMap<String, String>();
			deviceMap.put("name", name);
			
			//等待用户同意分享的钥匙显示为等待接收
			String status = db.retrieveKeyStatus(devices.get(i).getId(), client_email);
			// An "active" key shows its translated device type; any other status shows the pending
			// text instead.
			if(status.equals("active")){
				Translater trans = new Translater();
				
				deviceMap.put("type", trans.translate(devices.get(i).getType()));
			}			
			else
				//如果处于pending状态，并且只显示设备名、等待接收
				deviceMap.put("type", "等待接收");
			
			deviceMap.put("address", devices.get(i).getId()); // HashMap和address进行关联
			list.add(deviceMap);
		}

		// The from/to arrays pair name, type and address with textView1 to textView3 in order. The
		// adapter later reads the address text back to find the device id.
		ClientDeviceAdapter adapter = new ClientDeviceAdapter(
				this, list, R.layout.custom_row_user_device,
				new String[] { "name", "type", "address" },
				new int[] { R.id.textView1, R.id.textView2, R.id.textView3});	
	
		// This is set before setAdapter, so the first getView already has the client email.
		adapter.setClientEmail(client_email);
		listView.setAdapter(adapter);
		db.close();
		
		// 客户设备同步功能
		// 首先需要和服务器端联通
		if (new Networking(getApplicationContext()).isNetworkOnline()) {

			// The sync runs on a plain thread started here only when the network check passes.
			// Exceptions thrown while creating or starting it are logged, not shown to the user.
			SharedPreferences sharedPref3 = getSharedPreferences("mypref", Context.MODE_PRIVATE);

			String username2 = sharedPref3.getString("username", "");
			String password = sharedPref3.getString("password", "");
			
			try {
				SyncClientDeviceTask task = new SyncClientDeviceTask(this, username2, password, client_email, listView);
				new Thread(task).start();//开启网络线程
			} catch (Exception e) {
				Log.e("ClientDeviceManageActivity", e.toString());
			}		
		}
			
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {	
		super.onListItemClick(l, v, position, id);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		Intent intent;
		Class destination_class = null;
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			
			// Navigation goes back to the class named in ACTIVITY_FROM, defaulting to
			// DeviceManageActivity and storing that default in activity_from for later calls. If
			// the class cannot be loaded, destination_class stays null.
			if(activity_from != null){
				try {
					destination_class = Class.forName(activity_from);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				activity_from = "com.example.manage.DeviceManageActivity";
				try {
					destination_class = Class.forName(activity_from);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
				
			intent = new Intent(this, destination_class);	
			Log.i(getClass().getSimpleName(), "Fragment name: " + fragment_name);
			intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
			
			// Device name and id are forwarded together, and only when a device name was received.
			if(mDeviceName != null){
				//传递所选设备的ID和名称
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			}
			
			startActivity(intent);
			finish();

			result = true;
			break;
			

		default:

			result = super.onOptionsItemSelected(item);
			break;

		}

		return result;
	}
	
	/**
	 * Takes a View, so it overloads rather than overrides the system back callback and the back
	 * key does not call it. It repeats the home-button navigation from onOptionsItemSelected.
	 */
	public void onBackPressed(View view) {
		Class destination_class = null;

		if(activity_from != null){
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			activity_from = "com.example.manage.DeviceManageActivity";
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
			
		Intent intent = new Intent(this, destination_class);	
		Log.i(getClass().getSimpleName(), "Fragment name: " + fragment_name);
		intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		
		if(mDeviceName != null){
			//传递所选设备的ID和名称
			intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		}
		
		startActivity(intent);
		finish();
	   }
}
