/*
 * Second step of creating a poll: it takes the question and the posting mode from the launching
 * intent, lets the user fill in between two and ten answer options, shows the poll for review, and
 * posts it in the background. Option text lives in three places: S_SAVEOPTS (ten fixed slots),
 * INFO (the visible rows) and the adapter's own array. That array is read back before every list
 * rebuild so that typed text is kept. On a successful post, the returned poll is added to the
 * locally stored my_polls list, points are awarded and the activity closes.
 */
package com.norbelix.thepollapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ActAddPoll2 extends ActionBarActivity implements View.OnClickListener{
    /**
     * Must be at least count long, because addListView copies its first count entries; the initial
     * ten slots match the cap on count in onClick.
     */
    String[] S_SAVEOPTS;
    CustomLVNewPollOpts adap;
    ListView lv;
    Button addOptionButton,removeOptionButton; 
    /**
     * Kept between 2 and 10 by the add and remove branches of onClick.
     */
    int count = 2;	//ListView will have 2 items by default to begin with.
    Toolbar toolbar;
    ActionBar actionbar;
    String NAME, _id,QUESTION;
    TextView tvQue;
    /**
     * base holds the row labels "1" to count; INFO holds the text shown in each row.
     */
    String[] base,INFO;
    Typeface tf;
    Button bPostPoll;
    /**
     * When false, the poll is sent with anonymous=1.
     */
    boolean bPostAs;
    SharedPreferences sp;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_addpoll2);
        
        initialize();
        setTypeface();
    }
    private void initialize() {
    	toolbar = (Toolbar) findViewById(R.id.app_bar);
 	   setSupportActionBar(toolbar);
 	   actionbar = getSupportActionBar() ;
 	   actionbar.setTitle("Add new poll");
 	   actionbar.setDisplayShowHomeEnabled(true);
 	   actionbar.setDisplayHomeAsUpEnabled(true);
 	   
 	   sp = PreferenceManager.getDefaultSharedPreferences(this);
 	   NAME = MyDB.getUserPersonalString(sp, "name");	
 	   // Falls back to "0" when no id has been stored.
 	   _id = sp.getString("_id","0");
 	  
 	   bPostPoll = (Button)findViewById(R.id.bPostPoll);
 	   bPostPoll.setOnClickListener(this);
 	   
 	   S_SAVEOPTS = new String[10];
 	   for(int i = 0;i<10;i++)
 		   S_SAVEOPTS[i] = "";
 	   lv = (ListView)findViewById(R.id.listView1);
 	   addOptionButton = (Button)findViewById(R.id.bAddOpts);
 	   addOptionButton.setOnClickListener(this);
 	   Bundle bun = getIntent().getExtras(); 
 	   // Requires the launching intent to carry extras; without them bun is null and this line
 	   // throws.
 	   QUESTION = bun.getString("question");
 	   tvQue = (TextView)findViewById(R.id.tvQue);
 	   tvQue.setText(QUESTION);
 	   bPostAs = bun.getBoolean("postAs");
 	   removeOptionButton = (Button)findViewById(R.id.bRemoveOpts);
 	   removeOptionButton.setOnClickListener(this);
 	   tf = Typeface.createFromAsset(getAssets(), "fonts/geomatric.TTF"); 
 	   // Runs last because it needs count, S_SAVEOPTS and lv to be set already.
 	   addListView();
    }
  private void setTypeface() {
				tvQue.setTypeface(tf);
	}
	  
    /**
     * Builds a fresh adapter with count rows on each call, replacing the old one; for example,
     * count 3 gives base {"1","2","3"} and INFO equal to the first three saved texts.
     */
    private void addListView() {
    	base = new String[count];
 	   INFO = new String[count];
 	   for(int i = 0;i<count;i++)
 	   {
 		   base[i] = (i+1)+"";
 		   INFO[i] = S_SAVEOPTS[i];
 	   }
 	   adap = new CustomLVNewPollOpts(this, base,INFO,S_SAVEOPTS);
 	   lv.setAdapter(adap);
 	   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

 	       @Override
 	       public void onItemClick(AdapterView<?> arg0, View arg1,final int position,
 	               long arg3) {

 	    	   final EditText et = new EditText(ActAddPoll2.this);
 	    	   et.setHint("add value");
 	    	   // Option text is capped at 100 characters.
 	    	   int maxLength = 100;    
 	    	   InputFilter[] fArray = new InputFilter[1];
 	    	   fArray[0] = new InputFilter.LengthFilter(maxLength);
 	    	   et.setFilters(fArray);
 	    	   et.setText(INFO[position]);
 	    	   AlertDialog.Builder builder = new AlertDialog.Builder(ActAddPoll2.this);
 	    	   builder.setTitle("Option " +(position+1))
 		   		.setView(et)
 			   	.setPositiveButton("Set", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
 						// Both arrays are written so that the current rows and any later rebuild,
 						// which reads S_SAVEOPTS, show the same text.
 						INFO[position] = et.getText().toString();
 						S_SAVEOPTS[position] = et.getText().toString();
 						adap.setINFO(S_SAVEOPTS);
 						adap.refreshAdapter(INFO);
 						adap.notifyDataSetChanged();
 	                 }
 	               })
    					.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
 	                   public void onClick(DialogInterface dialog, int id) {
 	                       //Do nothing.
 	                   }
 	               });
 	   builder.create().show();
 	       }
 	   });
     }
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.tvQue:
				final EditText et = new EditText(this);
				et.setHint("Enter Question!");
				et.setText(QUESTION);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Question")
					.setView(et)
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int id) {
							   QUESTION = et.getText().toString();
							   tvQue.setText(QUESTION);
					 		}
					 })
					.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
					      //Do nothing.
					       }
					});
					builder.create().show();
			break;
			
			case R.id.bAddOpts:
				if(count<10){
					// The adapter's array is read before the rebuild so that text typed into the
					// rows is kept; it is then handed back to the new adapter.
					S_SAVEOPTS = adap.getINFO();
					count++;
					addListView();
					adap.setINFO(S_SAVEOPTS);
					adap.notifyDataSetChanged();
				}
			break;
			
			
			case R.id.bRemoveOpts:	
				    /* Copy saved INFO to SAVEOPTS */
					if(count>2)
					{
						// Removing stops at two options, the minimum a poll keeps.
						S_SAVEOPTS = adap.getINFO();
						count--;
						addListView();
						adap.setINFO(S_SAVEOPTS);
						adap.notifyDataSetChanged();
					}
			break;
			
			
			case R.id.bPostPoll:
				
				// QUESTION comes from the intent; contentEquals throws if it is null.
				if(QUESTION.contentEquals("")){
					Toast.makeText(this, "Enter a question!", Toast.LENGTH_SHORT).show();
				}
				else{
						showPollThatUserTyped();
				}
			
			break;
		}
	}
	private void showPollThatUserTyped() {
		String answers = QUESTION +"\nAnswers:\n";
		// getAnswers reads only the first count entries, so p must be at least that long.
		String[] p = adap.getINFO();
		String t = getAnswers(p);
		answers += t;
		// An empty result means at least one visible answer is blank, so the review dialog is not
		// shown.
		if(t.contentEquals("")){
			Toast.makeText(this, "One of the answer is null", Toast.LENGTH_SHORT).show();
		}
		else{
		AlertDialog.Builder build = new AlertDialog.Builder(this);
	        build.setMessage(answers)
	                .setTitle("Check Poll!")
	                .setPositiveButton("Post",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The string argument is ignored by doInBackground.
							new PostPoll().execute("");
						}
					})
	                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
	        build.create().show();
		}
		
	}
		
		
