/*
 * Inflates the about screen layout after the base activity's own setup; nothing else happens here.
 */
package flipboard.activities;

import android.os.Bundle;

import flipboard.app.R;

/**
 * About the app, from the first run's menu.
 */
public class AboutActivity extends FlipboardActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
    }
}
