/*
 * Robolectric tests of the poll screens: answering on the main screen, the first-run steps,
 * skipping answered polls, an answer the server cannot record, the two steps of posting a poll,
 * and ActViewMyPoll's results, sharing and deleting. Each test builds users and polls through the
 * AppTest helpers and drives the views by clicks. It then checks both the local store, read
 * through MyDB, and the server, read through api or HttpManager.getData.
 */
package com.norbelix.thepollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utility.JSC;
import utility.MyDB;

public class PollsTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Text of the percent label in result row pos, built through the adapter so it needs no layout
     * pass.
     */
    private static String percentRow(ListView lv, int pos) {
        return text(lv.getAdapter().getView(pos, null, lv), R.id.tvPercent);
    }

    private MainActivity openPolls() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * pam's two polls are shown in order. Answering option 1 of Cats or dogs gives it 1 of 1
     * votes, shown as 100.0 % (1). It also gives one point and saves the answer under poll id 1,
     * all before the server records it.
     */
    @Test
    public void answeringAPollCountsItAndShowsTheResults() throws Exception {
        JSONObject poster = newUser("pam");
        newPoll(poster, "Cats+or+dogs", "Cats---Dogs");
        newPoll(poster, "Sea+or+hills", "Sea---Hills");
        signIn(newUser("quin"));
        MainActivity act = openPolls();
        waitFor(() -> "Cats or dogs".equals(text(act.getWindow().getDecorView(), R.id.tvQuestion)));
        assertEquals(View.VISIBLE, act.findViewById(R.id.poll_fab_add_poll).getVisibility());

        // the answer is still waiting to be sent when Next is tapped
        CountDownLatch sending = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) runs on the serial executor, so this blocked task holds back
        // every AsyncTask queued after it until countDown.
        AsyncTask.execute(() -> { try { sending.await(); } catch (InterruptedException e) { } });
        ((RadioGroup) act.findViewById(R.id.radioGroup1)).getChildAt(1).performClick();
        ListView results = (ListView) act.findViewById(R.id.listView1);
        assertEquals("100.0 % (1)", percentRow(results, 1));
        assertEquals(1, MyDB.getUserPersonalInt(sp, "points"));
        assertEquals(1, MyDB.checkIfAlreadyAnswered(app, "1")[1]);
        act.findViewById(R.id.poll_b_next).performClick();
        assertEquals("Sea or hills", text(act.getWindow().getDecorView(), R.id.tvQuestion));
        sending.countDown();
        // Report 0---1 lists votes per option. After it is sent, UNREPORTED_IDs is {} and the
        // server's record for _id 2 also holds 1 point.
        waitFor(() -> "0---1".equals(JSC.getJString(api("q=14&poll_id=1"), "report")));
        waitFor(() -> "{}".equals(sp.getString("UNREPORTED_IDs", null)));
        assertEquals(1, JSC.getJInt(api("q=7&_id=2"), "points"));

        // With both polls done, the empty list is written back as [] and the empty-state text is
        // shown.
        act.findViewById(R.id.poll_b_next).performClick();
        assertEquals("No new polls to answer.", text(act.getWindow().getDecorView(), R.id.tvQuestion));
        assertEquals("[]", MyDB.readFile(app, "latest_polls"));
        act.findViewById(R.id.poll_fab_add_poll).performClick();
        assertEquals(ActAddPoll1.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The mark7 and mark8 preferences are moved into answered_poll as answers 1 and 2 and then
     * removed. AppService is started, and my_polls is filled before GET_MY_POLLS turns false. A
     * second open finds that work done and starts no service.
     */
    @Test
    public void firstRunPreparesTheStoreAndFetchesMyPollsOnce() throws Exception {
        JSONObject me = newUser("rita");
        newPoll(me, "Mine", "A---B");
        signIn(me);
        sp.edit().putInt("mark7", 1).putInt("mark8", 2).commit();
        openPolls();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, MyDB.checkIfAlreadyAnswered(app, "8")[1]);
        assertEquals(1, MyDB.checkIfAlreadyAnswered(app, "7")[1]);
        assertFalse(sp.contains("mark8"));
        waitFor(() -> !sp.getBoolean("GET_MY_POLLS", true));
        assertEquals("Mine", JSC.getJString(JSC.jArrToObj(JSC.strToJAr(MyDB.readFile(app, "my_polls")), 0), "question"));
        openPolls();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pollsAlreadyAnsweredAreSkipped() throws Exception {
        JSONObject poster = newUser("sam");
        JSONObject answered = newPoll(poster, "Old", "A---B");
        JSONObject fresh = newPoll(poster, "New", "A---B");
        signIn(newUser("tess"));
        // The local list holds poll 1, already answered, and poll 2. The preferences mark the
        // first-run steps as done, so the screen shows New and writes back a list holding only the
        // fresh poll.
        MyDB.writeFile(app, "latest_polls", new JSONArray().put(answered).put(fresh).toString());
        MyDB.saveMarkedPoll(app, "1", 0);
        sp.edit().putInt("LAST_MARKED_ID", 2).putInt("VersionCode", 1).putBoolean("GET_MY_POLLS", false).commit();
        MainActivity act = openPolls();
        assertEquals("New", text(act.getWindow().getDecorView(), R.id.tvQuestion));
        assertEquals("[" + fresh + "]", MyDB.readFile(app, "latest_polls"));
    }

    @Test
    public void anAnswerTheServerMissesStaysQueued() throws Exception {
        newPoll(newUser("uma"), "Q", "A---B");
        signIn(newUser("vic"));
        MainActivity act = openPolls();
        waitFor(() -> "Q".equals(text(act.getWindow().getDecorView(), R.id.tvQuestion)));
        // After this call the server no longer finds poll 1, as the toast below shows. The answer
        // then stays in UNREPORTED_IDs as {"1":0}, while the local point is still given.
        api("q=8&user_id=1&_id=1");
        ((RadioGroup) act.findViewById(R.id.radioGroup1)).getChildAt(0).performClick();
        waitFor(() -> "Poll not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("{\"1\":0}", sp.getString("UNREPORTED_IDs", null));
        assertEquals(1, MyDB.getUserPersonalInt(sp, "points"));
    }

    /**
     * The first step refuses an empty question, toggles bUser to post as anonymous, and finishes
     * as it starts the second step. Each option row opens a dialog whose text becomes that option.
     * "Winter---Snow" is stored as WinterSnow, so the --- that joins options never appears inside
     * one. Posting gives 25 points, both locally and on the server.
     */
    @Test
    public void postingAPollStoresItAndGivesPoints() throws Exception {
        JSONObject me = newUser("will");
        signIn(me);
        ActAddPoll1 first = Robolectric.buildActivity(ActAddPoll1.class).setup().get();
        first.findViewById(R.id.bNext).performClick();
        assertEquals("Enter question first!", ShadowToast.getTextOfLatestToast());
        ((EditText) first.findViewById(R.id.editText1)).setText("Best season?");
        first.findViewById(R.id.bUser).performClick();
        assertEquals("anonymous", text(first.getWindow().getDecorView(), R.id.bUser));
        first.findViewById(R.id.bNext).performClick();
        Intent next = nextStarted();
        assertTrue(first.isFinishing());

        ActAddPoll2 second = Robolectric.buildActivity(ActAddPoll2.class, next).setup().get();
        ListView lv = (ListView) second.findViewById(R.id.listView1);
        String[] options = {"Summer", "Winter---Snow"};
        for (int i = 0; i < options.length; i++) {
            lv.performItemClick(null, i, 0);
            AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(set).getView()).setText(options[i]);
            set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("Summer", text(lv.getAdapter().getView(0, null, lv), R.id.tvValue));
        second.findViewById(R.id.bPostPoll).performClick();
        // The positive button confirms the post, and the activity finishes once the post is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(second::isFinishing);

        JSONObject stored = JSC.jArrToObj(JSC.strToJAr(MyDB.readFile(app, "my_polls")), 0);
        assertEquals("Best season?", JSC.getJString(stored, "question"));
        assertEquals("Summer---WinterSnow", JSC.getJString(stored, "answers"));
        assertEquals("anonymous", JSC.getJString(stored, "name"));
        assertEquals(25, MyDB.getUserPersonalInt(sp, "points"));
        assertEquals(25, JSC.getJInt(api("q=7&_id=1"), "points"));
    }

    /**
     * Options stay between 2 and 10: removing at 2 does nothing, and twelve adds stop at 10.
     * Posting with empty options shows a toast and no confirm dialog. Tapping the question opens a
     * dialog whose text replaces it.
     */
    @Test
    public void theNewPollKeepsTwoToTenFilledOptionsAndAnEditedQuestion() {
        signIn(newUser("xena"));
        ActAddPoll2 act = Robolectric.buildActivity(ActAddPoll2.class,
                new Intent(app, ActAddPoll2.class).putExtra("question", "Old?").putExtra("postAs", true)).setup().get();
        ListView lv = (ListView) act.findViewById(R.id.listView1);
        act.findViewById(R.id.bRemoveOpts).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        for (int i = 0; i < 12; i++)
            act.findViewById(R.id.bAddOpts).performClick();
        assertEquals(10, lv.getAdapter().getCount());

        act.findViewById(R.id.bPostPoll).performClick();
        assertEquals("One of the answer is null", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        act.findViewById(R.id.tvQue).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("New?");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("New?", text(act.getWindow().getDecorView(), R.id.tvQue));
    }

    @Test
    public void myPollShowsItsResultsSharesAndDeletes() throws Exception {
        JSONObject me = newUser("yuri");
        JSONObject poll = newPoll(me, "Tabs+or+spaces", "Tabs---Spaces---Both");
        JSONObject other = newUser("zed");
        api("q=10&user_id=" + JSC.getJString(other, "_id") + "&_id=1&answer=0");
        api("q=10&user_id=" + JSC.getJString(me, "_id") + "&_id=1&answer=2");
        signIn(api("q=7&_id=1"));
        // POLLINFO2 holds the id, question, options and votes per option as strings, followed by
        // two more fields. Votes 1---0---1 total 2, so option 0 shows 1 of 2, 50.0 % (1), and
        // option 1 shows 0.0 % (0).
        String[] info = {"1", "Tabs or spaces", "Tabs---Spaces---Both", "1---0---1", "01-12-2026", "0"};
        Intent open = new Intent(app, ActViewMyPoll.class).putExtra("POLLINFO2", info).putExtra("MARKED", 2);
        ActViewMyPoll act = Robolectric.buildActivity(ActViewMyPoll.class, open).setup().get();
        ListView lv = (ListView) act.findViewById(R.id.listView1);
        assertEquals("50.0 % (1)", percentRow(lv, 0));
        assertEquals("0.0 % (0)", percentRow(lv, 1));
        assertEquals("Total: 2 hits", text(act.getWindow().getDecorView(), R.id.tvTotal));

        // Share wraps its intent in a chooser, whose EXTRA_INTENT carries the poll's link in the
        // form MainActivity opens.
        shadowOf(act).clickMenuItem(R.id.menu_share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://poll.example/?_id=1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Deleting asks for confirmation, then finishes with RESULT_OK, and afterwards the server
        // no longer finds the poll. The expected 26 matches 25 for yuri's poll plus 1 for yuri's
        // answer, as the other tests count points.
        shadowOf(act).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(act::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(26, MyDB.getUserPersonalInt(sp, "points"));
        assertEquals("Poll not found", JSC.getJString(JSC.strToJOb(utility.HttpManager.getData("q=14&poll_id=1")), "message"));
    }

    /**
     * With no votes at all, 0---0, each row still shows 0.0 % (0).
     */
    @Test
    public void aPollNobodyAnsweredShowsZeroPercent() {
        String[] info = {"4", "New", "A---B", "0---0", "01-12-2026", "0"};
        ActViewMyPoll act = Robolectric.buildActivity(ActViewMyPoll.class,
                new Intent(app, ActViewMyPoll.class).putExtra("POLLINFO2", info)).setup().get();
        assertEquals("0.0 % (0)", percentRow((ListView) act.findViewById(R.id.listView1), 0));
    }
}
