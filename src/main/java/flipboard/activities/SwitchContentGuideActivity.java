/*
 * Lets the user pick the content guide edition from a list. The edition ids come from one resource
 * array and the labels from a parallel one, so a row's position picks the id. A pick replaces the
 * app manager's current edition, stores it, reloads the guide and closes the screen.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.sync.AppState;

/**
 * Picks the content guide edition (AppState.currentEdition, kept in pref "content_guide_edition")
 * and reloads the guide.
 */
public class SwitchContentGuideActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editions = getResources().getStringArray(R.array.content_guide_editions);
        ListView list = showChoices(R.string.switch_content_guide_title, R.array.content_guide_edition_labels, this);
        // The current edition is taken from memory, else from the preference, else the first
        // edition.
        String current = appManager.currentEdition != null ? appManager.currentEdition.editionId : prefs.getString("content_guide_edition", editions[0]);
        for (int i = 0; i < editions.length; i++) {
            // The matching row is marked checked; with no match nothing is checked.
            if (editions[i].equals(current)) {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppState.Edition edition = new AppState.Edition();
        edition.editionId = editions[position];
        // The language is the part before "_": "en_US" gives "en", and an id without "_" is used
        // whole.
        edition.language = editions[position].split("_")[0];
        appManager.currentEdition = edition;
        // Committed before the reload so the stored choice is written first.
        prefs.edit().putString("content_guide_edition", edition.editionId).commit();
        // Reloads the guide for the new edition before the screen closes.
        appManager.contentDrawer.run();
        finish();
        applyBackTransition();
    }

    /**
     * Edition ids, parallel to the label rows; set in onCreate.
     */
    String[] editions;
}
