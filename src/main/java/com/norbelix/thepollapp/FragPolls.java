/*
 * Shows one poll at a time from a locally cached queue, lets the user pick an option and then
 * shows the vote counts. JSON_POLLS is loaded from the "latest_polls" file, its front element is
 * displayed, and answering or pressing Next removes it and rewrites the file. When fewer than five
 * polls remain, getLatestPolls fetches more, starting from the last stored poll id, and appends
 * them to the queue. The flags GETTING_POLLS and SHOWING_POLL are shared between the screen code
 * and the task callbacks, and decide whether loading text appears and whether a fetched batch is
 * displayed right away. On the first start of a new version code, checkForUpdate creates the data
 * files, starts the service and moves old "mark" preference entries into the answered-poll file.
 */
package com.norbelix.thepollapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class FragPolls extends Fragment implements View.OnClickListener{

	SharedPreferences sp;
	SharedPreferences.Editor editor;
	Context con;
	RadioGroup rg;
	TextView tvQue,tvBy;
	RelativeLayout l1;
	Button bNext;
	ListView lv;
	CustomLVMyPoll adapter;

	Typeface tf1,tf2;
	Animation translate,tR,tL;

	JSONArray JSON_POLLS;
	/**
	 * SET_LIST makes the entrance animation play once. SHOWING_POLL is true while a poll is on
	 * screen, so a finished fetch only appends. GETTING_POLLS is true from a fetch's onPreExecute
	 * to its onPostExecute and blocks a second fetch.
	 */
	boolean SET_LIST=false,SHOWING_POLL=false,GETTING_POLLS=false;

	/**
	 * 1000 means no option is chosen; onClick submits only values 0 to 9.
	 */
	int OPTION_SELECTED=1000;
	
	String MY_ID,CURRENT_POLL_ID,CURRENT_ANSWERS[],CURRENT_REPORT[];
	
	RelativeLayout rl_loading;
	FloatingActionButton fabAddPoll;
	
	private final int MIN_POLLS_REQ_TO_GET_MORE=5;

	public FragPolls() {	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv=inflater.inflate(R.layout.frag_polls, container, false);
		con=getActivity().getBaseContext();
		sp=PreferenceManager.getDefaultSharedPreferences(con);

		// initialize must run first because the later calls use its views, and getUnansweredPolls
		// must fill JSON_POLLS before displayPollOnScreen reads its length.
		initialize(rv);
		checkForUpdate();
		getUnansweredPolls();
		
		displayPollOnScreen();
		
		return rv;
	}

	private void initialize(View rv) {
		MY_ID=sp.getString("_id","0");
		
		tvQue=(TextView) rv.findViewById(R.id.tvQuestion);
		tvBy=(TextView) rv.findViewById(R.id.tvBy);
		bNext=(Button) rv.findViewById(R.id.poll_b_next);
		bNext.setOnClickListener(this);
		l1=(RelativeLayout) rv.findViewById(R.id.linearLayout1);
		rl_loading=(RelativeLayout) rv.findViewById(R.id.am_rl_loading);
		fabAddPoll=(FloatingActionButton) rv.findViewById(R.id.poll_fab_add_poll);
		fabAddPoll.setOnClickListener(this);
		
		rv.findViewById(R.id.rr1).setVisibility(View.GONE);
		translate = AnimationUtils.loadAnimation(con,
				R.anim.from_bottom);
		tR=AnimationUtils.loadAnimation(con, R.anim.anim_in_left);
		tL=AnimationUtils.loadAnimation(con, R.anim.anim_in_right);
		lv=(ListView) rv.findViewById(R.id.listView1);
		tf1=Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Light.ttf");
		tf2=Typeface.createFromAsset(con.getAssets(), "fonts/geomatric.TTF");
		rg=(RadioGroup) rv.findViewById(R.id.radioGroup1);

		setTypeface();
	}

	private void checkForUpdate(){
		try {
			PackageInfo pi = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
			int currentCode=pi.versionCode;
			int prevCode=sp.getInt("VersionCode", 0);
			// True on the first run as well, because the stored code defaults to 0.
			if(currentCode>prevCode){
				//do required operations needed to be done for new version
				
				//Creating required files
				MyDB.createFile(con, "latest_polls");
				MyDB.createFile(con, "my_polls");
				MyDB.createFile(con, "answered_poll");
				
				//starting the app service
				Intent i= new Intent(con, AppService.class);
		    	con.startService(i);
		    	
		    	//moving old "mark" entries from preferences into the answered poll file
		    	Map<String, ?> allEntries = sp.getAll();
		    	JSONObject jo=JSC.strToJOb(MyDB.readFile(con, "answered_poll"));
			    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			    	String key=entry.getKey();
			    	Object val=entry.getValue();
			    	if(key.startsWith("mark")){
				    	// Strips the four-character prefix, so the entry "mark42" is stored under
				    	// "42" with its original value.
				    	JSC.putJObject(jo, key.substring(4, key.length()), val);
				    	editor=sp.edit();
		    			editor.remove(key);
		    			editor.commit();
				    }
			      }
			    MyDB.writeFile(con, "answered_poll", jo.toString());
			    
				editor=sp.edit();
				// Stored only after the migration, so the steps above run once per version.
				editor.putInt("VersionCode", currentCode);
				editor.commit();
			}
			
			// Defaults to true and is cleared only by a successful getMyPolls, so the request
			// repeats on each start until one succeeds.
			if(sp.getBoolean("GET_MY_POLLS", true)){
				new getMyPolls().execute("");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setTypeface() {
		tvQue.setTypeface(tf1);
		tvBy.setTypeface(tf1);
		bNext.setTypeface(tf1);
	}

	private void hideLoading() {
		rl_loading.setVisibility(View.INVISIBLE);
	}
	private void showLoading() {
		rl_loading.setVisibility(View.VISIBLE);
	}
	
	private void animateAndShowElements() {
		if(!SET_LIST){
			l1.setVisibility(View.VISIBLE);
			l1.startAnimation(translate);
			fabAddPoll.setVisibility(View.VISIBLE);
			fabAddPoll.startAnimation(translate);
		}
	}

	private void getUnansweredPolls() {
		JSON_POLLS=JSC.strToJAr(MyDB.readFile(con,"latest_polls"));
	}

	private void displayPollOnScreen() {
		// Cleared first, and set again below only if a poll actually reaches the screen.
		SHOWING_POLL=false;
		
		//fetching more polls when only a few are left
		if(JSON_POLLS.length()<MIN_POLLS_REQ_TO_GET_MORE){
			if(!GETTING_POLLS){
				//Fetching more polls
				new getLatestPolls().execute(sp.getInt("LAST_MARKED_ID", 0));
			}else{
				//if already fetching, 
				if(JSON_POLLS.length()==0){
					//and length 0, 
					showGettingPolls();
				}
				//else show existing
			}
		}
		
		//to always run
		hideLoading();
		animateAndShowElements();
		SET_LIST=true;

		//Deciding elements to show
		if(JSON_POLLS.length()==0){
			//no polls to pick
			showNoticeThatYouHaveMarkedAllPolls();
			// while a fetch runs its loading text stays, and the notice comes when it answers
			if(GETTING_POLLS) showGettingPolls();
		}else{
			//JSON_POLLS contains polls
			SHOWING_POLL=true;//In case more polls get appended, just let them append to JSON_POLLS
			bNext.setVisibility(View.VISIBLE);
			JSONObject jo=JSC.jArrToObj(JSON_POLLS,0);
			tvQue.setText(JSC.getJString(jo, "question"));
			tvBy.setText("by "+JSC.getJString(jo, "name"));
			CURRENT_POLL_ID=JSC.getJString(jo, "_id");
			// Both fields are split on "---", so report entry i is the vote count for answer i.
			CURRENT_ANSWERS=JSC.getJString(jo, "answers").split("---");
			CURRENT_REPORT=JSC.getJString(jo, "report").split("---");
			int[] t=MyDB.checkIfAlreadyAnswered(con, CURRENT_POLL_ID);
			// A poll already recorded as answered is skipped; doNext removes it and calls back
			// into this method for the next one.
			if(t[0]==1){
				//this poll is already answered
				doNext();
			}else{
				//this poll not answered
				LayoutInflater inflate = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rg.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				rg.removeAllViews();
				for(int i=0;i<CURRENT_ANSWERS.length;i++){
					View vi=inflate.inflate(R.layout.base_poll_option, rg, false);
					TextView tv=(TextView) vi.findViewById(R.id.base_po_title_text);
					tv.setText(CURRENT_ANSWERS[i]);
					vi.setOnClickListener(FragPolls.this);
					// The view id equals the option index, which is how onClick, whose cases cover
					// ids 0 to 9, knows which option was tapped.
					vi.setId(i);
					rg.addView(vi);
				}
				rg.clearCheck();
				tvQue.startAnimation(tR);
				tvBy.startAnimation(tR);
				rg.startAnimation(tR);
				OPTION_SELECTED=1000;
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.poll_b_next:
			doNext();
			break;
		case 0:
			OPTION_SELECTED=0;
			break;
		case 1:
			OPTION_SELECTED=1;
			break;
		case 2:
			OPTION_SELECTED=2;
			break;
		case 3:
			OPTION_SELECTED=3;
			break;
		case 4:
			OPTION_SELECTED=4;
			break;
		case 5:
			OPTION_SELECTED=5;
			break;
		case 6:
			OPTION_SELECTED=6;
			break;
		case 7:
			OPTION_SELECTED=7;
			break;
		case 8:
			OPTION_SELECTED=8;
			break;
		case 9:
			OPTION_SELECTED=9;
			break;
		case R.id.poll_fab_add_poll:
			Intent i=new Intent(con, ActAddPoll1.class);
			startActivity(i);
			break;
		}
		//only a click on an answer option submits it
		if(v.getId()>=0&&v.getId()<=9&&OPTION_SELECTED>=0&&OPTION_SELECTED<=9){
			showLoading();
			processPollAnswer();
		}
	}

	private void doNext() {
		// The queue is written back right away, so the removed poll does not return on the next
		// launch.
		JSON_POLLS=JSC.removeJObj(JSON_POLLS, 0);
		MyDB.writeFile(con, "latest_polls", JSON_POLLS.toString());
		if(JSON_POLLS.length()==0){
			showNoticeThatYouHaveMarkedAllPolls();
		}else{
			displayPollOnScreen();
		}
	}
	
	private void showNoticeThatYouHaveMarkedAllPolls() {
		SHOWING_POLL=false;
		hideLoading();
		bNext.setVisibility(View.GONE);
		tvQue.setText("No new polls to answer.");
		tvBy.setText("");
		rg.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		OPTION_SELECTED=1000;
	}
	
	private void showGettingPolls() {
		tvQue.setText("Getting polls...");
	}

	private void processPollAnswer() {
		// The task is created before anything else, so its query holds the current poll id and
		// option.
		new updatePollReport().execute();
		MyDB.givePoints(sp,1);
		NavigationDrawerFragment.updateUserPoints(MyDB.getUserPersonalInt(sp, "points"));
		// The count is parsed, raised and stored back as text, so "4" becomes "5" and the report
		// includes the user's own vote.
		CURRENT_REPORT[OPTION_SELECTED]=String.valueOf(Integer.valueOf(CURRENT_REPORT[OPTION_SELECTED])+1);
		showPollReport();
		MyDB.saveMarkedPoll(con.getApplicationContext(), CURRENT_POLL_ID, OPTION_SELECTED);
		// Kept as an unsent report until updatePollReport's reply removes it.
		MyDB.storeInReportNotSent(sp, CURRENT_POLL_ID, OPTION_SELECTED);
	}

	private void showPollReport() {
		hideLoading();
		String a="",b="";
		for(int i=0;i<CURRENT_ANSWERS.length;i++){
			a+=CURRENT_ANSWERS[i]+"---";
			b+=CURRENT_REPORT[i]+"---";
		}
		// Drops the trailing separator: answers "Yes" and "No" give "Yes---No---", which becomes
		// "Yes---No".
		a=a.substring(0, a.length()-3);
		b=b.substring(0, b.length()-3);
		adapter=new CustomLVMyPoll(con, a, b, OPTION_SELECTED);
		rg.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		lv.setAdapter(adapter);
		lv.startAnimation(translate);
	}

	/********** * getMyPolls class is used for getting all polls posted by me* in async thread *************/

	class getMyPolls extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			return HttpManager.getData("q=11&user_id="+MY_ID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				JSONObject jo=JSC.strToJOb(result);
				if(JSC.getJBoolean(jo, "result")){
					// The reply's data string is written to "my_polls" as it is.
					MyDB.writeFile(con, "my_polls", JSC.getJString(jo, "data"));
					editor=sp.edit();
					editor.putBoolean("GET_MY_POLLS", false);
					editor.commit();
				}else{
					Toast.makeText(con,JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class updatePollReport extends AsyncTask<Integer, Void, String>{
		// Built when the task is created, so a Next tapped before it runs does not change the answer
		// it sends.
		final String query="q=10&user_id="+MY_ID+"&_id="+CURRENT_POLL_ID+"&answer="+OPTION_SELECTED;

		@Override
		protected String doInBackground(Integer... params) {
			return HttpManager.getData(query);
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				JSONObject jo=JSC.strToJOb(result);
				if(JSC.getJBoolean(jo, "result")){
					jo=JSC.strToJOb(JSC.getJString(jo, "data"));
					// On success, the pending report is removed by the poll id in the reply, and
					// the local points are replaced by the server's total.
					MyDB.removeFromReportNotSent(sp,JSC.getJString(jo, "poll_id"));
					MyDB.setUserPersonalString(sp,"points",JSC.getJInt(jo,"user_points"));
					NavigationDrawerFragment.updateUserPoints(JSC.getJInt(jo,"user_points"));
				}else{
					Toast.makeText(con, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	

	class getLatestPolls extends AsyncTask<Integer, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GETTING_POLLS=true;
			if(!SHOWING_POLL){
				showGettingPolls();
			}
		}
		@Override
		protected String doInBackground(Integer... params) {
			return HttpManager.getData("q=9&last_id="+params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before the outcome is checked, so a later display can start a new fetch even
			// after a failure.
			GETTING_POLLS=false;
			if(result==null){
				Toast.makeText(con, "No internet connection", Toast.LENGTH_SHORT).show();
			}else{
				JSONObject jo=JSC.strToJOb(result);
				if(JSC.getJBoolean(jo, "result")){
					JSONArray ja=JSC.strToJAr(JSC.getJString(jo, "data"));
					saveLastIDFromArrayToSP(ja);
					// New polls are appended behind the cached ones, and the merged queue is saved
					// at once.
					JSON_POLLS=JSC.mergeJArray(JSON_POLLS,ja);
					MyDB.writeFile(con, "latest_polls",JSON_POLLS.toString());
					// If a poll is already on screen, the new polls wait in the queue.
					if(JSON_POLLS.length()>0&&!SHOWING_POLL){
						displayPollOnScreen();
					}
				}else{
					Toast.makeText(con, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
				}
			}
			// Runs on failure too, so an empty queue ends with the notice instead of the loading
			// text.
			if(JSON_POLLS.length()==0) showNoticeThatYouHaveMarkedAllPolls();
		}

		private void saveLastIDFromArrayToSP(JSONArray ja) {
			if(ja.length()>0){
				// Only the last element's _id is stored, and it becomes the starting id of the
				// next fetch.
				JSONObject jo=JSC.strToJOb(JSC.jArrToString(ja, ja.length()-1));
				editor=sp.edit();
				editor.putInt("LAST_MARKED_ID",JSC.getJInt(jo, "_id"));
				editor.commit();
			}
		}
	}
	
}
