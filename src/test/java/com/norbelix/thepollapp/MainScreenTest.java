/*
 * Robolectric tests of the launcher and the main screen: where MainActivity sends each user, the
 * drawer's name, points and rows, the leader board with a normal and a refusing server, and the
 * poll that a shared link opens. Users and polls are made through the AppTest helpers before a
 * screen is built, so each activity reads them when it is created. waitFor covers results that
 * background work delivers after the call returns.
 */
package com.norbelix.thepollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import utility.JSC;

public class MainScreenTest extends AppTest {

    private MainActivity openMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static Fragment content(MainActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Builds row pos's view through the adapter and hands it to performItemClick, which runs the
     * drawer's OnItemClickListener with that position. Positions follow the drawer's menu, so 2 is
     * the divider and does nothing.
     */
    private static void clickDrawerRow(MainActivity act, int pos) {
        ListView menu = (ListView) act.findViewById(R.id.nd_lv_menu);
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, 0);
    }

    /**
     * Three launches with changing preferences. Before signIn there is no LOGIN flag, so ActLogin
     * starts. With ADDINFO cleared, ActAddInfo starts. With both set, MainActivity stays and
     * FragPolls fills main_content. The first two launches must also have called finish().
     */
    @Test
    public void theLauncherSendsEachUserToTheirScreen() {
        MainActivity act = openMain(null);
        assertTrue(act.isFinishing());
        assertEquals(ActLogin.class.getName(), startedName(act));

        signIn(newUser("ivan"));
        sp.edit().putBoolean("ADDINFO", false).commit();
        act = openMain(null);
        assertTrue(act.isFinishing());
        assertEquals(ActAddInfo.class.getName(), startedName(act));

        sp.edit().putBoolean("ADDINFO", true).commit();
        act = openMain(null);
        assertTrue(content(act) instanceof FragPolls);
    }

    /**
     * Name and points come from the userInfo read in onResume. updateUserPoints(7) then changes
     * the label directly, because onCreateView left the static tvPoints pointing at this drawer's
     * view.
     */
    @Test
    public void theDrawerShowsTheUserAndOpensEachScreen() throws Exception {
        signIn(newUser("jane"));
        MainActivity act = openMain(null);
        assertEquals("Name of jane", text(act, R.id.nd_tv_user_name));
        assertEquals("Points: 0", text(act, R.id.nd_tv_user_points));
        NavigationDrawerFragment.updateUserPoints(7);
        assertEquals("Points: 7", text(act, R.id.nd_tv_user_points));

        // Rows 0 and 1 swap the fragment through a transaction that completes after the click,
        // hence waitFor.
        clickDrawerRow(act, 1);
        waitFor(() -> content(act) instanceof FragLeaderBoard);
        clickDrawerRow(act, 0);
        waitFor(() -> content(act) instanceof FragPolls);
        // Takes any intent already queued, so the two asserts below read the ones that rows 3 and
        // 4 start.
        nextStarted();
        clickDrawerRow(act, 3);
        assertEquals(ActMyProfile.class.getName(), nextStarted().getComponent().getClassName());
        clickDrawerRow(act, 4);
        assertEquals(ActAddInfo.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * kim posts a poll and lee does not, so kim is listed first and lee, with 0 points, gets rank
     * 2 in the user's own row. The list row writes user then name, while the own row writes name
     * then user.
     */
    @Test
    public void theLeaderBoardRanksUsersAndOpensOne() throws Exception {
        JSONObject top = newUser("kim");
        newPoll(top, "Q", "A---B");
        signIn(newUser("lee"));
        MainActivity act = openMain(null);
        clickDrawerRow(act, 1);
        waitFor(() -> ((ListView) act.findViewById(R.id.listView1)).getAdapter() != null);
        ListView lv = (ListView) act.findViewById(R.id.listView1);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("kim (Name of kim)", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvName)).getText());
        assertEquals("2", text(act, R.id.lb_tv_user_rank));
        assertEquals("Name of lee (lee)", text(act, R.id.lb_tv_user_name));
        assertEquals("0", text(act, R.id.lb_tv_user_points));

        // A click at position 0 opens ActViewUser with that row's user id as the "uid" extra.
        lv.performItemClick(null, 0, 0);
        Intent user = nextStarted();
        assertEquals(ActViewUser.class.getName(), user.getComponent().getClassName());
        assertEquals(JSC.getJString(top, "_id"), user.getStringExtra("uid"));
    }

    /**
     * busy answers every request with result false and a message. Moving http.proxyPort to it
     * sends the leader board request there, and the screen is expected to set an empty adapter and
     * toast the message.
     */
    @Test
    public void aLeaderBoardTheServerRefusesShowsItsMessage() throws Exception {
        signIn(newUser("lou"));
        MainActivity act = openMain(null);
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            byte[] refusal = "{\"result\":false,\"message\":\"Try again later\"}".getBytes();
            ex.sendResponseHeaders(200, refusal.length);
            ex.getResponseBody().write(refusal);
            ex.close();
        });
        busy.start();
        System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
        clickDrawerRow(act, 1);
        waitFor(() -> ((ListView) act.findViewById(R.id.listView1)).getAdapter() != null);
        busy.stop(0);
        assertEquals(0, ((ListView) act.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals("Try again later", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The question is sent form-encoded, so "Rain+today" shows as "Rain today". Choosing option 1
     * of 2 gives it 1 of 1 votes, shown as 100.0 % (1). The server's report becomes 0---1, votes
     * per option, and UNREPORTED_IDs empties to {} once the answer is sent.
     */
    @Test
    public void aSharedLinkOpensThatPollToAnswer() throws Exception {
        JSONObject poll = newPoll(newUser("mia"), "Rain+today", "Yes---No");
        signIn(newUser("ned"));
        MainActivity act = openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://poll.example/?_id=" + JSC.getJInt(poll, "_id"))));
        Intent open = nextStarted();
        assertEquals(ActViewOnePoll.class.getName(), open.getComponent().getClassName());

        ActViewOnePoll one = Robolectric.buildActivity(ActViewOnePoll.class, open).setup().get();
        waitFor(() -> "Rain today".equals(text(one, R.id.tvQuestion)));
        assertEquals("by Name of mia", text(one, R.id.tvBy));
        ((android.widget.RadioGroup) one.findViewById(R.id.radioGroup1)).getChildAt(1).performClick();
        ListView results = (ListView) one.findViewById(R.id.listView1);
        assertEquals("100.0 % (1)", ((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.tvPercent)).getText());
        waitFor(() -> "0---1".equals(JSC.getJString(api("q=14&poll_id=1"), "report")));
        waitFor(() -> "{}".equals(sp.getString("UNREPORTED_IDs", null)));
        // The main screen's drawer is still alive under ActViewOnePoll, so its static points label
        // shows the point the answer earned.
        assertEquals("Points: 1", text(act, R.id.nd_tv_user_points));
    }

    /**
     * There is no poll 99, so the server's message takes the question's place.
     */
    @Test
    public void aLinkToAnUnknownPollShowsTheServersMessage() throws Exception {
        signIn(newUser("oli"));
        ActViewOnePoll one = Robolectric.buildActivity(ActViewOnePoll.class,
                new Intent(app, ActViewOnePoll.class).putExtra("_id", 99)).setup().get();
        waitFor(() -> "Poll not found".equals(text(one, R.id.tvQuestion)));
    }
}
