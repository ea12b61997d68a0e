/*
 * Base activity for feed screens. It turns long presses, menu taps and links on feed items into
 * dialogs, share, save and follow flows, and launches of the detail, social card and compose
 * screens. The section named by the "sid" intent extra becomes currentSection, which most flows
 * read. markAsRead collects read items in pendingMarks and sends them as one batch, guarded by the
 * markingAsRead flag, when a detail opens or the window detaches. Sharing and saving first check
 * the network and whether the item's service has an account, and ask the user to log in if not;
 * onActivityResult finishes a post held in pendingItem once request 1 returns RESULT_OK.
 */
package flipboard.activities;

import flipboard.app.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

public abstract class FeedActivity extends FlipboardActivity {
    public final flipboard.util.Log log;
    protected flipboard.model.FeedItem2 pendingItem;
    protected flipboard.sync.Section currentSection;
    private final int mode;
    private final flipboard.sync.SectionStore store;
    /**
     * Set to true by markAsRead(null) before it sends a batch, so a concurrent flush returns at
     * once instead of sending the same pending items a second time.
     */
    AtomicBoolean markingAsRead;
    /**
     * Items marked read locally but not yet sent, keyed by item id, so marking the same item twice
     * keeps a single entry.
     */
    Map pendingMarks;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow.
     */
    protected boolean attached;

