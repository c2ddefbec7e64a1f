/*
 * Shows a user's profile read-only, looked up by the "uid" extra: name, points, tagline and
 * picture. It reuses the profile-editing layout with its editing controls hidden. Profile text
 * comes from a background request. The picture is read from a local file named after the uid, which
 * is downloaded and saved first when missing, and a default drawable is used when that fails.
 */
package com.norbelix.thepollapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ActViewUser extends ActionBarActivity implements View.OnClickListener {
    /**
     * UID keys both the requests and the cached picture file; NAME starts from the "uname" extra
     * and is replaced by the server's name once it loads.
     */
    String UID, NAME;
    EditText etTagline;
    TextView tvChangeImageText, tvName, tvGender, tvPoints;
    ImageView imDP;
    Button tb, bSave;
    int GENDER = 1;
    private ActionBar actionbar;
    private Toolbar toolbar;
    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_addinfo);
        initialize();
    }

    private void initialize() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        Bundle extra = getIntent().getExtras();
        UID = extra.getString("uid");
        NAME = extra.getString("uname");

        tvChangeImageText = (TextView) findViewById(R.id.ai_tv_change_dp);
        tvGender = (TextView) findViewById(R.id.ai_tv_gender_tag);
        tvPoints = (TextView) findViewById(R.id.ai_tv_points);
        tvName = (TextView) findViewById(R.id.ai_tv_user_name);

        imDP = (ImageView) findViewById(R.id.ai_iv_user_dp);

        etTagline = (EditText) findViewById(R.id.ai_et_tagline);
        // The tagline field stays visible and getInfo fills it in; the editing controls below are
        // hidden.
        tb = (Button) findViewById(R.id.ai_tb_sex);
        bSave = (Button) findViewById(R.id.ai_b_save_profile);
        tvGender.setVisibility(View.GONE);
        tvGender.setClickable(false);
        tvChangeImageText.setVisibility(View.GONE);
        tb.setVisibility(View.GONE);
        bSave.setVisibility(View.GONE);

        pb = (ProgressBar) findViewById(R.id.ai_pb_image_upload_progress);

        // Runs independently of the picture download, so the text and the image may appear in
        // either order.
        new getInfo().execute("");

        // The cached picture lives at PATH_SD_IMAGE plus the uid plus ".jpg"; when that file
        // exists it is decoded at once and no download is made.
        File f = new File(HttpManager.PATH_SD_IMAGE + UID + ".jpg");
        if (!f.exists()) {
            showImageLoading();
            new downloadFile().execute("");
        } else {
            Bitmap photo = BitmapFactory.decodeFile(HttpManager.PATH_SD_IMAGE + UID + ".jpg");
            imDP.setImageBitmap(photo);
        }
    }

    private void showImageLoading() {
        pb.setVisibility(View.VISIBLE);
    }

    private void hideImageLoading() {
        pb.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ai_iv_user_dp:
                // Opens the picture viewer with the same uid and the current name, which is the
                // server's name if getInfo has finished.
                Intent i = new Intent(ActViewUser.this, ActViewImage.class);
                i.putExtra("uid", UID);
                i.putExtra("uname", NAME);
                startActivity(i);
                break;
        }
    }

    public class downloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            Bitmap bitmap;
            try {
                // The server's picture is named by uid, the same name used for the local file.
                URL url = new URL("http://poll.example/profile_pics/" + UID + ".jpg");
                URLConnection conn = url.openConnection();
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // The saved file, not the task's return value, is what onPostExecute checks.
                MyDB.saveImage(UID, bitmap);
            } catch (IOException e) {
                // Failures are only logged; doInBackground always returns null, and onPostExecute
                // falls back to the default image.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideImageLoading();
            File f = new File(HttpManager.PATH_SD_IMAGE + UID + ".jpg");
            Bitmap photo;
            // Checked again because the download may have failed, in which case the bundled user
            // drawable is shown.
            if (!f.exists()) {
                photo = BitmapFactory.decodeResource(getResources(), R.drawable.user);
            } else {
                photo = BitmapFactory.decodeFile(HttpManager.PATH_SD_IMAGE + UID + ".jpg");
            }
            imDP.setImageBitmap(photo);
        }
    }

    public class getInfo extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Requests the profile by uid alone; no stored user id is sent.
            return HttpManager.getData("q=7&_id=" + UID);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty reply means no connection, and the fields keep their layout
            // defaults.
            if (result == null || result.length() == 0) {
                Toast.makeText(ActViewUser.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jo = JSC.strToJOb(result);
                if (JSC.getJBoolean(jo, "result")) {
                    jo = JSC.strToJOb(JSC.getJString(jo, "data"));
                    NAME = JSC.getJString(jo, "name");
                    tvName.setText(NAME);
                    // Points are shown exactly as the server's string.
                    tvPoints.setText("Points: " + JSC.getJString(jo, "points"));
                    etTagline.setText(JSC.getJString(jo, "tagline"));
                } else {
                    Toast.makeText(ActViewUser.this, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
