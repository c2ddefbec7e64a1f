/*
 * Base for the app's Robolectric tests. Each test gets the application and its default
 * preferences, empty picture folders and its own server. Data is seeded through the app's own
 * HttpManager.getData path, and screens are driven with signIn, waitFor and the started-activity
 * helpers.
 */
package com.norbelix.thepollapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import poll.PollServer;
import utility.HttpManager;
import utility.JSC;

/** Runs each test against a new stand-in server (stubs/), which the JVM's HTTP proxy points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PollServer server;
    protected Application app;
    protected SharedPreferences sp;

    @Before
    public void startServer() throws Exception {
        server = new PollServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pictures on external storage may remain from an earlier test, so both folders are
        // emptied; listFiles gives null for a missing folder, which the loop condition allows for.
        for (String dir : new String[]{HttpManager.PATH_SD_IMAGE, HttpManager.PATH_TEMP_SD_IMAGE}) {
            File[] pictures = new File(dir).listFiles();
            for (int i = 0; pictures != null && i < pictures.length; i++)
                pictures[i].delete();
        }
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main thread while background tasks finish, until done holds (10 s at most). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit; each sleep lets background threads work, and
        // each idleFor delivers their results on the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked again so that a condition which turned true in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "data" of the server's answer to params. */
    protected static JSONObject api(String params) {
        // data may be JSON text or a nested object, since getJString gives either as text; any
        // failure ends as an empty object.
        return JSC.strToJOb(JSC.getJString(JSC.strToJOb(HttpManager.getData(params)), "data"));
    }

    protected static JSONObject newUser(String username) {
        // + decodes to a space, so the stored name reads Name of followed by the username.
        return api("q=3&username=" + username + "&password=1234&name=Name+of+" + username);
    }

    protected static JSONObject newPoll(JSONObject user, String question, String answers) {
        // Each run of non-dash characters becomes 0, so answers A---B start with report 0---0.
        return JSC.strToJOb(JSC.getJString(api("q=6&question=" + question + "&answers=" + answers
                + "&report=" + answers.replaceAll("[^-]+", "0") + "&addedby=" + JSC.getJString(user, "_id")
                + "&date=01-12-2026&anonymous=0"), "created_poll"));
    }

    /** The session that logging in and saving the profile screen store. */
    protected void signIn(JSONObject user) {
        // MainActivity checks LOGIN and ADDINFO, so with both true it goes straight to the main
        // screen.
        sp.edit().putBoolean("LOGIN", true).putBoolean("ADDINFO", true)
                .putString("_id", JSC.getJString(user, "_id")).putString("userInfo", user.toString()).commit();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String startedName(Activity activity) {
        // Takes the activity's next started intent off its queue, so each start is seen once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
