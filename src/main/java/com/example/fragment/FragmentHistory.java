package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.db.DatabaseImp;
import com.example.manage.SimpleRecordAdapter;
import com.example.model.Record;
import com.example.tasks.SyncRecordTask;
import com.example.util.Networking;
import com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records of all devices, newest first: the local ones at once, then synced with the server.
 */
@SuppressLint("SimpleDateFormat")
public class FragmentHistory extends Fragment {
	private Activity activity;
	private ListView listView;

	public ListView getListView() {
		return listView;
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
		View header = inflater.inflate(R.layout.header_records, null);
		header.findViewById(R.id.ib_record_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncRecords();
			}
		});
		listView.addHeaderView(header, null, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		DatabaseImp db = new DatabaseImp(activity);
		db.open();
		ArrayList<Record> records = db.getRecords();
		db.close();
		ArrayList<HashMap<String, String>> named_records = new ArrayList<HashMap<String, String>>();
		for (Record r : records) {
			HashMap<String, String> named_record = new HashMap<String, String>();
			named_record.put("event", r.getEvent());
			named_record.put("date", new SimpleDateFormat("yyyy年MM月dd日 HH点mm分").format(r.getDate()));
			named_records.add(named_record);
		}
		listView.setAdapter(new SimpleRecordAdapter(activity, named_records, R.layout.custom_record_view,
				new String[] { "event", "date" }, new int[] { R.id.textView1, R.id.textView2 }));
		if (new Networking(activity).isNetworkOnline()) {
			syncRecords();
		}
	}

	private void syncRecords() {
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		new Thread(new SyncRecordTask(activity, sharedPref.getString("username", ""),
				sharedPref.getString("password", ""), listView)).start();
	}
}
