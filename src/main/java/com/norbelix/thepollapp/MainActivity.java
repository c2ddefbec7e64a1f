/*
 * The launcher. A user who is not signed in goes to ActLogin, and a signed-in user who has not
 * saved the profile screen yet goes to ActAddInfo. Everyone else sees the main screen: the app
 * bar, a drawer holding NavigationDrawerFragment and a content area that shows FragPolls first. A
 * shared poll link, http://poll.example/?_id=N, also opens that poll in ActViewOnePoll.
 */
package com.norbelix.thepollapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

public class MainActivity extends ActionBarActivity {

	SharedPreferences sp;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		if(!sp.getBoolean("LOGIN", false)){
			startActivity(new Intent(this, ActLogin.class));
			finish();
			return;
		}
		if(!sp.getBoolean("ADDINFO", false)){
			startActivity(new Intent(this, ActAddInfo.class));
			finish();
			return;
		}
		setContentView(R.layout.act_main);
		initialize();
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new FragPolls()).commit();
		openSharedPoll();
	}

	private void initialize() {
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	// ActViewMyPoll shares links as http://poll.example/?_id=N
	private void openSharedPoll() {
		Uri link = getIntent().getData();
		if(link != null && link.getQueryParameter("_id") != null){
			Intent i = new Intent(this, ActViewOnePoll.class);
			i.putExtra("_id", Integer.parseInt(link.getQueryParameter("_id")));
			startActivity(i);
		}
	}
}
