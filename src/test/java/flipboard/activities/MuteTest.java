/*
 * Tests for the muted-authors screen: it lists muted accounts per service, toggles them when
 * tapped and applies the change when paused. The first test signs up, mutes two Twitter authors
 * through applyState, then checks both the local user data and the server state; the second opens
 * the screen with nothing muted.
 */
package flipboard.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import flipboard.Await;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.AccountState;
import flipboard.sync.AppState;
import flipboard.sync.SectionStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {
    @Test
    public void listsMutedAuthorsAndUnmutesOne() throws Exception {
        LoginTest.signUp();
        SectionStore store = AppState.instance.getSectionStore();
        AccountState twitter = new AccountState();
        twitter.service = InternedString.of("twitter");
        // After these two calls the list holds rayreader first and newsbot second, as the rows
        // below show.
        store.applyState(twitter, InternedString.of("rayreader"));
        store.applyState(twitter, InternedString.of("newsbot"));
        ActivityController<MuteActivity> c = Robolectric.buildActivity(MuteActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.list);
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("rayreader on Twitter", ((TextView) row.findViewById(R.id.settingsRowTitle)).getText().toString());
        // Each tap toggles a row's checkbox: row 0 goes off, row 1 goes off and then on again, so
        // only rayreader ends up unmuted.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1);
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.settingsRowCheckbox)).isChecked());
        // Pausing writes the choice into the user data and sends it to the server.
        c.pause();
        List<InternedString> muted = store.getUserData().muteSettings.find(twitter.service, false).muted;
        assertEquals(List.of(InternedString.of("newsbot")), muted);
        // The server state must still name newsbot and no longer name rayreader.
        Await.until("unmute sent", () -> {
            String s = LoginTest.serverState(store.uid);
            return s.contains("newsbot") && !s.contains("rayreader");
        });
    }

    @Test
    public void emptyListShowsEmptyView() {
        // Without a sign-up no author is muted, so the adapter is empty and the empty view shows
        // the muted_empty string.
        MuteActivity a = Robolectric.buildActivity(MuteActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(a.getString(R.string.muted_empty), ((TextView) list.getEmptyView()).getText().toString());
    }
}
