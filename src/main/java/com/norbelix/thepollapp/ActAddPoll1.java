/*
 * First step of adding a poll: the user enters a question and chooses whether to post under their
 * stored name or as "anonymous". Next passes the text and the choice to ActAddPoll2 as the extras
 * "question" and "postAs", then finishes, so Back does not return here. onCreate runs initialize
 * before setTypeface, because setTypeface uses the views it finds.
 */
package com.norbelix.thepollapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import utility.MyDB;

public class ActAddPoll1 extends ActionBarActivity implements View.OnClickListener{
	SharedPreferences sp;
	
	private Toolbar toolbar;
	private ActionBar actionbar;
	
    int count;
    Button bNext,bUser;
    EditText etQue;
    String NAME,_id;
    Typeface tf;
    /**
     * true posts under NAME and false posts as anonymous; it starts true, and the button label
     * always matches it.
     */
    boolean bPostAs;
    TextView tvPostAs;
    
	private void initialize(){
		count=2;
		
		
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		actionbar = getSupportActionBar();
		actionbar.setTitle("Add new poll");
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		bPostAs=true;
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		NAME = MyDB.getUserPersonalString(sp, "name");
		// Read straight from the "_id" key with a default of "0", not through MyDB like NAME.
		_id = sp.getString("_id", "0");
		
		bUser = (Button) findViewById(R.id.bUser);
		bUser.setText(NAME);
		bUser.setOnClickListener(this);
		etQue = (EditText) findViewById(R.id.editText1);
		bNext = (Button) findViewById(R.id.bNext);
		bNext.setOnClickListener(this);
		tvPostAs = (TextView) findViewById(R.id.textView1);
		tf = Typeface.createFromAsset(getAssets(),"fonts/geomatric.TTF");
	}
	
	private void setTypeface(){
		etQue.setTypeface(tf);bNext.setTypeface(tf);
		tvPostAs.setTypeface(tf);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_addpoll1);

		initialize();
		setTypeface();
	}
	
	
	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.bUser:
			// Each click flips the flag and swaps the label between "anonymous" and NAME.
			if(bPostAs){
				bPostAs=false;
				bUser.setText("anonymous");
			} else {
				bPostAs=true;
				bUser.setText(NAME);
			}
			break;
		case R.id.bNext:
			// Only a completely empty question is blocked; a question of just spaces still moves
			// on.
			if(!etQue.getText().toString().contentEquals("")){
				Intent i = new Intent(this,ActAddPoll2.class);
				Bundle bValues = new Bundle();
				bValues.putString("question", etQue.getText().toString());
				bValues.putBoolean("postAs", bPostAs);
				i.putExtras(bValues);
				startActivity(i);
				// Finishing here removes this step from the back stack once the second step opens.
				finish();
			} else Toast.makeText(this, "Enter question first!", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	 
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		//home/up button
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every menu item; only home/up closes the screen.
		return true;
	}
}
