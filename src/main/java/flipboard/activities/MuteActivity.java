/*
 * Shows the user's mute settings from the section store in a list, with MuteAdapter both filling
 * the rows and handling taps. The adapter saves every time the activity pauses.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLLabelTextView;

public class MuteActivity extends FlipboardActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // store and muteSettings are set before the adapter is built from this activity.
        store = appManager.getSectionStore();
        muteSettings = store.getUserData().muteSettings;
        muteAdapter = new MuteAdapter(this);

        setContentView(R.layout.list_screen);

        ((FLLabelTextView)findViewById(R.id.title)).setText(getText(R.string.muted_title));

        final ListView list = (ListView) findViewById(R.id.list);
        // The empty view is added to empty_container and shown by the list whenever the adapter
        // has no rows.
        final View emptyView = View.inflate(this, R.layout.empty_list, null);
        final ViewGroup emptyParent = (ViewGroup) findViewById(R.id.empty_container);
        emptyParent.addView(emptyView);
        list.setEmptyView(emptyView);

        list.setAdapter(muteAdapter);
        list.setOnItemClickListener(muteAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, after the base class has paused, so edits are written before the
        // activity can be stopped.
        muteAdapter.save();
    }

    MuteAdapter muteAdapter;
    flipboard.model.MuteSettings muteSettings;
    flipboard.sync.SectionStore store;
}
