/*
 * Exercises the social card screen reached from a linked service section. socialCard adds the
 * section, links the account through the service login screen, opens the section, taps a row and
 * builds the card from the intent that tap started. The tests post a reply, watch a rejected reply
 * be taken back, and follow the clickable spans set on card text. Helpers such as open, row,
 * dialog, items, press, toast, serverItem and pageCount come statically from ItemActionTest and
 * SectionActivityTest.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import flipboard.Await;
import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.Link;
import flipboard.sync.AppState;
import flipboard.sync.Section;

import static flipboard.activities.ItemActionTest.*;
import static flipboard.activities.SectionActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialCardActivityTest {
    /** Opens the twitter section as the TOC does (its tile asks to link the account first) and taps a status. */
    static SocialCardActivity socialCard(int row) throws Exception {
        Section twitter = AppState.instance.getSectionStore().addSection(new Section("twitter", "Twitter", "twitter", null), true);
        // The intent is taken while the section is still unlinked, so it points at the service
        // login screen, as a tap on its tile would.
        Intent login = twitter.createIntent(RuntimeEnvironment.getApplication());
        twitter.startUpdate();
        // Linking needs a signed-in store, and a uid of "0" means nobody is signed in yet.
        Await.until("a user id", () -> !"0".equals(AppState.instance.getSectionStore().uid));
        ServiceLoginActivity l = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        ServiceLoginTest.login(l, "rayreader", "tweet1234");
        Await.until("twitter linked", l::isFinishing);
        SectionActivity s = open("twitter", "Twitter", "twitter").get();
        // Taps the given row on the section's first page; the started intent is then replayed into
        // a real SocialCardActivity.
        row(s, 0, row).performClick();
        return Robolectric.buildActivity(SocialCardActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    static ViewGroup replies(SocialCardActivity c) {
        return (ViewGroup) c.findViewById(R.id.replyContainer);
    }

    @Test
    public void replyIsPostedAndShows() throws Exception {
        SocialCardActivity c = socialCard(0);
        assertEquals("Morning run done, ten kilometres in the rain", ((TextView) c.findViewById(R.id.socialCardTitle)).getText().toString());
        assertEquals(View.VISIBLE, c.findViewById(R.id.replyBox).getVisibility());
        View send = c.findViewById(R.id.sendButton);
        TextView counter = (TextView) c.findViewById(R.id.charsRemaining);
        // A real touch, not performClick, triggers the first-tap setup that fills in the mention.
        TocTest.tap(c.input);
        assertEquals("a first tap sets up the reply", "@rayreader ", c.input.getText().toString());
        // The counter implies a 140-character limit: the 11-character mention leaves 129.
        assertEquals("129", counter.getText().toString());
        assertTrue(send.isEnabled());
        // 11 + 130 = 141 characters gives -1, and send is disabled. It is disabled for empty text
        // as well.
        c.input.setText("@rayreader " + "x".repeat(130));
        assertEquals("-1", counter.getText().toString());
        assertFalse(send.isEnabled());
        c.input.setText("");
        assertFalse(send.isEnabled());
        c.input.setText("@rayreader well run");
        // The child count is taken before sending, so index shown is the new reply's row.
        int shown = replies(c).getChildCount();
        send.performClick();
        // The reply row appears immediately, before the backend has answered.
        assertEquals("You: @rayreader well run", ((TextView) replies(c).getChildAt(shown)).getText().toString());
        Await.until("the reply on the backend", () -> serverItem("twitter", c.item.id.toString()).contains("@rayreader well run"));
        Await.settle();
        // After the backend confirms, the count is still shown + 1, so confirmation does not add a
        // second row.
        assertEquals(shown + 1, replies(c).getChildCount());
    }

    @Test
    public void aRejectedReplyIsTakenBackAndExplained() throws Exception {
        SocialCardActivity c = socialCard(1);
        c.input.performClick();
        // Whitespace-only text is accepted locally, and a row is added, but the backend rejects
        // it.
        c.input.setText("   ");
        int shown = replies(c).getChildCount();
        c.findViewById(R.id.sendButton).performClick();
        assertEquals(shown + 1, replies(c).getChildCount());
        Await.until("the failure dialog", () -> dialog() != null && "Reply failed".equals(shadowOf(dialog()).getTitle().toString()));
        // On failure the added row is removed and the text stays in the input.
        assertEquals(shown, replies(c).getChildCount());
        assertEquals("   ", c.input.getText().toString());
    }

    @Test
    public void linksInTextOpenWhatTheyName() throws Exception {
        SocialCardActivity c = socialCard(2);
        TextView text = (TextView) c.findViewById(R.id.socialCardText);
        Link link = new Link();
        link.type = "textLink";
        link.text = link.author = InternedString.of("Seen");
        link.service = InternedString.of("twitter");
        link.sectionId = "tech";
        // One Link marks "Seen". The URL, the @-mention and the hashtag are found in the text
        // itself, giving four spans in all.
        c.setLinkedText(text, "Seen at http://example.com/a by @miachen #rain", Arrays.asList(link));
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(4, spans.length);
        // Registers a handler for the URL so the view intent resolves instead of failing.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")));
        spans[0].onClick(text);
        assertEquals("http://example.com/a", shadowOf(c).getNextStartedActivity().getDataString());
        // The hashtag span opens a search section named "search/" plus the tag. The search's first
        // result must open an item screen that does not finish straight away.
        spans[2].onClick(text);
        Intent search = shadowOf(c).getNextStartedActivity();
        assertEquals("search/rain", search.getStringExtra("sid"));
        SectionActivity s = Robolectric.buildActivity(SectionActivity.class, search).setup().get();
        Await.until("the items found", () -> pageCount(s) > 0);
        row(s, 0, 0).performClick();
        Intent item = shadowOf(s).getNextStartedActivity();
        assertFalse(Robolectric.buildActivity((Class<FeedActivity>) Class.forName(item.getComponent().getClassName()), item).setup().get().isFinishing());
        spans[3].onClick(text);
        // The Link carries a sectionId, so its menu adds "Open section" ahead of the author
        // actions that the mention span offers alone.
        assertEquals("[Open section, Follow on Twitter, More by this author]", items());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("tech", shadowOf(c).getNextStartedActivity().getStringExtra("sid"));
        spans[1].onClick(text);
        assertEquals("[Follow on Twitter, More by this author]", items());
        shadowOf(dialog()).clickOnItem(0);
        // Confirms the follow and expects a toast naming the followed author.
        press(AlertDialog.BUTTON_POSITIVE);
        toast("You now follow miachen");
    }
}
