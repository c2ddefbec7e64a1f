/*
 * Adapter that lists the options of a poll being composed. Each row shows "Option " plus its
 * number and the option's current text. The text array can be swapped through refreshAdapter, and
 * a separate INFO array is kept only for the caller to store and read back.
 */
package com.norbelix.thepollapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists option labels with their current values. values needs at least as many entries as
 * optionNumbers.
 */
public class CustomLVNewPollOpts extends BaseAdapter {

    String[] optionNumbers;
    String[] values , INFO;

    Typeface typeFace1 , typeFace2;
    Context con;

    LayoutInflater inflater;
    SharedPreferences sp;

    public CustomLVNewPollOpts(Activity context , String []optionNumbers , String []values , String []saved){
        this.con = context;
        typeFace1 = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Light.ttf");
        typeFace2 = Typeface.createFromAsset(con.getAssets(), "fonts/geomatric.TTF");

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        this.optionNumbers = optionNumbers;
        this.values = values;
        INFO = saved;
    }

    @Override
    public int getCount() {
        // The row count follows optionNumbers alone, so swapping values never changes how many
        // rows appear.
        return optionNumbers.length;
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
    public View getView(int position, View vi, ViewGroup parent ) {

        // Inflating with a null parent means the row root's layout_ attributes from XML are not
        // applied.
        if (vi == null)
            vi = inflater.inflate(R.layout.base_addpolloptions, null);


        TextView tvName = (TextView) vi.findViewById(R.id.textView1);
        TextView tvValue = (TextView) vi.findViewById(R.id.tvValue);


        tvName.setText("Option " + optionNumbers[position]);
        tvValue.setText(values[position]);


        tvValue.setTypeface(typeFace1);
        tvName.setTypeface(typeFace2);

        return vi;
    }


    /**
     * Only the reference is replaced. The list shows the new text once the caller triggers a
     * redraw, for example with notifyDataSetChanged.
     */
    public void refreshAdapter(String values[]){
        this.values = values;
    }

    /**
     * INFO plays no part in drawing rows. The getter and setter pass the array reference straight
     * through.
     */
    public String[] getINFO() {
        return INFO;
    }

    public void setINFO(String[] s_SAVEOPTS) {
        this.INFO = s_SAVEOPTS;
    }
}
