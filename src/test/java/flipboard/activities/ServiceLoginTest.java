/*
 * Tests for linking third-party service accounts through ServiceLoginActivity: from a content
 * drawer row, after the backend drops a link while a section is open, and with bad input. login
 * fills the two fields and presses the button. Replies arrive asynchronously, so tests wait for an
 * alert dialog on refusal or for the screen to finish on success. The store in AppState.instance
 * keeps linked accounts by service name.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.LocalBackendApp;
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
        // When a field is empty the click leaves the button enabled, as the last test checks.
        s.loginButton.performClick();
    }

    @Test
    public void drawerRowLogsInWrongThenRightPassword() throws Exception {
        ContentDrawerActivity a = ContentDrawerTest.open();
        // Two taps on row 1 of the drawer start the Twitter login, whose intent names the service
        // in its "service" extra.
        ContentDrawerTest.tap(a, 1);
        ContentDrawerTest.tap(a, 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("twitter", intent.getStringExtra("service"));
        ServiceLoginActivity s = Robolectric.buildActivity(ServiceLoginActivity.class, intent).setup().get();
        login(s, "rayreader", "wrong");
        Await.until("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password for rayreader on Twitter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused login stores no account and enables the button again for another try.
        assertNull(AppState.instance.getSectionStore().getAccount("twitter"));
        assertTrue(s.loginButton.isEnabled());
        login(s, "rayreader", "tweet1234");
        Await.until("linked", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The account is stored after the screen finishes, so the test waits for it.
        Await.until("account kept", () -> AppState.instance.getSectionStore().getAccount("twitter") != null);
        assertEquals("rayreader", AppState.instance.getSectionStore().getAccount("twitter").screenName);
    }

    @Test
    public void expiredLoginAsksOnTheScreenInFrontAndTheItemsComeBack() throws Exception {
        LoginTest.signUp();
        SectionStore store = AppState.instance.getSectionStore();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity.class).putExtra("service", "twitter");
        ServiceLoginActivity first = Robolectric.buildActivity(ServiceLoginActivity.class, link).setup().get();
        login(first, "rayreader", "tweet1234");
        Await.until("linked", first::isFinishing);
        // The linked service's section is added to the store and sent to the server, so the TOC
        // shows a Twitter tile.
        store.addSection(new Section("twitter", "Twitter", "twitter", null), true);
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        ActivityController<TOCActivity> toc = Robolectric.buildActivity(TOCActivity.class).setup();
        Section twitter = store.getSection("twitter");
        Await.until("tile loaded", () -> twitter.tocItem != null);
        // the service is unlinked on the backend, then the reader opens the section
        new URL(LocalBackendApp.backend.baseUrl + "/v1/flipboard/removeService?service=twitter&userid=" + store.uid).openStream().close();
        TocTest.tap(TocTest.tile(toc.get(), "Twitter"));
        // Pausing and then stopping the TOC leaves the section screen in front, so the relogin
        // prompt has to attach to that screen rather than to the TOC.
        toc.pause();
        ActivityController<SectionActivity> section = Robolectric.buildActivity(SectionActivity.class, shadowOf(toc.get()).getNextStartedActivity()).setup();
        toc.stop();
        Await.until("relogin asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The expired account is also dropped from the store.
        Await.until("expired account dropped", () -> store.getAccount("twitter") == null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's context wraps the section screen, which shows it was raised on the screen
        // in front.
        assertSame(section.get(), ((ContextWrapper) prompt.getContext()).getBaseContext());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("login opened", () -> shadowOf(section.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(section.get()).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), next.getComponent().getClassName());
        section.pause();
        ServiceLoginActivity again = Robolectric.buildActivity(ServiceLoginActivity.class, next).setup().get();
        login(again, "rayreader", "tweet1234");
        Await.until("linked again", again::isFinishing);
        // Resuming after the account is linked again brings the items back, which hides the empty
        // view.
        section.resume();
        Await.until("items back", () -> section.get().emptyView.getVisibility() == View.GONE);
    }

    @Test
    public void refusesUnknownServiceEmptyFieldsAndUnknownUser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity.class);
        // An unknown service name makes the screen finish at once.
        assertTrue(Robolectric.buildActivity(ServiceLoginActivity.class, intent.putExtra("service", "nosuch")).setup().get().isFinishing());
        // The same intent is reused, and putExtra replaces its service value.
        ServiceLoginActivity s = Robolectric.buildActivity(ServiceLoginActivity.class, intent.putExtra("service", "readlater")).setup().get();
        login(s, "saver@example.com", "");
        assertTrue(s.loginButton.isEnabled());
        // An unknown user gets an error naming both the service's display name and the user.
        login(s, "nobody@example.com", "x");
        Await.until("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There is no Read Later account named nobody@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        login(s, "saver@example.com", "later1234");
        // The right pair links the account, which the store then holds under "readlater".
        Await.until("linked through the service's own login path", s::isFinishing);
        assertNotNull(AppState.instance.getSectionStore().getAccount("readlater"));
    }
}
