/*
 * Adapter for the navigation drawer, built from a list of NavDrawerItem. Position 2 is drawn as a
 * divider only. Positions 0 and 1 show an icon and a title, and later positions show the title
 * alone.
 */
package com.norbelix.thepollapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CLVDrawerMenu  extends BaseAdapter {

    /**
     * These fields hold the views of whichever row was bound last. They are reassigned on every
     * getView call and hold no per-row state.
     */
    ImageView ivIcon;
    TextView tvTitle;
    View vDivider;

    LayoutInflater inflater;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public CLVDrawerMenu(Activity activity , ArrayList<NavDrawerItem> navDrawerItems ) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.navDrawerItems = navDrawerItems;
    }


    @Override
    public int getCount() {
        return navDrawerItems.size();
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
        // A recycled row may previously have been the divider, so both branches below reset every
        // visibility.
        if (convertView == null)
            vi = inflater.inflate(R.layout.base_nav_menu, parent ,false);

        ivIcon = (ImageView)vi.findViewById(R.id.drawer_icon);
        tvTitle = (TextView)vi.findViewById(R.id.drawer_title_text);
        vDivider = vi.findViewById(R.id.drawer_v_divider);

        // Index 2 is still counted by getCount, so the item list must have an entry there even
        // though its icon and title are never shown.
        if(pos == 2){
            vDivider.setVisibility(View.VISIBLE);
            ivIcon.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
        }
        else{
            vDivider.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);


            // Only the first two entries need a valid icon resource. From index 3 on, getIcon is
            // never called.
            if(pos<2) {
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(navDrawerItems.get(pos).getIcon());
            }
            else {
                ivIcon.setVisibility(View.GONE);
            }
            tvTitle.setText(navDrawerItems.get(pos).getTitle());
        }

        return vi;
    }
}
