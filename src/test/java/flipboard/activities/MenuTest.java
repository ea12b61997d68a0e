/*
 * Tests for the options menu shared by FlipboardActivity screens: which entries show in each mode,
 * and what picking them starts. The helpers fill a RoboMenu through onCreateOptionsMenu and select
 * entries by title, returning the intent the activity started. The debug and internal flags on
 * AppState.instance decide the entries, so tests set them before building a menu.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import flipboard.sync.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The titles in menu order; select finds an entry's position in this list.
     */
    static List<String> titles(Menu menu) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            t.add(menu.getItem(i).getTitle().toString());
        }
        return t;
    }

    static Menu menu(FlipboardActivity a) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    static Intent select(FlipboardActivity a, Menu menu, String title) {
        // The entry must be handled or the assertion fails; the started intent is then read from
        // the shadow.
        assertTrue(a.onOptionsItemSelected(menu.getItem(titles(menu).indexOf(title))));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void menuEntries() throws Exception {
        AppState.instance.debugMode = true;
        AppState.instance.internalMode = true;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Menu menu = menu(a);
        // Internal mode adds "Report a bug" and debug mode adds "Debug".
        assertEquals(List.of("Report a bug", "Debug", "Settings"), titles(menu));

        Intent report = select(a, menu, "Report a bug");
        // The report intent carries a screenshot file, which must not be empty.
        File shot = (File) report.getSerializableExtra(ReportIssueActivity.EXTRA_SCREENSHOT);
        assertTrue(shot.length() > 0);
        ReportIssueActivity r = Robolectric.buildActivity(ReportIssueActivity.class, report).setup().get();
        // ReportIssueActivity starts an intent that wraps the mail intent in EXTRA_INTENT,
        // attaching the screenshot as its stream, and then finishes.
        Intent mail = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(shot), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(r.isFinishing());

        assertEquals(SettingsActivity.class.getName(), select(a, menu, "Settings").getComponent().getClassName());

        select(a, menu, "Debug");
        AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(14, shadowOf(debug).getItems().length);
        // Entry 3 of the debug list runs a garbage collection and reports it in a toast.
        shadowOf(debug).clickOnItem(3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Garbage Collect: "));
    }

    @Test
    public void menuFollowsModes() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With neither mode on, the login screen has no menu entries.
        assertEquals(0, menu(a).size());
        AppState.instance.debugMode = true;
        assertEquals(List.of("Debug", "Settings"), titles(menu(a)));
        AppState.instance.sharedPrefs.edit().putBoolean("do_first_launch", false).commit();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class).setup().get();
        Menu menu = menu(toc);
        // The TOC adds its own Edit entry between the shared ones.
        assertEquals(List.of("Debug", "Edit", "Settings"), titles(menu));
        assertEquals(SettingsActivity.class.getName(), select(toc, menu, "Settings").getComponent().getClassName());
    }
}
