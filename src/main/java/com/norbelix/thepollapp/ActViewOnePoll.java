/*
 * Lets the user answer a single poll chosen by id and then shows its results. The poll is looked
 * up first in two cached lists and fetched from the server only when neither holds it. Once it is
 * loaded, displayPollOnScreen shows either the answer options or, for a poll already answered, the
 * result list. Choosing an option updates the counts, points and local records at once and sends
 * the answer in the background, where it stays queued as unsent until the server confirms it.
 */
package com.norbelix.thepollapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ActViewOnePoll extends ActionBarActivity implements View.OnClickListener {
    SharedPreferences sp;
    TextView tvQue, tvBy;
    ListView lv;
    Animation translate, tR, tL;
    CustomLVMyPoll adapter;
    Typeface tf1, tf2;
    RadioGroup rg;
    private static ActionBar actionbar;
    private Toolbar toolbar;

    /**
     * Poll id from the launching intent's "_id" extra; it is used to search the caches, to build
     * requests and as the key for local records.
     */
    int CURRENT_POLL_ID;
    RelativeLayout rl_loading;
    /**
     * The poll being shown; it stays null until found in a cache or loaded from the server, and it
     * must be set before displayPollOnScreen runs.
     */
    JSONObject JO = null;
    JSONArray JSON_POLLS;
    /**
     * Index of the chosen answer; 1000 means no choice yet, since only indexes 0 to 9 are
     * accepted.
     */
    int OPTION_SELECTED = 1000;
    /**
     * Answer texts and their vote counts, split from the poll's "---" separated fields; the same
     * index refers to the same option in both arrays.
     */
    String CURRENT_ANSWERS[];
    String CURRENT_REPORT[];

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_polls);
        initialize();
    }

    private void initialize() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        actionbar.setTitle("Answer poll");
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        translate = AnimationUtils.loadAnimation(this, R.anim.from_bottom);
        tR = AnimationUtils.loadAnimation(this, R.anim.anim_in_left);
        tL = AnimationUtils.loadAnimation(this, R.anim.anim_in_right);

        lv = (ListView) findViewById(R.id.listView1);

        tf1 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tf2 = Typeface.createFromAsset(getAssets(), "fonts/geomatric.TTF");
        rg = (RadioGroup) findViewById(R.id.radioGroup1);

        tvQue = (TextView) findViewById(R.id.tvQuestion);
        tvBy = (TextView) findViewById(R.id.tvBy);
        CURRENT_POLL_ID = getIntent().getExtras().getInt("_id");
        rl_loading = (RelativeLayout) findViewById(R.id.am_rl_loading);

        checkIfPollExistsInApp();
    }

    private void checkIfPollExistsInApp() {
        // The loop does not stop at the first match, so if a cache held the same id twice, the
        // last entry would win.
        JSONArray ja = JSC.strToJAr(MyDB.readFile(this, "latest_polls"));
        int i;
        for (i = 0; i < ja.length(); i++) {
            JSONObject joTemp = JSC.jArrToObj(ja, i);
            if (CURRENT_POLL_ID == JSC.getJInt(joTemp, "_id")) {
                JO = joTemp;
            }
        }

        // The user's own polls are searched only when the latest list had no match.
        if (JO == null) {
            ja = JSC.strToJAr(MyDB.readFile(this, "my_polls"));
            for (i = 0; i < ja.length(); i++) {
                JSONObject joTemp = JSC.jArrToObj(ja, i);
                if (CURRENT_POLL_ID == JSC.getJInt(joTemp, "_id")) {
                    JO = joTemp;
                }
            }
        }

        if (JO == null) {
            // Neither cache holds the poll, so it is fetched, and the loading view stays visible
            // until the response arrives.
            new getOnePOll().execute();
        } else {
            displayPollOnScreen();
        }
    }

    private void displayPollOnScreen() {
        hideLoading();
        // The code reads element 0 as a flag, where 1 means answered, and element 1 as the index
        // that was chosen.
        int[] answered = MyDB.checkIfAlreadyAnswered(this, CURRENT_POLL_ID + "");
        // For example, "Yes---No---Maybe" becomes three answers, and a report of "4---0---7"
        // becomes the matching three counts.
        CURRENT_ANSWERS = JSC.getJString(JO, "answers").split("---");
        CURRENT_REPORT = JSC.getJString(JO, "report").split("---");

        tvQue.setText(JSC.getJString(JO, "question"));
        tvBy.setText("by " + JSC.getJString(JO, "name"));

        if (answered[0] == 1) {
            OPTION_SELECTED = answered[1];
            // The poll is already answered, so the results are shown directly and the option rows
            // are never built.
            showPollReport();
        } else {
            LayoutInflater inflate = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rg.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);

            View vi;
            TextView tv;
            // Cleared first so that a repeated call does not append a second set of options.
            rg.removeAllViews();
            for (int i = 0; i < CURRENT_ANSWERS.length; i++) {
                vi = inflate.inflate(R.layout.base_poll_option, rg, false);
                tv = (TextView) vi.findViewById(R.id.base_po_title_text);
                tv.setText(CURRENT_ANSWERS[i]);
                // Every option row reports its clicks to onClick, which turns the row's id back
                // into OPTION_SELECTED.
                vi.setOnClickListener(this);
                // the option's index doubles as its view id
                vi.setId(i);
                rg.addView(vi);
            }

            rg.clearCheck();

            tvQue.startAnimation(tR);
            tvBy.startAnimation(tR);
            rg.startAnimation(tR);
            // Reset to the no-choice value so that only a fresh click submits an answer.
            OPTION_SELECTED = 1000;
        }
    }

    class getOnePOll extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Requests the poll by id for the stored user id, or "0" when none is saved.
            return HttpManager.getData("q=14&user_id=" + sp.getString("_id", "0") + "&poll_id=" + CURRENT_POLL_ID);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.length() == 0) {
                // On a null or empty reply the loading view stays visible and JO stays null.
                Toast.makeText(ActViewOnePoll.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jo = JSC.strToJOb(result);
                if (JSC.getJBoolean(jo, "result")) {
                    JO = JSC.strToJOb(JSC.getJString(jo, "data"));
                    displayPollOnScreen();
                } else {
                    hideLoading();
                    // The server's refusal message is shown in the question field, so the screen
                    // explains why no poll appears.
                    tvQue.setText(JSC.getJString(jo, "message"));
                }
            }
        }
    }

    private void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        rl_loading.setVisibility(View.INVISIBLE);
    }

    private void showPollReport() {
        hideLoading();
        // Rebuilds the "---" joined strings that the adapter takes, now including any count
        // changed by processPollAnswer.
        String ans2send = "", rep2send = "";
        for (int i = 0; i < CURRENT_ANSWERS.length; i++) {
            ans2send += CURRENT_ANSWERS[i] + "---";
            rep2send += CURRENT_REPORT[i] + "---";
        }
        // Drops the trailing separator: ["Yes","No"] gives "Yes---No---" and then "Yes---No". At
        // least one answer is needed, and CURRENT_REPORT must be at least as long as
        // CURRENT_ANSWERS.
        ans2send = ans2send.substring(0, ans2send.length() - 3);
        rep2send = rep2send.substring(0, rep2send.length() - 3);

        // The adapter receives the chosen index, which it takes in the same position as
        // ActViewMyPoll's marked value.
        adapter = new CustomLVMyPoll(this, ans2send, rep2send, OPTION_SELECTED);

        rg.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(adapter);
        lv.startAnimation(translate);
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
        // Option rows carry their index as view id, so ids 0 to 9 map straight to an option; a
        // view with any other id leaves OPTION_SELECTED unchanged.
        switch (v.getId()) {
            case 0:
                OPTION_SELECTED = 0;
                break;
            case 1:
                OPTION_SELECTED = 1;
                break;
            case 2:
                OPTION_SELECTED = 2;
                break;
            case 3:
                OPTION_SELECTED = 3;
                break;
            case 4:
                OPTION_SELECTED = 4;
                break;
            case 5:
                OPTION_SELECTED = 5;
                break;
            case 6:
                OPTION_SELECTED = 6;
                break;
            case 7:
                OPTION_SELECTED = 7;
                break;
            case 8:
                OPTION_SELECTED = 8;
                break;
            case 9:
                OPTION_SELECTED = 9;
                break;
        }
        // While the value is still 1000, nothing is submitted.
        if (OPTION_SELECTED >= 0 && OPTION_SELECTED <= 9) {
            showLoading();
            processPollAnswer();
        }
    }

    private void processPollAnswer() {
        // Started first, but its onPostExecute runs on the main thread only after this method
        // returns, so the unsent entry stored at the end is already in place when the success path
        // removes it.
        new updatePollReport().execute();
        // One point is granted locally straight away and shown in the drawer; on success the
        // server's total overwrites it.
        MyDB.givePoints(sp, 1);
        NavigationDrawerFragment.updateUserPoints(MyDB.getUserPersonalInt(sp, "points"));
        // Adds the new vote to the local count, so "6" becomes "7" and the report shown next
        // includes it.
        CURRENT_REPORT[OPTION_SELECTED] = "" + (Integer.valueOf(CURRENT_REPORT[OPTION_SELECTED]) + 1);
        showPollReport();
        MyDB.saveMarkedPoll(this, CURRENT_POLL_ID + "", OPTION_SELECTED);
        // Queued as unsent so the answer is kept if the request fails; only a successful reply
        // removes it.
        MyDB.storeInReportNotSent(sp, CURRENT_POLL_ID + "", OPTION_SELECTED);
    }

    class updatePollReport extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Sends the stored user id, the poll id and the chosen option index.
            return HttpManager.getData("q=10&user_id=" + sp.getString("_id", "0") + "&_id=" + CURRENT_POLL_ID + "&answer=" + OPTION_SELECTED);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null reply leaves the answer in the unsent queue and shows no message.
            if (result != null) {
                JSONObject jo = JSC.strToJOb(result);
                if (JSC.getJBoolean(jo, "result")) {
                    jo = JSC.strToJOb(JSC.getJString(jo, "data"));
                    // The queue entry is removed using the poll id that the server sends back, and
                    // the server's point total then replaces the local one.
                    MyDB.removeFromReportNotSent(sp, JSC.getJString(jo, "poll_id"));
                    MyDB.setUserPersonalString(sp, "points", JSC.getJInt(jo, "user_points"));
                    NavigationDrawerFragment.updateUserPoints(JSC.getJInt(jo, "user_points"));
                } else {
                    Toast.makeText(ActViewOnePoll.this, JSC.getJString(jo, "message"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