    public FeedActivity() {
        super();
        this.log = flipboard.util.Log.forTag("activities");
        this.store = flipboard.sync.AppState.instance.getSectionStore();
        this.markingAsRead = new AtomicBoolean(false);
        this.pendingMarks = new ConcurrentHashMap();
        this.mode = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "sid" extra, currentSection stays null. shareCurrentItem and getReportFeedId
        // handle that case.
        String sectionId = this.getIntent().getStringExtra("sid");
        if(sectionId != null) {
            this.currentSection = appManager.getSectionStore().getSection(sectionId);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        // Detaching flushes any read marks still queued, so they are sent even if no detail screen
        // was opened.
        if(this.pendingMarks.size() > 0) {
            this.log.info("Sending %d pending mark as read items", new Object[]{Integer.valueOf(this.pendingMarks.size())});
            this.markAsRead(null);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    protected void onItemSelected(flipboard.model.FeedItem2 item) {
    }

    /**
     * Builds labels and actions as parallel lists, so the label at index i runs the action at
     * index i through ItemMenuClickListener. The debug entry appears only in debug mode when not
     * signed in, the internal info entry only in debug plus internal mode, and mark-unread only
     * for items that are markable, sharable and already read.
     */
    public final void showItemMenu(flipboard.model.FeedItem2 item) {
        this.getContentView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        List labels = new ArrayList();
        List actions = new ArrayList();
        labels.add(this.getResources().getString(R.string.open_item));
        actions.add(new OpenItemAction(this, item));
        labels.add(this.getResources().getString(R.string.share_item));
        actions.add(new ShareItemAction(this, item));
        if(appManager.debugMode && (!appManager.getSectionStore().isSignedIn())) {
            labels.add(this.getResources().getString(R.string.debug_item_option));
            actions.add(new DebugItemAction(this, item));
        }

        labels.add(this.getResources().getString(R.string.copy_link));
        actions.add(new CopyLinkAction(this, item));
        labels.add(this.getResources().getString(R.string.view_on_web));
        actions.add(new ViewOnWebAction(this, item));
        labels.add(this.getResources().getString(R.string.email_item));
        actions.add(new EmailItemAction(this, item));
        if(appManager.debugMode && (appManager.internalMode)) {
            labels.add(this.getResources().getString(R.string.internal_item_info));
            actions.add(new InternalInfoAction(this, item));
        }

        if(item.markable && (item.sharable) && (item.read)) {
            labels.add(this.getResources().getString(R.string.mark_unread));
            actions.add(new MarkUnreadAction(this, item));
        }

        AlertDialog dialog = new AlertDialog.Builder(this).setItems((CharSequence[]) labels.toArray(new CharSequence[0]), new ItemMenuClickListener(this, actions)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Adds an open entry (id 0) when the source item can open in the section, a save toggle (id 1)
     * when it can be shared, and a more-options entry (also id 0) in every case.
     */
    public final void addMenuItems(Menu menu, flipboard.model.FeedItem2 item, flipboard.model.FeedSection section) {
        String label = null;
        flipboard.model.FeedItem2 sourceItem = item.getSourceItem();
        if(sourceItem.canOpen(section)) {
            if(section.label != null) {
                label = section.label.toString();
            }

            menu.add(0, 0, 0, flipboard.util.StringUtil.nullToEmpty(label)).setIcon(flipboard.util.Items.iconFor(section)).setOnMenuItemClickListener(new OpenServiceListener(this));
        }

        if(sourceItem.canShare(section)) {
            menu.add(0, 1, 0, flipboard.util.StringUtil.nullToEmpty(flipboard.gui.TextHelper.formatText(this, section.description))).setIcon(flipboard.util.Items.saveIconFor(section, false)).setOnMenuItemClickListener(new ToggleSaveListener(this, sourceItem));
        }

        menu.add(0, 0, 0, R.string.more_options).setIcon(R.drawable.ic_more).setOnMenuItemClickListener(new MoreOptionsListener(this, item));
    }

    /**
     * Finds the save toggle by id 1, as added by addMenuItems, and swaps its icon to match the
     * source item's saved state; it does nothing when the menu has no such entry.
     */
    public static void updateMenuIcon(Menu menu, flipboard.model.FeedItem2 item, flipboard.model.FeedSection section) {
        item = item.getSourceItem();
        MenuItem menuItem = menu.findItem(1);
        if(menuItem != null) {
            menuItem.setIcon(flipboard.util.Items.saveIconFor(section, item.isSaved()));
        }
    }

    public final void openSection(flipboard.sync.Section section) {
        this.startActivity(section.createIntent(this));
    }

    public final void openDetail(flipboard.model.FeedItem2 item, flipboard.sync.Section section) {
        // Recording the item as the section's newest item lets DetailActivity, which only receives
        // the section id, find which item to show.
        section.setNewestItem(item);
        if((item.markable) && !item.read) {
            // Queues the item and then flushes at once, so its read state is sent before the
            // detail screen opens rather than waiting for detach.
            this.markAsRead(item);
            this.markAsRead(null);
        }

        this.launch(new Intent(this, DetailActivity.class).putExtra("sid", section.getSectionId()));
    }

    /**
     * Overridable hook for starting the detail screen; the base version just starts the activity.
     */
    protected void launch(Intent intent) {
        this.startActivity(intent);
    }

    /**
     * Stores the newest and oldest items on the section as the range the social card should show,
     * then passes only the section id in the intent.
     */
    public final void openSocialCard(flipboard.model.FeedItem2 newestItem, flipboard.model.FeedItem2 oldestItem, flipboard.sync.Section section) {
        String sectionId = null;
        section.setNewestItem(newestItem);
        section.setOldestItem(oldestItem);
        Intent intent = new Intent(this, SocialCardActivity.class);
        if(section != null) {
            sectionId = section.getSectionId();
        }

        this.startActivity(intent.putExtra("sid", sectionId));
    }

    public final void showConfirmDialog(flipboard.model.FeedItem2 item, flipboard.sync.Account account, flipboard.sync.Section section) {
        item = item.getSourceItem();
        flipboard.sync.SectionStore sectionStore = appManager.getSectionStore();
        flipboard.model.FeedSection feedSection = appManager.getFeedSection(item.service);
        // The message names the item's author, the account email and the service name; confirming
        // hands the store, item and section to FollowConfirmListener.
        new AlertDialog.Builder(this).setTitle(flipboard.util.Strings.format(this.getString(R.string.follow_on_service), new Object[]{feedSection.name})).setMessage(flipboard.util.Strings.format(this.getString(R.string.follow_confirm_message), new Object[]{item.author, account.email, feedSection.name})).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.follow, new FollowConfirmListener(this, sectionStore, item, section)).create().show();
    }

    public final void shareCurrentItem() {
        if((this.currentSection != null) && (this.currentSection.getNewestItem() != null)) {
            this.shareItem(this.currentSection.getNewestItem());
        }
        else {
            this.log.warn("can\'t share, missing section=%s or item=%s", new Object[]{this.currentSection, this.currentSection != null ? this.currentSection.getNewestItem() : null});
        }
    }

    /**
     * When offline, shows a toast and stops. Otherwise, if the item's service has no account, asks
     * the user to log in and continues through LoginToShareListener; if it has one, goes straight
     * to the share dialog.
     */
    public final void shareItem(flipboard.model.FeedItem2 item) {
        if(!flipboard.io.NetworkState.instance.isConnected()) {
            flipboard.gui.MessageHelper.showToast(this, this.getResources().getString(R.string.no_network));
        }
        else {
            item = item.getSourceItem();
            flipboard.model.FeedSection feedSection = appManager.getFeedSection(item.service);
            String shareLabel = this.getResources().getString(R.string.share_verb);
            if(appManager.getSectionStore().getAccount(feedSection.key.toString()) == null) {
                new AlertDialog.Builder(this).setTitle(R.string.login_required_title).setMessage(flipboard.util.Strings.format(this.getString(R.string.login_required_message), new Object[]{feedSection.name, shareLabel})).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.log_in, new LoginToShareListener(this, feedSection, item)).create().show();
            }
            else {
                this.showShareDialog(item);
            }
        }
    }

    public final void toggleSaved(flipboard.model.FeedItem2 item) {
        item = item.getSourceItem();
        // The wanted state is the opposite of the current one: a saved item yields save=false, so
        // this call unsaves it.
        boolean save = !item.isSaved();
        flipboard.model.FeedSection feedSection = appManager.getFeedSection(item.service);
        if(!flipboard.io.NetworkState.instance.isConnected()) {
            // Writes back the current value. For example, a saved item gives save=false, so
            // setSaved(true) is called and the item stays saved.
            item.setSaved(!save);
            flipboard.gui.MessageHelper.showToast(this, this.getResources().getString(R.string.no_network));
        }
        else {
            String description = flipboard.gui.TextHelper.formatText(this, feedSection.description);
            if(appManager.getSectionStore().getAccount(feedSection.key.toString()) == null) {
                // Without an account, unsaving only clears the flag locally, while saving asks the
                // user to log in first.
                if(!save) {
                    item.setSaved(false);
                }
                else {
                    // The same listener handles both the cancel button and a back-press cancel, so
                    // either way the pending save is dropped in one place.
                    new AlertDialog.Builder(this).setTitle(R.string.login_required_title).setMessage(flipboard.util.Strings.format(this.getString(R.string.login_required_message), new Object[]{feedSection.name, description})).setNegativeButton(R.string.cancel, new SaveLoginCancelListener(this, item)).setOnCancelListener(new SaveLoginCancelListener(this, item)).setPositiveButton(R.string.log_in, new LoginToSaveListener(this, feedSection, item, description)).create().show();
                }
            }
            else {
                this.applyToggle(feedSection, item, description, save);
            }
        }
    }

    /**
     * When saving for a service with an image URL, prefetches that image in the background; then
     * asks the item to update its saved state, with SaveResultCallback reporting the outcome, and
     * refreshes the item through afterItemAction.
     */
    final void applyToggle(flipboard.model.FeedSection feedSection, flipboard.model.FeedItem2 item, String description, boolean save) {
        if((save) && (feedSection.imageUrl != null)) {
            appManager.runInBackground(new ServiceImagePrefetch(this, feedSection));
        }

        item.updateSaved(save, this.currentSection, new SaveResultCallback(this, save, description));
        this.afterItemAction(item);
    }

    /**
     * Works in two modes: a non-null item is queued as read, and null sends everything queued as
     * one batch.
     */
    public final void markAsRead(flipboard.model.FeedItem2 item) {
        if(item == null) {
            if(this.pendingMarks.size() == 0) {
                return;
            }

            if(!this.markingAsRead.compareAndSet(false, true)) {
                this.log.info("letting somebody else mark as read!", new Object[0]);
                return;
            }

            // Copies the queued values into a list, so the request and MarkReadCallback both see
            // exactly the items sent, even if more marks arrive meanwhile.
            ArrayList items = new ArrayList(this.pendingMarks.values());
            appManager.getSectionSource().markRead(this.store, this.currentSection.sectionId, items, new MarkReadCallback(this, items));
        }
        else if((item.markable) && !item.read) {
            this.currentSection.setTocChanged(true);
            item.read = true;
            this.pendingMarks.put(item.id, item);
        }
    }

    /** After a batch of read marks was answered, on the thread that sent it. */
    void onMarksSent() {
    }

    /**
     * Refreshes the item after a save or other action, except for items whose service is
     * "twitter".
     */
    protected void afterItemAction(flipboard.model.FeedItem2 item) {
        if(!item.service.equals("twitter")) {
            item.refresh();
        }
    }

    @Override
    protected final String getReportFeedId() {
        String feedId;
        if(this.currentSection != null) {
            feedId = this.currentSection.remoteId;
        }
        else {
            feedId = super.getReportFeedId();
        }

        return feedId;
    }

    /**
     * True only when the link carries a section id that differs from the current section's id; a
     * null link or a link without a section id gives false.
     */
    public final boolean isOtherSection(flipboard.model.Link link) {
        boolean other = false;
        if((link != null) && (link.sectionId != null) && !link.sectionId.equals(this.currentSection.getSectionId())) {
            other = true;
        }

        return other;
    }

    public final void openLink(flipboard.model.Link link, flipboard.gui.LinkSource source) {
        assert link.author != null;

        // A temporary item built from the link's fields, so the link menu can reuse the item-based
        // follow and author actions.
        flipboard.model.FeedItem2 item = new flipboard.model.FeedItem2();
        item.service = link.service;
        item.author = link.author;
        item.sourceName = link.sourceName;
        item.url = link.url;
        item.image = link.image;
        this.showLinkMenu(item, link, source);
    }

    /**
     * Optional entries come first: opening the linked section, following the author (only if the
     * service is followable and has an account) and a cover-stories entry. The last entry, an
     * author action, is always present, and its label depends on whether the current section is
     * cover stories.
     */
    public final void showLinkMenu(flipboard.model.FeedItem2 item, flipboard.model.Link link, flipboard.gui.LinkSource source) {
        flipboard.model.FeedSection feedSection = appManager.getFeedSection(item.service);
        flipboard.sync.SectionStore sectionStore = appManager.getSectionStore();
        List labels = new ArrayList();
        List actions = new ArrayList();
        if(this.isOtherSection(link)) {
            labels.add(this.getResources().getString(R.string.open_link_section));
            actions.add(new OpenLinkSectionAction(this, source, link));
        }

        flipboard.sync.Account account = sectionStore.getAccount(item.service.toString());
        if((feedSection.isFollowable()) && (account != null)) {
            labels.add(flipboard.util.Strings.format(this.getResources().getString(R.string.follow_on_service), new Object[]{feedSection.name}));
            actions.add(new FollowAuthorAction(this, item, account));
        }

        if(this.currentSection.isCoverStories()) {
            labels.add(flipboard.util.Strings.format(this.getResources().getString(R.string.cover_stories_author_format), new Object[]{this.currentSection.getTitle(this)}));
            actions.add(new CoverStoriesAction(this, item, feedSection, sectionStore));
        }

        labels.add(flipboard.util.Strings.format(this.getResources().getString(this.currentSection.isCoverStories() ? R.string.cover_stories_other : R.string.author_other)));
        actions.add(new AuthorAction(this, item, feedSection, sectionStore));
        new AlertDialog.Builder(this).setItems((CharSequence[]) labels.toArray(new CharSequence[0]), new ItemMenuClickListener(this, actions)).create().show();
    }

    /**
     * Offers each share option the service defines, up to two; when it defines neither, no dialog
     * is shown.
     */
    public final void showShareDialog(flipboard.model.FeedItem2 item) {
        flipboard.model.FeedSection feedSection = appManager.getFeedSection(item.service);
        flipboard.sync.SectionStore sectionStore = appManager.getSectionStore();
        List labels = new ArrayList();
        List actions = new ArrayList();
        ShareCallback callback = new ShareCallback(this, item, feedSection);
        if(feedSection.option1 != null) {
            labels.add(feedSection.option1.toString());
            actions.add(new PrimaryShareAction(this, sectionStore, item, callback));
        }

        if(feedSection.option2 != null) {
            labels.add(feedSection.option2.toString());
            actions.add(new SecondaryShareAction(this, item));
        }

        if(labels.size() > 0) {
            new AlertDialog.Builder(this).setItems((CharSequence[]) labels.toArray(new CharSequence[0]), new ItemMenuClickListener(this, actions)).create().show();
        }
    }

    /**
     * Passes the item id as the reference. Status items send their status text as the title and,
     * for twitter, the author; other items send their title. The link and service are added when
     * present.
     */
    protected final void startCompose(flipboard.model.FeedItem2 item) {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("flipboard.extra.reference", item.id.toString());
        if(item.type.equals("status")) {
            if(item.statusText != null) {
                intent.putExtra("flipboard.extra.reference.title", item.statusText.toString());
            }

            if((item.service.equals("twitter")) && (item.author != null)) {
                intent.putExtra("flipboard.extra.reference.author", item.author.toString());
            }
        }
        else if(item.title != null) {
            intent.putExtra("flipboard.extra.reference.title", item.title.toString());
        }

        if(item.link != null) {
            intent.putExtra("flipboard.extra.reference.link", item.link.toString());
        }

        if(item.service != null) {
            intent.putExtra("flipboard.extra.reference.service", item.service.toString());
        }

        this.startActivity(intent);
    }

    /**
     * Works in two passes over the text: matches of the shared link pattern get a PatternLinkSpan,
     * and each "textLink" link gets a TextLinkSpan at the first place its text occurs. For
     * example, text "see abc abc" with link text "abc" gets a span over 4..7 only. The
     * SpannableString is created only once something matches.
     */
    public final void setLinkedText(TextView view, String text, List links) {
        Matcher matcher = flipboard.util.Items.linkPattern.matcher(text);
        SpannableString spannable = null;
        while(matcher.find()) {
            String match = matcher.group();
            if(spannable == null) {
                spannable = new SpannableString(text);
            }

            spannable.setSpan(new PatternLinkSpan(this, match), matcher.start(), matcher.end(), 0);
        }

        if(links != null) {
            for(flipboard.model.Link link : (List<flipboard.model.Link>) links) {
                if((link.type != null) && (link.type.equals("textLink")) && (link.text != null)) {
                    int index = text.indexOf(link.text.toString());
                    if(index >= 0) {
                        if(spannable == null) {
                            spannable = new SpannableString(text);
                        }

                        spannable.setSpan(new TextLinkSpan(this, link), index, link.text.length() + index, 0);
                    }
                }
            }
        }

        // With no spans, plain text is set and the movement method is left untouched.
        if(spannable == null) {
            view.setText(text);
        }
        else {
            // LinkMovementMethod makes taps on the spans reach their click handlers.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(spannable);
        }
    }

    protected void saveItem(flipboard.model.FeedItem2 item) {
        appManager.getSectionStore().save(item);
    }

    /**
     * Posts the item to the pending section id stored in the section store, if there is one.
     */
    protected final void sendPendingPost(flipboard.model.FeedItem2 item) {
        String sectionId = appManager.getSectionStore().getPendingSectionId();
        if(sectionId != null) {
            this.postItem(sectionId, item);
        }
    }

    /**
     * Posts only items that have a link. The service is extracted from the target section id, and
     * its display name is handed to PostItemCallback for its message.
     */
    protected final void postItem(String sectionId, flipboard.model.FeedItem2 item) {
        flipboard.sync.SectionStore sectionStore = appManager.getSectionStore();
        if(item.link != null) {
            String service = flipboard.json.InternedString.extractService(sectionId);
            String displayName = appManager.getFeedSection(service).getDisplayName();
            appManager.getSectionSource().postItem(sectionStore, sectionId, this.currentSection, item, new PostItemCallback(this, displayName, sectionId, item));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the post flow: pendingItem is cleared before the result is checked, so a
        // cancelled result also drops it, and only RESULT_OK sends the post.
        if(requestCode == 1) {
            flipboard.model.FeedItem2 item = this.pendingItem;
            this.pendingItem = null;
            if((resultCode == RESULT_OK) && (item != null)) {
                this.sendPendingPost(item);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
