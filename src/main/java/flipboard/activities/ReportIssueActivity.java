/*
 * A screenless activity that builds a mail intent from its own intent extras and the device's
 * build info. It hands the intent to a chooser and finishes.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

import flipboard.app.R;

/**
 * Starts a bug-report mail: the report extras and the device in the text, the screenshot file
 * (EXTRA_SCREENSHOT) attached. It has no screen of its own and finishes at once.
 */
public class ReportIssueActivity extends Activity {
    public static final String EXTRA_SCREENSHOT = "flipboard.extra.screenshot";
    /** The string extras FlipboardActivity.reportBug may add, in the order they go in the mail. */
    static final String[] EXTRAS = {"project_type", "flipmag_partner_id", "feed_id", "aml_url", "feed_data", "item_data"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The body is the report_body text, a "----" line, then one "key: value" line per field,
        // for example "feed_id: 42".
        StringBuilder text = new StringBuilder(getString(R.string.report_body));
        text.append("----\n");
        text.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        text.append("android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        // Extras that are absent are skipped, so the body lists only what the caller added, in the
        // order of EXTRAS.
        for (String key : EXTRAS) {
            String value = intent.getStringExtra(key);
            if (value != null) {
                text.append(key).append(": ").append(value).append('\n');
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses; here it holds the single address from
        // resources.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject, getString(R.string.app_name)));
        emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        File screenshot = (File) intent.getSerializableExtra(EXTRA_SCREENSHOT);
        // A missing or empty screenshot sends plain mail; File.length also returns 0 when the file
        // does not exist, so both cases take the else branch.
        if (screenshot != null && screenshot.length() > 0) {
            emailIntent.setType("image/jpeg");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
        } else {
            emailIntent.setType("message/rfc822");
        }
        // The user picks the mail app in the chooser; finishing right after leaves no empty screen
        // behind.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.report_chooser_title)));
        finish();
    }
}
