/*
 * Shows one status item with its replies and lets the user reply to it. onCreate finds the section
 * and its newest item, then renders the text and existing replies. onResume decides whether
 * replying is possible, from an account linked to the item's service. A sent reply is added to the
 * list at once, its text is kept in replyPager, and the network call gets the pending view so a
 * failure can remove it and restore the text.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem2;
import flipboard.util.Strings;

/**
 * A status item with its replies, and a box to reply with the account linked to its service. The
 * item is the newest item of the section named by "sid". A reply shows at once and is taken away
 * again when it fails (ReplyFailureRunnable).
 */
public class SocialCardActivity extends FeedActivity implements View.OnClickListener {
    final flipboard.util.Log logger = flipboard.util.Log.get("activities");
    /**
     * Holds the last sent text so a failed reply can be put back into the input.
     */
    final SocialCardReplyPager replyPager = new SocialCardReplyPager(this);
    /** The account that replies: the one linked to the item's service (Account.username is the service). */
    flipboard.sync.Account socialAccount;
    /** True between onResume and onPause. */
    volatile boolean visible;
    FeedItem2 item;
    EditText input;
    /** The post view: the child tagged 0 of socialCardContent, holding replyContainer. */
    View postView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentSection may already be set by the base activity; only otherwise is it looked up
        // by the "sid" extra.
        if (currentSection == null) {
            currentSection = SectionActivity.findShownSection(getIntent().getStringExtra("sid"));
        }
        item = currentSection == null ? null : currentSection.getNewestItem();
        // Without a section or any item the screen ends before its layout is set.
        if (item == null) {
            finish();
            return;
        }
        setContentView(R.layout.social_card_screen);
        ((TextView) findViewById(R.id.socialCardTitle)).setText(item.getTitle());
        ((TextView) findViewById(R.id.socialCardByline)).setText(SectionActivity.byline(item));
        // A missing text shows as empty.
        setLinkedText((TextView) findViewById(R.id.socialCardText), item.text == null ? "" : item.text.toString(), null);
        postView = findViewById(R.id.socialCardReplies);
        postView.setTag(0);
        ViewGroup replies = (ViewGroup) postView.findViewById(R.id.replyContainer);
        if (item.replies != null) {
            for (FeedItem2 reply : item.replies) {
                // Each reply shows as "author: text".
                replies.addView(replyView(reply.author, reply.text));
            }
        }
        // The reply area stays hidden until there is at least one reply.
        postView.setVisibility(replies.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        input = (EditText) findViewById(R.id.replyInput);
        input.setOnClickListener(new SocialCardInputClickListener(this, input));
        findViewById(R.id.sendButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (item != null) {
            // Without a linked account there is no one to reply as, so the reply box is hidden.
            socialAccount = appManager.getSectionStore().getAccount(String.valueOf(item.service));
            findViewById(R.id.replyBox).setVisibility(socialAccount == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /** The text a twitter reply starts with: the author's name. */
    String getDefaultReplyText() {
        // The author's username is preferred over the display name: for example "@name " with a
        // trailing space, ready for the reply text.
        return "@" + (item.authorUsername != null ? item.authorUsername : item.author) + " ";
    }

    private View replyView(CharSequence author, CharSequence text) {
        TextView view = new TextView(this);
        // Four pixels above and below separate the reply lines.
        view.setPadding(0, 4, 0, 4);
        view.setText(Strings.format("%s: %s", author, text));
        return view;
    }

    /** The send button: the reply shows at once and goes to the service. */
    @Override
    public void onClick(View v) {
        String text = input.getText().toString();
        View pending = replyView(getString(R.string.social_card_you), text);
        ((ViewGroup) postView.findViewById(R.id.replyContainer)).addView(pending);
        postView.setVisibility(View.VISIBLE);
        // The text is stored before the input is cleared, so it can be restored.
        replyPager.send(text);
        input.setText("");
        appManager.getSectionSource().reply(appManager.getSectionStore(), currentSection, item, text, new SocialCardReplyCallback(this, pending));
    }
}
