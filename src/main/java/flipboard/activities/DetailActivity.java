/*
 * Fills a header and a WebView for either a bare URL from the intent or the newest item of a
 * section. In the item case it shows the title, byline and linked text at the stored font size,
 * records the item's web address as the last item in the app state, and loads that page. The item
 * and feed section it keeps drive the extra menu entries.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.util.Items;

/**
 * One item: its title, byline and linked text over its article page. The item is the newest item
 * of the section named by "sid". Given "detail_open_url" instead, only that page is shown, with the
 * wide viewport when "use_wide_viewport" is set.
 */
public class DetailActivity extends FeedActivity {
    FeedItem2 item;
    FeedSection feedSection;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_screen);
        webView = (WebView) findViewById(R.id.detailWeb);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("detail_open_url");
        // A bare URL hides the header; item and feedSection stay null, so the menus add nothing of
        // their own.
        if (url != null) {
            webView.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_wide_viewport", false));
            findViewById(R.id.detailHeader).setVisibility(View.GONE);
        } else {
            // A section that is already set is kept; otherwise the one shown for the "sid" extra
            // is looked up.
            if (currentSection == null) {
                currentSection = SectionActivity.findShownSection(getIntent().getStringExtra("sid"));
            }
            item = currentSection == null ? null : currentSection.getNewestItem();
            // With no section or no item the screen closes before anything is loaded.
            if (item == null) {
                finish();
                return;
            }
            // The source item's service picks the feed section whose entries the menus add; it may
            // be null, which skips them.
            feedSection = appManager.getFeedSection(item.getSourceItem().service);
            ((TextView) findViewById(R.id.detailTitle)).setText(item.getTitle());
            ((TextView) findViewById(R.id.detailByline)).setText(SectionActivity.byline(item));
            TextView text = (TextView) findViewById(R.id.detailText);
            // The size chosen in Settings (sp); its row shows the middle size until one is chosen.
            text.setTextSize(prefs.getInt("font_size", getResources().getIntArray(R.array.settings_font_sizes)[2]));
            setLinkedText(text, item.text == null ? "" : item.text.toString(), null);
            url = Items.urlFor(item);
            if (url != null) {
                appManager.getState().lastItem = InternedString.of(url);
            }
        }
        // Reached by both branches; an item without a web address shows its text over an empty
        // page.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** The item's entries (open on its service, save, more) before the common ones. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Guarded because feedSection is null for a bare URL, or for an item whose service has no
        // feed section.
        if (feedSection != null) {
            addMenuItems(menu, item, feedSection);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (feedSection != null) {
            updateMenuIcon(menu, item, feedSection);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
