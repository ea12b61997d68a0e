/*
 * Reads the reference extras into fields and shows the referenced author, title and link above the
 * text field. The post button either replies to the referenced item through the section source or
 * hands the text to a send intent. The reply's result comes back through ResultCallback; success
 * shows a message and posts this screen as a Runnable that finishes it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.json.EventParams;
import flipboard.json.InternedString;
import flipboard.model.FeedItem2;
import flipboard.sync.ResultCallback;
import flipboard.util.Strings;

/**
 * Writes about an item: the "flipboard.extra.reference" extras name it (id, title, author, link,
 * service), and the text is posted to the item on its service. Without a reference the title is a
 * message of its own, handed to another app to send.
 */
public class ComposeActivity extends FlipboardActivity implements View.OnClickListener, ResultCallback, Runnable {
    String reference;
    String title;
    String author;
    String link;
    String service;
    EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_screen);
        Intent intent = getIntent();
        reference = intent.getStringExtra("flipboard.extra.reference");
        title = intent.getStringExtra("flipboard.extra.reference.title");
        author = intent.getStringExtra("flipboard.extra.reference.author");
        link = intent.getStringExtra("flipboard.extra.reference.link");
        service = intent.getStringExtra("flipboard.extra.reference.service");
        text = (EditText) findViewById(R.id.composeText);
        TextView referenceView = (TextView) findViewById(R.id.composeReference);
        // Only non-null parts are shown, in the order author, title, link; e.g. an author and a
        // link without a title give two lines.
        List parts = new ArrayList();
        if (reference != null) {
            for (String part : new String[] {author, title, link}) {
                if (part != null) {
                    parts.add(part);
                }
            }
        } else if (title != null) {
            // With no reference the title becomes the editable message, and parts stays empty so
            // the reference view is hidden.
            text.setText(title);
        }
        referenceView.setText(Strings.join("\n", parts));
        referenceView.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.composePost).setOnClickListener(this);
    }

    /** The post button. */
    @Override
    public void onClick(View v) {
        String message = text.getText().toString();
        if (reference == null) {
            // Without a reference any app that accepts plain text sends it, and this screen stays
            // open.
            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message));
            return;
        }
        // A bare item carrying just the id and the service is enough to name the reply's target.
        FeedItem2 item = new FeedItem2();
        item.id = InternedString.of(reference);
        item.service = InternedString.of(service);
        appManager.getSectionSource().reply(appManager.getSectionStore(), null, item, message, this);
    }

    @Override
    public void onSuccess(EventParams result) {
        MessageHelper.showMessage(this, getString(R.string.compose_posted));
        // Finishing is posted as this Runnable rather than done here, so run() closes the screen
        // after the message is shown.
        appManager.post(this);
    }

    @Override
    public void onFailure(String message) {
        // The screen stays open with the text intact, so the user can post again.
        MessageHelper.showMessage(this, Strings.format(getString(R.string.compose_failed), message));
    }

    /** Closes the screen once the post went through. */
    @Override
    public void run() {
        finish();
    }
}
