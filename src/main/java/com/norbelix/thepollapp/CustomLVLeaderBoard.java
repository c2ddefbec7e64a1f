/*
 * Adapter for leaderboard rows, built from parallel String arrays in which index i across the
 * arrays describes one user. The row count comes from name, so no, username and points must be at
 * least as long. The first three rows get an orange tint whose opacity falls with position.
 */
package com.norbelix.thepollapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomLVLeaderBoard extends BaseAdapter {

    String _id[];
    String no[];
    String username[];
    String name[];
    String points[];
    int total[];
    int tot = 0;
    Typeface typeFace , typeFace2;
    Context con;

    LayoutInflater inflater;

    public CustomLVLeaderBoard(Activity context , String []_ID , String []no,String []Username,String []Name,String []Points ){
        this.con = context;
        // Both typefaces are loaded from assets once per adapter and shared by every row.
        typeFace = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Light.ttf");
        typeFace2 = Typeface.createFromAsset(con.getAssets(), "fonts/geomatric.TTF");

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _id = _ID;
        this.no = no;
        username = Username;
        name = Name;
        points = Points;
    }

    @Override
    public int getCount() {
        // The count comes from name, so any shorter parallel array makes getView index past its
        // end.
        return name.length;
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
            vi = inflater.inflate(R.layout.base_leader, parent, false);

        LinearLayout ll = (LinearLayout)vi.findViewById(R.id.mainLayoutLeader);

        // Alpha values of 125, 80 and 50 mark ranks 1 to 3. The default case sets alpha 0 so that
        // a recycled top-three row loses its tint.
        switch (pos){
            case 0:
                ll.setBackgroundColor(Color.argb(125,255,89,0));
                break;
            case 1:
                ll.setBackgroundColor(Color.argb(80,255,89,0));
                break;
            case 2:
                ll.setBackgroundColor(Color.argb(50,255,89,0));
                break;
            default:
                ll.setBackgroundColor(Color.argb(0,255,89,0));
                break;
        }

        TextView tvRank = (TextView) vi.findViewById(R.id.tvRank);
        TextView tvName = (TextView) vi.findViewById(R.id.tvName);
        TextView tvPoints = (TextView) vi.findViewById(R.id.tvPoint);

        tvRank.setTypeface(typeFace2);
        tvName.setTypeface(typeFace);
        tvPoints.setTypeface(typeFace);

        // The rank text comes from the no array, not from pos.
        tvRank.setText(no[pos]);
        // Shows the username followed by the name in parentheses, e.g. username u1 and name N1
        // give "u1 (N1)".
        tvName.setText(username[pos] + " ("+name[pos]+")");
        tvPoints.setText(points[pos]);

        return vi;
    }
}
