package com.norbelix.thepollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import utility.HttpManager;
import utility.JSC;
import utility.MyDB;

public class ProfileTest extends AppTest {

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void savingTheProfileStoresTheServersUserAndOpensTheMainScreen() throws Exception {
        JSONObject user = newUser("carol");
        signIn(user);
        sp.edit().putBoolean("ADDINFO", false).commit();
        ActAddInfo act = Robolectric.buildActivity(ActAddInfo.class).setup().get();
        assertEquals("Name of carol", text(act, R.id.ai_tv_user_name));
        assertEquals("Points: 0", text(act, R.id.ai_tv_points));
        assertEquals("Female", text(act, R.id.ai_tb_sex));

        act.findViewById(R.id.ai_tb_sex).performClick();
        assertEquals("Male", text(act, R.id.ai_tb_sex));
        ((EditText) act.findViewById(R.id.ai_et_tagline)).setText("Ask me & more");
        act.findViewById(R.id.ai_b_save_profile).performClick();
        waitFor(act::isFinishing);

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(sp.getBoolean("ADDINFO", false));
        assertEquals("Ask me & more", MyDB.getUserPersonalString(sp, "tagline"));
        assertEquals(1, MyDB.getUserPersonalInt(sp, "gender"));
        assertEquals("Ask me & more", JSC.getJString(api("q=7&_id=1"), "tagline"));
    }

