/*
 * Checks DetailActivity both when opened from a section row and when opened with only a URL. It
 * covers the header texts, the page loaded into the web view, the last item kept in app state, the
 * options menu, and the font size chosen in settings. Section screens come from
 * SectionActivityTest.open and row, and dialogs from ItemActionTest.dialog.
 */
package flipboard.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import flipboard.app.LocalBackendApp;
import flipboard.app.R;
import flipboard.sync.AppState;

import static flipboard.activities.ItemActionTest.dialog;
import static flipboard.activities.SectionActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    static String text(DetailActivity d, int id) {
        // Reads the text of a TextView by id on the detail screen.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheTappedItem() throws Exception {
        SectionActivity s = open("news", "News", "flipboard").get();
        // row(s, 0, 1) is the second item. Clicking it starts the detail screen, which is then
        // built from that started intent.
        row(s, 0, 1).performClick();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Rail strike called off after late-night talks", text(d, R.id.detailTitle));
        assertEquals("Tom Becker \u00b7 News", text(d, R.id.detailByline));
        assertTrue(text(d, R.id.detailText).startsWith("Unions and operators"));
        String url = LocalBackendApp.backend.baseUrl + "/article/news-2.html";
        // The web view loads the item's article from the local backend, and the same URL is kept
        // as the state's last item.
        assertEquals(url, shadowOf(d.webView).getLastLoadedUrl());
        assertEquals(url, String.valueOf(AppState.instance.getState().lastItem));
        RoboMenu menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        // Joins the three menu titles so that one assertion checks both their text and their
        // order.
        assertEquals("Open article Save More", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());
        ((RoboMenuItem) menu.getItem(2)).click();
        // The More item opens a dialog whose first choice is Open.
        assertEquals("Open", shadowOf(dialog()).getItems()[0].toString());
    }

    @Test
    public void fontSizeChosenInSettingsSizesTheNextItemsText() throws Exception {
        SettingsTest settings = new SettingsTest();
        settings.open();
        // Picks item 4 of the Font size list; the assertion below shows that it maps to 22 sp.
        shadowOf(settings.click("Font size")).clickOnItem(4);
        SectionActivity s = open("news", "News", "flipboard").get();
        row(s, 0, 0).performClick();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        TextView text = (TextView) d.findViewById(R.id.detailText);
        // getTextSize is in pixels, so dividing by scaledDensity gives sp; the 0.01 tolerance
        // allows for float rounding.
        assertEquals(22f, text.getTextSize() / d.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void urlModeShowsOnlyThePage() {
        String url = LocalBackendApp.backend.baseUrl + "/article/news-4.html";
        // detail_open_url shows only the page: the header is gone, and use_wide_viewport turns on
        // the web view's wide viewport.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("detail_open_url", url).putExtra("use_wide_viewport", true)).setup().get();
        assertEquals(url, shadowOf(d.webView).getLastLoadedUrl());
        assertTrue(d.webView.getSettings().getUseWideViewPort());
        assertEquals(View.GONE, d.findViewById(R.id.detailHeader).getVisibility());
        // A sid that names no section leaves nothing to show, so the screen finishes during setup.
        DetailActivity none = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("sid", "no-such-section")).setup().get();
        assertTrue(none.isFinishing());
    }
}
