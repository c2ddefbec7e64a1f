/*
 * Runs a one-shot sync when the service is created and then stops itself. It has two parts. When
 * both the LOGIN and ADDINFO flags are set, it reports poll answers stored while offline, fetches
 * polls newer than a stored cursor (notifying the user at most once a day), and applies
 * server-side report updates and removals to the local my_polls file. Separately, it fetches user
 * info when none is cached. All state lives in the default SharedPreferences and in files read and
 * written through MyDB.
 */
package com.norbelix.thepollapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class AppService extends Service {

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * The id is fixed, so each notification this service posts replaces the previous one instead
     * of stacking.
     */
    private final int NOTIFICATION_ID = 4658;


    public AppService() {
    }

    /**
     * Returning null means the service cannot be bound and is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The three sync steps run only for a user who is logged in and has completed ADDINFO. The
        // user-info fetch below does not depend on these flags.
        if( sp.getBoolean("LOGIN",false) && sp.getBoolean("ADDINFO",false)){
            // onCreate runs on the main thread, and permitAll lifts every StrictMode thread check
            // for it, so the synchronous HttpManager calls below are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The order matters: pending answers are reported before new polls are fetched, and
            // local report counts are reconciled last.
            markPollsMarkedOffline();   //Change Server copy.
            getNewLatestPolls();        //Add new polls to local copy.
            checkForChangesLocally();   //Modify my list accordingly.
        }
        // User info is fetched only when the cached userInfo string is missing or empty.
        if( sp.getString("userInfo",null) == null || sp.getString("userInfo","").length() == 0)
            getInfo();          //Get general user info.

        // All work is done inside onCreate, so the service stops as soon as these calls return.
        this.stopSelf();       //Stop Service.
    }

    /**
     * Reads UNREPORTED_IDs, a JSON object of key/value pairs, and sends every pair in one q=12
     * request as an array of {"k","v"} objects. For example, {"5":2} is sent as [{"k":"5","v":2}].
     * A pair whose get throws is skipped. On success it stores the returned user_points and clears
     * the pending set.
     */
    private void markPollsMarkedOffline(){
        JSONObject jo = JSC.strToJOb(sp.getString("UNREPORTED_IDs","{}"));
        JSONArray send = new JSONArray();
        Iterator<String> iter = jo.keys();
        while(iter.hasNext()){
            String key = iter.next();
            try {
                Object value = jo.get(key);
                JSONObject temp = JSC.putJObject(JSC.putJObject(new JSONObject(), "k", key), "v", value);
                send.put(temp);
            } catch (JSONException ex) {
            }
        }

        // Nothing is sent when there are no pending entries.
        if( send.length() > 0  ){
            String t = HttpManager.getData("q=" + 12 + "&user_id=" + sp.getString("_id", "0") + "&object="+send.toString());
            if (t != null) {
                jo = JSC.strToJOb(t);
                if (JSC.getJBoolean(jo, "result")) {
                    jo = JSC.strToJOb(JSC.getJString(jo,"data"));
                    MyDB.setUserPersonalString(sp,"points",JSC.getJString(jo,"user_points"));
                    editor = sp.edit();
                    // The set is cleared only when the server reports success, so after a null
                    // reply or a false result the same entries are sent again on the next run.
                    editor.putString("UNREPORTED_IDs","{}");
                    editor.commit();
                }
            }
        }

    }

    /**
     * Fetches new polls only while the cached latest_polls list holds fewer than 10 entries,
     * asking for polls after LAST_MARKED_ID via q=9. The reply is merged into the cache, the
     * cursor is advanced, and a notification is posted if none was shown in the last day.
     */
    private void getNewLatestPolls(){
        JSONArray JSON_POLLS = JSC.strToJAr(MyDB.readFile(this, "latest_polls"));
        if(JSON_POLLS.length()<10) {
            String t = HttpManager.getData("q=" + 9 + "&last_id=" + sp.getInt("LAST_MARKED_ID",0));
            if (t != null ) {
                JSONObject jo = JSC.strToJOb(t);
                if (JSC.getJBoolean(jo, "result")) {
                    JSONArray ja = JSC.strToJAr(JSC.getJString(jo, "data"));
                    if (ja.length() > 0) {
                        MyDB.writeFile(this, "latest_polls",
                                JSC.mergeJArray(JSON_POLLS, ja).toString());
                        //notify the user here
                        long time = System.currentTimeMillis();

                        // Builds one inbox line per new poll, e.g. "- " followed by its question,
                        // for the expanded notification.
                        String[] to = new String[ja.length()];
                        for (int i = 0; i < ja.length(); i++) {
                            jo = JSC.strToJOb(JSC.jArrToString(ja, i));
                            to[i] = "- " + JSC.getJString(jo, "question");

                        }
                        // The last element of the reply is treated as the newest, so its _id
                        // becomes the cursor for the next q=9 request.
                        jo = JSC.strToJOb(JSC.jArrToString(ja, (ja.length()-1) ));
                        editor = sp.edit();
                        editor.putInt("LAST_MARKED_ID",JSC.getJInt(jo,"_id"));
                        editor.commit();

                        String poll = "poll";
                        // The word is chosen by count: 1 gives "1 new poll", 3 gives "3 new
                        // polls".
                        if(ja.length()>1)poll = "polls";
                        // 24 * 60 * 60 * 1000 = 86,400,000 ms. The polls are merged either way,
                        // but the user is notified only if more than a day has passed since
                        // LAST_NOTIFIED_TO_USER.
                        if( time - sp.getLong("LAST_NOTIFIED_TO_USER", 0) > 24* 60 * 60 * 1000){
                            buildNotification(getString(R.string.app_name), ja.length() + " new " + poll ,
                                    ja.length() + " new " +poll+" have been added", R.drawable.notification_icon,to);
                            editor = sp.edit();
                            editor.putLong("LAST_NOTIFIED_TO_USER",time);
                            editor.commit();
                        }

                    }
                }
            }

        }
    }

    /**
     * Sends q=13 and reads two lists from the reply. update_poll_locally holds objects whose
     * report replaces the one on the local poll with the same _id. remove_polls holds ids to
     * delete from my_polls. Ids that have no local match are ignored, and each pass rewrites the
     * file only when its list is non-empty.
     */
    private void checkForChangesLocally(){
        String t = HttpManager.getData("q=" + 13 + "&user_id=" + sp.getString("_id", "0"));
        if (t != null) {
            JSONObject joData = JSC.strToJOb(t);
            if (JSC.getJBoolean(joData, "result")) {
                joData = JSC.strToJOb(JSC.getJString(joData, "data"));
                JSONArray jaGOT = JSC.strToJAr(JSC.getJString(joData,"update_poll_locally"));
                // The local list is read once and shared by both passes, so removals apply to the
                // list that already has the updated reports.
                JSONArray jaHAVE = JSC.strToJAr(MyDB.readFile(this, "my_polls"));
                if(jaGOT.length() >0) {
                    // jaHAVE Updated here
                    for (int i = 0; i < jaGOT.length(); i++) {
                        JSONObject tempGOT = JSC.jArrToObj(jaGOT, i);
                        int idGOT = JSC.getJInt(tempGOT, "_id");
                        for (int j = 0; j < jaHAVE.length(); j++) {
                            JSONObject tempHAVE = JSC.jArrToObj(jaHAVE, j);
                            int idHAVE = JSC.getJInt(tempHAVE, "_id");
                            // The inner loop stops at the first matching _id, so only one local
                            // entry per id is updated.
                            if (idGOT == idHAVE) {
                                JSC.putJObject(tempHAVE,"report",JSC.getJString(tempGOT,"report"));
                                break;
                            }
                        }
                    }
                    MyDB.writeFile(this, "my_polls", jaHAVE.toString());
                }

                Log.e("data",joData +":");
                jaGOT = JSC.strToJAr(JSC.getJString(joData,"remove_polls"));
                Log.e("len",jaGOT.length()+":");
                if(jaGOT.length()>0) {
                    for (int i = 0; i < jaGOT.length(); i++) {
                        int idGOT = JSC.jArrToInt(jaGOT,i);
                        Log.e("i",idGOT + ":" +jaHAVE.length());
                        for (int j = 0; j < jaHAVE.length(); j++) {
                            JSONObject tempHAVE = JSC.jArrToObj(jaHAVE, j);
                            int idHAVE = JSC.getJInt(tempHAVE, "_id");
                            Log.e("len",idHAVE + ":");
                            if (idGOT == idHAVE) {
                                // removeJObj's result is assigned back to jaHAVE. The break stops
                                // the scan right away, so it never continues over an array whose
                                // indices have shifted.
                                jaHAVE = JSC.removeJObj(jaHAVE, j);
                                break;
                            }
                        }
                    }
                    MyDB.writeFile(this, "my_polls", jaHAVE.toString());
                }

            }
        }
    }


    /**
     * Sends q=7 with the user's _id and caches the data object under userInfo. A false result
     * shows the server's message as a toast, and a null or empty reply shows a no-connection
     * toast.
     */
    public void getInfo(){
        JSONObject jo;
        String result = HttpManager.getData("q=7&_id=" + sp.getString("_id", "0"));
        if(result!= null && result.length()!=0) {
            jo = JSC.strToJOb(result);
            if (JSC.getJBoolean(jo, "result")) {
                jo = JSC.strToJOb(JSC.getJString(jo, "data"));
                editor = sp.edit();
                editor.putString("userInfo", jo.toString());
                editor.commit();
            }
            else{Toast.makeText(this,JSC.getJString(jo,"message"),Toast.LENGTH_SHORT).show();}
        }
        else{Toast.makeText(this,"No Internet Connection",Toast.LENGTH_SHORT).show();}
    }



    /**
     * Posts an inbox-style notification with one line per bigText entry, using msgContent as both
     * the collapsed text and the summary. Tapping it opens MainActivity on top of its declared
     * parent stack, and it auto-cancels. It then plays the default notification tone and vibrates
     * for 500 ms.
     */
    @SuppressLint("InlinedApi")
    private void buildNotification(String msgTitle , String msgContent , String msgTicker , int smallIcon , String[] bigText){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(msgTitle);
        mBuilder.setContentText(msgContent);
        mBuilder.setTicker(msgTicker);
        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        // Priority and the empty vibrate pattern are set only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(new long[0]);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(msgTitle);
        for(int i = 0 ; i < bigText.length ; i++)
            inboxStyle.addLine(bigText[i]);
        inboxStyle.setSummaryText(msgContent);

        mBuilder.setStyle(inboxStyle);
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it rather
        // than creating a new one on each call.
        PendingIntent resultPendingIntent =  stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID  ,mBuilder.build());

        //play notification tone
        try {
            // Tone and vibration run inside the catch, so a failure there is printed and does not
            // undo the notification that was already posted.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            r.play();
            v.vibrate(500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