    /** Picks a square picture of one colour in the profile screen; its upload starts. */
    private static void pick(ActAddInfo act, int size, int color) {
        act.findViewById(R.id.ai_iv_user_dp).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /** Whether the profile screen shows a picture of about this colour (JPEG shifts it a little). */
    private static boolean shows(ActAddInfo act, int color) {
        Drawable shown = ((ImageView) act.findViewById(R.id.ai_iv_user_dp)).getDrawable();
        if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap() == null)
            return false;
        int pixel = ((BitmapDrawable) shown).getBitmap().getPixel(5, 5);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsUploadedAndOthersSeeIt() throws Exception {
        JSONObject user = newUser("dave");
        signIn(user);
        ActAddInfo first = Robolectric.buildActivity(ActAddInfo.class).setup().get();
        Drawable placeholder = ((ImageView) first.findViewById(R.id.ai_iv_user_dp)).getDrawable();
        assertNotNull(((BitmapDrawable) placeholder).getBitmap());
        first.findViewById(R.id.ai_iv_user_dp).performClick();
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_OK, withoutBitmap());
        pick(first, 320, Color.RED);
        URL picture = new URL("http://poll.example/profile_pics/1.jpg");
        waitFor(() -> status(picture) == 200);
        waitFor(() -> shows(first, Color.RED));

        // a second picture replaces the first on the profile screen
        ActAddInfo again = Robolectric.buildActivity(ActAddInfo.class).setup().get();
        waitFor(() -> shows(again, Color.RED));
        pick(again, 400, Color.BLUE);
        waitFor(() -> again.findViewById(R.id.ai_pb_image_upload_progress).getVisibility() == android.view.View.GONE);
        ActAddInfo third = Robolectric.buildActivity(ActAddInfo.class).setup().get();
        waitFor(() -> shows(third, Color.BLUE));

        // another user sees it: downloaded, kept on the device and shown
        api("q=4&_id=1&name=Name+of+dave&tagline=Always+curious&gender=1");
        signIn(newUser("erin"));
        Intent view = new Intent(app, ActViewUser.class).putExtra("uid", "1").putExtra("uname", "dave");
        ActViewUser viewer = Robolectric.buildActivity(ActViewUser.class, view).setup().get();
        waitFor(() -> "Name of dave".equals(text(viewer, R.id.ai_tv_user_name)));
        assertEquals("Points: 0", text(viewer, R.id.ai_tv_points));
        assertEquals("Always curious", text(viewer, R.id.ai_et_tagline));
        assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.ai_et_tagline).getVisibility());
        File kept = new File(HttpManager.PATH_SD_IMAGE + "1.jpg");
        waitFor(kept::exists);
        viewer.findViewById(R.id.ai_iv_user_dp).performClick();
        Intent full = nextStarted();
        assertEquals(ActViewImage.class.getName(), full.getComponent().getClassName());

        // full screen, where only its owner may change it
        ActViewImage image = Robolectric.buildActivity(ActViewImage.class, full).setup().get();
        assertTrue(((ImageView) image.findViewById(R.id.vi_iv_user_dp)).getDrawable() instanceof BitmapDrawable);
        assertNull(shadowOf(image).getOptionsMenu().findItem(R.id.menu_change_dp));
        signIn(user);
        ActViewImage own = Robolectric.buildActivity(ActViewImage.class, full).setup().get();
        assertNotNull(shadowOf(own).getOptionsMenu().findItem(R.id.menu_change_dp));
        File picked = new File(HttpManager.PATH_TEMP_SD_IMAGE + "1.jpg");
        picked.delete();
        kept.delete();
        kept.getParentFile().delete();
        shadowOf(own).clickMenuItem(R.id.menu_change_dp);
        shadowOf(own).receiveResult(shadowOf(own).getNextStartedActivityForResult().intent, Activity.RESULT_OK, withoutBitmap());
        shadowOf(own).clickMenuItem(R.id.menu_change_dp);
        shadowOf(own).receiveResult(shadowOf(own).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        waitFor(() -> own.findViewById(R.id.vi_pb_loading).getVisibility() == android.view.View.GONE);
        assertTrue(kept.exists() && !picked.exists());
    }

    /** A picker's answer that names the picture instead of holding it, as many galleries give. */
    private static Intent withoutBitmap() {
        return new Intent().setData(Uri.parse("content://media/external/images/media/7")).putExtra("orientation", 0);
    }

    private static int status(URL url) {
        try {
            return ((HttpURLConnection) url.openConnection()).getResponseCode();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void myProfileListsMyPollsAndOpensOne() throws Exception {
        JSONObject user = newUser("fay");
        JSONObject poll = newPoll(user, "Tea+or+coffee", "Tea---Coffee");
        signIn(api("q=7&_id=1"));
        MyDB.writeFile(app, "my_polls", "[" + poll + "]");
        ActMyProfile act = Robolectric.buildActivity(ActMyProfile.class).setup().get();
        assertEquals("Name of fay", text(act, R.id.vp_tv_user_name));
        assertEquals("Points: 25", text(act, R.id.vp_tv_points));
        ListView lv = (ListView) act.findViewById(R.id.vp_lv_polls_list);
        assertEquals(1, lv.getAdapter().getCount());

        lv.performItemClick(null, 0, 0);
        Intent open = nextStarted();
        assertEquals(ActViewMyPoll.class.getName(), open.getComponent().getClassName());
        assertEquals("Tea or coffee", open.getStringArrayExtra("POLLINFO2")[1]);
        assertEquals(1000, open.getIntExtra("MARKED", 0));

        act.findViewById(R.id.vp_iv_user_image).performClick();
        assertEquals("1", nextStarted().getStringExtra("uid"));
    }

    @Test
    public void myProfileWithoutPollsSaysSo() {
        signIn(newUser("gil"));
        Robolectric.buildActivity(ActMyProfile.class).setup();
        assertEquals("You haven't created any polls", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletedPollLeavesTheListAndTheStore() {
        JSONObject user = newUser("hal");
        JSONObject first = newPoll(user, "First", "A---B");
        JSONObject second = newPoll(user, "Second", "A---B");
        signIn(user);
        MyDB.writeFile(app, "my_polls", "[" + second + "," + first + "]");
        ActivityController<ActMyProfile> screen = Robolectric.buildActivity(ActMyProfile.class).setup();
        ListView lv = (ListView) screen.get().findViewById(R.id.vp_lv_polls_list);
        lv.performItemClick(null, 1, 0);
        Intent open = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // the screen is rotated while the poll is open
        ActMyProfile act = screen.recreate().get();
        shadowOf(act).receiveResult(open, Activity.RESULT_OK, null);
        lv = (ListView) act.findViewById(R.id.vp_lv_polls_list);

        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Second", ((CustomLVPoll) lv.getAdapter()).getParticularValue2(0)[1]);
        assertEquals("[" + second + "]", MyDB.readFile(app, "my_polls"));
    }
}