/**
 * Builds the numbered list of answers shown for review.
 * Returns an empty string if any answer is empty.
 */
private String getAnswers(String[] p) {
	boolean bEmpty = false;
	String t = "   ";
	// Only the first count options are checked and listed. For {"Yes","No"} this builds "   1.
	// Yes\n   2. No\n   ".
	for(int i=0;i<count;i++){
		if(p[i].contentEquals("")){
			bEmpty = true;
		}
		// "---" is removed here just as it is in the posted data, so the preview matches what gets
		// sent.
		t += (i+1)+". "+p[i].replace("---", "")+"\n   ";
	}
	if(bEmpty){
		t = "";
	}
	return t;
}
	
/**
 * Sends the poll off the UI thread. The progress dialog cannot be cancelled and is dismissed only
 * in onPostExecute.
 */
public class PostPoll extends AsyncTask<String, Integer, String>
{
	ProgressDialog pb;
	String answers,report,date;
	int anonymous = 0;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pb = new ProgressDialog(ActAddPoll2.this);
		pb.setCancelable(false);
		pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pb.setMessage("Posting poll...");
		pb.show();
	}	
	@Override
	protected String doInBackground(String... params) {
		// Reads the outer count and adapter from the background thread.
		answers = getAnswers();
		report = getReport();
		if(!bPostAs)
			anonymous = 1;
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
		 date = sdf2.format(new Date());
		// The question, answers and user id are URL-encoded. report and date hold only digits and
		// dashes, so they are sent as they are.
		String URL = 
			"q="+6+"&question="+encodeParam(QUESTION)+"&answers="+encodeParam(answers)+"&report="+report+"&addedby="+encodeParam(_id)+"&date="+date+"&anonymous="+anonymous;
		String data = HttpManager.getData(URL);
		return data;
	}

	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Joins the answers with "---" and then drops the trailing separator; {"Yes","No"} becomes
	 * "Yes---No---" and then "Yes---No". Because count is at least 2, there are always three
	 * characters to trim.
	 */
	private String getAnswers() 
	{
		String t = "";
		String [] INFO = adap.getINFO();
		for(int i = 0;i<count;i++){
			// Removing "---" from the user's text means separators appear only between answers.
			INFO[i] = INFO[i].replace("---", "");
			t+= INFO[i]+"---";
		}
		return t.substring(0,t.length()-3);
	}

	/**
	 * Produces one "0" per option, joined the same way; count 3 gives "0---0---0".
	 */
	private String getReport() 
	{
		String t = "";
		for(int i = 0;i<count;i++){
			t+= "0---";
		}
		return t.substring(0,t.length()-3);
	}
	@Override
	protected void onPostExecute(String result) 
	{
		// A null response from HttpManager is reported as having no connection.
		if(result==null)
			Toast.makeText(ActAddPoll2.this, "No internet connection", Toast.LENGTH_SHORT).show();
		else{
			JSONObject jo = JSC.strToJOb(result);
			boolean bResult = JSC.getJBoolean(jo, "result");
			if(bResult){
				String data = JSC.getJString(jo, "data");
				// The payload is nested: data and then created_poll are each JSON strings that are
				// parsed again.
				jo = JSC.strToJOb(data);
				String createdPoll = JSC.getJString(jo, "created_poll");
				jo = JSC.strToJOb(createdPoll);
				String my_polls = MyDB.readFile(ActAddPoll2.this, "my_polls");
				JSONArray ja = JSC.strToJAr(my_polls);
				JSONArray newly_created = new JSONArray();	//To add info of newly created poll in my_polls
				newly_created.put(jo);
				// The new poll goes in as the first array passed to mergeJArray, together with the
				// existing list.
				ja = JSC.mergeJArray(newly_created, ja);
				MyDB.writeFile(ActAddPoll2.this, "my_polls", ja.toString());
				MyDB.givePoints(sp, 25);	//Give points to user for posting poll
				finish();			//finish activity
			}
			else
			{
				String message = JSC.getJString(jo, "message");
				Toast.makeText(ActAddPoll2.this, message, Toast.LENGTH_SHORT).show();
			}	
		}
		// Runs on every path, including after finish() has been called.
		pb.dismiss();	//dismiss progress bar
	}
}



@Override
public boolean onOptionsItemSelected(MenuItem item)
 {
  // The toolbar's up arrow closes the activity; true is returned for every item, including ones
  // that are not handled.
  switch (item.getItemId()) {
 	 case android.R.id.home:
 		 finish();
 	 break;
 	 default:
 	 break;
  }
     return true;
 } 
}
