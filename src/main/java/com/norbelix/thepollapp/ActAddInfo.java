/*
 * Lets the signed-in user review and edit their profile: name, points, tagline, a gender toggle
 * and a profile picture, all first read from the "userInfo" JSON in the default shared
 * preferences. onCreate must call initialize first, because setUserInfo and downloadFile read the
 * views, sp and _ID that it fills; setTypeface runs last. A picked picture goes from
 * onActivityResult to saveImage, which writes it as a JPEG named after _ID, and on success starts
 * uploadImage. Saving sends every field through updateProfile, which stores the server's returned
 * user data and then opens MainActivity.
 */
package com.norbelix.thepollapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;
import utility.VolleySingleton;

/**
 * Activity for asking any extra information from user.
 * and/or changes in profile.
 *  <br>1. downloadFile():Downloads profile photo if exists.
 *  <br>2. setTypeface(): Sets All required font referances
 *  <br>3. setUserInfo(): Sets user info into UI elements 
 */

@SuppressLint({ "SimpleDateFormat", "ShowToast" })
public class ActAddInfo extends ActionBarActivity implements View.OnClickListener{

	
	private Toolbar toolbar;
	private ActionBar actionbar;
	
	// Request code given to startActivityForResult and checked again in onActivityResult, so that
	// only the picker's result is handled.
	final int RESULT_LOAD_IMAGE = 6891;
    
	EditText etTagline;
	TextView tvName,tvGender,tvPoints,tvChangeImageText;
	Button tb,bSave;
	Bitmap photo;
	ImageView im;
	ProgressBar pb;
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	
	// _ID is set in initialize and the other values in setUserInfo; updateProfile sends them back
	// unchanged, except TAGLINE, which is only read from the field when save is clicked.
	String _ID,NAME,USERNAME,PASSWORD,TAGLINE;
	// genderToggle true means the button currently reads "Male"; imageSelected decides whether a
	// gender toggle keeps the current picture.
	boolean genderToggle,imageSelected; 
	// 1 is shown as Male and any other stored value as Female; on save the toggle is mapped back
	// to 1 or 2.
	int GENDER=0;
	
	Typeface tfM;
	// A field initializer, so it runs when the activity object is built, before onCreate.
	private ImageLoader loader = VolleySingleton.getsInstance().getImageLoader();
	
	
	private void initialize(){

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		actionbar = getSupportActionBar();
		actionbar.setTitle("Add info");
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		imageSelected=false;
		
		tvPoints=(TextView) findViewById(R.id.ai_tv_points);
		
		// _ID names both the local JPEG and the picture URL, so it must be set before downloadFile
		// and saveImage run.
		_ID = MyDB.getUserPersonalString(sp, "_id");
		tvName = (TextView) findViewById(R.id.ai_tv_user_name);
		tvGender = (TextView) findViewById(R.id.ai_tv_gender_tag);
		pb = (ProgressBar) findViewById(R.id.ai_pb_image_upload_progress);
		tvChangeImageText = (TextView) findViewById(R.id.ai_tv_change_dp);
		etTagline = (EditText) findViewById(R.id.ai_et_tagline);
		im = (ImageView) findViewById(R.id.ai_iv_user_dp);
		
		tb = (Button) findViewById(R.id.ai_tb_sex);
		bSave = (Button) findViewById(R.id.ai_b_save_profile);
		
		tfM = Typeface.createFromAsset(getAssets(),"fonts/geomatric.TTF");
	}
	
	private void setTypeface(){
		tvName.setTypeface(tfM);
		tvGender.setTypeface(tfM);
		tvChangeImageText.setTypeface(tfM);
		tvPoints.setTypeface(tfM);
		tb.setTypeface(tfM);
		etTagline.setTypeface(tfM);
		etTagline.setTextColor(Color.YELLOW);
		bSave.setTypeface(tfM);
	}
	
