/*
 * First-launch category picker. It shows categories from a loaded first-run config in a
 * FirstRunView, keeps the user's picks in the selected set, and on doneSelecting turns them into
 * sections and starts one sync job for them. It runs only while the "do_first_launch" preference
 * is true, and finishes for good when a launched activity returns result 57. The selected set
 * survives configuration changes through onRetainNonConfigurationInstance, and the flip position
 * survives through the saved instance state. Section creation waits for the app config, either
 * through runWhenConfigLoaded or through a timer that checks every 500 ms.
 */
package flipboard.activities;

import flipboard.app.R;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirstRunActivity extends FlipboardActivity {
    public static int count;
    /**
     * Category objects the user has picked; it starts with the config's default-selected
     * categories.
     */
    Set selected;
    /**
     * Building dialog shown at most once by showPendingDialog, which then clears it.
     */
    flipboard.gui.BuildingDialog dialog;
    flipboard.model.CategoryGroup config;
    private flipboard.gui.firstrun.FirstRunView flipper;
    /**
     * Navigation analytics event created on resume and sent with its elapsed time on pause.
     */
    private flipboard.io.Analytics navEvent;
    /**
     * Observer attached to each section made from a pick; doneSelecting creates it before the
     * section-creation task is queued.
     */
    SectionLoadObserver tracker;

    static {
        FirstRunActivity.count = 0;
    }

    public FirstRunActivity() {
        super();
    }

    /**
     * Turns each selected category, in config order, into a "twitter" section with a localized
     * title. The extra sections are registered through saveCategories right after the second pick,
     * or after the loop when there are fewer than two picks. Extra categories that are not already
     * present are then added, and one sync job loads the default section followed by every
     * collected section, which also become the cover sections.
     */
    static void createSections(FirstRunActivity activity) {
        flipboard.sync.SectionStore sectionStore = activity.appManager.getSectionStore();
        flipboard.io.Analytics.track("CategorySelector Done", "numSelections", Integer.valueOf(activity.selected.size()));
        List sections = new ArrayList();
        int selectedCount = 0;
        int extrasAdded = 0;
        for(flipboard.model.Category category : (List<flipboard.model.Category>) activity.config.categories) {
            if(activity.isSelected(category)) {
                flipboard.sync.Section section = sectionStore.addSection(new flipboard.sync.Section("" + category.id, activity.localizeCategory(category.title), "twitter", category.icon), true);
                section.addObserver(activity.tracker);
                sections.add(section);
                selectedCount++;
                // For example, with picks A, B and C, saveCategories runs after B is added and
                // before C.
                if(selectedCount == 2) {
                    activity.saveCategories(sectionStore, activity.config.extraSections);
                    extrasAdded = 1;
                }
            }
        }

        // With zero or one pick, the extras are registered once the loop has finished.
        if(extrasAdded == 0) {
            activity.saveCategories(sectionStore, activity.config.extraSections);
        }

        for(flipboard.model.Category category : (List<flipboard.model.Category>) activity.config.extraSections) {
            if(!activity.appManager.hasSection(category.id)) {
                flipboard.sync.Section section = sectionStore.addSection(new flipboard.sync.Section("" + category.id, category.title, "twitter", category.icon), false);
                // Skips an extra that is already in the list, so the job does not add the same
                // section twice.
                if(!sections.contains(section)) {
                    sections.add(section);
                }
            }
        }

        flipboard.sync.FeedUpdateTask job = activity.appManager.getSectionSource().createSyncJob(sectionStore);
        job.addSection(sectionStore.getDefaultSection(), null);
        for(flipboard.sync.Section section : (List<flipboard.sync.Section>) sections) {
            job.addSection(section, null);
        }

        job.setCoverSections(sections);
        job.start();
        sectionStore.saveState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any launch after first-run setup has completed closes straight away.
        if(!this.prefs.getBoolean("do_first_launch", false)) {
            this.finish();
            return;
        }

        try {
            this.config = flipboard.sync.AppState.instance.loadFirstRunConfig();
        }
        catch(IOException e) {
            flipboard.util.Log.root.error("Exception loading first launch config, can\'t create a new flipboard now");
            this.finish();
            return;
        }

        // A selection retained across a configuration change wins over the config's defaults.
        Set retained = ((Set) this.getLastNonConfigurationInstance());
        if(retained != null) {
            this.selected = retained;
        }
        else {
            this.selected = new HashSet();
            for(flipboard.model.Category category : (List<flipboard.model.Category>) this.config.categories) {
                if(category.defaultSelected) {
                    this.selected.add(category);
                }
            }
        }

        this.flipper = new flipboard.gui.firstrun.FirstRunView(this);
        this.setTransition(this.flipper);
        this.flipper.populateCategories(this.config);
        if(savedInstanceState != null) {
            this.flipper.onPageFlipped(savedInstanceState.getInt("flip_position"));
        }

        this.setContentView(this.flipper);
        // The done buttons are enabled only while at least one category is selected.
        this.flipper.setButtonsEnabled(this.selected.size() > 0);
        appManager.markFirstRunStarted();
    }

    @Override
    protected void onResume() {
        this.navEvent = new flipboard.io.Analytics("navigation");
        this.navEvent.put("type", "firstRun");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(this.navEvent != null) {
            // The duration is measured from the event's start time, set when onResume created it.
            this.navEvent.duration = System.currentTimeMillis() - this.navEvent.startTime;
            this.navEvent.send();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("flip_position", this.flipper.getFlipPosition());
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return this.selected;
    }

    final void showPendingDialog() {
        if(this.dialog != null) {
            // The finally block clears the dialog even if showing it throws, so a later call logs
            // a warning instead of showing it again.
            try {
                this.showDialogSafely(this.dialog);
            }
            finally {
                this.dialog = null;
            }

            return;
        }

        flipboard.util.Log.root.warn("Building dialog has already been dismissed!");
    }

    /**
     * Vibrates, creates the section tracker and posts the preparation task. When offline, it
     * warns, queues section creation for when the config loads, and shows the building dialog at
     * once.
     */
    public void doneSelecting(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        this.tracker = new SectionLoadObserver(this);
        appManager.post(new FirstRunPrepareTask(this));
        if(!flipboard.io.NetworkState.instance.isConnected()) {
            flipboard.gui.MessageHelper.showToast(this, this.getString(R.string.first_run_no_network));
            // The picks are kept as sections, which load once the network is back.
            appManager.runWhenConfigLoaded(new CreateSectionsTask(this));
            this.showPendingDialog();
        }
        else {
            assert this.selected.size() > 0;

            // An empty selection only shows the dialog; the assert above checks this only when
            // assertions are enabled.
            if(this.selected.size() <= 0) {
                this.showPendingDialog();
            }
            else {
                CreateSectionsTask task = new CreateSectionsTask(this);
                if(!appManager.isConfigLoaded()) {
                    flipboard.util.Log.root.info("No config settings: waiting until they come in before doing first run", new Object[0]);
                    // Schedules WaitForConfigTask, holding the creation task, to run after 500 ms
                    // and then every 500 ms.
                    appManager.timer.schedule(new WaitForConfigTask(this, task), 500L, 500L);
                }
                else {
                    appManager.runWhenConfigLoaded(task);
                }
            }
        }
    }

    /**
     * For each category the app manager already has, adds a placeholder section built from the
     * category's id and title, without the flag passed as true for selected categories.
     */
    private void saveCategories(flipboard.sync.SectionStore sectionStore, List categories) {
        for(flipboard.model.Category category : (List<flipboard.model.Category>) categories) {
            if(appManager.hasSection(category.id)) {
                flipboard.sync.Section section = new flipboard.sync.Section(category.id, category.title, category.id, null);
                section.markAsPlaceHolder();
                sectionStore.addSection(section, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 57 (signed in) from a launched activity ends the first run for good.
        if(resultCode == 57) {
            this.prefs.edit().putBoolean("do_first_launch", false).commit();
            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Id 1 is the About entry added in onCreateOptionsMenu; the view is told the user
        // interacted before About opens.
        if(item.getItemId() == 1) {
            this.flipper.markUserInteracted();
            this.startActivity(new Intent(this, AboutActivity.class));
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.about).setIcon(R.drawable.ic_about);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }

    public final boolean isSelected(flipboard.model.Category category) {
        return this.selected.contains(category);
    }

    /**
     * Returns true when the category was added and false when it was removed, then updates the
     * buttons for the new selection size.
     */
    public final boolean toggleSelection(flipboard.model.Category category) {
        boolean added = true;
        if(this.selected.remove(category)) {
            added = false;
        }
        else {
            this.selected.add(category);
        }

        this.flipper.setButtonsEnabled(this.selected.size() > 0);
        return added;
    }

    /**
     * Looks up a string resource named from the title, so "Tech News" becomes
     * "category_title_tech_news"; the original title is returned when the title is null or no such
     * resource exists.
     */
    public final String localizeCategory(String title) {
        if(title != null) {
            String key = "category_title_" + title.toLowerCase().replace(" ", "_");
            int identifier = this.getResources().getIdentifier(key, "string", this.getPackageName());
            // An identifier of 0 means no resource has that name; if a lookup still fails, the
            // catch keeps the original title.
            if(identifier != 0) {
                try {
                    title = this.getResources().getString(identifier);
                }
                catch(Resources.NotFoundException e) {
                }
            }
        }

        return title;
    }
}
