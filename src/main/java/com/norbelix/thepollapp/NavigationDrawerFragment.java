package com.norbelix.thepollapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import utility.MyDB;

/**
 * The main screen's drawer: the user's name and points above a menu of 0 polls, 1 leader board,
 * 2 a divider, 3 my profile and 4 edit profile.
 */
public class NavigationDrawerFragment extends Fragment {

	/** The points label of the drawer on screen, null when there is none. */
	private static TextView tvPoints;
	TextView tvName;
	SharedPreferences sp;

	public NavigationDrawerFragment() {	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.frag_navigation_drawer, container, false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		tvName = (TextView) rv.findViewById(R.id.nd_tv_user_name);
		tvPoints = (TextView) rv.findViewById(R.id.nd_tv_user_points);

		ArrayList<NavDrawerItem> items = new ArrayList<NavDrawerItem>();
		items.add(new NavDrawerItem("Polls", R.drawable.ic_polls));
		items.add(new NavDrawerItem("Leader board", R.drawable.ic_leader_board));
		items.add(new NavDrawerItem("", 0));	// divider
		items.add(new NavDrawerItem("My profile", 0));
		items.add(new NavDrawerItem("Edit profile", 0));
		ListView lv = (ListView) rv.findViewById(R.id.nd_lv_menu);
		lv.setAdapter(new CLVDrawerMenu(getActivity(), items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				switch(pos){
				case 0:
					showFragment(new FragPolls());
					break;
				case 1:
					showFragment(new FragLeaderBoard());
					break;
				case 3:
					startActivity(new Intent(getActivity(), ActMyProfile.class));
					break;
				case 4:
					startActivity(new Intent(getActivity(), ActAddInfo.class));
					break;
				}
				((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
			}
		});
		return rv;
	}

	@Override
	public void onResume() {
		super.onResume();
		// userInfo changes on other screens too, such as when a poll is posted
		tvName.setText(MyDB.getUserPersonalString(sp, "name"));
		updateUserPoints(MyDB.getUserPersonalInt(sp, "points"));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tvPoints = null;
	}

	private void showFragment(Fragment fragment) {
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment).commit();
	}

	/** Shows a new points total in the drawer on screen, if any. */
	public static void updateUserPoints(int points) {
		if(tvPoints != null)
			tvPoints.setText("Points: " + points);
	}
}