	private void setUserInfo(){
		// When "userInfo" is missing, "{}" is parsed instead, and each field then gets whatever
		// JSC returns for a missing key.
		String json = sp.getString("userInfo","{}");
		JSONObject jo = JSC.strToJOb(json);
		NAME=JSC.getJString(jo, "name");
		USERNAME=JSC.getJString(jo, "username");
		PASSWORD=JSC.getJString(jo, "password");
		tvName.setText(NAME);
		tvPoints.setText("Points: "+JSC.getJInt(jo, "points"));
		
		GENDER=JSC.getJInt(jo, "gender");
		// keep the toggle in step with the gender shown on the button
		genderToggle = GENDER==1;
		if(GENDER==1)tb.setText("Male");
		else tb.setText("Female");
		etTagline.setText(JSC.getJString(jo, "tagline"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_addinfo);
		
		initialize();
		setUserInfo();
		downloadFile();
		setTypeface();
	}
	
	
	// Called when the picture download gives a picture or fails, when a save fails, and when an
	// upload ends.
	private void hideLoading(){
		pb.setVisibility(View.GONE);
	}
	
	// URL-encodes the text form of the value, so "a b&c" becomes "a+b%26c". UTF-8 is a charset
	// every Java runtime must support, so the checked exception is only rethrown unchecked.
	static String encodeParam(Object value){
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void showLoading(){
		pb.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ai_iv_user_dp:
			// The crop extras ask the picker for a 1:1 crop returned inline under "data", which
			// onActivityResult reads.
			Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pickIntent.putExtra("crop", "true");
            pickIntent.putExtra("aspectX", 1);
            pickIntent.putExtra("aspectY", 1);
            pickIntent.putExtra("noFaceDetection", true);
            pickIntent.putExtra("scaleUpIfNeeded", true);
            pickIntent.putExtra("return-data", true);
            startActivityForResult(pickIntent, RESULT_LOAD_IMAGE);
			break;
		case R.id.ai_tb_sex:
			// While no picture is chosen, each toggle resets the picture to the default user
			// drawable.
			if(!imageSelected){
				im.setImageResource(R.drawable.user);
			}
			// The label is set from the old state before the flag flips: true shows "Female" and
			// then becomes false.
			if(genderToggle)tb.setText("Female"); else tb.setText("Male");
			genderToggle=!genderToggle;
			break;
		case R.id.ai_b_save_profile:
			TAGLINE = etTagline.getText().toString();
			if(genderToggle)GENDER=1;else GENDER=2;
			// The "" argument is never read; doInBackground builds its query from the fields.
			new updateProfile().execute("");
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, cancelled picks and a null intent.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Bundle extras = data.getExtras();
			// A picker that answers with a URI alone, without the inline bitmap, is ignored.
			if(extras!=null && extras.getParcelable("data")!=null){
				// Stored in the field because saveImage compresses it later on a background
				// thread.
				photo = extras.getParcelable("data");
				
				// Only pictures wider than 200 px are kept; a 200 px wide pick is rejected and the
				// toast reports 200.
				if(photo.getWidth()>200){
					tvChangeImageText.setVisibility(View.GONE);
					imageSelected=true;
					showLoading();
					new saveImage().execute("");
				} else Toast.makeText(ActAddInfo.this,"Picture too small\nSelect different photo.\nCurrent picture width is "+photo.getWidth(),Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	
    @SuppressWarnings("deprecation")
	public void downloadFile(){
		// Same URL that uploadImage removes from the Volley cache before it calls this again, so the
		// load after an upload fetches the new file.
		String imageUrl = "http://poll.example/profile_pics/"+_ID+".jpg";
		loader.get(imageUrl, new ImageLoader.ImageListener() {
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// An answer without a bitmap keeps the shown picture and the spinner, which the
				// picture or an error hides.
				if(response.getBitmap()!=null){
					im.setImageBitmap(response.getBitmap());
					hideLoading();
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
			}
		});
		
		// Set as soon as the request starts, whatever its outcome.
		imageSelected=true;
	}
	
	// Uploads the JPEG that saveImage wrote. HttpManager.uploadImage returns a status code, and
	// onPostExecute acts on it back on the UI thread.
	private class uploadImage extends AsyncTask<String, Integer, String> {
		final String uploadFileName = _ID+".jpg";
		int error=0;
        @Override
        protected String doInBackground(String... params) {
            error = HttpManager.uploadImage(uploadFileName);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Codes 0 and 2 both count as done. Codes 3 and 4 only show a toast, and any other
            // code does nothing more; the spinner is hidden whatever the code.
            hideLoading();
            switch(error){
            case 0:
        		case 2:
        			VolleySingleton.getsInstance().getRequestQueue()
                	.getCache().remove("http://poll.example/profile_pics/"+uploadFileName);
        			downloadFile();
        			break;
        		case 3: Toast.makeText(ActAddInfo.this,"MalformedURLException",Toast.LENGTH_SHORT).show(); break;
        		case 4: Toast.makeText(ActAddInfo.this,"Got Exception : see logcat ",Toast.LENGTH_SHORT).show(); break;
            }

        }
    }
	
    // Writes the picked bitmap to HttpManager.PATH_TEMP_SD_IMAGE as _ID.jpg. status records the
    // outcome: 0 if an IOException left it unset, 2 if written, 3 if storage is not mounted, 4 if
    // compression failed.
    public class saveImage extends AsyncTask<String, Integer, String> {
        String state;
        String filename;
        int status=0;

        @Override
        protected String doInBackground(String... params) {
            state = Environment.getExternalStorageState();
            String result = null;
            filename= _ID+".jpg";
            if ( state.equals(Environment.MEDIA_MOUNTED ) ) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG quality, so the file is as large as the
                    // format allows.
                    boolean compressed = photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    if (compressed) {
                        File file = new File(HttpManager.PATH_TEMP_SD_IMAGE,filename);
                        
                        // Creates any missing folders; createNewFile leaves an existing file in
                        // place, and the stream then overwrites its contents.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try { outputStream.write(bytes.toByteArray()); } finally { outputStream.close(); }
                        status=2;
                    } else status=4;
                } catch (IOException e) { e.printStackTrace(); }
            } else status=3;
            // Always null; the outcome travels in status instead.
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the upload goes on; any other outcome hides the spinner shown for the save.
            if(status!=2) hideLoading();
            switch(status){
            case 0: Toast.makeText(ActAddInfo.this,"Not saved",Toast.LENGTH_LONG).show(); break;
            // The upload starts only after the file is fully written, because it is read by file
            // name.
            case 2: new uploadImage().execute(""); break;
            case 3: Toast.makeText(ActAddInfo.this,"FAILED. No memory detected.",Toast.LENGTH_SHORT).show(); break;
            case 4: Toast.makeText(ActAddInfo.this,"Not compressed",Toast.LENGTH_SHORT).show(); break;
            }
        }
    }
	
	   

  // Sends the edited profile to the server and, on success, replaces the stored user info. Inside
  // this class, pb is the dialog and hides the activity's ProgressBar of the same name.
  private class updateProfile extends AsyncTask<String, Integer, String> {
      ProgressDialog pb;

      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          pb = new ProgressDialog(ActAddInfo.this);
          // Not cancelable, so the user cannot leave the dialog while the request runs.
          pb.setCancelable(false);
          pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          pb.setMessage("Updating profile." + "\nPlease wait...");
          pb.show();
          
      }
      @Override
      protected String doInBackground(String... params) {
    	  // Builds a query such as q=4&_id=…&tagline=Hi+all&gender=1. gender is an int, so it is
    	  // added without encoding.
    	  String query="q="+4+"&"+"_id"+"="+encodeParam(_ID)+"&"+"username"+"="+encodeParam(USERNAME)+
    			  		"&"+"password"+"="+encodeParam(PASSWORD)+"&"+"name"+"="+encodeParam(NAME)+
    			  		"&"+"tagline"+"="+encodeParam(TAGLINE)+"&"+"gender"+"="+GENDER;
          // A null return is reported in onPostExecute as no internet connection.
          String data = HttpManager.getData(query);
          return data;
      }


    @Override
      protected void onPostExecute(String result) {	
      pb.dismiss();
      if(result==null){
          Toast.makeText(ActAddInfo.this, "No internet connection", Toast.LENGTH_SHORT).show();
      } else {
    	  
	      JSONObject jo = JSC.strToJOb(result);
	   
	      // On success, the "data" value is read as a string and parsed again as the new user
	      // JSON.
	      if(JSC.getJBoolean(jo, "result")){
	    	  jo=JSC.strToJOb(JSC.getJString(jo, "data"));
	          editor = sp.edit();
	          editor.putString("userInfo",jo.toString());
	          
	          editor.putBoolean("ADDINFO", true);
	          // commit writes synchronously, so the new info is saved before MainActivity starts.
	          editor.commit();
	          
	          Intent intent = new Intent(ActAddInfo.this, MainActivity.class);
	          startActivity(intent);
	          ActAddInfo.this.finish();
            // Called after finish, so the slide animation applies to leaving this screen.
            overridePendingTransition(R.anim.anim_in_right,R.anim.anim_out_left);

	      } else {
	          // On failure, the server's "message" is shown and the user stays on this screen.
	          Toast.makeText(ActAddInfo.this, JSC.getJString(jo,"message"), Toast.LENGTH_SHORT).show();
			  }
      }
      }
  }
}
