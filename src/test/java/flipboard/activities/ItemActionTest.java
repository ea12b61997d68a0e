/*
 * Robolectric tests for the long-press item menu of a section row and for the save action of the
 * detail screen, run against the local backend. Each test checks what an entry starts, copies or
 * sends. The helpers read the alert dialog Robolectric recorded last, so every step works on the
 * dialog that the step just before it opened. Actions that need a login go through signUp, which
 * plays the login screen the app started for a result and hands that result code back to the
 * caller. Section setup and backend reads come from the static imports of SectionActivityTest.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import flipboard.Await;
import flipboard.app.LocalBackendApp;
import flipboard.app.R;
import flipboard.model.FeedItem2;
import flipboard.sync.AppState;

import static flipboard.activities.SectionActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemActionTest {
    /**
     * The dialog shown most recently, so a dialog must already have been opened by the step
     * before.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling runs what the click posted to the main looper, so the button's listener has acted
        // by the time press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app of the device that takes this intent (a browser, a mail app). */
    static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A resolver entry needs an activity to start, so both package and class name are set; the
        // same name serves every intent registered here.
        info.activityInfo.packageName = info.activityInfo.name = "other.app";
        // Registered in the shadow package manager, so the app's queries for an activity that
        // handles this intent find one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static String items() {
        // The dialog's list entries joined as "[a, b, c]", which the tests compare as one string.
        return Arrays.toString(shadowOf(dialog()).getItems());
    }

    static void toast(String text) throws Exception {
        // Polls until the newest toast has exactly this text; the text doubles as the wait's
        // label.
        Await.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void pick(View row, int which) {
        // The long press opens the row's item menu, and clickOnItem picks by index in the list as
        // shown, so indices move when modes add or drop entries.
        row.performLongClick();
        shadowOf(dialog()).clickOnItem(which);
    }

    /** Creates an account on the login screen the app started for a result, and hands the result back. */
    static void signUp(Activity from) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // nanoTime makes the address new on each call, so the server never refuses it as taken.
        LoginTest.type(login, "ann" + System.nanoTime() + "@example.com", "secret12");
        login.findViewById(R.id.login_create_button).performClick();
        // Account creation is answered asynchronously, and the login screen finishing marks that
        // it is done.
        Await.until("signed in", login::isFinishing);
        // Hands the login screen's result code, with no data, back to the activity that started
        // it, which then carries on with the action that needed the login.
        shadowOf(from).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
    }

    @Test
    public void itemMenuEntriesDoTheirJobs() throws Exception {
        ActivityController<SectionActivity> c = open("news", "News", "flipboard");
        SectionActivity a = c.get();
        View row = row(a, 0, 0);
        String url = LocalBackendApp.backend.baseUrl + "/article/news-1.html";
        // With handlers for viewing the article URL and for mail, the "View on web" and "Email"
        // entries show in the list below.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        installAppFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        row.performLongClick();
        // The picks below follow this list: 0 Open, 2 Copy link, 3 View on web, 4 Email, 5 Mark as
        // unread.
        assertEquals("[Open, Share, Copy link, View on web, Email, Mark as unread]", items());
        pick(row, 0);
        assertEquals(DetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        pick(row, 2);
        assertEquals(url, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        pick(row, 3);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
        pick(row, 4);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertTrue(mail.getAction().equals(Intent.ACTION_SEND) && mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        // Pausing sends the queued read marks, so news-1 is read on the backend afterwards.
        c.pause().resume();
        Await.until("read on the backend", () -> serverItem("news", "news-1").contains("\"read\":true"));
        pick(row, 5);
        // The row's tag holds the FeedItem2 it shows; its read flag drops locally at once, before
        // the backend catches up.
        assertFalse(((FeedItem2) row.getTag()).read);
        Await.until("unread on the backend", () -> serverItem("news", "news-1").contains("\"read\":false"));
        // With both modes on, the list gains Debug info and Internal info and loses Mark as
        // unread, so index 2 is now Debug info and index 6 Internal info.
        AppState.instance.debugMode = AppState.instance.internalMode = true;
        row.performLongClick();
        assertEquals("[Open, Share, Debug info, Copy link, View on web, Email, Internal info]", items());
        shadowOf(dialog()).clickOnItem(6);
        // Internal info opens a dialog whose message starts with the item's id line.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("id: news-1"));
        // pick long-presses again, so index 2 here is Debug info in the new list.
        pick(row, 2);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("news-1"));
    }

    @Test
    public void shareLogsInFirstThenGoesThroughTheServiceOptions() throws Exception {
        SectionActivity a = open("culture", "Culture", "flipboard").get();
        View row = row(a, 0, 0);
        // Share while signed out asks for a login first; the prompt's positive button starts the
        // login screen for a result.
        pick(row, 1);
        assertEquals("Log in to News Reader to share.", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        signUp(a);
        // After sign-up the share that was asked for goes through with no second pick, as this
        // toast shows.
        toast("Posted to News Reader");
        pick(row, 1);
        // Once signed in, Share offers two options.
        assertEquals("[Share, Write about it]", items());
        shadowOf(dialog()).clickOnItem(0);
        toast("Shared on News Reader");
        pick(row, 1);
        shadowOf(dialog()).clickOnItem(1);
        // Option 1 starts ComposeActivity, and its intent is built into a live activity here.
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        FeedItem2 item = (FeedItem2) row.getTag();
        // The compose screen shows the item's title and link on two lines as its reference.
        assertEquals(item.title + "\n" + item.link, ((TextView) compose.findViewById(R.id.composeReference)).getText().toString());
        compose.text.setText("Worth reading");
        compose.findViewById(R.id.composePost).performClick();
        Await.until("posted", compose::isFinishing);
        // The posted text turns up in the item as the backend sends it.
        assertTrue(serverItem("culture", item.id.toString()).contains("Worth reading"));
    }

    @Test
    public void saveAsksToLogInFirstThenToggles() throws Exception {
        SectionActivity s = open("news", "News", "flipboard").get();
        // Tapping the third row of the first page starts the detail screen; in news that is the
        // item news-3, which the backend check below reads.
        row(s, 0, 2).performClick();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        RoboMenu menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(1)).click();
        assertEquals("Log in to News Reader to Save.", shadowOf(dialog()).getMessage().toString());
        // Cancelling the prompt leaves the item unsaved.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.item.isSaved());
        ((RoboMenuItem) menu.findItem(1)).click();
        press(AlertDialog.BUTTON_POSITIVE);
        // Once signed in, the save asked for before the login goes through with no further click.
        signUp(d);
        Await.until("saved on the backend", () -> serverItem("news", "news-3").contains("\"saved\":true"));
        assertTrue(d.item.isSaved());
        ((RoboMenuItem) menu.findItem(1)).click();
        assertFalse(d.item.isSaved());
    }
}
