/*
 * Read-later list screen whose ReadLaterAdapter fills the rows and handles taps. A result for
 * request 1 with RESULT_OK adds the pending item to the store and refreshes the list; it finishes
 * with OK when the screen was opened with finishOnSuccessfulLogin. A result for request 2 only
 * refreshes.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLLabelTextView;
import flipboard.sync.SectionStore;

public class ReadLaterActivity extends FlipboardActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = appManager.getSectionStore();
        // Defaults to false, so the screen stays open after a successful result unless the caller
        // asks otherwise.
        finishOnLogin = getIntent().getBooleanExtra("finishOnSuccessfulLogin", false);
        setContentView(R.layout.list_screen);

        ((FLLabelTextView)findViewById(R.id.title)).setText(getText(R.string.read_later_title));

        final ListView list = (ListView) findViewById(R.id.list);
        readLaterAdapter = new ReadLaterAdapter(this);
        list.setAdapter(readLaterAdapter);
        list.setOnItemClickListener(readLaterAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This override does not call super, so the base class's result callbacks and its handling
        // of result 57 do not run here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK ) {
            // With no pending item, a successful result changes nothing; the id is cleared after
            // adding so a repeated result cannot add it twice.
            if (!(pendingItemId == null)) {
                store.addItem(pendingItemId);
                pendingItemId = null;
                readLaterAdapter.notifyDataSetChanged();
                if (finishOnLogin) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 2) {
            readLaterAdapter.notifyDataSetChanged();
        }
    }

    ReadLaterAdapter readLaterAdapter;
    boolean finishOnLogin;
    String pendingItemId;
    SectionStore store;
}
