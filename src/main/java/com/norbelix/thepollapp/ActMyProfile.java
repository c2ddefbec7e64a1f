/*
 * Shows the signed-in user's profile screen: name, points and tagline from shared preferences, a
 * list of the polls this user created from the locally stored "my_polls" JSON, and the user's
 * picture. onCreate runs initialize first, because it finds the views and loads UID, which the
 * image path needs. getMySavedPolls then fills six parallel arrays that setListView hands to
 * CustomLVPoll. Tapping a poll opens ActViewMyPoll for a result, and a RESULT_OK reply drops that
 * poll from the arrays, rebuilds the adapter and rewrites the stored file. The picture comes from
 * the SD image folder, or is fetched in the background and cached there first.
 */
package com.norbelix.thepollapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ActMyProfile extends ActionBarActivity implements View.OnClickListener{

	ImageView im;
	Bitmap photo;
	Typeface tfM;
	
	EditText etTagline;
	ListView lv;
	CustomLVPoll adapter;
	
	TextView tvName, tvPoint;
	
	/**
	 * Parallel arrays indexed by list position: index i in each array describes the same poll, so
	 * any removal must be applied to all six together, as onActivityResult does.
	 */
	String[] DATE1,REPORT1,ANONYMOUS1,QUESTION1,ANSWERS1,_id1;
	
	boolean IMAGE_SELECTED,GENDER_MF;
	boolean PIC_SELECTED = false;
	String NAME,TAGLINE,POINTS,UID;
	int GENDER=0;
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	private Toolbar toolbar;                              
	private ActionBar actionbar;
	 /**
	  * Request code for ActViewMyPoll; a RESULT_OK answer under this code is treated as the opened
	  * poll having been deleted.
	  */
	 private final int RESULT_DELETE_POLL=456;
	 /**
	  * Position of the poll last opened from the list, -1 when none; onActivityResult reads it to
	  * know which row to drop. It is kept in the saved state, since the screen may be recreated
	  * while the poll is open.
	  */
	 int LAST_VIEW_POLL=-1;
	 int marked = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_view_profile);
		if(savedInstanceState!=null) LAST_VIEW_POLL=savedInstanceState.getInt("LAST_VIEW_POLL",-1);

		initialize();
		getMySavedPolls();	
		setListView();
		
		attachUserImage();
		setTypeface();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("LAST_VIEW_POLL", LAST_VIEW_POLL);
	}
	private void attachUserImage() {
		// The cached picture path is PATH_SD_IMAGE + UID + ".jpg", so UID "42" gives ".../42.jpg";
		// downloadFile checks this same path when it finishes.
		File f = new File(HttpManager.PATH_SD_IMAGE+UID+".jpg");
		// When the file is missing, the image view keeps its layout image until downloadFile's
		// onPostExecute sets either the cached file or the default drawable.
		if(!f.exists())
		new downloadFile().execute("");
		else
		{
			photo=BitmapFactory.decodeFile(HttpManager.PATH_SD_IMAGE+UID+".jpg");
			im.setImageBitmap(photo);
		}
	}
	private void initialize() {
		toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        
        actionbar.setTitle("My profile");
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        
		sp= PreferenceManager.getDefaultSharedPreferences(this);
		
		GENDER_MF=true;
		IMAGE_SELECTED=false;
		
		tvName = (TextView)findViewById(R.id.vp_tv_user_name);
		tvPoint = (TextView)findViewById(R.id.vp_tv_points);
		lv = (ListView)findViewById(R.id.vp_lv_polls_list);
		etTagline = (EditText)findViewById(R.id.vp_et_tagline);
		im = (ImageView)findViewById(R.id.vp_iv_user_image);
		im.setOnClickListener(this);
		tfM = Typeface.createFromAsset(getAssets(), "fonts/geomatric.TTF");		
		
		NAME = MyDB.getUserPersonalString(sp, "name");
		// UID falls back to "0" when no "_id" preference is stored, and the image path and
		// download then use "0".
		UID = sp.getString("_id", "0");
		TAGLINE = MyDB.getUserPersonalString(sp, "tagline");			
		POINTS =  MyDB.getUserPersonalString(sp, "points");
		setUIStrings(NAME,UID,TAGLINE,POINTS);
	}
	private void setUIStrings(String name, String uid, String tagline, String points) {
		this.NAME=name;
		this.UID=uid;
		this.TAGLINE=tagline;
		this.POINTS=points;
		
		tvName.setText(name);
		tvPoint.setText("Points: "+points);
		etTagline.setText(this.TAGLINE);
	}
	private void getMySavedPolls() {
		// An empty stored list gives zero-length arrays rather than null, so setListView still
		// gets valid arrays and the list shows no rows.
		JSONArray ja = JSC.strToJAr(MyDB.readFile(this,"my_polls"));
		_id1 =new String[ja.length()];
		QUESTION1 = new String[ja.length()];
		ANSWERS1 = new String[ja.length()];
		REPORT1 = new String[ja.length()];
		DATE1 = new String[ja.length()];
		ANONYMOUS1 = new String[ja.length()];
		
		if(ja.length()==0)
		{
			Toast.makeText(this, "You haven't created any polls", Toast.LENGTH_SHORT).show();
		}
		else 
			for(int i=0;i<ja.length();i++)
			{
				JSONObject jo = JSC.jArrToObj(ja, i);
				_id1[i]=JSC.getJString(jo, "_id");
				QUESTION1[i]=JSC.getJString(jo, "question");
				ANSWERS1[i]=JSC.getJString(jo,"answers");
				REPORT1[i]=JSC.getJString(jo, "report");
				DATE1[i]=JSC.getJString(jo, "date");
				ANONYMOUS1[i] = JSC.getJString(jo, "anonymous");
			}
	}
	private void setListView() {
		adapter=new CustomLVPoll(this,_id1, QUESTION1,null, ANSWERS1,REPORT1, DATE1,ANONYMOUS1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				
				// When element 0 of the returned pair is 0, the extra is the 1000 sentinel;
				// otherwise element 1 is passed on.
				int[] marked=MyDB.checkIfAlreadyAnswered(ActMyProfile.this, adapter.getID(pos));
				Intent i = new Intent(ActMyProfile.this,ActViewMyPoll.class);
				String[] t = adapter.getParticularValue2(pos);
				// Stored before the activity starts so that onActivityResult can locate the row
				// when the result arrives.
				LAST_VIEW_POLL=pos;
				i.putExtra("POLLINFO2", t);
				// 1000 means the poll has not been answered yet
				i.putExtra("MARKED", marked[0]==0?1000:marked[1]);
				startActivityForResult(i,RESULT_DELETE_POLL);
				overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_right);
			}	
		});
	}
	private void setTypeface() {
		tvName.setTypeface(tfM);
		etTagline.setTypeface(tfM);
		etTagline.setTextColor(getResources().getColor(R.color.primaryColor));
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.ai_tb_sex:
			if(!IMAGE_SELECTED) 
			{
				im.setImageResource(R.drawable.user);
			}
			
			// Flips between the two gender states; the save case maps true to 1 and false to 2.
			GENDER_MF=GENDER_MF?false:true ;
			break;
		case R.id.ai_b_save_profile:
			if(GENDER_MF) GENDER=1;else GENDER=2;
			
			new updateProfile().execute("");
			break;
		case R.id.vp_iv_user_image:
						
			// ActViewImage shows its change-picture menu only when the passed uid equals the
			// stored "_id" with default "0", which UID was read from, so here the menu appears.
			Intent i = new Intent(this,ActViewImage.class);
			i.putExtra("uid", UID);
			i.putExtra("uname", NAME);
			startActivity(i);
			break;
		}
	}
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			    case android.R.id.home:
			        finish();
			        break;
		    }
		    // Returns true for every item, handled or not.
		    return true;
		}
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		
			if(requestCode == RESULT_DELETE_POLL)
			{
				if( resultCode == RESULT_OK)
				{
					// The id is read before the arrays shift; it must parse as an int, because
					// Integer.valueOf throws NumberFormatException otherwise.
					int id_remove = Integer.valueOf(_id1[LAST_VIEW_POLL]);
					_id1 = removeOneElementFromArray(_id1, LAST_VIEW_POLL);
					QUESTION1= removeOneElementFromArray(QUESTION1, LAST_VIEW_POLL);
					ANSWERS1= removeOneElementFromArray(ANSWERS1, LAST_VIEW_POLL);
					REPORT1= removeOneElementFromArray(REPORT1, LAST_VIEW_POLL);
					DATE1= removeOneElementFromArray(DATE1, LAST_VIEW_POLL);
					ANONYMOUS1= removeOneElementFromArray(ANONYMOUS1, LAST_VIEW_POLL);
	
					// A new adapter is built because the arrays were replaced with shorter copies,
					// not changed in place.
					adapter=new CustomLVPoll(this,_id1, QUESTION1,null, ANSWERS1,REPORT1, DATE1,ANONYMOUS1);
					lv.setAdapter(adapter);
					LAST_VIEW_POLL=-1;
					
					// The stored file is re-read and only the first object whose "_id" matches is
					// removed, then written back, so the deletion survives the next
					// getMySavedPolls; with no match the file is rewritten unchanged.
					JSONArray jaHAVE = JSC.strToJAr(MyDB.readFile(this, "my_polls"));
					for(int j=0;j<jaHAVE.length();j++)
					{
						JSONObject jaa = JSC.jArrToObj(jaHAVE, j);
						int idHAVE =JSC.getJInt(jaa, "_id"); 
						if(idHAVE==id_remove)
						{
							jaHAVE = JSC.removeJObj(jaHAVE, j);
							break;
						}
					}
	
					MyDB.writeFile(this, "my_polls", jaHAVE.toString());
	
				}
			}
		}
	/**
	 * Returns a copy one element shorter with pos skipped, e.g. ["a","b","c"] with pos 1 gives
	 * ["a","c"]. pos must lie within data, since an out-of-range pos overruns t, and empty data
	 * cannot be shrunk.
	 */
	private String[] removeOneElementFromArray(String[] data, int pos) {
		String t[] = new String[data.length-1];
		int count=0;
		for(int i=0;i<data.length;i++)
		{
			if(i==pos) continue;
			else t[count++]=data[i];
		}
		return t;
	}
	/**
	 * Shows a non-cancelable spinner. In the background it sets error to 2 when no picture was
	 * chosen, to 1 when the file is missing, and otherwise to uploadImage's code, then calls
	 * getData. onPostExecute reports by that code.
	 */
	private class updateProfile extends AsyncTask<String, Integer, String>
	{
		ProgressDialog pb;
		/**
		 * Fixed from UID when the task object is created, so it names the same file as the cached
		 * picture.
		 */
		final String uploadFileName=UID+".jpg";
		int error=0;
		int RESULT=0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb= new ProgressDialog(ActMyProfile.this);
			pb.setCancelable(false);
			pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pb.setMessage("Updating profile.\nPlease wait...");
			pb.show();
		}
		@Override
		protected String doInBackground(String... params) 
		{
			File sourceFile = new File(HttpManager.PATH_SD_IMAGE+uploadFileName);
			if(!PIC_SELECTED)
				error=2;
			else if (!sourceFile.isFile()) 
				error=1;
			else error = HttpManager.uploadImage(uploadFileName);
			
			return HttpManager.getData("");
		}
		@Override
		protected void onPostExecute(String result) {
			// Dismissed first so the dialog closes whatever error code follows.
			pb.dismiss();
			switch(error)
			{
			case 1:
				Toast.makeText(ActMyProfile.this, "Source File not exist :"+uploadFileName, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if(RESULT==1)
				{
					Toast.makeText(ActMyProfile.this, "File Upload Complete.", Toast.LENGTH_SHORT).show();
					Intent i = new Intent(ActMyProfile.this,MainActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
				}
				break;
			case 3:
				Toast.makeText(ActMyProfile.this, "MalformedURLException", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(ActMyProfile.this, "Got Exception : see logcat ",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	/**
	 * Fetches the picture for UID from the server, decodes it and passes it to MyDB.saveImage; an
	 * IOException is printed and swallowed, and onPostExecute still runs.
	 */
	public class downloadFile extends AsyncTask < String, Integer, String >
	{
	    public downloadFile() 
	    {
	    		
		}
	@Override
	protected String doInBackground(String... params) {
	    	try{
				URL url=new URL("http://poll.example/profile_pics/"+UID+".jpg");			
    		    //open a URL connection
			   URLConnection conn = url.openConnection(); 
			   InputStream in = conn.getInputStream();
			   Bitmap bitmap = BitmapFactory.decodeStream(in);
			   in.close();
			   MyDB.saveImage(UID,bitmap);
		     }catch(IOException e)
		     {
		    	 e.printStackTrace();
		     }

			return null;
		}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Set whether or not the download succeeded.
		IMAGE_SELECTED=true;
		File f = new File(HttpManager.PATH_SD_IMAGE+UID+".jpg");
		Bitmap photo;
		// Deciding by file existence means a failed download still shows the bundled default
		// picture.
		if ( f.exists() ){
			photo=BitmapFactory.decodeFile(HttpManager.PATH_SD_IMAGE+UID+".jpg");
		}
		else
			photo=BitmapFactory.decodeResource(getResources(), R.drawable.user);
		
	im.setImageBitmap(photo);
	
	}
	}
}
