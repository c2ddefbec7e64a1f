/*
 * Runs the login and registration screen. After a two-second pause the title slides in, and the
 * end of that animation reveals the login panel and both buttons. Button b3 slides between the
 * login panel ll1 and the register panel ll2 and flips REGITER, which decides whether bAddOpts
 * validates and registers or logs in. Keyboard actions on the input fields give inline checks. The
 * AsyncTasks send query strings through HttpManager, and when the response's "result" is true they
 * save the user data to the default shared preferences with LOGIN set to true, then open
 * ActAddInfo and finish this activity.
 */
package com.norbelix.thepollapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;

public class ActLogin extends ActionBarActivity implements View.OnClickListener {

	TextView tTitle,tTitle2,tvCheckUsername,tvPass,tvPassRe,tvNameRe;
	EditText et1,et2,et3,et4,et5,et6;
	Button b1,b2;
	Animation translate,tL,tR;
	LinearLayout ll1,ll2;
	Typeface tfM;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * REGITER is true while the register panel ll2 is showing and picks the branch bAddOpts runs.
	 * USERNAME holds the outcome of the latest username check, or false after a too-short name.
	 */
	boolean REGITER,USERNAME;
	InputMethodManager imm;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sp is fetched before initialize so the network tasks can later open an editor on it.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.act_login);
		// imm must be set before initialize, which calls hideSoftInputFromWindow on every field.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initialize();
		setTypeface();
	}

	private void initialize() {
	
		REGITER = false;
		USERNAME = false;
		// The font is loaded here and applied by setTypeface, which onCreate calls after
		// initialize, so the views and tfM are bound by then.
		tfM 		= Typeface.createFromAsset(getAssets(),"fonts/geomatric.TTF");
		tTitle		= (TextView) findViewById(R.id.tvTitle);
		tTitle2		= (TextView) findViewById(R.id.tvTitle2);
		
		tvCheckUsername = (TextView) findViewById(R.id.tvCheckUsername);
		tvNameRe		= (TextView) findViewById(R.id.tvNameRe);
		tvPass			= (TextView) findViewById(R.id.tvPass);
		tvPassRe		= (TextView) findViewById(R.id.tvPassRe);
		
		ll1			= (LinearLayout) findViewById(R.id.llAnimate);
		ll2			= (LinearLayout) findViewById(R.id.llAnimate2);
		b1			= (Button) findViewById(R.id.bAddOpts);
		b2			= (Button) findViewById(R.id.b3);
		
		et1			= (EditText) findViewById(R.id.editText1);
		imm.hideSoftInputFromWindow(et1.getWindowToken(),0);
		et1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the default Next handling still move focus after the username
				// is checked.
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					if(et1.getText().toString().contains(" ")){
						tvCheckUsername.setVisibility(View.VISIBLE);
						tvCheckUsername.setText("Username cannot have space in it");
					}
					else{
						// An empty name fails contentEquals(""), falls to the else branch and,
						// since its length is 0, gets the minimum-length message. "abc" (3
						// characters) also gets that message. "abcd" passes and starts
						// checkForUsername with the trimmed text.
						if(!et1.getText().toString().contentEquals("") && 
							et1.getText().toString().length() >= 4){
								tvCheckUsername.setVisibility(View.VISIBLE);
								tvCheckUsername.setText("Checking username...");
								new checkForUsername().execute(et1.getText().toString().trim());
						}else{
							if(et1.getText().toString().length() < 4){
								USERNAME = false;
								tvCheckUsername.setVisibility(View.VISIBLE);
								tvCheckUsername.setText("mimimum length should be 4 characters");
							}
						}
					}
				}
				return false;
			}
		});
		et2			= (EditText) findViewById(R.id.editText2);
		imm.hideSoftInputFromWindow(et2.getWindowToken(),0);
		et2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					if(et1.getText().toString().contains(" ")){
						tvCheckUsername.setVisibility(View.VISIBLE);
						tvCheckUsername.setText("Username cannot have space in it");
					}
					else{
						if(!et1.getText().toString().contentEquals("") && 
							et1.getText().toString().length() >= 4){
								// These are the same checks as et1's listener, run when Next is
								// pressed on et2, but without the "Checking username..." message.
								new checkForUsername().execute(et1.getText().toString().trim());
						}else{
							if(et1.getText().toString().length() < 4){
								USERNAME = false;
								tvCheckUsername.setVisibility(View.VISIBLE);
								tvCheckUsername.setText("mimimum length should be 4 characters");
							}
						}
					}
				}
				return false;
			}
		});
		et3			= (EditText) findViewById(R.id.editText3);
		imm.hideSoftInputFromWindow(et3.getWindowToken(),0);
		et3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					// The length check comes first, so charAt(0) never runs on an empty field.
					// "12" fails on length, "0123" fails the leading-zero rule, and "1234" hides
					// the label.
					if(et3.getText().length() < 4){
						tvPass.setVisibility(View.VISIBLE);
						tvPass.setText("Password length should be 4 numbers");
					}else if(et3.getText().toString().charAt(0) == '0'){
						tvPass.setVisibility(View.VISIBLE);
						tvPass.setText("Password should not start with 0");
					}
					else{
						tvPass.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		et4			= (EditText) findViewById(R.id.editText4);
		imm.hideSoftInputFromWindow(et4.getWindowToken(),0);
		et4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The confirm field compares its text to et3 only when Done is pressed.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					if(!et3.getText().toString().contentEquals(et4.getText().toString())){
						tvPassRe.setVisibility(View.VISIBLE);
						tvPassRe.setText("Password does not match");
					}else{
						tvPassRe.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		et5			= (EditText) findViewById(R.id.editText5);
		imm.hideSoftInputFromWindow(et5.getWindowToken(),0);
		et5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					// The login username field is only checked for spaces, and its message goes to
					// the same tvCheckUsername label the register form uses.
					if(et5.getText().toString().contains(" ")){
						tvCheckUsername.setVisibility(View.VISIBLE);
						tvCheckUsername.setText("Username cannot have space in it");
					}
				}
				return false;
			}
		});
		et6			= (EditText) findViewById(R.id.editText6);
		imm.hideSoftInputFromWindow(et6.getWindowToken(),0);
		// translate is played on tTitle by the animate task, and its end listener reveals ll1 and
		// both buttons.
		translate = AnimationUtils.loadAnimation(this,R.anim.from_bottom);
		translate.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ll1.setVisibility(View.VISIBLE);
				b1.setVisibility(View.VISIBLE);
				b2.setVisibility(View.VISIBLE);
			}
		});
		// The pause runs in the background, so the layout is drawn and the title appears once the
		// task posts back.
		new animate().execute("");
	}
	private void setTypeface() {
		tTitle.setTypeface(tfM);
		((TextView)findViewById(R.id.textView1)).setTypeface(tfM);
		((TextView)findViewById(R.id.tvQue)).setTypeface(tfM);
		((TextView)findViewById(R.id.textView3)).setTypeface(tfM);
		((TextView)findViewById(R.id.textView4)).setTypeface(tfM);
		((TextView)findViewById(R.id.textView5)).setTypeface(tfM);
		((TextView)findViewById(R.id.textView6)).setTypeface(tfM);
		((TextView)findViewById(R.id.tvTitle2)).setTypeface(tfM);
		b1			.setTypeface(tfM);
		b2			.setTypeface(tfM);
		
		et1			.setTypeface(tfM);
		et2			.setTypeface(tfM);
		et3			.setTypeface(tfM);
		et4			.setTypeface(tfM);
		
		et5			.setTypeface(tfM);
		et6			.setTypeface(tfM);
		
	}
	/**
	 * Clears all four error labels so that only errors from the current press of bAddOpts stay
	 * visible.
	 */
	private void hideErrorCheckMarkers() {
		tvCheckUsername	.setVisibility(View.GONE);
		tvNameRe		.setVisibility(View.GONE);
		tvPass			.setVisibility(View.GONE);
		tvPassRe		.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.bAddOpts://login / register button click listener
				hideErrorCheckMarkers();
				// The register checks run in this order, and the first failure stops the rest: no
				// spaces in the username, username of at least 4 characters, password present,
				// confirmation present, both at least 4 characters, name present, then password
				// and confirmation equal. Example: user "anna", password "1234", confirmation
				// "1235" and name "Ann" pass every check up to the last one and show "Password
				// does not match". The leading-zero rule from et3's listener is not repeated here.
				if(REGITER){
					if(et1.getText().toString().contains(" ")){
						tvCheckUsername.setVisibility(View.VISIBLE);
						tvCheckUsername.setText("Username cannot have space in it");
					}
					else{
						if( !et1.getText().toString().contentEquals("") && 
							et1.getText().toString().length() >= 4){
									
							if( et3.getText().toString().contentEquals("") ){
									tvPass.setVisibility(View.VISIBLE);
									tvPass.setText("Enter password");
							}
							else{
								if( et4.getText().toString().contentEquals("") ){
									tvPassRe.setVisibility(View.VISIBLE);
									tvPassRe.setText("Password does not match");
								}
								else{
									if( 	et3.getText().toString().length() >= 4
											&&
										et4.getText().toString().length() >= 4 ){
											
										if(et2.getText().toString().contentEquals("")){
											tvNameRe.setVisibility(View.VISIBLE);
											tvNameRe.setText("Enter your name");
										}
										else{
											if(et3.getText().toString().contentEquals(et4.getText().toString()))
											{
												// The arguments go in the order username, password,
												// name, which registerUser reads as args[0], args[1]
												// and args[2].
												new registerUser().execute(et1.getText().toString().trim(),
														et3.getText().toString().trim(),
														et2.getText().toString().trim());
											}
											else{
												tvPassRe.setVisibility(View.VISIBLE);
												tvPassRe.setText("Password does not match");
											}
										}
									}
									else{
										tvPassRe.setVisibility(View.VISIBLE);
										tvPassRe.setText("Password should be of 4 characters");
									}
								}
							}
						}
						else{
							tvCheckUsername.setVisibility(View.VISIBLE);
							tvCheckUsername.setText("Username should have atleast 4 characters");
						}
					}
				}
				else{	//Code for login
					
					// Login rejects only spaces in the username, so empty fields are still sent to
					// the login task.
					if(et5.getText().toString().contains(" ")){
						tvCheckUsername.setVisibility(View.VISIBLE);
						tvCheckUsername.setText("Username cannot have space in it");
					}else{
						new login().execute(et5.getText().toString().trim(),
									et6.getText().toString().trim());
					}
				}
				break;
			case R.id.b3://switches between the login and register forms
				// REGITER is flipped as soon as the animations start, not when they end, so a
				// bAddOpts press during the slide already uses the new mode.
				if(REGITER){
					//Do back animation
					tR = AnimationUtils.loadAnimation(this, R.anim.anim_out_right);
					tR.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							ll1.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ll2.setVisibility(View.GONE);
							b2.setText("New User?");
							b1.setText("Login");
						}
					});
					tL = AnimationUtils.loadAnimation(this, R.anim.anim_in_left);
					ll1.startAnimation(tL);
					ll2.startAnimation(tR);
					REGITER = false;
					
				}
				else{
					//Do animation of register
					tR = AnimationUtils.loadAnimation(this, R.anim.anim_in_right);
					tR.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							ll2.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ll1.setVisibility(View.GONE);
							b2.setText("Back");
							b1.setText("Register");
						}
					});
					tL = AnimationUtils.loadAnimation(this, R.anim.anim_out_left);
					ll1.startAnimation(tL);
					ll2.startAnimation(tR);
					REGITER = true;
				}
				break;
		}
	}
	/**
	 * Registers through query q=3 with the args username, password and name, in that order, each
	 * URL-encoded.
	 */
	public class registerUser extends AsyncTask<String, Void, String>  {
		/**
		 * The dialog is built in onPreExecute, cannot be cancelled, and is dismissed first in
		 * onPostExecute, so input is blocked for the whole request.
		 */
		ProgressDialog pb;
		@Override
		protected void onPreExecute() {
			pb = new ProgressDialog(ActLogin.this);
			pb.setMessage("Registering...\nPlease wait...");
			pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pb.setCancelable(false);
			pb.show();
		}
		@Override
		protected String doInBackground(String... args) {
			// This runs off the UI thread. Each argument is encoded by ActAddInfo.encodeParam
			// before it is joined into the query string.
			return HttpManager.getData("q=3&username="+ActAddInfo.encodeParam(args[0])+
									"&password="+ActAddInfo.encodeParam(args[1])+
									"&name="+ActAddInfo.encodeParam(args[2]));
		}
		@Override
		protected void onPostExecute(String result) {
			pb.dismiss();
			// A null response is reported as no internet connection.
			if(result == null)
				Toast.makeText(ActLogin.this, "No internet connection", Toast.LENGTH_SHORT).show();
			else
			{
				// The "data" field is read as a string and parsed a second time. Its "_id" and the
				// full parsed object are then stored under "_id" and "userInfo".
				JSONObject jo = JSC.strToJOb(result);
				if(JSC.getJBoolean(jo,"result")){
					Intent i;
					jo = JSC.strToJOb(JSC.getJString(jo,"data"));
								
					editor = sp.edit();
					editor.putString("_id", JSC.getJString(jo, "_id"));
					editor.putString("userInfo", jo.toString());
					editor.putBoolean("LOGIN", true);
					// commit writes synchronously, so these values are saved before ActAddInfo is
					// started.
					editor.commit();
					// open ActAddInfo
					i = new Intent(ActLogin.this,ActAddInfo.class);
					startActivity(i);
					// finish takes the login screen off the back stack, and
					// overridePendingTransition, called after startActivity and finish, sets the
					// slide used for the switch.
					finish();
					overridePendingTransition(R.anim.anim_in_right,R.anim.anim_out_left);
				}
				else
				{
					Toast.makeText(ActLogin.this, JSC.getJString(jo, "message"), 
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	/**
	 * Checks a username with query q=2 without showing a dialog. A true "result" sets USERNAME and
	 * colours the label green, anything else clears it and colours it red, and in both cases the
	 * server's message is shown.
	 */
	public class checkForUsername extends AsyncTask<String, Void, String>  {

		@Override
		protected String doInBackground(String... args) {
			String params = "q=2&username="+ActAddInfo.encodeParam(args[0]);
			return HttpManager.getData(params);
		}
		@Override
		protected void onPostExecute(String result) {
			// Both null and empty responses show the no-connection toast and leave the label text
			// unchanged, for example still "Checking username..." when the check came from et1.
			if(result == null || result.length() == 0)
			{
				Toast.makeText(ActLogin.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			}
			else{
				
				JSONObject jo = JSC.strToJOb(result);
				if(JSC.getJBoolean(jo, "result")){
					//username available
					USERNAME = true;
					tvCheckUsername.setVisibility(View.VISIBLE);
					tvCheckUsername.setText(JSC.getJString(jo, "message"));
					tvCheckUsername.setTextColor(Color.rgb(0, 255, 0));
				}
				else{
					//username not available
					USERNAME = false;
					tvCheckUsername.setVisibility(View.VISIBLE);
					tvCheckUsername.setTextColor(Color.rgb(255, 0, 0));
					tvCheckUsername.setText(JSC.getJString(jo, "message"));
				}
			}
		}
		
	}
	public class login extends AsyncTask<String, Void, String>  {
		ProgressDialog pb;
		/**
		 * params keeps the last query string built by doInBackground and starts out empty.
		 */
		String params = "";
		@Override
		protected void onPreExecute() {
			pb = new ProgressDialog(ActLogin.this);
			pb.setMessage("Loging in...\nPlease wait...");
			pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pb.setCancelable(false);
			pb.show();
		}
		@Override
		protected String doInBackground(String... args) {
			// Logs in with query q=1, sending the username and then the password, each encoded.
			params = "q=1&username="+ActAddInfo.encodeParam(args[0])+"&password="+ActAddInfo.encodeParam(args[1]);
			return HttpManager.getData(params);
		}
		@Override
		protected void onPostExecute(String result) {
			pb.dismiss();
			if(result == null || result.length() == 0)
			{
				Toast.makeText(ActLogin.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			}
			else{
				
				JSONObject jo = JSC.strToJOb(result);
				
				if(JSC.getJBoolean(jo, "result")){
					Intent i;
					// Handled the same way as in registerUser: the nested "data" string is parsed,
					// saved with LOGIN set to true, and ActAddInfo is opened.
					jo = JSC.strToJOb(JSC.getJString(jo,"data"));
										
					editor = sp.edit();
					editor.putString("_id", JSC.getJString(jo, "_id"));
					editor.putString("userInfo", jo.toString());
					editor.putBoolean("LOGIN", true);
					editor.commit();
					// open ActAddInfo
					i = new Intent(ActLogin.this,ActAddInfo.class);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.anim_in_right,R.anim.anim_out_left);
				}
				else{
					// On failure the server's "message" text is shown, and the form stays as it is
					// for another attempt.
					Toast.makeText(ActLogin.this, JSC.getJString(jo, "message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Waits 2000 ms on a background thread. If the sleep is interrupted, the stack trace is
	 * printed and onPostExecute still runs.
	 */
	public class animate extends AsyncTask<String, Integer, String>  {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Shows and slides in tTitle while hiding tTitle2. The login form itself appears only
			// when translate's end listener runs.
			tTitle.setVisibility(View.VISIBLE);
			tTitle.startAnimation(translate);
			tTitle2.setVisibility(View.GONE);
		}
	}
}
