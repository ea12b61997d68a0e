/*
 * Checks how the app's config files reach AppState. The shared instance starts from the copies
 * shipped with the app: a 30-minute lock timeout, a plain Twitter section, no popular searches and
 * one news row in the drawer. onFirstLaunch then fetches newer copies from the backend, and they
 * replace those values. A second test plants a truncated config.json in the files dir and expects
 * a new AppState to delete it and fall back to the shipped config. newsRows and drawerImage read
 * the content drawer so the waits can tell when the newer files have arrived.
 */
package flipboard.sync;

import flipboard.Await;
import flipboard.model.CategoryItem;
import flipboard.model.FeedSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest {
    /** The number of sections the drawer shows in the guide's "news" category. */
    static int newsRows(AppState app) {
        // Only a CategoryItem whose categoryId is "news" counts. When none is published yet the
        // result is 0, so the wait below keeps polling until the guide shows up.
        for (Object o : app.contentDrawer.published) {
            if (o instanceof CategoryItem && "news".equals(((CategoryItem) o).categoryId)) {
                return ((CategoryItem) o).children.size();
            }
        }
        return 0;
    }

    /** The image of the drawer's twitter row (only the server's services.json gives one). */
    static String drawerImage(AppState app) {
        for (Object o : app.contentDrawer.servicesSection.children) {
            // String.valueOf compares the id by its text whatever its type, and a null id becomes
            // "null" instead of throwing.
            if ("twitter".equals(String.valueOf(((FeedSection) o).id))) {
                return ((FeedSection) o).imageUrl;
            }
        }
        return null;
    }

    @Test
    public void shippedFilesAreAppliedThenRefreshedFromTheBackend() throws Exception {
        AppState app = AppState.instance;
        // 30 * 60 * 1000 = 1,800,000 ms is the shipped value; after the refresh it must be 15 * 60
        // * 1000 = 900,000 ms.
        assertEquals(30 * 60 * 1000L, app.getSettings().lockTimeout);
        assertEquals("Twitter", app.getFeedSection("twitter").getDisplayName());
        assertTrue(app.popularSearches.isEmpty());
        Await.until("guide in the drawer", () -> newsRows(app) == 1);

        app.onFirstLaunch();
        // Every file's effect is waited for at once, so the asserts below run only after all of
        // them have been applied.
        Await.until("newer files", () -> app.popularSearches.contains("comet") && newsRows(app) > 1
                && app.getSettings().helpUrl != null && app.getFeedSection("twitter").imageUrl != null
                && drawerImage(app) != null);
        assertEquals(15 * 60 * 1000L, app.getSettings().lockTimeout);
        assertTrue(app.getSettings().helpUrl.toString().endsWith("/help"));
    }

    @Test
    public void aBadDownloadedCopyGivesWayToTheShippedOne() throws Exception {
        File saved = new File(AppState.instance.getAppContext().getFilesDir(), "config.json");
        FileOutputStream out = new FileOutputStream(saved);
        // The object is cut off after its first key, so the saved copy cannot be parsed.
        out.write("{\"lockTimeout\": ".getBytes("UTF-8"));
        out.close();
        // Building a fresh AppState rereads the files dir; the bad copy must be removed and the
        // config still reported as loaded.
        AppState app = new AppState(RuntimeEnvironment.getApplication());
        assertFalse(saved.exists());
        assertTrue(app.isConfigLoaded());
        assertNotNull(app.loadFirstRunConfig().categories);
    }
}
