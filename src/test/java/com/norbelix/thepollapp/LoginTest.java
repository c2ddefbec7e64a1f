/*
 * Drives ActLogin through its fields, editor actions and clicks, and checks the labels, toast,
 * stored session and next screen that result. editText1 to editText4 are the registration
 * username, name, password and confirmation, shown after clicking b3. editText5 and editText6 are
 * the login username and password, and bAddOpts submits.
 */
package com.norbelix.thepollapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import utility.JSC;
import utility.MyDB;

public class LoginTest extends AppTest {

    ActLogin act;

    @Before
    public void openLogin() {
        act = Robolectric.buildActivity(ActLogin.class).setup().get();
    }

    private EditText field(int id) {
        return (EditText) act.findViewById(id);
    }

    private String shown(int id) {
        TextView tv = (TextView) act.findViewById(id);
        // A hidden label counts as null, so assertNull means the message is not shown, whatever
        // text it still holds.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private void register(String username, String name, String password, String confirm) {
        field(R.id.editText1).setText(username);
        field(R.id.editText2).setText(name);
        field(R.id.editText3).setText(password);
        field(R.id.editText4).setText(confirm);
        act.findViewById(R.id.bAddOpts).performClick();
    }

    @Test
    public void introRevealsTheLoginForm() throws Exception {
        // The form appears only after the intro animation, so the test waits for the submit button
        // rather than checking at once.
        waitFor(() -> act.findViewById(R.id.bAddOpts).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, act.findViewById(R.id.llAnimate).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.tvTitle2).getVisibility());
    }

    @Test
    public void checksTheUsernameWithTheServer() throws Exception {
        newUser("taken");
        act.findViewById(R.id.b3).performClick();
        field(R.id.editText1).setText("freename");
        field(R.id.editText1).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // This label is set during the editor action, before any reply; waitFor then runs the
        // looper until the server's answer replaces it.
        assertEquals("Checking username...", shown(R.id.tvCheckUsername));
        waitFor(() -> "Username available".equals(shown(R.id.tvCheckUsername)));

        // taken was made by newUser above, so this check gets the refusal.
        field(R.id.editText1).setText("taken");
        field(R.id.editText1).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitFor(() -> "Username already taken".equals(shown(R.id.tvCheckUsername)));
    }

    @Test
    public void fieldChecksShowTheirErrorsWithoutAskingTheServer() {
        // Errors in this test appear during the editor action itself, so no waitFor is needed.
        field(R.id.editText5).setText("al ice");
        field(R.id.editText5).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Username cannot have space in it", shown(R.id.tvCheckUsername));
        act.findViewById(R.id.b3).performClick();
        field(R.id.editText1).setText("abc");
        // The action comes from the name field, yet it reports on the three-letter username still
        // in editText1.
        field(R.id.editText2).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("mimimum length should be 4 characters", shown(R.id.tvCheckUsername));
        field(R.id.editText1).setText("a b");
        field(R.id.editText1).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Username cannot have space in it", shown(R.id.tvCheckUsername));

        // Passwords are checked as four characters not starting with 0: 123 is too short, 0123
        // starts with 0, and 1234 hides the label.
        field(R.id.editText3).setText("123");
        field(R.id.editText3).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Password length should be 4 numbers", shown(R.id.tvPass));
        field(R.id.editText3).setText("0123");
        field(R.id.editText3).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Password should not start with 0", shown(R.id.tvPass));
        field(R.id.editText3).setText("1234");
        field(R.id.editText3).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNull(shown(R.id.tvPass));
        field(R.id.editText4).setText("1235");
        field(R.id.editText4).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Password does not match", shown(R.id.tvPassRe));
    }

    @Test
    public void registerChecksTheFormInOrder() {
        act.findViewById(R.id.b3).performClick();
        // Each submit shows only the first failing check, so the form is corrected one entry at a
        // time in this order: username spaces, username length, empty password, confirmation,
        // password length, name.
        register("a b", "", "", "");
        assertEquals("Username cannot have space in it", shown(R.id.tvCheckUsername));
        register("abc", "", "", "");
        assertEquals("Username should have atleast 4 characters", shown(R.id.tvCheckUsername));
        register("abcd", "", "", "");
        assertNull(shown(R.id.tvCheckUsername));
        assertEquals("Enter password", shown(R.id.tvPass));
        register("abcd", "", "1234", "");
        assertEquals("Password does not match", shown(R.id.tvPassRe));
        register("abcd", "", "123", "123");
        assertEquals("Password should be of 4 characters", shown(R.id.tvPassRe));
        register("abcd", "", "1234", "1234");
        assertEquals("Enter your name", shown(R.id.tvNameRe));
        register("abcd", "Ann", "1234", "1235");
        // Once the name is given its label hides and the mismatch shows again; no screen opened
        // because every submit failed.
        assertNull(shown(R.id.tvNameRe));
        assertEquals("Password does not match", shown(R.id.tvPassRe));
        assertNull(nextStarted());
    }

    @Test
    public void registeringStoresTheSessionAndOpensTheProfileScreen() throws Exception {
        act.findViewById(R.id.b3).performClick();
        // The & in the name has to be form-encoded to arrive whole, as the stored name checked
        // below shows.
        register("newuser", "Ann & Bo", "1234", "1234");
        waitFor(act::isFinishing);
        assertEquals(ActAddInfo.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(sp.getBoolean("LOGIN", false));
        // The first user on a fresh server gets _id 1.
        assertEquals("1", sp.getString("_id", null));
        assertEquals("Ann & Bo", MyDB.getUserPersonalString(sp, "name"));
        assertEquals("newuser", JSC.getJString(api("q=7&_id=1"), "username"));
    }

    @Test
    public void loginShowsTheServersRefusalThenSignsIn() throws Exception {
        // %26 is the form encoding of &, so the server holds bob&co, and the app must encode the
        // typed & the same way to find it.
        newUser("bob%26co");
        field(R.id.editText5).setText("bob&co");
        // 9999 differs from the 1234 that newUser sets, so this submit is refused and no session
        // is stored.
        field(R.id.editText6).setText("9999");
        act.findViewById(R.id.bAddOpts).performClick();
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sp.getBoolean("LOGIN", false));

        field(R.id.editText6).setText("1234");
        act.findViewById(R.id.bAddOpts).performClick();
        waitFor(act::isFinishing);
        // A login that succeeds also opens the profile screen and stores the server's user, whose
        // + signs became spaces.
        assertEquals(ActAddInfo.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Name of bob&co", MyDB.getUserPersonalString(sp, "name"));
    }
}
