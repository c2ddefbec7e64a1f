/*
 * Adapter for one poll's results. Answers and vote counts arrive as "---"-joined strings and are
 * split into parallel arrays, with the vote total summed once in the constructor. Each row shows
 * the option, its share of the vote to two decimals and its raw count. The option whose index
 * equals the user's reply is drawn in red.
 */
package com.norbelix.thepollapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CustomLVMyPoll extends BaseAdapter {


    int ans;
    String answer[];
    String report[];
    int total[];
    int tot = 0;
    Context con;
    Typeface typeFace , typeFace2;

    LayoutInflater inflater;

    public CustomLVMyPoll(Context con , String answers, String reports,int reply){
        this.con = con;
        typeFace = Typeface.createFromAsset(this.con .getAssets(), "fonts/Roboto-Light.ttf");
        typeFace2 = Typeface.createFromAsset(this.con.getAssets(), "fonts/geomatric.TTF");

        inflater = (LayoutInflater)this.con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For example, "Yes---No" becomes ["Yes","No"], and reports "3---1" give totals 3 and 1
        // with tot 4.
        answer = answers.split("---");
        ans = reply;

        report = reports.split("---");
        total = new int[report.length];
        for(int i =0 ; i < report.length ; i ++) {
            // Each piece must be an integer, otherwise parseInt throws and the adapter is never
            // built.
            total[i] = Integer.parseInt(report[i]);
            tot += total[i];
        }

    }

    @Override
    public int getCount() {
        // The row count comes from the answers, so reports must have at least as many pieces as
        // answers.
        return answer.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.base_mypoll, parent, false);

        TextView tvPoll = (TextView) vi.findViewById(R.id.tvPoll); // option
        TextView tvPercent = (TextView) vi.findViewById(R.id.tvPercent);

        // Rounds to two decimals. For example, 1 of 3 gives 3333.33, which rounds to 3333 and
        // becomes 33.33. A poll nobody has answered yet shows 0.0.
        float per = tot == 0 ? 0 : (float) ((total[pos] * 10000.0 ) / tot);
        long y = ( Math.round(per));
        per = (float)((y) / 100.0);



        tvPoll.setText(answer[pos]);
        // Only an exact index match is highlighted, so a reply of -1 or any value out of range
        // leaves every row white.
        if(ans == pos)
            tvPoll.setTextColor(Color.RED);
        else
            tvPoll.setTextColor(Color.WHITE);

        // With 3 of 4 votes, per is 7500 after rounding, then 75.0, giving "75.0 % (3)".
        tvPercent.setText(per+" % (" + report[pos]+")");

        tvPercent.setTypeface(typeFace2);
        tvPoll.setTypeface(typeFace);

        return vi;
    }

    /**
     * Returns the sum computed in the constructor.
     */
    public int getTotalHits(){
        return tot;
    }
}
