/*
 * Adapter for poll lists, built from seven parallel String arrays indexed by position, with the
 * row count taken from _id. Each row shows the question, "by" plus the author unless addedby is
 * null, and the total votes summed from that poll's "---"-joined report string. The getters return
 * one row's fields as an array.
 */
package com.norbelix.thepollapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CustomLVPoll extends BaseAdapter {

    String _id[];
    String question[];
    String addedby[];
    String answer[];
    String report[];
    String date[];
    String anonymous[];

    Typeface typeFace , typeFace2;
    Context con;

    LayoutInflater inflater;

    public CustomLVPoll(Activity context , String []_ID , String []Question,String []Addedby,
                        String []Answer,String []Report,String []Date,String []Anonymous ){
        this.con = context;
        typeFace = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Light.ttf");
        typeFace2 = Typeface.createFromAsset(con.getAssets(), "fonts/geomatric.TTF");

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _id = _ID;
        question = Question;
        addedby = Addedby;
        answer = Answer;
        report = Report;
        date = Date;
        anonymous = Anonymous;
    }

    @Override
    public int getCount() {
        return _id.length;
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
            vi = inflater.inflate(R.layout.base_poll, parent, false);

        TextView tvName = (TextView) vi.findViewById(R.id.tvPoll);
        TextView tvBy = (TextView) vi.findViewById(R.id.tvAskedBy);
        TextView tvCount = (TextView) vi.findViewById(R.id.tvCount);

        tvName.setText(question[pos]);


        // A null addedby hides the author line. getParticularValue reads addedby[pos] and so needs
        // it non-null, while getParticularValue2 leaves it out.
        if(addedby != null)
            tvBy.setText("by " + addedby[pos] );
        else
            tvBy.setVisibility(View.GONE);

        // For example, "2---5---1" gives a count of 8. Every piece must parse as an integer.
        String p[] = report[pos].split("---"); //code edit if you have to display percent here
        int t = 0;
        for( int i =0 ; i < p.length ; i++ ){
            t += Integer.parseInt(p[i]);
        }
        tvCount.setText(""+t);

        tvBy.setTypeface(typeFace2);
        tvName.setTypeface(typeFace);
        tvCount.setTypeface(typeFace2);

        return vi;
    }

    /**
     * Only _id is replaced, from base[0] split on "&#" (e.g. "4&#9" becomes ["4","9"]), so the row
     * count changes while the other arrays stay as they were and must be at least as long.
     */
    public void refreshAdapter(String base[]){
        _id = base[0].split("&#");

    }

    public String[] getParticularValue(int pos){
        // The fields are returned in the order _id, question, addedby, answer, report, date,
        // anonymous.
        String t[] = {_id[pos],question[pos],addedby[pos],answer[pos],report[pos],date[pos],anonymous[pos]};
        return t;
    }

    public String[] getParticularValue2(int pos){
        // Returns the same fields without addedby, as six entries.
        String t[] = {_id[pos],question[pos],answer[pos],report[pos],date[pos],anonymous[pos]};
        return t;
    }


    /**
     * Row counts reflect the new report array the next time a row is bound.
     */
    public void changeReport(String[] r){
        this.report = r;
    }

    public String getID(int pos){
        return _id[pos];
    }
}
