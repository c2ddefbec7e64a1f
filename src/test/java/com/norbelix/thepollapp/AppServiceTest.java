package com.norbelix.thepollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import utility.JSC;
import utility.MyDB;

public class AppServiceTest extends AppTest {

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is showing.
        return shadowOf(nm).getNotification(4658);
    }

    @Test
    public void syncSendsAnswersFetchesPollsAndUpdatesMyPolls() {
        JSONObject me = newUser("abe");
        JSONObject other = newUser("bea");
        JSONObject kept = newPoll(me, "Kept", "A---B");
        JSONObject gone = newPoll(me, "Gone", "A---B");
        newPoll(other, "Theirs", "X---Y");
        newPoll(other, "Also+theirs", "X---Y");
        // my_polls below still holds both of abe's polls with 0---0 reports; after these two calls
        // the sync is expected to leave just one, with report 0---1.
        api("q=10&user_id=2&_id=1&answer=1");
        api("q=8&user_id=1&_id=2");
        signIn(api("q=7&_id=1"));
        MyDB.writeFile(app, "my_polls", new JSONArray().put(gone).put(kept).toString());
        // Queues option 0 of poll 3 as unsent; the sync should send it, empty UNREPORTED_IDs and
        // make the server's report for poll 3 read 1---0.
        MyDB.storeInReportNotSent(sp, "3", 0);
        // Poll 2 as the last one seen makes polls 3 and 4 new, hence 2 new polls and
        // LAST_MARKED_ID 4.
        sp.edit().putInt("LAST_MARKED_ID", 2).commit();

        Robolectric.buildService(AppService.class).create();

        assertEquals("{}", sp.getString("UNREPORTED_IDs", null));
        assertEquals("1---0", JSC.getJString(api("q=14&poll_id=3"), "report"));
        assertEquals(51, MyDB.getUserPersonalInt(sp, "points"));
        JSONArray latest = JSC.strToJAr(MyDB.readFile(app, "latest_polls"));
        assertEquals(2, latest.length());
        // The + in Also+theirs is decoded by the server as a space.
        assertEquals("Also theirs", JSC.getJString(JSC.jArrToObj(latest, 1), "question"));
        assertEquals(4, sp.getInt("LAST_MARKED_ID", 0));
        assertEquals("2 new polls", shadowOf(notification()).getContentText());
        JSONArray mine = JSC.strToJAr(MyDB.readFile(app, "my_polls"));
        assertEquals(1, mine.length());
        assertEquals("0---1", JSC.getJString(JSC.jArrToObj(mine, 0), "report"));
    }

    @Test
    public void theNotificationOpensTheMainScreenAtMostOnceADay() {
        newPoll(newUser("cal"), "First", "A---B");
        signIn(newUser("dot"));
        Robolectric.buildService(AppService.class).create();
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the notification cancelled, a second run on the same day still moves LAST_MARKED_ID
        // to 2 but posts nothing.
        newPoll(newUser("eve"), "Second", "A---B");
        Robolectric.buildService(AppService.class).create();
        assertEquals(2, sp.getInt("LAST_MARKED_ID", 0));
        assertNull(notification());
    }

    @Test
    public void syncFetchesTheUserWhenNoneIsStored() {
        newUser("fox");
        // Only _id is stored, with no userInfo, so the user must come from the server.
        sp.edit().putString("_id", "1").commit();
        Robolectric.buildService(AppService.class).create();
        assertEquals("fox", MyDB.getUserPersonalString(sp, "username"));
    }

    @Test
    public void connectivityStartsTheSyncAndShutdownStopsIt() {
        // Robolectric only records started and stopped services, so these checks read the recorded
        // intents without running AppService.
        new AppBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        new AppBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
