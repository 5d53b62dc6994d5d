package com.example.manage;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the phone numbers and email addresses of the contacts whose display name matches the
 * "name" extra. Picking one forwards it, with the device details, to SendKeyActivity.
 */
public class PhoneActivity extends ListActivity 
{
	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private String fragment_name;
	private String phone_number;
	private String device_id_selected;
	private String device_name_selected;
	String key_type_selected;
	
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_PHONE_NUM = "PHONE_NUM";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	
	/**
	 * Retrieves the information of the selected device passed in the intent and saves it into
	 * its corresponding instance variables.
	 * The contact name passed in the "name" extra is used to retrieve the corresponding phone
	 * numbers and emails from the phone's contacts, which are displayed in the "phone_info.xml" page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_info);
		
		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		phone_number = intent.getStringExtra(EXTRAS_PHONE_NUM);
		
		// Falls back from the selected id to the device id, then to "". device_id_selected is
		// therefore never null when forwarded.
		if(intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID)!=null)
		{
			device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
		}
		else if(mDeviceId!=null){
			device_id_selected = mDeviceId;
		}
		else{
			device_id_selected = "";
		}
		
		// These two stay null when their extras are absent, and the null is forwarded unchanged.
		if(intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME)!=null){
			device_name_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);
		}
		if(intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE)!=null){
			key_type_selected = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);
		}
		String name = intent.getStringExtra("name");

		// Obtain the content resolver
		ContentResolver cr = getContentResolver();
		// The match is an exact display_name match. A missing "name" extra becomes the text "null"
		// through String.valueOf.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name = ?",
				new String[] { String.valueOf(name) }, null);

		// List array that will contain all the hash maps
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

		while (cur.moveToNext())
		{
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

			// Check whether that person has any phone number
			int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

			if (hasPhoneNumber > 0)
			{
				Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

				// Retrieve all phone numbers of the contact
				while (pCur.moveToNext())
				{
					String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					Map<String, String> map = new HashMap<String, String>();
					map.put("phone", phone);
					list.add(map);
				}
				pCur.close();
			}

				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);

				// Retrieve all emails of the contact, listed under the same "phone" key
				while (emailCur.moveToNext())
				{
					String email = emailCur.getString(emailCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					String emailType = emailCur.getString(emailCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

					Map<String, String> map = new HashMap<String, String>();
					// Emails go under the same "phone" key so the single-column adapter shows
					// them, and a click forwards them as PHONE_NUM like a number.
					map.put("phone", email);
					list.add(map);
				}
				emailCur.close();
		}
		cur.close();

		SimpleRecordAdapter adapter = new SimpleRecordAdapter(this, list, R.layout.phone_view_for_phoneactivity, new String[] {
				"phone", }, new int[] { R.id.textViewPhone });
		setListAdapter(adapter);
	}

	/**
	 * Once a phone number or email is clicked on in the PhoneActivity, a new intent is created to pass
	 * the details of the selected device and the chosen number to SendKeyActivity, which is started,
	 * and the PhoneActivity is finished.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// Each list entry is built above as a HashMap with only the "phone" key.
		HashMap<String, String> map = (HashMap<String, String>) getListAdapter().getItem(position);

		// Retrieving the phone number
		String phone = map.get("phone");
		Intent intent = new Intent(this, SendKeyActivity.class);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(PhoneActivity.EXTRAS_ACTIVITY_FROM, activity_from);
		intent.putExtra(PhoneActivity.EXTRAS_FRAGMENT_NAME, fragment_name);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
		intent.putExtra(PhoneActivity.EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
		intent.putExtra(PhoneActivity.EXTRAS_PHONE_NUM, phone);
		startActivity(intent);
		// This screen is finished so back from SendKeyActivity does not return to this list.
		finish();
	}

	/**
	 * Works when the user clicks on the back button and goes back to GetPhoneAddressActivity,
	 * passing the previously stored details in the intent.
	 */
	public void onBackPressed(View view)
	{
		Intent intent = new Intent(this, GetPhoneAddressActivity.class);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(PhoneActivity.EXTRAS_ACTIVITY_FROM, activity_from);
		intent.putExtra(PhoneActivity.EXTRAS_FRAGMENT_NAME, fragment_name);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
		intent.putExtra(PhoneActivity.EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
		intent.putExtra(PhoneActivity.EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
		intent.putExtra(PhoneActivity.EXTRAS_PHONE_NUM, phone_number);
		startActivity(intent);
		finish();
	}
}
