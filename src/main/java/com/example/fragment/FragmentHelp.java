package com.example.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;

import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Questions and answers; a question opens its answer.
 */
public class FragmentHelp extends Fragment {
	private static final String[][] HELP = {
		{ "如何添加门锁？", "在菜单中选择“添加设备”，靠近门锁，按提示完成配对。" },
		{ "如何开门？", "在“我的钥匙”页面点击开锁按钮；打开自动开锁后，靠近门锁即可开门。" },
		{ "如何把钥匙发给别人？", "在菜单中选择“发送钥匙”，填写对方的手机号或邮箱，选择设备和钥匙类型后发送。" },
		{ "如何收回钥匙？", "在“授权用户”中选择用户，删除对应设备的钥匙。" },
		{ "手机丢了怎么办？", "在另一台手机上登录您的账号，原手机上的账号将被登出。" },
	};
	private ExpandableListView listView;

	public ListView getListView() {
		return listView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_help, null);
		listView = (ExpandableListView) view.findViewById(R.id.lvExp);
		List<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		List<List<HashMap<String, String>>> children = new ArrayList<List<HashMap<String, String>>>();
		for (String[] qa : HELP) {
			HashMap<String, String> group = new HashMap<String, String>();
			group.put("q", qa[0]);
			groups.add(group);
			HashMap<String, String> child = new HashMap<String, String>();
			child.put("a", qa[1]);
			List<HashMap<String, String>> answer = new ArrayList<HashMap<String, String>>();
			answer.add(child);
			children.add(answer);
		}
		listView.setAdapter(new SimpleExpandableListAdapter(getActivity(), groups, R.layout.list_group,
				new String[] { "q" }, new int[] { R.id.lblListHeader }, children, R.layout.list_item,
				new String[] { "a" }, new int[] { R.id.lblListItem }));
		return view;
	}
}
