/*
 * Fetches a ranking of users from the server and shows it as a list, with the current user's own
 * rank, name and points in a header. onCreateView inflates the layout, and initialize binds the
 * views, reads the stored user id and starts GetRanking. That task shows a progress bar, requests
 * the data on a worker thread, and then on the main thread parses the reply into five parallel
 * string arrays that back the list adapter. Tapping a row opens the user view with that row's name
 * and id.
 */
package com.norbelix.thepollapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;

public class FragLeaderBoard extends Fragment {

	FragmentActivity con;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	ProgressBar progressBar1;
	String LOCAL_id;
	
	TextView tvRank,tvName,tvPoints;
	/**
	 * Parallel arrays indexed by list position; createBaseArray always reallocates all five at one
	 * length, so one position is valid in every array.
	 */
	String[] _id,no,username,name,points;
	ListView lv;
	CustomLVLeaderBoard adapter;
	
	public FragLeaderBoard() {	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv=inflater.inflate(R.layout.frag_leaderboard, container, false);
		con=getActivity();
		initialize(rv);
		return rv;
	}

	private void initialize(View rv) {
		lv=(ListView) rv.findViewById(R.id.listView1);
		sp=PreferenceManager.getDefaultSharedPreferences(con);
		LOCAL_id=sp.getString("_id", "0");
		tvRank=(TextView) rv.findViewById(R.id.lb_tv_user_rank);
		tvName=(TextView) rv.findViewById(R.id.lb_tv_user_name);
		tvPoints=(TextView) rv.findViewById(R.id.lb_tv_user_points);
		progressBar1=(ProgressBar)rv.findViewById(R.id.lb_pb_notify);
		
		// Started on each view creation, so the ranking is requested again whenever the fragment's
		// view is rebuilt.
		new GetRanking().execute("");
	}

	public class GetRanking extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar1.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and reads the id from preferences at request time.
			return HttpManager.getData("q=5&_id="+sp.getString("_id", "0"));
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar1.setVisibility(View.GONE);
			// A null reply and an empty reply are both treated as no connection: nothing is parsed
			// and the list keeps whatever adapter it already had.
			if(result==null||result.length()==0){
				Toast.makeText(con, "No Internet connection", Toast.LENGTH_SHORT).show();
			}else{
				getStringValues(result);
				
		         // When the server refuses, the arrays have length 0 here, so the list is shown
		         // empty.
		         adapter=new CustomLVLeaderBoard(con, _id, no, username, name, points);
		         lv.setAdapter(adapter);
		         
		         // Rows come from the same arrays in the same order, so a tap on row 0 sends
		         // name[0] and _id[0].
		         lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        	  public void onItemClick(AdapterView<?> parent, View view,
		        			  final int position, long id) {
		        		  Intent i=new Intent(con,ActViewUser.class);
		        		  Bundle b=new Bundle();
		        		  b.putString("uname", name[position]);
		        		  b.putString("uid", _id[position]);
		        		  i.putExtras(b);
		        		  startActivity(i);
		        		  
		        	  }
		        	});
		         
			}
		}

		private void getStringValues(String result) {
			JSONObject jo=JSC.strToJOb(result);
			if(JSC.getJBoolean(jo, "result")){
				JSONObject joData=JSC.strToJOb(JSC.getJString(jo, "data"));
				JSONArray ja=JSC.strToJAr(JSC.getJString(joData, "all"));
				createBaseArray(ja.length());
				for(int i=0;i<ja.length();i++){
					jo=JSC.jArrToObj(ja, i);
					_id[i]=JSC.getJString(jo, "_id");
					// The shown rank is the element's order in "all" plus one, not a server field:
					// the third element gets "3".
					no[i]=(i+1)+"";
					username[i]=JSC.getJString(jo, "username");
					name[i]=JSC.getJString(jo, "name");
					points[i]=JSC.getJString(jo, "points");
				}
				
				// The current user's rank is taken from the "user" field of the reply data.
				tvRank.setText(JSC.getJInt(joData, "user")+"");
				// The header name and points come from the profile stored in preferences, not from
				// this reply.
				String t=sp.getString("userInfo", "{}");
				jo=JSC.strToJOb(t);
				tvName.setText(JSC.getJString(jo, "name")+" ("+JSC.getJString(jo, "username")+")");
				tvPoints.setText(JSC.getJInt(jo, "points")+"");
				
			}else{
				// a refusal leaves the list empty
				createBaseArray(0);
				Toast.makeText(con, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
			}
		}

		private void createBaseArray(int length) {
			_id=new String[length];
			no=new String[length];
			username=new String[length];
			name=new String[length];
			points=new String[length];
		}

	}
	
}
