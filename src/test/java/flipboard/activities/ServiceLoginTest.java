package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.sync.Account;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
    static void login(ServiceLoginActivity s, String name, String password) {
        s.usernameField.setText(name);
        s.passwordField.setText(password);
        s.loginButton.performClick();
    }

    @Test
    public void drawerRowLogsInWrongThenRightPassword() throws Exception {
        ContentDrawerActivity a = ContentDrawerTest.open();
        ContentDrawerTest.tap(a, 1);
        ContentDrawerTest.tap(a, 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("twitter", intent.getStringExtra("service"));
        ServiceLoginActivity s = Robolectric.buildActivity(ServiceLoginActivity.class, intent).setup().get();
        login(s, "rayreader", "wrong");
        Await.until("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password for rayreader on Twitter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(AppState.instance.getSectionStore().getAccount("twitter"));
        assertTrue(s.loginButton.isEnabled());
        login(s, "rayreader", "tweet1234");
        Await.until("linked", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Await.until("account kept", () -> AppState.instance.getSectionStore().getAccount("twitter") != null);
        assertEquals("rayreader", AppState.instance.getSectionStore().getAccount("twitter").screenName);
    }

    @Test
    public void expiredTokenAsksToLogInAgain() throws Exception {
        SectionStore store = AppState.instance.getSectionStore();
        Account expired = new Account();
        expired.username = "twitter";
        expired.accessToken = "expired";
        store.saveAccount(expired);
        Await.until("account kept", () -> store.getAccount("twitter") != null);
        store.addSection(new Section("twitter", "Twitter", "twitter", null), true);
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity a = Robolectric.buildActivity(TOCActivity.class).setup().get();
        // the next update of the section (its tile is on screen) finds the token refused
        store.getSection("twitter").startUpdate();
        Await.until("relogin asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Await.until("expired account dropped", () -> store.getAccount("twitter") == null);
        assertTrue(AppState.instance.isBusy());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("login opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("twitter", next.getStringExtra("service"));
    }

    @Test
    public void refusesUnknownServiceEmptyFieldsAndUnknownUser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity.class);
        assertTrue(Robolectric.buildActivity(ServiceLoginActivity.class, intent.putExtra("service", "nosuch")).setup().get().isFinishing());
        ServiceLoginActivity s = Robolectric.buildActivity(ServiceLoginActivity.class, intent.putExtra("service", "readlater")).setup().get();
        login(s, "saver@example.com", "");
        assertTrue(s.loginButton.isEnabled());
        login(s, "nobody@example.com", "x");
        Await.until("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There is no Read Later account named nobody@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        login(s, "saver@example.com", "later1234");
        Await.until("linked through the service's own login path", s::isFinishing);
        assertNotNull(AppState.instance.getSectionStore().getAccount("readlater"));
    }
}
