/*
 * Shows one of the user's own polls with its question, date and per-answer results, and lets the
 * user share a link to it or delete it. The poll arrives as a string array in the launching
 * intent, and a list adapter built from two of its fields supplies both the rows and the total hit
 * count. Deleting runs a background request, stores the point total the server returns and
 * finishes with RESULT_OK so the launching screen can react. Every exit goes through the
 * overridden finish and its slide transition.
 */
package com.norbelix.thepollapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ActViewMyPoll extends ActionBarActivity {
    CustomLVMyPoll adapter;
    TextView tvTotal, tvQue, tvDate;
    SharedPreferences sp;
    ListView lv;
    /**
     * Poll fields from the "POLLINFO2" extra, read by position: 0 is the poll id used for sharing
     * and deleting, 1 the question, 2 and 3 go to the adapter, and 4 is the date.
     */
    String[] INFO;
    Typeface tf;
    private Toolbar toolbar;
    private ActionBar actionbar;
    final String URL_SHARE = "http://poll.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_view_mypoll);
        initialize();
        setTypeface();
    }

    private void initialize() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.setSupportActionBar(toolbar);
        actionbar = this.getSupportActionBar();
        actionbar.setTitle("My polls");
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        tf = Typeface.createFromAsset(getAssets(), "fonts/geomatric.TTF");

        tvQue = (TextView) findViewById(R.id.tvQuestion);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTotal = (TextView) findViewById(R.id.tvTotal);

        Intent i = getIntent();
        // The extras must hold this array with at least five entries, because the indexing below
        // runs as soon as the activity is created.
        INFO = i.getExtras().getStringArray("POLLINFO2");
        lv = (ListView) findViewById(R.id.listView1);
        // Passed to the adapter in the same position where ActViewOnePoll passes the chosen option
        // index; Bundle.getInt yields 0 when the extra is absent.
        int marked = i.getExtras().getInt("MARKED");

        adapter = new CustomLVMyPoll(this, INFO[2], INFO[3], marked);
        lv.setAdapter(adapter);

        tvQue.setText(INFO[1]);
        tvDate.setText(INFO[4]);
        // The total is taken from the adapter, so the adapter must be built before this line.
        int tot = adapter.getTotalHits();
        tvTotal.setText("Total: " + tot + " hits");
    }

    private void setTypeface() {
        tvTotal.setTypeface(tf);
    }

    /**
     * Overridden so that every exit, including the home button and a successful delete, plays the
     * slide animation.
     */
    public void finish(){
        super.finish();
        this.overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_mypoll, menu);
        // Returning true makes the inflated delete and share items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.menu_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete this poll?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The argument is ignored by doInBackground, which reads the poll
                                // id from INFO instead.
                                new DeletePoll().execute("");
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel has an empty handler, so the dialog just closes and no
                            // request is sent.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog ad = builder.create();
                ad.show();
                break;
            case R.id.menu_share:
                // The link is the share base address plus the poll id as the _id query parameter,
                // so id 42 gives the base followed by "?_id=42".
                String message = URL_SHARE + "?_id=" + INFO[0];
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sharingIntent, "Share using..."));
                break;
        }
        // Returning true marks every selection as handled, including ids not listed in the switch.
        return true;
    }

    public class DeletePoll extends AsyncTask<String, Integer, String> {
        ProgressDialog pb;

        @Override
        protected void onPreExecute() {
            pb = new ProgressDialog(ActViewMyPoll.this);
            pb.setMessage("Deleting poll");
            pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot act on the poll while the delete is in progress.
            pb.setCancelable(false);
            pb.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the stored user id, which defaults to "0" when none is saved, together with
            // the poll id; onPostExecute treats a null reply as no connection.
            return HttpManager.getData("q=8&user_id=" + sp.getString("_id", "0") + "&_id=" + INFO[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                Toast.makeText(ActViewMyPoll.this, "No internet connection", Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jo = JSC.strToJOb(result);
                if (JSC.getJBoolean(jo, "result")) {
                    jo = JSC.strToJOb(JSC.getJString(jo, "data"));
                    // The reply carries the user's updated point total, which replaces the stored
                    // value.
                    MyDB.setUserPersonalString(sp, "points", JSC.getJString(jo, "user_points"));
                    // The result is set before finish so the launching screen receives RESULT_OK.
                    ActViewMyPoll.this.setResult(RESULT_OK);
                    ActViewMyPoll.this.finish();
                } else {
                    Toast.makeText(ActViewMyPoll.this, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
                }
            }
            // Dismissed on every path, whether a toast was shown or finish was requested.
            pb.dismiss();
        }
    }
}
