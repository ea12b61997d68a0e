/*
 * Robolectric tests for the login screen: creating an account, a wrong then a right password, when
 * the buttons are enabled, logout, and the result sent when the first-run screen is the caller.
 * The helpers open the screen, fill its two fields and create a fresh account whose email they
 * return; other tests reuse signUp and serverState. Server replies arrive asynchronously, so
 * checks poll with Await.until and take a finished activity or a shown alert dialog as the sign of
 * a reply. AppState.instance holds the session that the assertions read.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.R;
import flipboard.app.LocalBackendApp;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static LoginActivity open() {
        // setup runs create, start and resume, so the fields and buttons exist when the activity
        // is returned.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(LoginActivity a, String email, String password) {
        a.emailField.setText(email);
        a.passwordField.setText(password);
    }

    /** Creates an account as a new user does, on the login screen; returns its email. */
    static String signUp() throws Exception {
        LoginActivity a = open();
        // nanoTime keeps the email unique on every call, so the create request is never refused as
        // a taken name.
        String email = "ann" + System.nanoTime() + "@example.com";
        type(a, email, "secret12");
        assertTrue(a.findViewById(R.id.login_create_button).performClick());
        // Finishing marks a successful creation; a refusal leaves the screen open with an error
        // dialog, as createsAccount shows.
        Await.until("account created", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return email;
    }

    @Test
    public void createsAccount() throws Exception {
        String email = signUp();
        assertTrue(AppState.instance.getSectionStore().isSignedIn());
        // The signed-in uid is also kept in shared preferences under "uid".
        assertEquals(AppState.instance.getSectionStore().uid, AppState.instance.sharedPrefs.getString("uid", null));
        // the same name again is refused by the server
        LoginActivity b = open();
        type(b, email, "secret12");
        b.findViewById(R.id.login_create_button).performClick();
        Await.until("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already taken"));
        assertFalse(b.isFinishing());
    }

    /** The user's state as the server holds it. */
    static String serverState(String uid) throws Exception {
        // Reads the whole reply as UTF-8 text; the uid goes into the query as it is.
        return new String(new URL(LocalBackendApp.backend.baseUrl + "/v1/social/getState?type=user&userid=" + uid)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void wrongThenRightPasswordSignsInWithTheUsersSections() throws Exception {
        String email = signUp();
        SectionStore store = AppState.instance.getSectionStore();
        // Added with true so it reaches the server, which the next wait checks.
        store.addSection(new Section("tech", "Technology", "flipboard", null), true);
        Await.until("section put", () -> serverState(store.uid).contains("\"tech\""));
        // Logout is given a fresh login screen as its activity.
        AppState.instance.logout(open());
        LoginActivity a = open();
        type(a, email, "wrong-pass");
        a.loginButton.performClick();
        // The button is disabled while the request is out and enabled again once the error
        // arrives.
        assertFalse(a.loginButton.isEnabled());
        Await.until("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong password for " + email, shadowOf(error).getMessage().toString());
        assertFalse(a.isFinishing());
        assertFalse(AppState.instance.getSectionStore().isSignedIn());
        assertTrue(a.loginButton.isEnabled());
        // Dismissing the error leaves the screen open for a second try with the same email.
        error.dismiss();
        a.passwordField.setText("secret12");
        a.loginButton.performClick();
        Await.until("signed in", a::isFinishing);
        assertEquals(store.uid, AppState.instance.getSectionStore().uid);
        // The user's sections come back from the server state after sign-in, asynchronously, so
        // the test waits for them.
        Await.until("sections back", () -> AppState.instance.getSectionStore().getSection("tech") != null);
    }

    @Test
    public void logoutClosesScreensAndStartsSignedOut() throws Exception {
        signUp();
        // With the first-launch flag cleared, TOCActivity opens as the home screen; after logout
        // the restarted TOC starts FirstRunActivity instead.
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppState.instance.logout(settings);
        Await.until("screens closed", () -> toc.isFinishing() && settings.isFinishing());
        assertFalse(AppState.instance.getSectionStore().isSignedIn());
        assertNull(AppState.instance.sharedPrefs.getString("uid", null));
        // Logout restarts the app at TOCActivity, started from the old TOC screen.
        Intent start = shadowOf(toc).getNextStartedActivity();
        assertEquals(TOCActivity.class.getName(), start.getComponent().getClassName());
        TOCActivity again = Robolectric.buildActivity(TOCActivity.class, start).setup().get();
        assertEquals(FirstRunActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsNeedBothFields() {
        LoginActivity a = open();
        TextView create = (TextView) a.findViewById(R.id.login_create_button);
        assertFalse(a.loginButton.isEnabled());
        // Both buttons stay off until both fields hold text; an email alone or a password alone is
        // not enough.
        type(a, "demo", "");
        assertFalse(a.loginButton.isEnabled() || create.isEnabled());
        a.passwordField.setText("x");
        assertTrue(a.loginButton.isEnabled() && create.isEnabled());
        a.emailField.setText("");
        assertFalse(a.loginButton.isEnabled() || create.isEnabled());
    }

    @Test
    public void signInFromFirstRunEndsIt() throws Exception {
        LoginActivity a = open();
        // Making FirstRunActivity the caller is the case in which the screen ends with this
        // distinct result code.
        shadowOf(a).setCallingActivity(new ComponentName(a, FirstRunActivity.class));
        // The backend accepts this pair with no sign-up first.
        type(a, "demo", "demo1234");
        a.loginButton.performClick();
        Await.until("signed in", a::isFinishing);
        assertEquals(57, shadowOf(a).getResultCode());
    }
}
