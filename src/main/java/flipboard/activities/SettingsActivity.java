/*
 * Builds and runs the settings screen. onCreate loads the choice arrays from resources, groups the
 * rows into sections and binds them to a list. A tap passes to the row, which opens a managed
 * dialog built in onCreateDialog. The dialog listeners write the preferences and can raise the
 * serverUrlChanged and localeChanged flags. Those flags are acted on only when the screen
 * finishes, in onPause through applyChanges, so a locale or server change takes effect once on
 * leaving settings.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLLabelTextView;
import flipboard.model.FeedSection;
import flipboard.sync.Account;
import flipboard.sync.SectionStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings list: sections of rows (SettingsSection, SettingsItem), each row opening its dialog
 * or screen. The dialogs write the preferences and refresh the rows.
 */
public class SettingsActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /** The backend's base URL when "server_baseurl" is unset. */
    public static String defaultServerUrl = "https://flap.example.com";
    /** The magazine proxy that FlipmagProxyListener and FlipmagProxyResetListener fall back to. */
    static final String defaultProxyUrl = "http://proxy.dev.example/magazine/magazine.html";

    /**
     * Dialog ids shared by the DialogPreference rows and onCreateDialog; the other dialogs use
     * literal ids there.
     */
    static final int DIALOG_FLIP_ORIENTATION = 1;
    static final int DIALOG_FONT_SIZE = 4;
    static final int DIALOG_VOLUME_FLIP_DELAY = 10;
    static final int DIALOG_PROXY = 11;

    /**
     * The same preferences the base activity holds in prefs, which every dialog listener writes
     * to.
     */
    SharedPreferences preferences;
    SettingsAdapter adapter;
    ArrayList sections = new ArrayList();
    /**
     * Choice lists from resources; a dialog row's position in one of these arrays is what its
     * listener acts on.
     */
    String[] analyticsTrackers;
    String[] readingModes;
    String[] textOverrideModes;
    String[] flipOrientations;
    String[] locales;
    int[] fontSizes;
    int[] volumeFlipDelays;
    /**
     * Raised by the dialogs and cleared in applyChanges, which acts on each at most once per
     * raise.
     */
    boolean serverUrlChanged;
    boolean localeChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = prefs;
        Resources res = getResources();
        analyticsTrackers = res.getStringArray(R.array.settings_analytics_trackers);
        readingModes = res.getStringArray(R.array.settings_reading_modes);
        textOverrideModes = res.getStringArray(R.array.settings_text_override_modes);
        flipOrientations = res.getStringArray(R.array.settings_flip_orientations);
        locales = res.getStringArray(R.array.settings_locales);
        fontSizes = res.getIntArray(R.array.settings_font_sizes);
        volumeFlipDelays = res.getIntArray(R.array.settings_volume_flip_delays);

        setContentView(R.layout.list_screen);
        ((FLLabelTextView) findViewById(R.id.title)).setText(getText(R.string.settings));
        // Sections must be filled before the adapter is made from this activity.
        buildSections();
        adapter = new SettingsAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    private void buildSections() {
        SettingsSection reading = new SettingsSection(this, getString(R.string.settings_section_reading));
        reading.items.add(new ReadingModePreference(this, null));
        reading.items.add(new TextOverridePreference(this, null));
        reading.items.add(new DialogPreference(this, DIALOG_FONT_SIZE));
        reading.items.add(new ApplicationModePreference(this, null));
        reading.items.add(new DialogPreference(this, DIALOG_FLIP_ORIENTATION));
        reading.items.add(new DialogPreference(this, DIALOG_VOLUME_FLIP_DELAY));
        reading.items.add(new SettingsItem(this, getString(R.string.settings_fullscreen), "fullscreen", false));
        sections.add(reading);

        SettingsSection account = new SettingsSection(this, getString(R.string.settings_section_account));
        account.items.add(new MutePreference(this, getString(R.string.muted_title)));
        account.items.add(new ReadLaterPreference(this, getString(R.string.read_later_title)));
        account.items.add(new SwitchContentGuidePreference(this, getString(R.string.settings_switch_content_guide)));
        account.items.add(new WidgetConfigPreference(this, getString(R.string.settings_widget_config)));
        sections.add(account);

        // One share row per service the user has an account on, the app's own account first.
        SectionStore store = appManager.getSectionStore();
        // The order of rows within a section is the order they are added here.
        SettingsSection share = new SettingsSection(this, getString(R.string.settings_section_share));
        if (store.isSignedIn()) {
            share.items.add(new FlipboardShareItem(this, getString(R.string.app_name), store.getAccount("flipboard")));
        }
        for (Object o : appManager.services.values()) {
            FeedSection service = (FeedSection) o;
            String serviceId = String.valueOf(service.serviceId);
            Account source = store.getAccount(serviceId);
            // The app's own account is skipped in the loop because it was already added first,
            // only when signed in.
            if (source != null && !"flipboard".equals(serviceId)) {
                ArticleShareItem item = new ArticleShareItem(this, service.getDisplayName(), service, source);
                item.imageUrl = service.imageUrl;
                share.items.add(item);
            }
        }
        // The share section is shown only with more than one row. For example, signed in with one
        // linked service gives two rows and is shown; the app's own account alone, or one service
        // while signed out, gives one row and is hidden.
        if (share.items.size() > 1) {
            sections.add(share);
        }

        SettingsSection advanced = new SettingsSection(this, getString(R.string.settings_section_advanced));
        advanced.items.add(new ServerUrlPreference(this, null));
        advanced.items.add(new DialogPreference(this, DIALOG_PROXY));
        advanced.items.add(new SettingsItem(this, getString(R.string.settings_use_proxy), "use_flipmag_proxy", false));
        advanced.items.add(new AnalyticsPreference(this, null));
        advanced.items.add(new LocalePreference(this, null));
        advanced.items.add(new LocationOverridePreference(this, null));
        advanced.items.add(new OpenLastUrlPreference(this, getString(R.string.settings_open_last_url)));
        advanced.items.add(new CrashTestPreference(this, getString(R.string.settings_crash_test)));
        sections.add(advanced);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAt can give null for a position without a row, and header rows ignore taps.
        SettingsItem item = adapter.getItemAt(position);
        if (item != null && !item.isHeader) {
            item.onItemClick();
        }
    }

    /** The position in readingModes stored by ReadingModeListener. */
    int getReadingMode() {
        // Defaults to 0, the first reading mode, when nothing is stored yet.
        return preferences.getInt("reading_mode", 0);
    }

    /** Opens the compose screen to post about the app on the given service. */
    static void shareFromSettings(SettingsActivity activity, String displayName, String serviceId, Account source) {
        Intent intent = new Intent(activity, ComposeActivity.class);
        // The title is the share message template filled with the service's display name.
        intent.putExtra("flipboard.extra.reference.title", activity.getString(R.string.settings_share_message, displayName));
        intent.putExtra("flipboard.extra.reference.service", serviceId);
        activity.startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: the platform calls this once per id and reuses the dialog, so prefilled
        // texts reflect the preferences at first opening.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_FLIP_ORIENTATION:
                builder.setItems(flipOrientations, new FlipOrientationListener(this));
                break;
            case 2:
                builder.setItems(new String[] {getString(R.string.applicationModeDefault), getString(R.string.applicationModeAlternate)},
                    new ApplicationModeListener(this));
                break;
            case 3: {
                EditText input = new EditText(this);
                // Prefilled with the stored server URL, or the default when the key is unset.
                input.setText(preferences.getString("server_baseurl", defaultServerUrl));
                builder.setTitle(R.string.settings_server_url).setView(input)
                    .setPositiveButton(R.string.settings_save, new ServerUrlListener(this, input))
                    .setNeutralButton(R.string.settings_reset, new ServerUrlResetListener(this, input))
                    .setNegativeButton(R.string.cancel, null);
                break;
            }
            case DIALOG_FONT_SIZE: {
                // The integer sizes become their decimal strings as list labels, in the same
                // order.
                String[] sizes = new String[fontSizes.length];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = String.valueOf(fontSizes[i]);
                }
                builder.setItems(sizes, new FontSizeListener(this));
                break;
            }
            case 5:
                builder.setItems(readingModes, new ReadingModeListener(this));
                break;
            case 6:
                builder.setItems(textOverrideModes, new TextOverrideModeListener(this));
                break;
            case 7:
                builder.setItems(analyticsTrackers, new AnalyticsTrackerListener(this));
                break;
            case 8:
                builder.setItems(locales, new LocaleOverrideListener(this, locales));
                break;
            case 9:
                builder.setItems(R.array.settings_locations, new LocationOverrideListener(this));
                break;
            case DIALOG_VOLUME_FLIP_DELAY: {
                String[] delays = new String[volumeFlipDelays.length];
                for (int i = 0; i < delays.length; i++) {
                    // Each delay is labelled in milliseconds; for example 250 becomes "250 ms".
                    delays[i] = volumeFlipDelays[i] + " ms";
                }
                builder.setItems(delays, new VolumeFlipDelayListener(this));
                break;
            }
            case DIALOG_PROXY: {
                EditText input = new EditText(this);
                // Prefilled with the stored proxy, or defaultProxyUrl when the key is unset.
                input.setText(preferences.getString("flipmag_proxy_server", defaultProxyUrl));
                builder.setView(input)
                    .setPositiveButton(R.string.settings_save, new FlipmagProxyListener(this, input))
                    .setNeutralButton(R.string.settings_reset, new FlipmagProxyResetListener(this, input))
                    .setNegativeButton(R.string.cancel, null);
                break;
            }
            default:
                // Unknown ids are left to the base activity.
                return super.onCreateDialog(id);
        }
        return builder.create();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing for another screen, such as a dialog's follow-up activity, applies nothing; only
        // leaving settings does.
        if (isFinishing()) {
            applyChanges();
        }
    }

    /** Acts on the flags the server URL and locale dialogs set. */
    private void applyChanges() {
        if (localeChanged) {
            // Cleared before acting so a later pause does not apply it again.
            localeChanged = false;
            String override = preferences.getString("locale_override", null);
            Locale locale = Resources.getSystem().getConfiguration().locale;
            if (override != null) {
                // The override is language and optional country joined by "_": "pt_BR" gives
                // Locale("pt","BR"), "de" gives Locale("de"); any further parts are ignored.
                // Without an override the system locale is restored.
                String[] parts = override.split("_");
                locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            }
            Locale.setDefault(locale);
            Resources res = getApplicationContext().getResources();
            // The application's resources get a copy of their configuration with the new locale,
            // so later screens load strings in it.
            Configuration config = new Configuration(res.getConfiguration());
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        if (serverUrlChanged) {
            serverUrlChanged = false;
            // The app manager reacts to the new server URL once, after the screen is left.
            appManager.onServerUrlChanged();
        }
    }
}
