/*
 * Shows one user's picture full screen, chosen by the "uid" and "uname" extras, and lets the owner
 * replace it. loadImageFromMemoryCard shows the cached file when present; otherwise it runs
 * downloadFile once, whose completion sets CHECK_FOR_IMAGE so the second call shows the default
 * drawable instead of looping. A replacement goes from the picker to onActivityResult, then to
 * saveImage, which writes a JPEG into PATH_TEMP_SD_IMAGE, then to uploadImage, which sends it and
 * on success moves it into PATH_SD_IMAGE and reloads the view. The shared photo field carries the
 * bitmap from the picker result into saveImage.
 */
package com.norbelix.thepollapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utility.HttpManager;

public class ActViewImage extends ActionBarActivity{
	ImageView imUserDp;
	ProgressBar pbLoading;
	SharedPreferences sp;
	Bitmap photo;
	String UID,NAME,GENDER;
	/**
	 * Links the picker started from the menu to onActivityResult.
	 */
	final int RESULT_LOAD_IMAGE=6891;
	private Toolbar toolbar;
	private ActionBar actionbar;
	/**
	 * Whether the download step has already run; it limits loadImageFromMemoryCard to one download
	 * attempt before falling back.
	 */
	private boolean CHECK_FOR_IMAGE=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_view_image);
		
		initialize();
	}
	private void initialize() {
		Bundle extra = getIntent().getExtras();
		UID = extra.getString("uid");
		NAME = extra.getString("uname");
		// ActMyProfile puts no "gender" extra, so GENDER is null when opened from there.
		GENDER = extra.getString("gender");
		
		toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
		actionbar.setTitle(NAME);
		actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
		
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        imUserDp = (ImageView)findViewById(R.id.vi_iv_user_dp);
        pbLoading = (ProgressBar) findViewById(R.id.vi_pb_loading);
			
		loadImageFromMemoryCard();
	}
	
		//Hide and show the loading ProgressBar.
		public void hideLoading()
		{
			pbLoading.setVisibility(View.GONE);
		}
		public void showLoading()
		{
			pbLoading.setVisibility(View.VISIBLE);
		}
		public void loadImageFromMemoryCard()
		{
			
			File f = new File(HttpManager.PATH_SD_IMAGE+UID+".jpg");
			if(!f.exists())
			{
				if(!CHECK_FOR_IMAGE)
					new downloadFile().execute("");
				else {
					hideLoading();
					imUserDp.setImageResource(R.drawable.user);
				}
			}
			else
			{
				hideLoading();
				photo=BitmapFactory.decodeFile(HttpManager.PATH_SD_IMAGE+UID+".jpg");
				imUserDp.setImageBitmap(photo);
			}
		}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker was asked for return-data, so the cropped bitmap arrives as the "data" extra
		// rather than as a URI.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			
        	Bundle extras = data.getExtras();
    	    // A picker that answers with a URI alone, without the inline bitmap, is ignored.
    	    if (extras != null && extras.getParcelable("data") != null) {
    	        photo = extras.getParcelable("data");
    	        
    	        // Width must exceed 200 pixels: a 200-wide crop gets only the toast and nothing is
    	        // saved.
    	        if(photo.getWidth()>200)
    	        {
					showLoading();
    	        	new saveImage().execute("");
    	        }
    	        else
    	        	Toast.makeText(this, "Picture too small\nSelect different photo", Toast.LENGTH_SHORT).show();
    	    }
        }
	}
	 @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            // only the owner of the picture may change it
            if(UID.contentEquals(sp.getString("_id", "0")))
            getMenuInflater().inflate(R.menu.menu_view_image, menu);
            return true;
        }
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			    case android.R.id.home:
			        finish();
			        break;
			    case R.id.menu_change_dp:

	        	 	Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                // These extras ask the picker for a square 1:1 crop, returned directly as a
	                // bitmap.
	                i.putExtra("crop", "true");
	                i.putExtra("aspectX", 1);
	                i.putExtra("aspectY", 1);
	                i.putExtra("noFaceDetection", true);
	                i.putExtra("return-data", true);
	                
	                startActivityForResult(i,RESULT_LOAD_IMAGE);
			        break;
		    }
		    return true;
		}
	/**
	 * i records the outcome: it stays 0 if an IOException is thrown, 2 means written, 3 storage
	 * not mounted, 4 compression failed.
	 */
	public class saveImage extends AsyncTask < String, Integer,String> 
	{
		String state,filename;
		int i=0;
		@Override
		protected String doInBackground(String... params) 
		{
			state=Environment.getExternalStorageState();
	        filename=UID+".jpg";
		        
	    	if(state.equals(Environment.MEDIA_MOUNTED))
	    	{
	    		
	    		try{
	    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    		// Quality 100; the whole JPEG is built in memory before being written out.
	    		if (photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes))
	    		{
		    		File f = new File(HttpManager.PATH_TEMP_SD_IMAGE, filename);		
		    		// Creates the temp folder if it does not exist yet, so createNewFile has a
		    		// parent.
		    		f.getParentFile().mkdirs();
		    		f.createNewFile();
		    		FileOutputStream fo = new FileOutputStream(f);
		    		try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
					i=2;
	    	    }
	    		else
	    			i=4;
	    	}catch (IOException e) {
	    			e.printStackTrace();
	    	}
	    	}
	    	else 
				i=3;
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
	    	
			// Only code 2 continues to uploadImage; the other codes hide the spinner and show a toast.
			if(i!=2) hideLoading();
			switch(i)
			{
			case 2:
		    	new uploadImage().execute("");
				break;
			case 0:Toast.makeText(ActViewImage.this, "Not save at "+HttpManager.PATH_SD_IMAGE, Toast.LENGTH_LONG).show();
				break;
			case 3:Toast.makeText(ActViewImage.this, "FAILED. No memory detected.", Toast.LENGTH_SHORT).show();
				break;
			case 4:Toast.makeText(ActViewImage.this, "Not compressed", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	private class uploadImage extends AsyncTask<String, Integer, String>
	{

		/**
		 * The same name saveImage wrote in the temp folder.
		 */
		final String uploadFileName=UID+".jpg";
		int error=0;
		@Override
		protected String doInBackground(String... params) 
		{
			
			error = HttpManager.uploadImage(uploadFileName);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			switch(error)
			{
			// Codes 0 and 2 are both taken as success here.
			case 0:
			case 2:
				// move the uploaded picture from the temp folder to the image folder
				File from = new File(HttpManager.PATH_TEMP_SD_IMAGE,UID+".jpg");
				File to = new File(HttpManager.PATH_SD_IMAGE,uploadFileName);
				if(from.exists()){
					// renameTo moves the file into the image folder, made first if missing; the
					// following delete removes the temp copy if the rename left it in place.
					to.getParentFile().mkdirs();
					from.renameTo(to);
					from.delete();
				}
				// Reloads the view, which now finds the moved file in PATH_SD_IMAGE.
				loadImageFromMemoryCard();
				break;
			case 3:
				Toast.makeText(ActViewImage.this, "MalformedURLException", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(ActViewImage.this, "Got Exception : see logcat ",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	/**
	 * Does no background work: onPostExecute only marks the attempt and calls
	 * loadImageFromMemoryCard again, which then takes the fallback branch if the file is still
	 * missing.
	 */
	public class downloadFile extends AsyncTask < String, Integer, String >
	{
	@Override
	protected String doInBackground(String... params) {
			return null;
		}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		CHECK_FOR_IMAGE=true;
		loadImageFromMemoryCard();
	}
	}
}
