/*
 * Shows the signed-in user's clients as a list of names under a header row that has a refresh
 * button. The data comes from the local database, filtered by the username stored in the "mypref"
 * preferences. onAttach must run before the other methods, because they all use the stored
 * activity. onCreateView builds listView before onResume gives it an adapter. Tapping a row opens
 * ClientDeviceManageActivity for that client and finishes the host. SyncClientTask runs on its own
 * thread both from the refresh button and on every resume while online, and it receives listView
 * so it can refresh the rows.
 */
package com.example.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.db.DatabaseImp;
import com.example.manage.ClientDeviceManageActivity;
import com.example.model.Client;
import com.example.tasks.SyncClientTask;
import com.example.util.Networking;
import com.evvoro.main.R;

import java.util.ArrayList;

/**
 * Users I have sent keys to. The list has one header row, so row n is client n-1.
 */
public class FragmentUserManage extends Fragment {
	private Activity activity;
	private ListView listView;

	public ListView getListView() {
		return listView;
	}

	// Read afresh, in the order of the list rows (the sync rebuilds the rows from the same query).
	public ArrayList<Client> getClients() {
		// A new DatabaseImp is opened and closed on each call, so every caller gets a fresh list
		// and no connection stays open between calls.
		DatabaseImp db = new DatabaseImp(activity);
		db.open();
		ArrayList<Client> clients = db.allClients(activity.getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("username", ""));
		db.close();
		return clients;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_view, null);
		listView = (ListView) view.findViewById(R.id.listview);
		View header = inflater.inflate(R.layout.header_users, null);
		header.findViewById(R.id.ib_user_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncClients();
			}
		});
		// The header is added as not selectable, so taps on it never reach the item listener, and
		// the positions that listener sees start at 1.
		listView.addHeaderView(header, null, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ArrayList<String> names = new ArrayList<String>();
		for (Client c : getClients()) {
			names.add(c.getName());
		}
		// The adapter is rebuilt on every resume, so the names match the database after the user
		// comes back to this screen.
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_user, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, ClientDeviceManageActivity.class);
				// Tapping the first client row gives position 1, which reads clients.get(0). The
				// list is queried again here instead of being cached, because a sync may have
				// rebuilt the rows since onResume.
				intent.putExtra("CLIENT_EMAIL", getClients().get(position - 1).getEmail());
				// "FragmentUserManage" is the name DeviceManageActivity maps to menu row 1.
				intent.putExtra("FRAGMENT_NAME", "FragmentUserManage");
				startActivity(intent);
				activity.finish();
			}
		});
		// When the phone is offline, the rows show only the local data already loaded above.
		if (new Networking(activity).isNetworkOnline()) {
			syncClients();
		}
	}

	private void syncClients() {
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// The stored credentials are read when the button is pressed or the screen resumes, so a
		// changed login is picked up without rebuilding the fragment.
		new Thread(new SyncClientTask(activity, sharedPref.getString("username", ""),
				sharedPref.getString("password", ""), listView)).start();
	}
}
