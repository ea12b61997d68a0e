/*
 * Drives the settings screen in a Robolectric test. Rows are found in the adapter by label prefix
 * and clicked to raise their dialogs, and each choice is checked as a row label, a stored
 * preference or a started activity. Every helper reads the shared field s, so open() must run
 * before row, label or click. Server URL changes are checked end to end by signing in through the
 * login screen against the local backend.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.Await;
import flipboard.app.LocalBackendApp;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.sync.AppState;
import flipboard.widget.FlipboardWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The activity under test. open() sets it and every helper reads it, so a test that skips
     * open() fails with a null pointer.
     */
    SettingsActivity s;

    SettingsActivity open() {
        return s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Scans adapter positions in order and returns the first whose label starts with prefix. A
     * short prefix therefore picks whichever matching row comes first. When nothing matches it
     * throws AssertionError naming the prefix, so a renamed row fails the test clearly.
     */
    int row(String prefix) {
        for (int i = 0; i < s.adapter.getCount(); i++) {
            if (String.valueOf(s.adapter.getItemAt(i).getLabel()).startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    String label(String prefix) {
        // Builds a fresh row view from the adapter each time, so the title reflects the adapter's
        // current state rather than a view already on screen.
        return ((TextView) s.adapter.getView(row(prefix), null, null).findViewById(R.id.settingsRowTitle)).getText().toString();
    }

    AlertDialog click(String prefix) {
        // Calls onItemClick directly with the row position. If the row raises no dialog, the
        // returned dialog is whatever dialog was shown last.
        s.onItemClick((ListView) s.findViewById(R.id.list), null, row(prefix), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rowsAndTheirDialogs() {
        open();
        // Position 0 is a section header, not a setting, and row() never returns it for these
        // prefixes.
        assertEquals("READING", ((TextView) s.adapter.getView(0, null, null).findViewById(R.id.sectionHeaderTitle)).getText().toString());
        for (String prefix : new String[] {"Reading mode", "Text override mode", "Font size", "Orientation",
                "Flip orientation", "Volume key flip delay", "Analytics", "Locale", "Location Override"}) {
            String before = label(prefix);
            AlertDialog d = click(prefix);
            String choice = shadowOf(d).getItems()[1].toString();
            assertFalse(prefix, before.contains(choice));
            shadowOf(d).clickOnItem(1);
            assertTrue(prefix + " shows " + choice, label(prefix).contains(choice));
            assertFalse(d.isShowing());
        }
        // A plain "Location" prefix matches the override row again, and item 0 turns it back to
        // Disabled.
        shadowOf(click("Location")).clickOnItem(0);
        assertEquals("Location Override: Disabled", label("Location"));

        AlertDialog proxy = click("Magazine proxy");
        ((EditText) shadowOf(proxy).getView()).setText(" http://proxy.test/ m ");
        press(proxy, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Magazine proxy: http://proxy.test/m", label("Magazine proxy"));

        // The checkbox sits in a detached row view, yet its click still writes the "fullscreen"
        // preference.
        s.adapter.getView(row("Full screen"), null, null).findViewById(R.id.settingsRowCheckbox).performClick();
        assertTrue(s.prefs.getBoolean("fullscreen", false));
        // This row is expected to throw straight out of onItemClick.
        assertThrows(RuntimeException.class, () -> click("Crash test"));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        LoginTest.signUp();
        open();
        String[][] rows = {{"Muted authors", "MuteActivity"}, {"Read later services", "ReadLaterActivity"},
            {"Content guide", "SwitchContentGuideActivity"}, {"Widget updates", "WidgetConfigActivity"},
            {"News Reader", "ComposeActivity"}};
        for (String[] r : rows) {
            click(r[0]);
            // getNextStartedActivity consumes the intent, so each loop step sees only the activity
            // its own row started.
            assertEquals(r[0], "flipboard.activities." + r[1], shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        click("Open last item");
        // With no last item recorded, the row starts nothing.
        assertNull(shadowOf(s).getNextStartedActivity());
        AppState.instance.getState().lastItem = InternedString.of("http://example.com/a");
        click("Open last item");
        assertEquals("http://example.com/a", shadowOf(s).getNextStartedActivity().getStringExtra("detail_open_url"));

        WidgetConfigActivity w = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        // Both pickers store their choice and finish themselves, which the isFinishing check on
        // both activities confirms at the end.
        shadowOf((ListView) w.findViewById(R.id.list)).performItemClick(1);
        assertEquals(3600000, FlipboardWidgetManager.getInstance(w).getUpdateInterval());
        SwitchContentGuideActivity g = Robolectric.buildActivity(SwitchContentGuideActivity.class).setup().get();
        shadowOf((ListView) g.findViewById(R.id.list)).performItemClick(2);
        assertEquals("fr_FR", s.prefs.getString("content_guide_edition", null));
        assertTrue(w.isFinishing() && g.isFinishing());
    }

    @Test
    public void serverUrlIsUsedByTheNextRequestAndResets() throws Exception {
        // The backend URL is read before any save, because the saves below overwrite the
        // preference.
        String backend = LocalBackendApp.backend.baseUrl;
        open();
        assertEquals("Server: " + backend, label("Server"));
        // Surrounding spaces are trimmed from the saved URL. A sign-in against port 1 on loopback
        // must fail, which shows the next request uses the new URL at once.
        save(" http://localhost:1 ");
        assertEquals("Server: http://localhost:1", label("Server"));
        assertFalse(signIn());
        save(backend);
        assertTrue(signIn());
        // An empty URL makes the label fall back to defaultServerUrl.
        save("");
        assertEquals("Server: " + SettingsActivity.defaultServerUrl, label("Server"));
        save(backend);
        // The neutral button writes defaultServerUrl into the preference itself, not only into the
        // label.
        press(click("Server"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(SettingsActivity.defaultServerUrl, s.prefs.getString("server_baseurl", null));
        assertEquals("Server: " + SettingsActivity.defaultServerUrl, label("Server"));
    }

    void save(String url) {
        AlertDialog d = click("Server");
        ((EditText) shadowOf(d).getView()).setText(url);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so callers can assert right after
        // press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean signIn() throws Exception {
        LoginActivity a = LoginTest.open();
        LoginTest.type(a, "demo", "demo1234");
        a.loginButton.performClick();
        // Waits for whichever comes first: the login screen finishing (success) or its button
        // being enabled again (a failed attempt). The return value tells the two apart.
        Await.until("answer", () -> a.isFinishing() || a.loginButton.isEnabled());
        return a.isFinishing();
    }
}
